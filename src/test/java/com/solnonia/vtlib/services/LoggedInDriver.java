package com.solnonia.vtlib.services;

import android.accounts.AccountManager;
import android.app.Activity;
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
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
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
    /** The driver's user id on the server */
    public final long userId;
    /** The screen the app's start ends on (startsTheApp), else null. */
    public final Activity screen;
    /** Syncs that started and have not finished yet, and those that finished, by request id. */
    private final Set<Long> running = Collections.synchronizedSet(new HashSet<>());
    private final Set<Long> finished = Collections.synchronizedSet(new HashSet<>());

    /** @param permissions the user's permissions on the server, e.g. PERM_IS_DRIVER */
    public LoggedInDriver(String... permissions) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        watchSyncs();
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
        userId = Long.parseLong(AccountManager.get(app).getUserData(session.getAccount(), AccountHelper.keys.getUserIdKey()));
        this.screen = null;
    }

    private LoggedInDriver(BackendStandIn backend, Activity screen) {
        this.backend = backend;
        this.screen = screen;
        watchSyncs();
        Context app = RuntimeEnvironment.getApplication();
        session = VtApplication.Companion.getSessionManager(app).getForegroundSession();
        userId = Long.parseLong(AccountManager.get(app).getUserData(session.getAccount(), AccountHelper.keys.getUserIdKey()));
    }

    /** Notes the syncs that start and finish (awaitSync, awaitSyncsDone). */
    private void watchSyncs() {
        IntentFilter progress = new IntentFilter("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        progress.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                long id = intent.getLongExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1);
                if (intent.getAction().endsWith("STARTING")) {
                    running.add(id);
                } else {
                    running.remove(id);
                    finished.add(id);
                }
            }
        }, progress);
    }

    /**
     * The office sets the server up (the driver sees the assets of visibility set 1), then the
     * driver starts the app as a user does (needs the HostAccountManager and HostSyncManager
     * shadows): EntryActivity, the EULA's Accept, the login screen, the first sync and the start
     * screen, up to the drawer with the driver's HOS screens.
     */
    public static LoggedInDriver startsTheApp(Consumer<BackendStandIn> office) throws Exception {
        BackendStandIn backend = StartApp.backend(NAME, "secret");
        backend.setVisibilitySets(NAME, 1L);
        office.accept(backend);
        Activity screen = open(com.solnonia.hos_integration.main.EntryActivity.class, null);
        for (int hop = 0; hop < 8 && !(screen instanceof com.solnonia.hvat.main_activity_drawer.MainActivityDrawer); hop++) {
            Intent next = null;
            boolean acted = false;
            for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                if (!acted) acted = actAsUser(screen);
                next = Shadows.shadowOf(screen).getNextStartedActivity();
                if (next != null && next.getComponent() == null) next = null;
            }
            if (next == null) throw new AssertionError("the start stalled on " + screen.getClass().getName());
            screen = open(Class.forName(next.getComponent().getClassName()), next);
        }
        return new LoggedInDriver(backend, screen);
    }

    /** Taps Accept on the EULA, or types the name and password and taps the login button. */
    private static boolean actAsUser(Activity a) {
        if (a.findViewById(R.id.acceptBtn) != null) return a.findViewById(R.id.acceptBtn).performClick();
        if (a.findViewById(R.id.loginBtn) == null) return false;
        ((EditText) a.findViewById(R.id.accountNameEt)).setText(NAME);
        ((EditText) a.findViewById(R.id.passwordEt)).setText("secret");
        return a.findViewById(R.id.loginBtn).performClick();
    }

    /** Creates the activity and, as Android does, starts and resumes it unless it finished in onCreate. */
    public static Activity open(Class<?> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<? extends Activity> c =
                Robolectric.buildActivity(type.asSubclass(Activity.class), intent).create();
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
        return c.get();
    }

    /** An account property as the office keeps it on the server. */
    public static void property(BackendStandIn backend, String name, String value) {
        com.google.gson.JsonObject property = new com.google.gson.JsonObject();
        property.addProperty("name", name);
        property.addProperty("value", value);
        backend.store(RuntimeEnvironment.getApplication().getString(R.string.api_account_properties), property);
    }

    /** A user preference as the office keeps it on the server for the driver. */
    public static void preference(BackendStandIn backend, int key, String value) {
        com.google.gson.JsonObject preference = new com.google.gson.JsonObject();
        preference.addProperty("userId", backend.objects("api/users").get(0).get("id").getAsLong());
        preference.addProperty("prefType", "BOOL_PREF");
        preference.addProperty("stringVal", value);
        preference.addProperty("key", RuntimeEnvironment.getApplication().getString(key));
        backend.store(RuntimeEnvironment.getApplication().getString(R.string.api_user_preference), preference);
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

    /** Requests a sync of the given type, as the app's screens do, and waits until it has run. */
    public void sync(SyncObjectType type) throws InterruptedException {
        awaitSync(VtApplication.instance.getAppComponent().getSyncAdapterHelper().requestSync(session, type, RequestType.INCREMENTAL_SYNC));
    }

    private void awaitSync(long requestId) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !finished.contains(requestId); Thread.sleep(25)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("sync " + requestId + " did not finish");
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Waits until no sync has run for a second, so none still runs against this test's store or
     * server when the test acts or ends.
     */
    public void awaitSyncsDone() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 40 && System.currentTimeMillis() < end; Thread.sleep(25)) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            quiet = running.isEmpty() ? quiet + 1 : 0;
        }
    }

    /** Lets the running syncs finish, then stops the server. */
    public void stop() throws InterruptedException {
        awaitSyncsDone();
        backend.stop();
    }
}
