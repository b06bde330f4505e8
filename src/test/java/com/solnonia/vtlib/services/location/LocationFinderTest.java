/*
 * Runs LocationFinder against Robolectric's shadow LocationManager with GPS enabled, recording
 * each callback's location and status in two parallel lists. Each test gets a finder from
 * getInstance with a timeout and a desired accuracy, starts it, feeds fixes through
 * simulateLocation and idles the main looper so that delivery happens on the test thread. The 100
 * ms timeouts are awaited with a real sleep before the looper is idled again. After each test the
 * finder is released through getInstance.
 */
package com.solnonia.vtlib.services.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.solnonia.vtlib.R;

import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The location tracking service's fix search: ends on a fix as accurate as desired, else reports
 * the best fix it got when the timeout elapses.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFinderTest {

    private Application app;
    private LocationManager locationManager;
    private final List<Location> locations = new ArrayList<>();
    private final List<LocationFinder.FixStatus> statuses = new ArrayList<>();
    /**
     * Both lists grow together, so index 0 of each describes the same callback; a null location is
     * stored as is.
     */
    private final LocationFinder.LocationCallback callback = (location, status) -> {
        locations.add(location);
        statuses.add(status);
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled for every test, but fine-location permission is granted per test so the
        // last test can run without it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        LocationFinder.getInstance(app, locationManager, Duration.ZERO, 0).release();
    }

    private LocationFinder finder(long timeoutMillis, int desiredAccuracy) {
        return LocationFinder.getInstance(app, locationManager, Duration.millis(timeoutMillis), desiredAccuracy);
    }

    // The location manager hands the listener a copy of each fix: fixes are told apart by accuracy.
    private void report(Location fix) {
        shadowOf(locationManager).simulateLocation(fix);
        // Idling the main looper runs the queued listener calls before report returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(long time, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.0);
        location.setLongitude(-80.0);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    private void waitForTimeout() throws InterruptedException {
        // 400 ms is four times the 100 ms timeout used, and the idle that follows runs the
        // timeout's callback.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accurateFixEndsSearchAsPositionFound() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The 60 s timeout cannot elapse during the test, so only the 20 m fix, within the desired
        // 50 m, can end the search.
        finder(60_000, 50).start(callback);

        Location accurate = fix(1_000_000L, 20f);
        report(accurate);
        // The search has stopped: later fixes reach nobody.
        report(fix(1_005_000L, 10f));

        assertEquals(1, statuses.size());
        assertEquals(LocationFinder.FixStatus.PositionFound, statuses.get(0));
        assertEquals(accurate.getAccuracy(), locations.get(0).getAccuracy(), 0f);
    }

    @Test
    public void timeoutReportsBestFixKeepingItOverMuchLessAccurateNewerOne() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Desired accuracy is 10 m; neither fix reaches it, so only the timeout ends the search.
        finder(100, 10).start(callback);

        Location good = fix(1_000_000L, 30f);
        report(good);
        // 10 s newer from the same provider but 270 m less accurate: rejected.
        report(fix(1_010_000L, 300f));
        waitForTimeout();

        // Comparing with a one-element list proves exactly one callback, with no PositionFound
        // before it.
        assertEquals(List.of(LocationFinder.FixStatus.Timeout), statuses);
        assertEquals(good.getAccuracy(), locations.get(0).getAccuracy(), 0f);
    }

    @Test
    public void newerSomewhatLessAccurateFixFromSameProviderReplacesBest() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        finder(100, 10).start(callback);

        // Here the newer fix is 100 m worse and replaces the 30 m one, while the test above
        // rejects a fix 270 m worse, so the cut-off lies between those two figures.
        report(fix(1_000_000L, 30f));
        Location newer = fix(1_010_000L, 130f);
        report(newer);
        waitForTimeout();

        assertEquals(List.of(LocationFinder.FixStatus.Timeout), statuses);
        assertEquals(newer.getAccuracy(), locations.get(0).getAccuracy(), 0f);
    }

    @Test
    public void withoutLocationPermissionWarnsAndTimesOutWithoutFix() throws InterruptedException {
        // No permission is granted, so the finder shows the no-GPS toast instead of searching.
        finder(100, 10).start(callback);

        // This 5 m fix is better than the desired 10 m, yet without permission it reaches no
        // listener.
        report(fix(1_000_000L, 5f));
        waitForTimeout();

        assertEquals(app.getString(R.string.error_no_gps_provider), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(LocationFinder.FixStatus.Timeout), statuses);
        // The timeout callback carries no location, since no fix was accepted.
        assertNull(locations.get(0));
    }
}
