package com.solnonia.vtlib.authentication;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionManager;

import java.util.List;

/**
 * This Activity handles adding a new user account.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements AuthenticatorPresenter.AuthenticatorCallback {

    private static final String logTag = AuthenticatorActivity.class.getSimpleName();
    private PermissionManager permissionHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the current orientation so rotation does not recreate the activity during login.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        /**
         * Pick up the auth type passed in via the Intent.
         */
        String authTokenType = getIntent().getStringExtra("AUTH_TYPE");

        /**
         * However if no auth type was passed, use the default auth token type.
         */
        if (authTokenType == null) {
            authTokenType = AccountHelper.keys.getAuthTokenType();
        }

        /**
         * All of this Activity is handled through the AuthenticatorFragment, so here we instantiate
         * it with the auth token type.
         */
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            AuthenticatorFragment fragment = AuthenticatorFragment.newInstance(authTokenType);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }

        permissionHelper = new PermissionManager(this);
        // Location and storage are requested together under request code 1. A denial closes the
        // activity, and a grant needs no further action.
        permissionHelper.requestPermissions(new Permission[]{Permission.Location, Permission.Storage}, 1, new PermissionCallback() {
            @Override
            public void onPermissionsGranted(int requestCode, List<Permission> permissions) {

            }

            @Override
            public void onPermissionsDenied(int requestCode, List<Permission> permissions) {
                finish();
            }
        });

    }

    /**
     * Used to return the result fields passed in as an Intent.
     *
     * @param resultCode
     * @param result
     */
    @Override
    public void deliverResult(int resultCode, Intent result) {
        // Non-OK results are ignored and the activity stays open.
        if (resultCode == RESULT_OK) {
            finishLogin(result);
        }
    }

    /**
     * Called when the authentication process completes.
     */
    private void finishLogin(Intent intent) {
        Log.d(logTag, "> finishLogin");

        final Bundle extras = intent.getExtras();
        // Handing the extras to setAccountAuthenticatorResult returns them to the AccountManager
        // caller. This must happen before finish().
        setAccountAuthenticatorResult(extras);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results so PermissionManager can dispatch them to the callback registered in
        // onCreate.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
