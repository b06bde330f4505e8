/*
 * A driver is signed in through LoggedInDriver, either with office settings turned on or with a
 * backend the test fills. AppPreferencesActivity is then opened on one fragment through
 * EXTRA_SHOW_FRAGMENT, and rows, dialogs and views are driven on the main looper. Results are read
 * back from the driver's UserPreferenceUtil, the device's AppPreferences, the objects the backend
 * received, and the activities, services and toasts that Robolectric recorded. The rows helper
 * walks every row of a screen, so any test that calls it also enforces that titles are words and
 * that switch widgets match their settings. stopBackend stops the driver after each test.
 */
package com.solnonia.vtlib.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionReviewActivity;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import start.HostSyncManager;

/**
 * The settings screen of a logged-in driver: the headers the driver gets, each header's screen with
 * its rows titled with words (the server port typed on the Communications screen kept, the Debugging screen's rows
 * opening the reviews), the HOS screen's settings kept and sent to the
 * server when the driver leaves it, the About screen's seven-tap unlock of the debugging settings,
 * the switch rows showing their switch with its state, the vehicle data save interval picked on its
 * screen and shown on the Device screen, and the GPS screen's tracking switch
 * starting the background service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSyncManager.class)
public class AppPreferencesActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private LoggedInDriver driver;
    /**
     * The driver's preference store, cast to UserPreferenceUtil so the getters below can be called
     * on it. It is assigned by logIn or directly by the tests that sign in another way.
     */
    private UserPreferenceUtil prefs;

    /** The driver signs in; the start's syncs bring the user row and the office's settings (preference keys turned on). */
    private void logIn(int... settings) {
        // The settings are string resource ids of preference keys. Calling logIn with none gives a
        // driver without the logs setting.
        driver = LoggedInDriver.signIn(LoggedInDriver.NAME, 0, false, settings, "PERM_IS_DRIVER");
        prefs = (UserPreferenceUtil) driver.session.getPreferenceUtil();
    }

    @After
    public void stopBackend() throws Exception {
        driver.stop();
    }

    /**
     * Each list item is a PreferenceActivity.Header, and its fragment class name is collected in
     * list order, so index 0 is the first header shown.
     */
    private static List<String> headerScreens(AppPreferencesActivity settings) {
        List<String> screens = new ArrayList<>();
        for (int i = 0; i < settings.getListAdapter().getCount(); i++) {
            screens.add(((PreferenceActivity.Header) settings.getListAdapter().getItem(i)).fragment);
        }
        return screens;
    }

    /**
     * Idling the main looper after setup lets the fragment named in the extra attach and lay out
     * before callers look for it.
     */
    static AppPreferencesActivity open(String screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPreferencesActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen);
        AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /**
     * Returns the first attached fragment of the given type, or null when none is attached.
     */
    private static Fragment shown(AppPreferencesActivity settings, Class<?> type) {
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        return null;
    }

    /**
     * The rows a settings screen shows, by title, each scrolled into view as the user would; a
     * switch row shows its switch in the state the setting holds.
     */
    static Map<String, View> rows(AppPreferencesActivity settings, Class<?> type) {
        // The type passed in must be a PreferenceFragment shown on this activity, or the cast
        // fails.
        RecyclerView list = ((PreferenceFragment) shown(settings, type)).getListView();
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A RecyclerView only binds rows near the visible area. Each position is scrolled to
            // and the looper idled, so findViewHolderForAdapterPosition can find the holder.
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView title = row == null ? null : row.itemView.findViewById(android.R.id.title);
            // Only rows with a title and a laid-out height are kept. A later row with the same
            // title replaces the earlier one.
            if (title != null && row.itemView.getHeight() > 0) rows.put(String.valueOf(title.getText()), row.itemView);
            // A title made only of digits or only of capitals fails, so "8443" or "GPS" would fail
            // while "GPS lock timeout" passes.
            if (title != null) assertFalse("titled with words: " + title.getText(), String.valueOf(title.getText()).matches("\\d+|[A-Z]+"));
            Object setting = ((PreferenceGroupAdapter) list.getAdapter()).getItem(i);
            // For each two-state setting, the row must show its switch widget, and the widget's
            // checked state must equal the setting's isChecked.
            if (setting instanceof TwoStatePreference) {
                View shown = row.itemView.findViewById(android.support.v7.preference.R.id.switchWidget);
                assertTrue(title.getText() + " shows its switch", shown != null && shown.isShown());
                assertEquals(String.valueOf(title.getText()), ((TwoStatePreference) setting).isChecked(), ((Checkable) shown).isChecked());
            }
        }
        return rows;
    }

    /** The row of the given title on a settings screen, scrolled into view as the user would. */
    static View row(AppPreferencesActivity settings, Class<?> type, String title) {
        RecyclerView list = ((PreferenceFragment) shown(settings, type)).getListView();
        int position = 0;
        while (!title.equals(String.valueOf(((PreferenceGroupAdapter) list.getAdapter()).getItem(position).getTitle()))) position++;
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aDriverWithLogsGetsTheHosSettingsAndEveryHeaderOpensItsScreenWithItsRows() throws Exception {
        // Turning on the driver-logs key is what gives this driver the HOS header.
        logIn(R.string.preference_show_driverlogs_key);
        List<String> screens = headerScreens(Robolectric.buildActivity(AppPreferencesActivity.class).setup().get());

        // The HOS screen comes first. Debugging is absent because nothing has unlocked it yet.
        assertEquals(HosPreferenceFragment.class.getName(), screens.get(0));
        assertFalse(screens.contains(UserPreferenceFragment.class.getName()));
        assertFalse(screens.contains(DebuggingPreferenceFragment.class.getName()));
        // Each header's screen is opened on its own activity and must be laid out with a height.
        // Preference screens also go through rows, which checks titles and switches.
        for (String screen : screens) {
            AppPreferencesActivity settings = open(screen);
            Fragment pane = shown(settings, Class.forName(screen));
            assertNotNull(screen, pane);
            assertTrue(screen, pane.getView().getHeight() > 0);
            if (pane instanceof PreferenceFragment) rows(settings, pane.getClass());
        }
        // the HOS screen's form takes more than the screen: it scrolls to its last rows
        AppPreferencesActivity hos = open(HosPreferenceFragment.class.getName());
        View addException = hos.findViewById(R.id.settingsExceptionsBtn);
        assertTrue(addException.getHeight() > 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a driver's tap, not a rapid repeat
        addException.performClick();
        ShadowLooper.idleMainLooper();
        // The add-exception button opens a fragment tagged AddException once the looper has run.
        assertNotNull(hos.getFragmentManager().findFragmentByTag("AddException"));
        // the signature's change button shows its image and opens the signature screen
        android.widget.ImageButton changeSignature = hos.findViewById(R.id.changeSignatureBtn);
        assertNotNull(changeSignature.getDrawable());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        changeSignature.performClick();
        // The signature screen is started for a result, so it is read from the for-result queue.
        assertEquals(com.solnonia.vtlib.signature.SignatureActivity.class.getName(),
                shadowOf(hos).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // the server port typed on the Communications screen is kept
        AppPreferencesActivity communications = open(CommunicationsPreferenceFragment.class.getName());
        Map<String, View> server = rows(communications, CommunicationsPreferenceFragment.class);
        // Printing the key set makes a failure show which titles the screen did have.
        assertTrue(server.keySet().toString(), server.containsKey("Server"));
        // The port dialog's custom view holds the EditText as its first child, and that text is
        // then confirmed with the positive button.
        server.get("Server port").performClick();
        AlertDialog portDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) portDialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("8443");
        portDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(8443, prefs.getServerPort());
        // Looking the row up again reads the summary after the change, which shows the stored port
        // as "Port 8443".
        assertEquals("Port 8443", String.valueOf(((TextView) row(communications, CommunicationsPreferenceFragment.class, "Server port")
                .findViewById(android.R.id.summary)).getText()));
        // a cleared port is not taken: the screen stays and keeps the last port
        row(communications, CommunicationsPreferenceFragment.class, "Server port").performClick();
        portDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) portDialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("");
        portDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming an empty field leaves the stored port at 8443.
        assertEquals(8443, prefs.getServerPort());

        // the Debugging screen (its header shows once debugging is unlocked) opens the reviews
        AppPreferencesActivity debugging = open(DebuggingPreferenceFragment.class.getName());
        // The Debugging screen opens through the extra even though its header is hidden for this
        // driver.
        Map<String, View> rows = rows(debugging, DebuggingPreferenceFragment.class);
        assertTrue(rows.keySet().toString(), rows.containsKey("Vehicle stationary timeout (seconds)"));
        // Debug mode lives in the device's AppPreferences from the app component, not in the
        // driver's UserPreferenceUtil.
        AppPreferences device = VtApplication.Companion.getAppComponent().getPreferencesStore();
        row(debugging, DebuggingPreferenceFragment.class, "Debug mode").performClick();
        assertTrue(device.isDebugMode());
        rows(debugging, DebuggingPreferenceFragment.class); // the switch shows it
        row(debugging, DebuggingPreferenceFragment.class, "Malfunctions").performClick();
        // getNextStartedActivity takes the start out of the queue, so the next check sees only the
        // Data usage screen.
        assertEquals(MalfunctionReviewActivity.class.getName(), shadowOf(debugging).getNextStartedActivity().getComponent().getClassName());
        row(debugging, DebuggingPreferenceFragment.class, "Data usage").performClick();
        assertEquals(DataUsageReviewActivity.class.getName(), shadowOf(debugging).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aUserWithoutLogsGetsTheUserSettingsInstead() {
        // No keys are passed, so the driver-logs setting stays off.
        logIn();
        List<String> screens = headerScreens(Robolectric.buildActivity(AppPreferencesActivity.class).setup().get());

        assertEquals(UserPreferenceFragment.class.getName(), screens.get(0));
        assertFalse(screens.contains(HosPreferenceFragment.class.getName()));
    }

    @Test
    public void theHosSettingsChangedOnTheirScreenAreKeptAndSentWhenTheDriverLeavesIt() throws Exception {
        // the office has set the driver's home terminal
        driver = LoggedInDriver.login(LoggedInDriver.NAME, 0, office -> {
            // The office sets the home terminal's street and city, which today's daily later
            // reports as its address.
            office.office(R.string.key_prefs_home_terminal_street, "1 Depot Rd");
            office.office(R.string.key_prefs_home_terminal_city, "Springfield");
        });
        prefs = (UserPreferenceUtil) driver.session.getPreferenceUtil();
        Intent intent = new Intent(app, AppPreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, HosPreferenceFragment.class.getName());
        ActivityController<AppPreferencesActivity> settings = Robolectric.buildActivity(AppPreferencesActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // only the rows of the chosen country show, and the edit increment only with grid editing on
        AppPreferencesActivity hos = settings.get();
        // setSelection by ordinal relies on the spinner listing countries in Country's declaration
        // order.
        Spinner country = hos.findViewById(R.id.spinnerCountry);
        for (Country chosen : new Country[] {Country.Canada, Country.USA}) {
            // With Canada chosen, only the Canadian cycle row shows. With USA chosen, the US cycle
            // and 34-hour reset rows show and the Canadian one hides.
            country.setSelection(chosen.ordinal());
            ShadowLooper.idleMainLooper();
            assertEquals(chosen == Country.USA, hos.findViewById(R.id.spinnerUsaCycleType).isShown());
            assertEquals(chosen == Country.USA, hos.findViewById(R.id.settingsUse34HourReset).isShown());
            assertEquals(chosen != Country.USA, hos.findViewById(R.id.spinnerCanCycleType).isShown());
        }
        View gridEditing = hos.findViewById(R.id.useGridViewEditing);
        // The current state is read first, so the check holds whichever way grid editing starts.
        // The click flips it, and the increment spinner follows.
        boolean editing = ((Checkable) gridEditing).isChecked();
        assertEquals(editing, hos.findViewById(R.id.spinnerGridViewEditIncrement).isShown());
        gridEditing.performClick();
        assertEquals(!editing, hos.findViewById(R.id.spinnerGridViewEditIncrement).isShown());
        assertFalse(hos.findViewById(R.id.displayStreetAddressSwitch).isShown()); // no AOBRD truck
        // Index 1 of the time zone values is selected just below, so zones[1] is the ID expected
        // in the stored and sent settings.
        String[] zones = app.getResources().getStringArray(R.array.hos_timezone_values);
        ((Spinner) settings.get().findViewById(R.id.spinnerTimeZone)).setSelection(1);
        ((Spinner) settings.get().findViewById(R.id.spinnerStartHourOfDay)).setSelection(6);

        // Pausing the activity is what leaves the screen. awaitSyncsDone then waits for the
        // preference upload before the backend is read.
        settings.pause();
        driver.awaitSyncsDone();

        assertEquals(zones[1], prefs.getTimeZone().getID());
        // Start hour index 6 is stored as hour 6 and sent as "06:00:00.000".
        assertEquals(6, prefs.getStartTime().getHourOfDay());
        List<String> sent = new ArrayList<>();
        // Every stored user preference is turned into key=stringVal, so the checks below can look
        // for exact pairs.
        for (com.google.gson.JsonObject p : driver.backend.objects(app.getString(R.string.api_user_preference))) {
            sent.add(p.get("key").getAsString() + "=" + p.get("stringVal").getAsString());
        }
        assertTrue(sent.toString(), sent.contains(app.getString(R.string.key_prefs_home_terminal_timezone) + "=" + zones[1]));
        assertTrue(sent.toString(), sent.contains(app.getString(R.string.key_prefs_start_time_of_day) + "=06:00:00.000"));
        // today's daily, stored and sent, still gives the office's home terminal as its address
        com.solnonia.model.IDriverDaily today = driver.session.getHosAlgorithm().getDailyForDate(org.joda.time.LocalDate.now());
        // The daily is fetched from the database by its created millis, to check the stored copy
        // and not just the one in memory.
        com.solnonia.model.IDriverDaily stored = (com.solnonia.model.IDriverDaily) VtApplication.Companion.getAppComponent()
                .getDriverDailyDbHelper().getById(today.getCreatedMillis());
        // Street and city from the office, joined with a space.
        assertEquals("1 Depot Rd Springfield", stored.getLabelText());
        // A set collapses equal addresses, so the expected single-element set means every copy of
        // today's daily sent the same one.
        java.util.Set<String> addresses = new java.util.HashSet<>();
        for (com.google.gson.JsonObject daily : driver.backend.objects(app.getString(R.string.api_driver_daily))) {
            // today's log only: while the UTC date is ahead of the driver's, the sign-in also made a daily for the UTC date
            if (daily.get("logDate").getAsString().equals(today.getLocalDate().toString())) addresses.add(String.valueOf(daily.get("homeTerminalAddress")));
        }
        // String.valueOf on a JSON string element keeps its quotes, which is why the expected text
        // contains them.
        assertEquals("[\"1 Depot Rd Springfield\"]", addresses.toString());
    }

    @Test
    public void twoInvalidReportAddressesAreNamedInThePluralWhenTheDriverLeavesTheHosSettings() {
        driver = LoggedInDriver.login(LoggedInDriver.NAME, 0);
        Intent intent = new Intent(app, AppPreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, HosPreferenceFragment.class.getName());
        ActivityController<AppPreferencesActivity> settings = Robolectric.buildActivity(AppPreferencesActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) settings.get().findViewById(R.id.pdfReportDefaultEmailAddressET)).setText("office,dispatch");

        settings.pause();

        // Both entries are invalid, so the toast uses the plural wording and names the whole field
        // text.
        assertEquals("Invalid email addresses: office,dispatch", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onAnAobrdTruckTheStreetAddressSwitchShowsTheOfficesSettingAndATapLeavesIt() throws Exception {
        driver = LoggedInDriver.login(LoggedInDriver.NAME, 0);
        // The account property is stored on the backend and synced in before the truck is chosen,
        // so the screen opens with the office's value.
        JsonObject streets = new JsonObject();
        streets.addProperty("name", app.getString(R.string.account_prop_hos_display_street_address));
        streets.addProperty("value", "true");
        driver.backend.store(app.getString(R.string.api_account_properties), streets);
        driver.sync(SyncObjectType.ACCOUNT_PROPERTY);
        // Choosing an AOBRD truck is what makes the street address switch visible, unlike the
        // hidden switch in the HOS settings test.
        DriverVehicle.chooseTruck(driver, "Truck 7", RegulationMode.AOBRD, "", null, null, false);
        View street = open(HosPreferenceFragment.class.getName()).findViewById(R.id.displayStreetAddressSwitch);
        assertTrue(street.isShown());
        assertTrue(((Checkable) street).isChecked());

        // the account's setting, which the screen does not save: a tap does not turn it off
        tap(street, 1);
        ShadowLooper.idleMainLooper();
        // The switch stays on after the tap.
        assertTrue(((Checkable) street).isChecked());
    }

    /**
     * Sends ACTION_DOWN then ACTION_UP at (0, 0) with time 0, going through the view's touch
     * handling as a finger would, rather than calling performClick.
     */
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

        // Six taps, a 3-second pause, then six more make 12 taps in all. The pause restarts the
        // count, so neither run reaches seven and the header stays hidden.
        tap(version, 6);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        tap(version, 6);
        assertFalse(headerScreens(Robolectric.buildActivity(AppPreferencesActivity.class).setup().get())
                .contains(DebuggingPreferenceFragment.class.getName()));

        // The seventh tap of the second run unlocks the header. Each check builds a fresh activity
        // so the header list is read again.
        tap(version, 1);
        assertTrue(headerScreens(Robolectric.buildActivity(AppPreferencesActivity.class).setup().get())
                .contains(DebuggingPreferenceFragment.class.getName()));
    }

    @Test
    public void theVehicleDataSaveIntervalPickedOnItsScreenIsShownOnTheDeviceScreen() {
        logIn();
        AppPreferencesActivity vehicleData = open(VbusPreferenceFragment.class.getName());
        // the driving speed threshold reads as a speed, in the driver's units
        assertEquals("5 mi/h", String.valueOf(((TextView) row(vehicleData, VbusPreferenceFragment.class, "Driving speed threshold")
                .findViewById(android.R.id.summary)).getText()));
        row(vehicleData, VbusPreferenceFragment.class, "Vehicle data save interval").performClick();
        AlertDialog intervals = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(intervals.getListView()).performItemClick(1); // 30 seconds
        ShadowLooper.idleMainLooper();
        // The picked interval is stored as 30 in the driver's preferences.
        assertEquals(30, prefs.getVbusUpdateInterval());

        AppPreferencesActivity device = open(DevicePreferenceFragment.class.getName());
        View shown = row(device, DevicePreferenceFragment.class, "Vehicle data save interval");
        // The Device screen reads the same stored interval and shows it as "Every 30 seconds".
        assertEquals("Every 30 seconds", String.valueOf(((TextView) shown.findViewById(android.R.id.summary)).getText()));
        // it only shows the interval: a tap opens no picker that would keep nothing
        tap(shown, 1);
        ShadowLooper.idleMainLooper();
        // The latest dialog is still the interval picker, so the tap on the Device row opened
        // none.
        assertEquals(intervals, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theGpsAccuracyAndLockTimeoutPickedOnTheirScreenAreKeptWhenTheSettingsAreReadAgain() {
        logIn();
        AppPreferencesActivity gps = open(GpsPreferenceFragment.class.getName());
        row(gps, GpsPreferenceFragment.class, "GPS lock timeout").performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0); // 30 seconds
        ShadowLooper.idleMainLooper();
        // The accuracy setting is found by its key resource, not by row title, so its change
        // listener can be called directly.
        EditTextPreference accuracy = (EditTextPreference) ((PreferenceFragment) shown(gps, GpsPreferenceFragment.class))
                .findPreference(app.getString(R.string.preference_gps_desired_accuracy_key));
        if (accuracy.callChangeListener("75")) accuracy.setText("75"); // as its dialog's OK does
        assertFalse(accuracy.callChangeListener("")); // a cleared field is not taken

        prefs.clearCache(); // as a preference sync does

        // Both values are compared as one string, so a failure shows accuracy and timeout
        // together, expected as "75 m, 30 s".
        assertEquals(75 + " m, " + 30 + " s", prefs.getGpsDesiredAccuracy() + " m, " + prefs.getGpsLockTimeout() + " s");
    }

    @Test
    public void switchingTrackingOnStoresItForTheDriverAndStartsTheBackgroundService() {
        logIn();
        AppPreferencesActivity settings = open(GpsPreferenceFragment.class.getName());
        // Clearing the started services first means only a start caused by the switch is seen
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        row(settings, GpsPreferenceFragment.class, "Tracking on").performClick();

        assertTrue(prefs.isTrackingOn());
        // getNextStartedService takes the start out of the queue, so the null check after
        // switching off sees only new starts.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VtService.class.getName(), started.getComponent().getClassName());

        rows(settings, GpsPreferenceFragment.class); // the switch shows it
        row(settings, GpsPreferenceFragment.class, "Tracking on").performClick();
        assertFalse(prefs.isTrackingOn());
        // Switching tracking off starts no further service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        rows(settings, GpsPreferenceFragment.class); // the switch shows it
    }
}
