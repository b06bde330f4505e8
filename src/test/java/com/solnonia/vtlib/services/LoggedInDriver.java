package com.solnonia.vtlib.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendStandIn;
import start.HostSyncManager;
import start.StartApp;

/**
 * A driver logged in as the app does it: the backend stand-in knows the driver (who sees the assets
 * of visibility set 1), the authenticator's login screen creates the account with the user data the
 * login brings, and the session manager opens the driver's session.
 */
public final class LoggedInDriver {
    public static final String NAME = "driver@example.com";

    public final BackendStandIn backend;
    public final IUserSession session;
    /** The driver's user id on the server */
    public final long userId;
    private final String name;
    private final Account account;
    /** The screen the app's start ends on (startsTheApp), else null. */
    public final Activity screen;
    /** Syncs that started and have not finished yet, and those that finished, by request id. */
    private final Set<Long> running = Collections.synchronizedSet(new HashSet<>());
    private final Set<Long> finished = Collections.synchronizedSet(new HashSet<>());
    /** The stand-in that the static sign-ins of the running test share, and that test's app. */
    private static BackendStandIn shared;
    private static Context sharedApp;

    /** @param permissions the user's permissions on the server, e.g. PERM_IS_DRIVER */
    public LoggedInDriver(String... permissions) throws Exception {
        this(StartApp.backend(), NAME, 0, null, null, false, permissions);
    }

    /**
     * A driver of the running test signed in as in the constructor, on the stand-in that the test's
     * other drivers (co-drivers) share, which knows the driver under the given server id; the office
     * has turned the driver's logs on, and the given settings (user preference keys), and the start's
     * first sync brings the driver's settings and user row.
     */
    public static LoggedInDriver login(String name, long userId, int... settings) {
        return login(name, userId, null, settings);
    }

    /** As login, and before the sign-in the office gives the driver what office does (e.g. text settings). */
    public static LoggedInDriver login(String name, long userId, Consumer<LoggedInDriver> office, int... settings) {
        int[] logs = java.util.Arrays.copyOf(settings, settings.length + 1);
        logs[settings.length] = R.string.preference_show_driverlogs_key;
        return signIn(name, userId, false, logs, office, "PERM_IS_DRIVER");
    }

    /**
     * As login, with the given permissions on the server and the given settings only (null: none,
     * and no sync at the start); with startScreen the sign-in ends as the app's own does, on the
     * start screen (SplashActivity, launch type 0), which on a device not set up yet sets up the
     * device's unidentified-driver account (its primary session) for a driver whose logs the office
     * turned on (preference_show_driverlogs_key), then opens the driver's session.
     */
    public static LoggedInDriver signIn(String name, long userId, boolean startScreen, int[] settings, String... permissions) {
        return signIn(name, userId, startScreen, settings, null, permissions);
    }

    private static LoggedInDriver signIn(String name, long userId, boolean startScreen, int[] settings,
            Consumer<LoggedInDriver> office, String... permissions) {
        try {
            Context app = RuntimeEnvironment.getApplication();
            if (sharedApp != app) {
                // the stand-in of an earlier test (a process of its own on Android) is done with
                if (shared != null) shared.stop();
                shared = StartApp.backend();
                sharedApp = app;
            }
            return new LoggedInDriver(shared, name, userId, settings, office, startScreen, permissions);
        } catch (Exception e) {
            throw new IllegalStateException("the driver could not sign in", e);
        }
    }

