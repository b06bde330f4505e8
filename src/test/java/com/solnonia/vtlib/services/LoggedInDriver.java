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
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.sync2.RequestType;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendStandIn;
import start.StartApp;

/**
 * A driver logged in as the app does it: the backend stand-in knows the driver (who sees the assets
 * of visibility set 1), the authenticator's login screen creates the account, and the session
 * manager opens the driver's session.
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
        backend.setVisibilitySets(NAME, 1L);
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
     * Syncs as the app's start does after the sign-in: the user's preferences (the fleet's settings
     * for the user) first, then every object type they turn on. Needs the host's sync manager
     * (start.HostSyncManager).
     */
    public void syncAsAtStart() throws InterruptedException {
        SyncRequestManager syncs = VtApplication.instance.getAppComponent().getSyncAdapterHelper();
        awaitSync(syncs.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, session));
        awaitSync(syncs.requestAllSync(RequestType.INCREMENTAL_SYNC, session));
    }

    private static void awaitSync(long requestId) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        boolean[] done = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                done[0] |= intent.getLongExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1) == requestId;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED"));
        for (long end = System.currentTimeMillis() + 60000; !done[0]; Thread.sleep(25)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("sync " + requestId + " did not finish");
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
