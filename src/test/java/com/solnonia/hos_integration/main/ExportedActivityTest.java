/*
 * Drives the exported screen entry point the way a partner app would. Most tests build an intent
 * from the shared prefix plus a HOS_* action, check that the package manager resolves it to
 * ExportedActivity, build that activity through Robolectric and drain the main looper. The outcome
 * is then read in one of three ways: a finished activity whose result code and result intent
 * assertResult checks, the next activity it started, or a dialog fragment found by its tag. Most
 * tests first set a signed-in state through SignedIn; the fleet test instead starts a full app
 * run, which it stops in a finally block.
 */
package com.solnonia.hos_integration.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.services.LoggedInDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import start.HostAccountManager;
import start.HostSyncManager;
import start.StartApp;

/**
 * The screen API as a partner app calls it: startActivityForResult on a HOS_* action resolves to
 * the manifest's ExportedActivity, which opens a screen or dialog or answers with a result code.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportedActivityTest {
    /**
     * Requests and answers share this prefix; an answer's action is the request's action plus
     * _RESULT, as assertResult checks.
     */
    private static final String PREFIX = "com.solnonia.intent.action.";

    /** The partner's intent, resolved through the manifest as Android does. */
    private static Activity start(String action, String... extras) {
        Intent intent = new Intent(PREFIX + action);
        // Extras come as key, value pairs in order, so the loop steps by two; an odd count makes
        // the last key read past the end of the array and throw.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // Resolving through the package manager goes through the manifest's intent filters, so the
        // assertion proves the action is really exported to ExportedActivity. If nothing matches,
        // resolveActivity returns null and the activityInfo access throws, which fails the test
        // here.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        assertEquals(ExportedActivity.class.getName(), name);
        Activity activity = Robolectric.buildActivity(ExportedActivity.class, intent).setup().get();
        // Runs work the activity posted to the main thread during setup, so the caller sees the
        // finished state, the started activity or the added fragments.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertResult(Activity finished, String action, int code) {
        // Checks three things that must agree: the activity is finishing, its result code is the
        // expected one, and the result intent carries the same code as its RESULT_CODE extra. For
        // example, HOS_DASHBOARD while logged out must give code 1 (RESULT_FIRST_USER), action
        // prefix plus HOS_DASHBOARD_RESULT, and extra RESULT_CODE 1.
        assertTrue(finished.isFinishing());
        ShadowActivity activity = Shadows.shadowOf(finished);
        assertEquals(code, activity.getResultCode());
        assertEquals(PREFIX + action + "_RESULT", activity.getResultIntent().getAction());
        // The default of 0 only matters if the extra is absent; no test here expects 0, so a
        // missing extra fails.
        assertEquals(code, activity.getResultIntent().getIntExtra("RESULT_CODE", 0));
    }

    @Test
    public void withoutAUserTheResultIsFirstUser() {
        SignedIn.thenLoggedOut();

        assertResult(start("HOS_DASHBOARD"), "HOS_DASHBOARD", Activity.RESULT_FIRST_USER);
    }

    @Test
    public void dashboardAndLogsOpenTheirScreens() {
        SignedIn.driver("driver@example.com", 41L);

        // Each start builds a separate activity, so each shadow's next started intent belongs to
        // that request alone.
        Intent dashboard = Shadows.shadowOf(start("HOS_DASHBOARD")).getNextStartedActivity();
        Intent logs = Shadows.shadowOf(start("HOS_VIEW_LOGS_DIALOG")).getNextStartedActivity();

        assertEquals(HosDashboardIntegrationActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(DriverLogsCardActivity.class.getName(), logs.getComponent().getClassName());
        // Building the target screens from the captured intents checks that they can be created
        // from what ExportedActivity put into those intents.
        assertNotNull(Robolectric.buildActivity(HosDashboardIntegrationActivity.class, dashboard).setup().get());
        assertNotNull(Robolectric.buildActivity(DriverLogsCardActivity.class, logs).setup().get());
    }

    @Test
    public void dvirRequestsWithBadInputAnswerTheirCodes() {
        SignedIn.driver("driver@example.com", 41L);

        // Each call adds one extra to the previous one. The four input sets must answer 54, 52, 53
        // and, with vehicle, inspector type and trip type all given, 50.
        assertResult(start("HOS_DVIR"), "HOS_DVIR", 54);
        assertResult(start("HOS_DVIR", "HOS_DVIR_VEHICLE_NAME", "Truck 9"), "HOS_DVIR", 52);
        assertResult(start("HOS_DVIR", "HOS_DVIR_VEHICLE_NAME", "Truck 9", "HOS_DVIR_INSPECTOR_TYPE", "DRIVER"),
                "HOS_DVIR", 53);
        assertResult(start("HOS_DVIR", "HOS_DVIR_VEHICLE_NAME", "Truck 9", "HOS_DVIR_INSPECTOR_TYPE", "DRIVER",
                "HOS_DVIR_TRIP_TYPE", "PRE_TRIP"), "HOS_DVIR", 50);
    }

    @Test
    public void requestsWithNothingToDoAnswerTheirCodes() {
        SignedIn.driver("driver@example.com", 41L);

        // With a freshly signed-in driver both actions finish with a code; the fleet test below
        // shows the second one opening a dialog instead.
        assertResult(start("HOS_PENDING_HISTORY_CHANGES_DIALOG"), "HOS_PENDING_HISTORY_CHANGES_DIALOG", 111);
        assertResult(start("HOS_MANUAL_VBUS_CONNECTION_DIALOG"), "HOS_MANUAL_VBUS_CONNECTION_DIALOG", 115);
    }

    @Test
    public void aRequestWithoutAnActionFinishes() {
        SignedIn.driver("driver@example.com", 41L);
        // A partner names the screen but sets no action.
        Intent noAction = new Intent(RuntimeEnvironment.getApplication(), ExportedActivity.class);

        // An explicit intent skips manifest resolution, so start() cannot be used. Only finishing
        // is asserted, not a result code.
        assertTrue(Robolectric.buildActivity(ExportedActivity.class, noAction).setup().get().isFinishing());
    }

    @Test
    public void silentLogoutOfflineIsCode13() {
        SignedIn.driver("driver@example.com", 41L);

        // A null active network makes the device look offline to anything that asks the
        // connectivity manager.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        // The extra set to false is what separates this from the HOS_LOGOUT entry in
        // dialogRequestsShowTheirDialog, which sends no extra and expects LogoutDialog.
        Intent intent = new Intent(PREFIX + "HOS_LOGOUT").putExtra("HOS_SHOW_LOGOUT_DIALOG", false);
        Activity activity = Robolectric.buildActivity(ExportedActivity.class, intent).setup().get();

        assertResult(activity, "HOS_LOGOUT", 13);
    }

    /**
     * The README start's driver, from the app's start with the fleet's settings, in the fleet's
     * truck as a partner puts the driver there: the exception dialog (the driver's three one-day
     * reliefs, which the account offers too) and the manual device connection (the device
     * types the account supports) open.
     */
    @Test
    @Config(shadows = {HostAccountManager.class, HostSyncManager.class})
    public void theStartFleetsDriverGetsTheExceptionAndDeviceTypeDialogs() throws Exception {
        LoggedInDriver driver = LoggedInDriver.startsTheApp(office -> StartApp.driverOfFleet(office, LoggedInDriver.NAME));
        try {
            driver.awaitSyncsDone(); // the start's sync brings the fleet's trucks
            // The vehicle switch goes through the broadcast receiver, not this activity. Idling
            // the looper lets the receiver run before the dialogs are requested.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PREFIX + "HOS_SWITCH_VEHICLE").putExtra("HOS_SV_VEHICLE_NAME", "Truck 1"));
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            DialogFragment exceptions = (DialogFragment) start("HOS_EXCEPTION").getFragmentManager().findFragmentByTag("HosExceptionDialog");
            assertNotNull(exceptions);
            // The list inside the shown dialog must hold exactly three rows.
            assertEquals(3, ((ListView) exceptions.getDialog().findViewById(R.id.lvExceptions)).getCount());
            assertNotNull(start("HOS_MANUAL_VBUS_CONNECTION_DIALOG").getFragmentManager().findFragmentByTag("VbusSelectDeviceTypeDialog"));
        } finally {
            // Stopping in finally ends the started app run even when an assertion fails.
            driver.stop();
        }
    }

    @Test
    public void dialogRequestsShowTheirDialog() {
        SignedIn.driver("driver@example.com", 41L);
        // Each row pairs an action with the tag of the dialog fragment that action must add.
        String[][] dialogs = {
                {"HOS_GAIN_TIME", "GainTimeAtDialog"},
                {"HOS_TIME_REMAINING", "TimeRemainingDialog"},
                {"HOS_RECAP", "HOS_CYCLE_RECAP_DIALOG_TAG"},
                {"HOS_HISTORY_CHANGE_DIALOG", "HosHistoryChangeDialog"},
                {"HOS_LOGOUT", "LogoutDialog"},
        };
        for (String[] dialog : dialogs) {
            // These activities are built directly, so this loop does not check manifest resolution
            // per action.
            Activity activity = Robolectric.buildActivity(ExportedActivity.class, new Intent(PREFIX + dialog[0])).setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // The action name is the failure message, so a failing row names itself.
            assertNotNull(dialog[0], activity.getFragmentManager().findFragmentByTag(dialog[1]));
        }
        // With no open malfunction the list dismisses itself and closes the host.
        assertTrue(start("HOS_MALFUNCTION_EVENTS_DIALOG").isFinishing());
    }
}
