/*
 * Drives the roadside inspection start activity under Robolectric as a signed-in driver, checks
 * which controls it offers for the vehicle's regulation mode, and follows each control to its
 * outcome. Every test opens the screen through open(), which builds the activity and drains the
 * main looper so work posted during creation has run before any view is read. With no vehicle
 * chosen, the screen offers data transfer, and the first test follows the start button into the
 * review and back out. The second test picks an AOBRD vehicle first, then tries emailing with no
 * certified day and again with one.
 */
package com.solnonia.drivertraq.logreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.drivertraq.driverlog.DriverLogsCardFragment;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.services.LoggedInDriver;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.HostSyncManager;

/** The roadside inspection start screen: what it offers for an ELD and an AOBRD vehicle, and the review. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = HostSyncManager.class)
public class RoadsideInspectionStartFragmentTest {

    /**
     * Created anew before each test and stopped after it; the session is kept so a test can read
     * and save daily logs through it.
     */
    private LoggedInDriver driver;
    private IUserSession session;

    @Before
    public void signIn() throws Exception {
        driver = new LoggedInDriver("PERM_IS_DRIVER");
        session = driver.session;
    }

    @After
    public void stopBackend() throws Exception {
        // Runs in @After, so the driver is stopped even when a test fails.
        driver.stop();
    }

    private Activity open() {
        Activity screen = Robolectric.buildActivity(RoadsideInspectionStartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void anEldDriverInTheUsaReviewsEightDaysAndTransfersData() {
        Activity screen = open();
        // Compared with the resource formatted with the argument 7, so changing that resource's
        // placeholder or the value the screen passes breaks this check.
        assertEquals(screen.getString(R.string.ri_review_logs_description, 7),
                ((TextView) screen.findViewById(R.id.reviewLogsLabel)).getText().toString());
        // With no vehicle chosen, data transfer is offered and email is hidden; the AOBRD test
        // expects the reverse.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dataTransferWrapper).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.emailLogsWrapper).getVisibility());

        // The review shows the driver's logs and keeps the app in roadside mode until Back.
        screen.findViewById(R.id.startInspectionBtn).performClick();
        // A click only records the started intent on the activity's shadow, so the review activity
        // is built by hand from that intent.
        Intent review = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(RoadsideInspectionActivity.class.getName(), review.getComponent().getClassName());
        Activity logs = Robolectric.buildActivity(RoadsideInspectionActivity.class, review).setup().get();
        ShadowLooper.idleMainLooper();
        // The review hosts the logs card fragment directly in the content view.
        assertTrue(logs.getFragmentManager().findFragmentById(android.R.id.content) instanceof DriverLogsCardFragment);
        // The flag is read from the app-wide preferences store after the review has been built and
        // its looper drained.
        assertTrue(VtApplication.Companion.getAppComponent().getPreferencesStore().isRoadsideInspectionMode());
        logs.onBackPressed();
        assertFalse(VtApplication.Companion.getAppComponent().getPreferencesStore().isRoadsideInspectionMode());
    }

    @Test
    public void anAobrdDriverEmailsOnlyCertifiedLogs() throws Exception {
        // Chosen before open() so that the screen reads the AOBRD mode when it is created.
        DriverVehicle.choose(driver, "Truck 9", RegulationMode.AOBRD);
        Activity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emailLogsWrapper).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.dataTransferWrapper).getVisibility());

        // Nothing certified: nothing to email.
        screen.findViewById(R.id.emailLogsBtn).performClick();
        // Dialogs are shown through fragment transactions, so the looper is drained before the
        // fragment manager is searched.
        ShadowLooper.idleMainLooper();
        boolean told = false;
        // An ActionDialog anywhere in the fragment list counts; the OR keeps the result true once
        // one is found.
        for (Fragment f : screen.getFragmentManager().getFragments()) told |= f instanceof ActionDialog;
        assertTrue(told);

        // Yesterday certified: the driver confirms emailing one log.
        IDriverDaily yesterday = session.getHosAlgorithm().getDailyForDate(session.getHosAlgorithm().getLogDate(DateTime.now()).minusDays(1));
        // The day before today's log date, both taken from the HOS algorithm, is marked certified
        // and saved, so the next click finds one log to send.
        yesterday.setCertified(true);
        VtApplication.Companion.getAppComponent().getDriverDailyUtil().saveDaily(session, yesterday);
        screen.findViewById(R.id.emailLogsBtn).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = null;
        // Kept as a DialogFragment so its shown Dialog can be read for the message and the
        // positive button.
        for (Fragment f : screen.getFragmentManager().getFragments()) if (f instanceof ConfirmDialog) confirm = (DialogFragment) f;
        assertNotNull(confirm);
        // The message is formatted with 1, the count of certified logs.
        assertEquals(screen.getString(R.string.warning_email_driver_logs_message, 1),
                ((TextView) confirm.getDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button starts an activity, which Robolectric records on the application's
        // shadow, so it is checked there rather than on the screen.
        assertNotNull(Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
