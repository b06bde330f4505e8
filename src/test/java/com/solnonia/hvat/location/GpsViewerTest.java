/*
 * A Robolectric test that runs the GPS viewer end to end. It hands the background service's binder
 * to the viewer's bind call, opens the viewer from the home screen's location tile, and checks
 * that the start intent the viewer sends sets the override flag to true. It then passes that
 * intent to the service by hand. A simulated fix is pushed through the shadow LocationManager, and
 * the main looper is idled until the labels show it. Pausing the viewer must send a second start
 * intent with the flag set to false.
 */
package com.solnonia.hvat.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.services.VtService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import start.HostPhone;

/**
 * The GPS viewer from its home tile: while on screen it asks the background service to track,
 * binds to it, and shows each fix (position, accuracy, speed in mph); leaving it ends the request.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsViewerTest {

    /**
     * Fails with a ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theViewerShowsTheServicesFixesWhileOnScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostPhone.play();
        SignedIn.driver("driver@example.com", 41L);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The host binds the screen to the running background service.
        ServiceController<VtService> service = Robolectric.buildService(VtService.class).create();
        Intent bind = new Intent(app, VtService.class);
        // Any bindService call made with an intent matching this one is handed the real service's
        // own onBind result.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, VtService.class), service.get().onBind(bind));

        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.location_icon).performClick();
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), opened.getComponent().getClassName());
        // Drops the services started so far, so the next lookup returns the request the viewer
        // sends and not one left over from the home screen.
        Shadows.shadowOf(app).clearStartedServices();
        ActivityController<LocationActivity> viewer = Robolectric.buildActivity(LocationActivity.class, opened).setup();
        // Runs the main-thread work the viewer has posted, so its start request is recorded before
        // it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent tracking = Shadows.shadowOf(app).getNextStartedService();
        // The default is false, so a missing extra fails the assertion as well.
        assertTrue(tracking.getBooleanExtra(VtService.Companion.getOverrideKey(), false));
        // The shadow only records startService calls, so the recorded intent is passed to the
        // service's start command by hand, with start id 1.
        service.withIntent(tracking).startCommand(0, 1);

        // the first search starts on the service's worker thread
        for (int i = 0; i < 500 && Shadows.shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            // Polls for at most 500 × 10 ms = 5 s until a GPS listener is registered, then stops
            // early.
            Thread.sleep(10);
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setAccuracy(4.6f);
        fix.setSpeed(10f);
        fix.setAltitude(120);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands this fix to the GPS update listeners that are registered at this point.
        Shadows.shadowOf(gps).simulateLocation(fix);
        Activity screen = viewer.get();
        // Waits up to 1000 × 10 ms = 10 s, idling the main looper on each pass so that posted
        // label updates run; latitude 45.5 is shown with six decimals.
        for (int i = 0; i < 1000 && !text(screen, R.id.target_label_latitude).equals("45.500000"); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(app.getString(R.string.positionFound), text(screen, R.id.target_label_gps_status));
        assertEquals("45.500000", text(screen, R.id.target_label_latitude));
        assertEquals("-73.600000", text(screen, R.id.target_label_longitude));
        // Accuracy 4.6 m is shown as 5 m, and 10 m/s (about 22.37 mph) is shown as 22 mph.
        assertEquals("5 m", text(screen, R.id.target_label_accuracy));
        assertEquals("22 mph", text(screen, R.id.target_label_speed));
        assertEquals("120 m", text(screen, R.id.target_label_altitude));
        // No geocoder answers here: the address reads unknown.
        assertEquals(app.getString(R.string.unknown_address), text(screen, R.id.target_label_address));

        // Cleared again, so the next lookup finds the intent sent by pausing.
        Shadows.shadowOf(app).clearStartedServices();
        viewer.pause();
        Intent released = Shadows.shadowOf(app).getNextStartedService();
        // The default is true here, so only an explicit false passes.
        assertFalse(released.getBooleanExtra(VtService.Companion.getOverrideKey(), true));
        viewer.destroy();
        service.destroy();
    }
}
