package com.solnonia.hos_integration.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnonia.hos_integration.main.EntryActivity;
import com.solnonia.hos_integration.main.ExportedActivity;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendStandIn;
import start.HostSyncManager;
import start.StartApp;

/**
 * Login and logout as a partner app asks for them: HOS_LOGIN with the driver's user id, domain and
 * password signs the driver in against the server, syncs, and answers with the driver's available
 * time (result and HOS_LOGIN_RESULT broadcast); a co-driver signs in the same way and
 * HOS_SWITCH_DRIVER puts a driver in front by the client id HOS_GET_LOGGED_IN_USERS lists; a silent
 * HOS_LOGOUT syncs, logs the drivers out and answers through the entry screen. Bad input answers its code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSyncManager.class)
public class PartnerLoginTest {
    private static final String PREFIX = "com.solnonia.intent.action.";

    private Application app;
    private BackendStandIn backend;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = StartApp.backend("driver@example.com", "secret");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(PREFIX + "HOS_LOGIN_RESULT"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The partner's intent, resolved through the manifest as Android does, run until it finishes. */
    private Activity login(String... extras) throws InterruptedException {
        Intent intent = new Intent(PREFIX + "HOS_LOGIN");
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        intent.putExtra("HOS_SHOW_LOGIN_FAILED_DIALOG", false);
        assertEquals(LoginTaskActivityDialog.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(LoginTaskActivityDialog.class, intent).setup().get();
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            // The host's clock runs on too: a sync found busy is run again half a second later.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Sends the partner's broadcast and returns the answer on its _RESULT action. */
    private Intent query(Intent request) {
        List<Intent> answers = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter(request.getAction() + "_RESULT"));
        app.sendBroadcast(request);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return answers.get(0);
    }

    private static int code(Activity finished) {
        assertTrue(finished.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(finished);
        assertEquals(PREFIX + "HOS_LOGIN_RESULT", shadow.getResultIntent().getAction());
        assertEquals(shadow.getResultCode(), shadow.getResultIntent().getIntExtra("RESULT_CODE", 0));
        return shadow.getResultCode();
    }

    @Test
    public void aPartnerLogsTheDriverInAndOut() throws Exception {
        Activity loggedIn = login("HOS_USER_ID", "driver", "HOS_DOMAIN", "example.com", "HOS_PASSWORD", "secret");

        assertEquals(Activity.RESULT_OK, code(loggedIn));
        Intent answer = Shadows.shadowOf(loggedIn).getResultIntent();
        assertNotNull(answer.getStringExtra("HOS_EXTRA_AVAILABLE_SHIFT"));
        assertNotNull(answer.getStringExtra("HOS_EXTRA_AVAILABLE_DRIVE"));
        assertEquals(1, broadcasts.size());
        assertEquals("driver@example.com", VtApplication.Companion.getAppState(app).getForegroundSession().getAccount().name);

        // A co-driver signs in too and is in front; the partner switches back to the driver by the
        // client id the app lists for the driver.
        backend.addUser("codriver@example.com", "secret2");
        assertEquals(Activity.RESULT_OK, code(login("HOS_USER_ID", "codriver", "HOS_DOMAIN", "example.com", "HOS_PASSWORD", "secret2")));
        assertEquals("codriver@example.com", VtApplication.Companion.getAppState(app).getForegroundSession().getAccount().name);
        long driverId = 0;
        for (JsonElement user : JsonParser.parseString(query(new Intent(PREFIX + "HOS_GET_LOGGED_IN_USERS"))
                .getStringExtra("HOS_EXTRA_LOGGED_IN_USERS_JSON")).getAsJsonArray()) {
            JsonObject listed = user.getAsJsonObject();
            if ("driver@example.com".equals(listed.get("userEmail").getAsString())) driverId = listed.get("userClientId").getAsLong();
        }
        Intent switched = query(new Intent(PREFIX + "HOS_SWITCH_DRIVER").putExtra("HOS_SD_DRIVER_CLIENT_ID", driverId));
        assertEquals(Activity.RESULT_OK, switched.getIntExtra("RESULT_CODE", 0));
        assertEquals("driver@example.com", VtApplication.Companion.getAppState(app).getForegroundSession().getAccount().name);

        Intent logout = new Intent(PREFIX + "HOS_LOGOUT").putExtra("HOS_SHOW_LOGOUT_DIALOG", false);
        Activity exported = Robolectric.buildActivity(ExportedActivity.class, logout).setup().get();
        for (int i = 0; i < 1000 && Shadows.shadowOf(exported).getResultIntent() == null; i++) {
            Thread.sleep(10);
            // The host's clock runs on too: a sync found busy is run again half a second later.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(exported).getResultCode());
        assertTrue(VtApplication.Companion.getAppState(app).getLoggedInSessions().stream()
                .noneMatch(s -> s.getAccount() != null && "driver@example.com".equals(s.getAccount().name)));
        Intent entry = Shadows.shadowOf(exported).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        Activity entryScreen = Robolectric.buildActivity(EntryActivity.class, entry).create().get();
        assertTrue(entryScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(entryScreen).getResultCode());
        assertEquals(PREFIX + "HOS_LOGOUT_RESULT", Shadows.shadowOf(entryScreen).getResultIntent().getAction());
    }

    @Test
    public void badLoginRequestsAnswerTheirCodes() throws Exception {
        assertEquals(18, code(login("HOS_USER_ID", "driver", "HOS_PASSWORD", "secret")));
        assertEquals(12, code(login("HOS_USER_ID", "driver", "HOS_DOMAIN", "example.com", "HOS_PASSWORD", "wrong")));
        assertNull(VtApplication.Companion.getAppState(app).getForegroundSession());
        // The failures are broadcast to the partner too.
        assertEquals(2, broadcasts.size());

        login("HOS_USER_ID", "driver", "HOS_DOMAIN", "example.com", "HOS_PASSWORD", "secret");
        assertEquals(17, code(login("HOS_USER_ID", "driver", "HOS_DOMAIN", "example.com", "HOS_PASSWORD", "secret")));
    }

    /** A user added on the device whom the office has not made a driver is shown why the login failed. */
    @Test
    public void anAddedAccountWithoutDriverPermissionIsShownTheFailure() throws Exception {
        backend.addUser("helper@example.com", "secret3");
        Activity adding = Robolectric.buildActivity(LoginTaskActivityDialog.class,
                new Intent(PREFIX + "HOS_LOGIN").putExtra("is_add_account", true)).setup().get();
        ShadowActivity.IntentForResult prompt = Shadows.shadowOf(adding).getNextStartedActivityForResult();
        Activity login = Robolectric.buildActivity(AuthenticatorActivity.class, prompt.intent).setup().get();
        StartApp.actAsUser(login, new String[] {"helper@example.com", "secret3"});
        for (int i = 0; i < 1000 && !login.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Shadows.shadowOf(adding).receiveResult(prompt.intent, Shadows.shadowOf(login).getResultCode(),
                Shadows.shadowOf(login).getResultIntent());
        android.app.FragmentManager screen = adding.getFragmentManager();
        String failed = LoginTaskActivityDialog.LoginFailedDialog.LOGIN_FAILED_DIALOG_TAG;
        for (int i = 0; i < 1000 && (screen.findFragmentByTag(failed) == null || screen.findFragmentByTag("ProgressDialog") != null); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // the failure is shown, and the setting-up progress is gone
        assertNotNull(screen.findFragmentByTag(failed));
        assertNull(screen.findFragmentByTag("ProgressDialog"));
    }
}