    private LoggedInDriver(BackendStandIn backend, String name, long userId, int[] settings, Consumer<LoggedInDriver> office,
            boolean startScreen, String... permissions) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        watchSyncs();
        this.backend = backend;
        this.name = name;
        this.userId = userId > 0 ? backend.addUser(name, "secret", userId) : backend.addUser(name, "secret");
        for (String permission : permissions) backend.grantPermission(name, permission);
        backend.setVisibilitySets(name, 1L);
        if (settings != null) for (int setting : settings) office(setting, "true");
        if (office != null) office.accept(this);
        Intent screen = new SolnoNiaAccountAuthenticator(app)
                .addAccount(null, app.getString(R.string.account_type), AccountHelper.keys.getAuthTokenType(), null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, screen).setup().get();
        StartApp.actAsUser(login, new String[] {name, "secret"});
        for (long end = System.currentTimeMillis() + 30000; !login.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        if (!login.isFinishing()) {
            android.app.DialogFragment shown = (android.app.DialogFragment) login.getFragmentManager().findFragmentByTag("LoginFailedDialog");
            throw new AssertionError("login did not finish: " + (shown == null ? null : shown.getArguments()));
        }
        account = new Account(name, app.getString(R.string.account_type));
        if (settings != null) {
            // the part of the start's first sync (before the main screen) that a driver's screens
            // read: the fleet's settings for the user, then the users, the driver's own row among them
            sync(SyncObjectType.USER_PREFERENCE);
            sync(SyncObjectType.USER);
        }
        if (startScreen) {
            Activity start = StartApp.open(SplashActivity.class,
                    new Intent(app, SplashActivity.class).putExtra("launch_type", 0).putExtra("account_name", name));
            for (long end = System.currentTimeMillis() + 30000; !start.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10)) {
                ShadowLooper.idleMainLooper();
            }
            if (!start.isFinishing()) throw new AssertionError("the start screen did not finish");
            Shadows.shadowOf(start).getNextStartedActivity(); // the main screen it opens
        } else {
            VtApplication.Companion.getSessionManager(app).addSession(name);
        }
        session = VtApplication.Companion.getSessionManager(app).getForegroundSession();
        this.screen = null;
    }

    private LoggedInDriver(BackendStandIn backend, Activity screen) {
        this.backend = backend;
        this.screen = screen;
        watchSyncs();
        Context app = RuntimeEnvironment.getApplication();
        session = VtApplication.Companion.getSessionManager(app).getForegroundSession();
        account = session.getAccount();
        name = account.name;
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
        Activity screen = StartApp.follow(StartApp.open(com.solnonia.hos_integration.main.EntryActivity.class, null),
                new String[] {NAME, "secret"}, com.solnonia.hvat.main_activity_drawer.MainActivityDrawer.class);
        return new LoggedInDriver(backend, screen);
    }

    /** A setting the office gives the driver: a user preference kept on the server, as a sync brings it. */
    public void office(int key, String value) {
        StartApp.preference(backend, name, key, value);
    }

    /** The office gives the driver a name on the server; the user sync brings it. */
    public void name(String first, String last) throws InterruptedException {
        JsonObject user = backend.objects("api/users").stream().filter(u -> name.equals(u.get("username").getAsString())).findFirst().get();
        user.addProperty("firstName", first);
        user.addProperty("lastName", last);
        backend.store("api/users", user);
        sync(SyncObjectType.USER);
    }

    /**
     * Requests a sync of the given type, as the app's screens do, and waits until it has run. Where
     * the test has not put the host's sync manager in place, plays its part for this sync.
     */
    public void sync(SyncObjectType type) throws InterruptedException {
        long id = VtApplication.instance.getAppComponent().getSyncAdapterHelper().requestAccountSync(account, type, RequestType.INCREMENTAL_SYNC);
        if (!hostSyncs()) {
            HostSyncManager.run(account, VtContract.AUTHORITY, ShadowContentResolver.getStatus(account, VtContract.AUTHORITY).syncExtras);
        }
        awaitSync(id);
    }

    private static boolean hostSyncs() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getContentResolver()) instanceof HostSyncManager;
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

    private void awaitSync(long requestId) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !finished.contains(requestId); Thread.sleep(25)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("sync " + requestId + " did not finish");
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Waits until no sync has run for a second, so none still runs against this test's store or
     * server when the test acts or ends. Without the host's sync manager, only the syncs that sync()
     * runs and waits for run.
     */
    public void awaitSyncsDone() throws InterruptedException {
        if (!hostSyncs()) return;
        long end = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 40 && System.currentTimeMillis() < end; Thread.sleep(25)) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            quiet = running.isEmpty() ? quiet + 1 : 0;
        }
    }

    /** The session's HOS update manager's own thread (a single-thread executor: its recalculations run in turn). */
    public static java.util.concurrent.ExecutorService hosThread(IUserSession session) throws ReflectiveOperationException {
        java.lang.reflect.Field executor = com.solnonia.hos.calc.HosAlgUpdateManager.class.getDeclaredField("executor");
        executor.setAccessible(true);
        return (java.util.concurrent.ExecutorService) executor.get(session.getHosAlgUpdateManager());
    }

    /** Whether the office holds an OffDuty of that user recorded within the last minute. */
    public boolean offDutyOnServer(long userId) {
        return backend.objects(RuntimeEnvironment.getApplication().getString(R.string.api_driver_history)).stream()
                .anyMatch(r -> "OffDuty".equals(r.get("eventType").getAsString()) && r.get("userId").getAsLong() == userId
                        && r.get("eventTime").getAsString().compareTo(org.joda.time.DateTime.now().minusMinutes(1).toString()) > 0);
    }

    /** Lets the running syncs finish, then stops the server. */
    public void stop() throws InterruptedException {
        awaitSyncsDone();
        backend.stop();
    }
}
