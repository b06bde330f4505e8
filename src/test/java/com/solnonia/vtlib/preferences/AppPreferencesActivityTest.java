package com.solnonia.vtlib.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v7.preference.TwoStatePreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.VtService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.HostSyncManager;

/**
 * The settings screen of a logged-in driver: the headers the driver gets, each header's screen, the
 * HOS screen's settings kept and sent to the server when the driver leaves it, the About screen's
 * seven-tap unlock of the debugging settings, and the GPS screen's tracking switch starting the
 * background service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSyncManager.class)
public class AppPreferencesActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private LoggedInDriver driver;
    private UserPreferenceUtil prefs;

    /** The driver signs in; the start's syncs bring the user row and the office's settings (preference keys turned on). */
    private void logIn(int... settings) {
        driver = LoggedInDriver.signIn(LoggedInDriver.NAME, 0, false, settings, "PERM_IS_DRIVER");
        prefs = (UserPreferenceUtil) driver.session.getPreferenceUtil();
    }

    @After
    public void stopBackend() throws Exception {
        driver.stop();
    }

    private static List<String> headerScreens(AppPreferencesActivity settings) {
        List<String> screens = new ArrayList<>();
        for (int i = 0; i < settings.getListAdapter().getCount(); i++) {
            screens.add(((PreferenceActivity.Header) settings.getListAdapter().getItem(i)).fragment);
        }
        return screens;
    }

    private AppPreferencesActivity open(String screen) {
        Intent intent = new Intent(app, AppPreferencesActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen);
        AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static Fragment shown(AppPreferencesActivity settings, Class<?> type) {
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        return null;
    }

    @Test
    public void aDriverWithLogsGetsTheHosSettingsAndEveryHeaderOpensItsScreen() throws Exception {
        logIn(R.string.preference_show_driverlogs_key);
        List<String> screens = headerScreens(Robolectric.buildActivity(AppPreferencesActivity.class).setup().get());

        assertEquals(HosPreferenceFragment.class.getName(), screens.get(0));
        assertFalse(screens.contains(UserPreferenceFragment.class.getName()));
        assertFalse(screens.contains(DebuggingPreferenceFragment.class.getName()));
        for (String screen : screens) {
            assertNotNull(screen, shown(open(screen), Class.forName(screen)));
        }
    }

    @Test
    public void aUserWithoutLogsGetsTheUserSettingsInstead() {
        logIn();
        List<String> screens = headerScreens(Robolectric.buildActivity(AppPreferencesActivity.class).setup().get());

        assertEquals(UserPreferenceFragment.class.getName(), screens.get(0));
        assertFalse(screens.contains(HosPreferenceFragment.class.getName()));
    }

    @Test
    public void theHosSettingsChangedOnTheirScreenAreKeptAndSentWhenTheDriverLeavesIt() throws Exception {
        logIn(R.string.preference_show_driverlogs_key);
        Intent intent = new Intent(app, AppPreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, HosPreferenceFragment.class.getName());
        ActivityController<AppPreferencesActivity> settings = Robolectric.buildActivity(AppPreferencesActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String[] zones = app.getResources().getStringArray(R.array.hos_timezone_values);
        ((Spinner) settings.get().findViewById(R.id.spinnerTimeZone)).setSelection(1);
        ((Spinner) settings.get().findViewById(R.id.spinnerStartHourOfDay)).setSelection(6);

        settings.pause();
        driver.awaitSyncsDone();

        assertEquals(zones[1], prefs.getTimeZone().getID());
        assertEquals(6, prefs.getStartTime().getHourOfDay());
        List<String> sent = new ArrayList<>();
        for (com.google.gson.JsonObject p : driver.backend.objects(app.getString(R.string.api_user_preference))) {
            sent.add(p.get("key").getAsString() + "=" + p.get("stringVal").getAsString());
        }
        assertTrue(sent.toString(), sent.contains(app.getString(R.string.key_prefs_home_terminal_timezone) + "=" + zones[1]));
        assertTrue(sent.toString(), sent.contains(app.getString(R.string.key_prefs_start_time_of_day) + "=06:00:00.000"));
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
    }

    @Test
    public void sevenQuickTapsOnTheVersionUnlockTheDebuggingSettingsAndAPauseStartsTheCountAgain() {
        logIn();
        AppPreferencesActivity about = open(AboutPreferenceFragment.class.getName());
        View version = about.findViewById(R.id.versionNumber);

        tap(version, 6);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        tap(version, 6);
        assertFalse(headerScreens(Robolectric.buildActivity(AppPreferencesActivity.class).setup().get())
                .contains(DebuggingPreferenceFragment.class.getName()));

        tap(version, 1);
        assertTrue(headerScreens(Robolectric.buildActivity(AppPreferencesActivity.class).setup().get())
                .contains(DebuggingPreferenceFragment.class.getName()));
    }

    @Test
    public void switchingTrackingOnStoresItForTheDriverAndStartsTheBackgroundService() {
        logIn();
        AppPreferencesActivity settings = open(GpsPreferenceFragment.class.getName());
        GpsPreferenceFragment gps = (GpsPreferenceFragment) shown(settings, GpsPreferenceFragment.class);
        TwoStatePreference tracking = (TwoStatePreference) gps.findPreference(app.getString(R.string.preference_tracking_on_key));
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        tracking.performClick();

        assertTrue(prefs.isTrackingOn());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VtService.class.getName(), started.getComponent().getClassName());

        tracking.performClick();
        assertFalse(prefs.isTrackingOn());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
