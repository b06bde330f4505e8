/*
 * Signs in a driver with logs on a new device, changes the driver's state through
 * UserPreferenceUtil, then launches the dashboard and reads what it shows or starts: the
 * exempt-driver prompt, the personal-use warning, the personal conveyance box on a status change,
 * and the yard-move clears that power-off events record. Several tests write a flag straight into
 * the preference store and then call clearCache, so that the utility reads the flag again.
 */
package com.solnonia.vtlib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.content.Intent;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.drivertraq.dialogs.PersonalUseWarningActivityDialog;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.event.auto.PowerOffEvent;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The driver's states the app reads back under the names its screens and rules use: exempt
 * driver, personal conveyance and yard moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class UserPreferenceStatesTest {

    /**
     * The application from the Robolectric runtime, here a VtApplication because of the class's
     * config.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Signs in user id 5 with the show-driver-logs preference and the driver permission, then
     * returns the session's preference utility cast to UserPreferenceUtil, so that its setters are
     * available.
     */
    private UserPreferenceUtil driverWithLogs() {
        // signed in on a new device: the start screen sets up the device's own account
        IUserSession session = com.solnonia.vtlib.services.LoggedInDriver.signIn("driver@example.com", 5L, true, new int[] {R.string.preference_show_driverlogs_key}, "PERM_IS_DRIVER").session;
        return (UserPreferenceUtil) session.getPreferenceUtil();
    }

    /** The dashboard as the login leaves it: launch type 0 shows the pending prompts. */
    private Activity launch() {
        Intent start = new Intent(app, HosDashboardIntegrationActivity.class).putExtra("launch_type", 0);
        Activity activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class, start).setup().get();
        // Idling runs the work the dashboard posted during setup, so the prompts are in place
        // before the caller checks.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Drains every queued started activity and keeps any match through |=; because the queue ends
     * empty, a later call sees only the activities started after this one.
     */
    private boolean personalUseWarningStarted() {
        boolean started = false;
        Intent next;
        while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
            started |= PersonalUseWarningActivityDialog.class.getName().equals(next.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void theExemptDriverPromptIsForAnExemptDriverNotForOneWhoseTrackingIsOn() {
        UserPreferenceUtil prefs = driverWithLogs();
        // With tracking on and no exempt flag, the dashboard adds no prompt under that tag.
        prefs.setTrackingOn(true);
        assertNull(launch().getFragmentManager().findFragmentByTag("ExemptDriverPrompt"));

        // The exempt flag is written straight into the store, and clearCache makes the utility
        // read it again instead of its cached value.
        prefs.getPrefsDataStore().putBoolean(app.getString(R.string.key_prefs_exempt_driver), true);
        prefs.clearCache();
        assertNotNull(launch().getFragmentManager().findFragmentByTag("ExemptDriverPrompt"));
    }

    @Test
    public void thePersonalUseWarningIsForPersonalConveyanceNotForYardMoves() {
        UserPreferenceUtil prefs = driverWithLogs();
        prefs.setYardMoves(true);
        launch();
        assertFalse(personalUseWarningStarted());

        // Yard moves are turned off before personal conveyance is turned on, so the second launch
        // differs only in personal conveyance.
        prefs.setYardMoves(false);
        prefs.setPersonalConveyance(true);
        launch();
        assertTrue(personalUseWarningStarted());
    }

    @Test
    public void aPowerOffEndsYardMovesInProgressOnly() {
        UserPreferenceUtil prefs = driverWithLogs();
        // The foreground session is the one the power-off events record against.
        IUserSession session = VtApplication.Companion.getAppState(app).getForegroundSession();
        // yard moves offered, not in progress: the power-off records no clear
        prefs.getPrefsDataStore().putBoolean(app.getString(R.string.preference_show_yard_moves_key), true);
        // Without clearCache, the utility could keep its earlier value for the yard-moves offer.
        prefs.clearCache();
        new PowerOffEvent(session, new VbusData(), VtApplication.Companion.getAppComponent().getAssetProvider(), DateTime.now().minusMinutes(10)).record();
        // With yard moves offered but not in progress, the power-off leaves no ClearYM row.
        assertEquals(0, clears());

        prefs.setYardMoves(true);
        new PowerOffEvent(session, new VbusData(), VtApplication.Companion.getAppComponent().getAssetProvider(), DateTime.now()).record();
        // Once yard moves are in progress, the next power-off adds exactly one ClearYM row and
        // turns yard moves off.
        assertEquals(1, clears());
        assertFalse(prefs.isYardMoves());
    }

    @Test
    public void aNewStatusStartsInThePersonalConveyanceTheDriverIsIn() {
        UserPreferenceUtil prefs = driverWithLogs();
        // The dashboard is opened without launch extras, unlike launch(), and then idled so its
        // setup work runs.
        Activity activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // as the dashboard's state sync leaves it once the driver's log is in personal conveyance
        prefs.setPersonalConveyance(true);
        Spinner status = activity.findViewById(R.id.dutyHistorySp);
        // Finds the OnDuty entry, selects it, and calls the listener directly, as a user's pick
        // would, since setSelection alone is not relied on to report the change.
        for (int i = 0; i < status.getCount(); i++) {
            if (status.getItemAtPosition(i) == EventType.OnDuty) {
                status.setSelection(i);
                status.getOnItemSelectedListener().onItemSelected(status, null, i, i);
            }
        }
        // Idling lets the change dialog's fragment be added before it is looked up by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment change = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HistoryChangeDialog");
        assertTrue(((CheckBox) change.getDialog().findViewById(R.id.personalConveyanceCB)).isChecked());
    }

    /**
     * Counts the ClearYM rows among user 5's history rows; 5 is the id every sign-in here uses.
     */
    private int clears() {
        int clears = 0;
        for (IDriverHistory row : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(5L)) {
            if (row.getEventType() == EventType.ClearYM) clears++;
        }
        return clears;
    }
}
