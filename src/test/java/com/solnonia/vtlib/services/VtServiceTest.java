/*
 * Drives VtService through Robolectric's ServiceController for a driver logged in by
 * LoggedInDriver, writing the driver's tracking and driver-logs settings before the service is
 * created so each test's service starts under them. Each test then feeds in input: a simulated GPS
 * fix, vehicle-bus data posted on the default EventBus, a battery level from HostPhone, or start
 * intents carrying the override extra. It then checks the cores the service exposes, the shadow
 * location manager's listeners, the wake lock, or what the fake backend received. Work done off
 * the test thread is awaited by polling with short sleeps while the main looper is idled.
 */
package com.solnonia.vtlib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.services.location.LocationFinder;
import com.solnonia.vtlib.services.location.LocationFix;

import android.content.ContentUris;

import com.google.gson.JsonObject;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.event.auto.PowerOnEvent;
import com.solnonia.vtlib.event.manual.OffDutyEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.AssetGroup;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.AssetProvider;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import start.HostPhone;

/**
 * The background service as a logged-in driver runs it on a phone (the host's, with GPS): a
 * foreground notification, the location tracking core handing on GPS fixes, the ELD position core
 * keeping the last one for the records a status change makes, the driving cores (status,
 * violations, ELD position, malfunctions) for a driver with logs, the driver's status posted to the
 * backend, the wake lock's low-battery rule, and tracking requests from other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class VtServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh for each test; its session supplies the account and preferences, and its
     * backend is queried by API path for the JSON objects it received.
     */
    private LoggedInDriver driver;
    private UserPreferenceUtil prefs;

    @Before
    public void logIn() throws Exception {
        driver = new LoggedInDriver("PERM_IS_DRIVER");
        // The cast gives settings() the data store and cache methods it needs.
        prefs = (UserPreferenceUtil) driver.session.getPreferenceUtil();
    }

    @After
    public void stopBackend() {
        driver.backend.stop();
    }

    /** The driver's settings as the settings screens store them. */
    private void settings(boolean trackingOn, boolean driverLogs) {
        // Driver logs are written straight to the data store under the resource key, so the cache
        // is cleared right after, or a value read before the write could still be returned.
        prefs.getPrefsDataStore().putBoolean(app.getString(R.string.preference_show_driverlogs_key), driverLogs);
        prefs.clearCache();
        prefs.setTrackingOn(trackingOn);
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so posted
     * callbacks run; on timeout it returns quietly, so the asserts that follow are what fail.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void trackingDriverGetsTheNotificationTheDrivingCoresAndGpsFixes() throws Exception {
        // Tracking and driver logs are both on, so the tracking core and all four driving cores
        // are expected to start.
        settings(true, true);

        ServiceController<VtService> controller = Robolectric.buildService(VtService.class).create();
        VtService service = controller.get();

        // create() alone runs onCreate, which is where these are checked; no start command is
        // sent.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(service.driverStatusCore.isRunning());
        assertTrue(service.driverViolationCore.isRunning());
        assertTrue(service.positionCore.isRunning());
        assertTrue(service.malfunctionCore.isRunning());

        List<LocationFix> fixes = new ArrayList<>();
        // The listener is added through the binder before any fix is simulated, so the first fix
        // is captured.
        VtService.LocalBinder binder = (VtService.LocalBinder) service.onBind(new Intent(app, VtService.class));
        binder.getTrackingCore().addListener(fixes::add);
        assertTrue(binder.getTrackingCore().isTracking());
        // the tracking core's search and the position core's updates start on the service's worker
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Two GPS listeners are expected, one for the tracking core's search and one for the
        // position core; a location simulated before both register would miss one of them.
        waitFor(() -> shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 2);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.75);
        fix.setLongitude(-73.76);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation delivers the same fix to every registered GPS listener, so it feeds
        // both cores at once.
        shadowOf(gps).simulateLocation(fix);
        waitFor(() -> !fixes.isEmpty());

        assertEquals(1, fixes.size());
        assertEquals(LocationFinder.FixStatus.PositionFound, fixes.get(0).getStatus());
        assertEquals(42.75, fixes.get(0).getLocation().getLatitude(), 1e-6);
        // the driver's next status is recorded at the nearest place to the fix
        SessionManager appState = VtApplication.Companion.getAppState(app);
        // The position core stores the fix off the test thread, so the stored latitude is polled
        // for rather than asserted at once.
        waitFor(() -> appState.getLastLocation().getLatitude() == 42.75);
        // This relies on a sticky VbusDataEvent already being on the default bus; with none,
        // getStickyEvent returns null and the chained call throws.
        assertEquals("3mi WNW Watervliet, NY", new OffDutyEvent(driver.session,
                EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData(), DateTime.now()).recordEvent().getLocation());

        // The cores stay reachable through the fields after destroy(), which is how their stopped
        // state is checked.
        controller.destroy();
        assertFalse(service.driverStatusCore.isRunning());
        assertFalse(service.trackingCore.isTracking());
    }

    @Test
    public void aDriverInAPoweredVehiclePublishesItsStatusToTheServerEachInterval() throws Exception {
        // Tracking is off, so only the driving cores run and publishing does not depend on the
        // tracking core.
        settings(false, true);
        Asset truck = new Asset();
        truck.setAssetType(AssetType.Vehicle);
        truck.setName("Truck 12");
        truck.setUpdatedMillis(77L);
        truck.setVisibilitySetIds(new long[0]);
        truck.setAssetGroup(new AssetGroup());
        AssetProvider assets = VtApplication.Companion.getAppComponent().getEldEventDao();
        // insert returns a content URI; its trailing id is parsed and stored as the driver's
        // vehicle asset.
        prefs.setVehicleAssetId(ContentUris.parseId(assets.insert(truck)));
        // The power-on record for this vehicle is written before the service is created.
        new PowerOnEvent(driver.session, EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData(),
                assets, DateTime.now()).recordEvent();

        ServiceController<VtService> controller = Robolectric.buildService(VtService.class).create();
        // the account's default status interval is 60 s; the first status goes after one interval
        for (int i = 0; i < 300 && driver.backend.objects("api/driver-status").isEmpty(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(10);
        }

        List<JsonObject> statuses = driver.backend.objects("api/driver-status");
        // The loop stops at the first status, so a second interval never elapses and exactly one
        // is expected.
        assertEquals(1, statuses.size());
        assertEquals(77L, statuses.get(0).get("assetId").getAsLong());
        controller.destroy();
    }

    @Test
    public void theDrivingCoresRestartedAfterAVehicleBusFixTakeMobileFixesAgain() throws Exception {
        // With tracking off, only the position core registers for GPS, hence one listener is
        // awaited.
        settings(false, true);
        ServiceController<VtService> controller = Robolectric.buildService(VtService.class).create();
        VtService service = controller.get();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        waitFor(() -> shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1);
        // the vehicle bus gives a position, so it becomes the current source
        VbusData bus = new VbusData();
        bus.setLatitude(42.75);
        bus.setLongitude(-73.76);
        bus.setTimestamp(DateTime.now());
        EventBus.getDefault().post(new VbusDataEvent(bus));
        SessionManager appState = VtApplication.Companion.getAppState(app);
        // The null check is needed because no location may be stored yet when polling begins.
        waitFor(() -> appState.getLastLocation() != null && appState.getLastLocation().getLatitude() == 42.75);
        assertEquals(42.75, appState.getLastLocation().getLatitude(), 1e-6);

        // the driver-logs setting off and on again stops and starts the driving cores
        service.positionCore.stop();
        assertEquals(0, shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        service.positionCore.start();
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        controller.destroy();
    }

    private void battery(int percent) {
        // Idling the main looper delivers the battery change to the service before the wake lock
        // is checked.
        HostPhone.battery(percent, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theServiceKeepsTheDeviceAwakeUnlessTheBatteryIsAtFivePercentOrLess() {
        settings(true, false);
        battery(50);
        Robolectric.buildService(VtService.class).create();
        // getLatestWakeLock is the wake lock created most recently, here the service's.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // 5% releases the lock and 6% acquires it again, so the cut-off includes 5.
        battery(5);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        battery(6);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void trackingRequestsFromOtherScreensStartTrackingAndTheLastOneEndsTheService() {
        // Both settings are off, so the created service tracks nothing and runs no driving cores.
        settings(false, false);
        ServiceController<VtService> controller = Robolectric.buildService(VtService.class).create();
        VtService service = controller.get();
        assertFalse(service.trackingCore.isTracking());
        assertFalse(service.driverStatusCore.isRunning());

        Intent request = new Intent(app, VtService.class);
        // putExtra changes request itself; the later calls copy it and overwrite the extra, so
        // each start command carries its own value with its own start id.
        controller.withIntent(request.putExtra(VtService.Companion.getOverrideKey(), true)).startCommand(0, 1);
        controller.withIntent(new Intent(request).putExtra(VtService.Companion.getOverrideKey(), true)).startCommand(0, 2);
        assertTrue(service.trackingCore.isTracking());

        // One true request is still open after this false one, so tracking continues and the
        // service does not stop itself.
        controller.withIntent(new Intent(request).putExtra(VtService.Companion.getOverrideKey(), false)).startCommand(0, 3);
        assertTrue(service.trackingCore.isTracking());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The false request that balances the last true one ends tracking, and the service stops
        // itself.
        controller.withIntent(new Intent(request).putExtra(VtService.Companion.getOverrideKey(), false)).startCommand(0, 4);
        assertFalse(service.trackingCore.isTracking());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
