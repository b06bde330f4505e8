/*
 * Runs the app from EntryActivity with the account and sync shadows, against a backend returned by
 * StartApp, following each started intent until the main drawer is reached. The first test waits
 * for the fleet's three assets to arrive by sync, then picks Truck 1 with Trailer 1 in the
 * switch-equipment dialog and saves. It checks the dashboard labels and the stored vehicle asset
 * id, then switches to Truck 2. The second test sets a fleet preference to true and checks that
 * the dashboard keeps a non-cancelable vehicle request open until a truck is saved. That request
 * must not come back on a later main screen. The waits poll a condition while idling the main
 * looper.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.hos_integration.main.EntryActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.util.AssetRepository;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendStandIn;
import start.HostAccountManager;
import start.HostSyncManager;
import start.StartApp;

/**
 * The README's start user picks the fleet's equipment from the dashboard's truck field: the office
 * put two trucks and a trailer in the driver's visibility set, the sign-in and the start's syncs
 * bring them, and the switch-equipment dialog offers them. Where the fleet has its drivers choose a
 * vehicle, the dashboard asks for one until it is chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAccountManager.class, HostSyncManager.class})
public class SwitchEquipmentDialogTest {
    // Index 0 is the sign-in address used for the fleet setup; the whole pair goes to actAsUser
    // for the sign-in screens.
    private static final String[] USER = {"driver@example.com", "secret"};

    @Test
    public void theSignedInDriverPicksEachTruckOfTheFleetAndATrailer() throws Exception {
        // Stopped in the finally block so a failed assert does not leave it running.
        BackendStandIn backend = StartApp.backend(USER);
        StartApp.driverOfFleet(backend, USER[0]);
        try {
            Activity dashboard = StartApp.open(EntryActivity.class, null);
            // At most 8 hops, each opening the intent the current screen started. If they end
            // elsewhere, the assert below fails with that screen's class name.
            for (int hop = 0; hop < 8 && !(dashboard instanceof MainActivityDrawer); hop++) {
                Intent next = next(dashboard);
                dashboard = StartApp.open(Class.forName(next.getComponent().getClassName()), next);
            }
            assertTrue(dashboard.getClass().getName(), dashboard instanceof MainActivityDrawer);
            IUserSession session = VtApplication.Companion.getSessionManager(dashboard).getForegroundSession();
            // the syncs of the start bring the fleet without a refresh by hand
            AssetRepository fleet = VtApplication.Companion.getAppComponent().getAssetRepository();
            // 3 is the two trucks plus the trailer that the session's visible ids cover.
            waitFor(() -> fleet.countAssetsByVisibilitySets(session.getVisibleIds()) == 3);

            SwitchEquipmentDialog dialog = DriverVehicle.openSwitchEquipment(dashboard);
            // opened from the dashboard without a message: no message line
            assertFalse(dialog.getDialog().findViewById(R.id.msg).isShown());
            Spinner vehicles = dialog.getDialog().findViewById(R.id.vehicleNameSpinner);
            Spinner trailers = dialog.getDialog().findViewById(R.id.trailerNameSpinner);
            assertEquals(Arrays.asList("Truck 1", "Truck 2"), DriverVehicle.names(vehicles));
            // The trailer spinner lists TRAILER_NONE's description first, ahead of the fleet's
            // trailer.
            assertEquals(Arrays.asList(AssetRepository.TRAILER_NONE.getDescription(), "Trailer 1"), DriverVehicle.names(trailers));
            DriverVehicle.pick(dialog, R.id.vehicleNameSpinner, "Truck 1");
            DriverVehicle.pick(dialog, R.id.trailerNameSpinner, "Trailer 1");
            // The trailer picked in the spinner is added with this button before the dialog is
            // saved.
            dialog.getDialog().findViewById(R.id.addTrailerButton).performClick();
            DriverVehicle.save(dialog);
            // waitForText returns the label once it matches, or throws after 30 seconds, so this
            // assert mainly names the value.
            assertEquals("Truck 1", waitForText(dashboard, R.id.truckIdTV, "Truck 1"));
            assertEquals("Trailer 1", ((TextView) dashboard.findViewById(R.id.trailerIdTV)).getText().toString());
            // The vehicle preference stores the chosen asset's created-millis value, so it must
            // match that asset's own value.
            assertEquals(fleet.getAssetByNameAndType("Truck 1", AssetType.Vehicle).getCreatedMillis(),
                    session.getPreferenceUtil().getVehicleAssetId());
            // today's log: the driver is offered a DVIR of the new vehicle
            assertNotNull(dashboard.getFragmentManager().findFragmentByTag("ConfirmInspectVehicle"));

            // A second switch picks only a vehicle; the preference must now hold Truck 2's value.
            dialog = DriverVehicle.openSwitchEquipment(dashboard);
            DriverVehicle.pick(dialog, R.id.vehicleNameSpinner, "Truck 2");
            DriverVehicle.save(dialog);
            assertEquals("Truck 2", waitForText(dashboard, R.id.truckIdTV, "Truck 2"));
            assertEquals(fleet.getAssetByNameAndType("Truck 2", AssetType.Vehicle).getCreatedMillis(),
                    session.getPreferenceUtil().getVehicleAssetId());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void whereTheFleetAsksForAVehicleTheDashboardWaitsForOne() throws Exception {
        // The callback configures the backend before the app starts, so the preference is in place
        // at sign-in.
        LoggedInDriver driver = LoggedInDriver.startsTheApp(backend -> {
            StartApp.driverOfFleet(backend, USER[0]);
            StartApp.preference(backend, USER[0], R.string.preference_autoload_tracking_on_key, "true");
        });
        try {
            Activity dashboard = driver.screen;
            DialogFragment ask = (DialogFragment) dashboard.getFragmentManager().findFragmentByTag("selectVehicleTag");
            assertNotNull(ask);
            // The request cannot be dismissed without a choice.
            assertFalse(ask.isCancelable());
            SwitchEquipmentDialog dialog = DriverVehicle.openSwitchEquipment(dashboard);
            DriverVehicle.pick(dialog, R.id.vehicleNameSpinner, "Truck 1");
            DriverVehicle.save(dialog);
            waitForText(dashboard, R.id.truckIdTV, "Truck 1");
            // Waits for the syncs to finish so the later screen reads settled state.
            driver.awaitSyncsDone();

            // back on the main screen later, the vehicle chosen stands
            Activity again = StartApp.open(MainActivityDrawer.class, null);
            ShadowLooper.idleMainLooper();
            // A null tag means the request is not raised again once a vehicle is chosen.
            assertNull(again.getFragmentManager().findFragmentByTag("selectVehicleTag"));
        } finally {
            driver.stop();
        }
    }

    private static String waitForText(Activity screen, int id, String text) throws Exception {
        TextView view = screen.findViewById(id);
        waitFor(() -> text.equals(view.getText().toString()));
        return view.getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each pass, so one already true returns at once. Each pass
        // idles 25 ms of looper time and sleeps 25 ms of real time, up to 30000 ms of wall clock.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(25)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits (acting as the user on the EULA and login screens) for the screen to start the next one. */
    private static Intent next(Activity screen) throws InterruptedException {
        boolean acted = false;
        // Polls for up to 20 seconds. actAsUser is retried on each pass until it reports true, and
        // is not called again after that.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (!acted) acted = StartApp.actAsUser(screen, USER);
            Intent n = Shadows.shadowOf(screen).getNextStartedActivity();
            // Intents without a component are skipped, since the caller opens the next screen by
            // its class name.
            if (n != null && n.getComponent() != null) return n;
        }
        // Names the screen that never moved on.
        throw new AssertionError("stalled on " + screen.getClass().getName());
    }
}
