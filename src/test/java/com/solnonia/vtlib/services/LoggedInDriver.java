package com.solnonia.vtlib.services;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendStandIn;
import start.StartApp;

/**
 * A driver logged in as the app does it: the backend stand-in knows the driver, the authenticator's
 * login screen creates the account, and the session manager opens the driver's session.
 */
public final class LoggedInDriver {
    public static final String NAME = "driver@example.com";

    public final BackendStandIn backend;
    public final IUserSession session;

    /** @param permissions the user's permissions on the server, e.g. PERM_IS_DRIVER */
    public LoggedInDriver(String... permissions) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        backend = StartApp.backend(NAME, "secret");
        for (String permission : permissions) backend.grantPermission(NAME, permission);
        Intent screen = new SolnoNiaAccountAuthenticator(app)
                .addAccount(null, app.getString(R.string.account_type), AccountHelper.keys.getAuthTokenType(), null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, screen).setup().get();
        ((EditText) login.findViewById(R.id.accountNameEt)).setText(NAME);
        ((EditText) login.findViewById(R.id.passwordEt)).setText("secret");
        login.findViewById(R.id.loginBtn).performClick();
        for (int i = 0; i < 400 && !login.isFinishing(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        if (!login.isFinishing()) {
            android.app.DialogFragment shown = (android.app.DialogFragment) login.getFragmentManager().findFragmentByTag("LoginFailedDialog");
            throw new AssertionError("login did not finish: " + (shown == null ? null : shown.getArguments()));
        }
        VtApplication.Companion.getSessionManager(app).addSession(NAME);
        session = VtApplication.Companion.getSessionManager(app).getForegroundSession();
    }

    /**
     * Requests a sync of the given type as the app does and waits until it has run (the test's
     * config names start.HostSyncManager among its shadows).
     */
    public void sync(SyncObjectType type) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        long[] id = {-2};
        boolean[] done = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                done[0] |= intent.getLongExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1) == id[0];
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED"));
        id[0] = VtApplication.Companion.getAppComponent().getSyncAdapterHelper().requestSync(session, type, RequestType.INCREMENTAL_SYNC);
        for (int i = 0; i < 1200 && !done[0]; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (!done[0]) throw new AssertionError("the sync did not finish");
    }
}
