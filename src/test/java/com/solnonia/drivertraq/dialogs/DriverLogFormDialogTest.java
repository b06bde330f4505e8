/*
 * Robolectric tests of the daily log form dialog opened for today's date over the HOS dashboard.
 * One test checks that the vehicle and trailer chosen for the driver appear in their fields. The
 * other checks that saving the day while the form is open, with no vehicle chosen, leaves the form
 * showing and its vehicle field empty. Each test starts a LoggedInDriver with the driver
 * permission and stops it in a finally block, so the driver is shut down even when an assertion
 * throws. Each test finds the dialog again by its "LogForm" tag after the main looper has run.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.EditText;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.LoggedInDriver;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.HostSyncManager;

/** The day's log form: carrier, shipping documents and the equipment the driver uses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = HostSyncManager.class)
public class DriverLogFormDialogTest {

    @Test
    public void theFormShowsTheNamesOfTheDriversVehicleAndTrailer() throws Exception {
        LoggedInDriver driver = new LoggedInDriver("PERM_IS_DRIVER");
        try {
            // The vehicle and trailer are chosen before the activity is built, so the dashboard
            // and the form start with them already in place.
            DriverVehicle.choose(driver, "Truck 7", RegulationMode.ELD, "Trailer 3");

            Activity activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
            DriverLogFormDialog.newInstance(LocalDate.now()).show(activity.getFragmentManager(), "LogForm");
            // show() only commits a fragment transaction, which runs later on the main thread;
            // idling the looper runs it so that findFragmentByTag and getDialog have something to
            // return.
            ShadowLooper.idleMainLooper();
            DialogFragment form = (DialogFragment) activity.getFragmentManager().findFragmentByTag("LogForm");

            // The expected strings are the names passed to DriverVehicle.choose above.
            assertEquals("Truck 7", ((EditText) form.getDialog().findViewById(R.id.etVehicleName)).getText().toString());
            assertEquals("Trailer 3", ((EditText) form.getDialog().findViewById(R.id.etTrailerName)).getText().toString());
        } finally {
            driver.stop();
        }
    }

    @Test
    public void aDayWithoutVehicleKeepsItsFormOpenWhenTheDayIsSaved() throws Exception {
        LoggedInDriver driver = new LoggedInDriver("PERM_IS_DRIVER");
        try {
            Activity activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
            DriverLogFormDialog.newInstance(LocalDate.now()).show(activity.getFragmentManager(), "LogForm");
            ShadowLooper.idleMainLooper();
            // the day is saved while the form is open (no vehicle chosen): the form reloads it
            VtApplication.Companion.getAppComponent().getDriverDailyUtil()
                    .saveDaily(driver.session, driver.session.getHosAlgorithm().getDailyForDate(LocalDate.now()));
            // Lets the work that the save posted to the main thread run before the form is read;
            // without this, the field could be read before the reload.
            ShadowLooper.idleMainLooper();
            // If the save had dismissed the form, this lookup would return null and the next line
            // would throw a NullPointerException instead of comparing text.
            DialogFragment form = (DialogFragment) activity.getFragmentManager().findFragmentByTag("LogForm");
            assertEquals("", ((EditText) form.getDialog().findViewById(R.id.etVehicleName)).getText().toString());
        } finally {
            driver.stop();
        }
    }
}
