package com.solnonia.vtlib.services.service_vbus;

import android.content.Context;
import android.content.Intent;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.drivertraq.lock_screen.LockScreenWarningActivity;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.services.gps.AddressResolver;
import com.solnonia.vtlib.services.gps.GpsFix;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.events.VbusDataEvent;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import start.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The simulated vehicle (no hardware) as the app wires it: the vehicle's ELD setting is the
 * simulator, VbusService connects through VehicleDataConnection, and PeriodicVbusReader hands a
 * generated record on every 2 s to the processing; the first one reports the device connected. The
 * simulator makes no VIN: its records meet the default required fields.
 */
@RunWith(RobolectricTestRunner.class)
public class VbusServiceSimulatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<VbusService> service;

    @After
    public void tearDown() throws InterruptedException {
        if (service != null) {
            Waits.destroy(service);
        }
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The driver (user 46) picks the simulator's truck and the vehicle-bus service starts. */
    private Asset startSimulator() throws Exception {
        LoggedInDriver driver = LoggedInDriver.login("driver@fleet.test", 46L);
        return start(DriverVehicle.chooseTruck(driver, "SIM-1", "", EldDeviceType2.Simulator, null, false));
    }

    private Asset start(Asset truck) throws Exception {
        VtApplication.Companion.getAppState(context).recordGpsPosition(new AddressResolver(
                new GpsFix(44.98, -93.27, GpsSource.MOBILE_DEVICE, DateTime.now()), 0.0, false));

        VtApplication.Companion.getAppComponent().getDateUtil().startVbusService(truck, true, false);
        Intent start = Waits.startedVbusService();
        service = Robolectric.buildService(VbusService.class, start).create().startCommand(0, 1);
        return truck;
    }

    @Test
    public void simulatedRecordsComeEveryPeriodAndConnectTheDevice() throws Exception {
        Asset truck = startSimulator();

        // The first record comes at once; the next one only when the period has passed.
        VbusData first = waitForRecord(null);
        assertNotNull("no simulated record reached the processing", first);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertSame(first, latestRecord());
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(2000));
        VbusData second = waitForRecord(first);
        assertNotNull("no record after the period", second);
        assertEquals(EldDeviceType2.Simulator.getLabel(), second.getManagerName());
        assertNotNull(second.getRpm());
        assertEquals(ConnectionStatus.CONNECTED, new DeviceManagerConnectionTable(context)
                .findOpenStatusByAsset(truck.getId()).getConnectionStatus());
    }

    @Test
    public void simulatedVehiclePowersOnThenDrives() throws Exception {
        startSimulator();
        // the power-on phase (its first 10 s): the truck stands
        assertEquals(0.0, waitForRecord(null).getSpeed(), 0);
        // then the driving phase, 100 to 150 km/h: the processing records the automatic driving
        DateTimeUtils.setCurrentMillisOffset(11000);
        assertNotNull("the simulated truck never drove", waitForDriving());
        assertTrue(latestRecord().getSpeed() >= 100 && latestRecord().getSpeed() <= 150);
    }

    @Test
    public void anAobrdSpeedThresholdTheDriverSetsAppliesToTheRunningVehicle() throws Exception {
        // the fleet's AOBRD threshold and at first the driver's, whom the office lets set one, are
        // above the simulator's 100 to 150 km/h
        LoggedInDriver driver = LoggedInDriver.login("driver@fleet.test", 46L,
                d -> StartApp.property(d.backend, context.getString(R.string.preference_vbus_speed_threshold_aobrd_key), "200"),
                R.string.key_prefs_can_set_aobrd_speed_threshold);
        driver.sync(SyncObjectType.ACCOUNT_PROPERTY);
        UserPreferenceUtil prefs = (UserPreferenceUtil) driver.session.getPreferenceUtil();
        prefs.setAobrdSpeedThreshold(200);
        start(DriverVehicle.chooseTruck(driver, "SIM-1", RegulationMode.AOBRD, "", EldDeviceType2.Simulator, null, false));
        assertNotNull(waitForRecord(null));

        // the driver picks 5 in the vehicle settings, as its list saves it
        prefs.setAobrdSpeedThreshold(5);
        prefs.getPrefsDataStore().putString(context.getString(R.string.preference_vbus_speed_threshold_aobrd_key), "5");
        DateTimeUtils.setCurrentMillisOffset(11000); // past the simulator's power-on phase
        assertNotNull("the truck drove over the driver's threshold but no driving was recorded", waitForDriving());
    }

    @Test
    public void onTheSimulatorTheLockScreenCanBeLeft() throws Exception {
        startSimulator();
        assertNotNull(waitForRecord(null));
        // the lock screen as the app raises it over its screens while the vehicle moves
        android.app.Activity lock = Robolectric.buildActivity(LockScreenWarningActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, lock.findViewById(com.solnonia.vtlib.R.id.positive).getVisibility());
    }

    /** The driver's first automatic driving record, as the clock moves on in 2 s steps. */
    private IDriverHistory waitForDriving() throws Exception {
        return Waits.waitFor(() -> {
            ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(2000));
            for (IDriverHistory h : new DriverHistoryTable(context).getAllForUser(46L)) {
                if (h.getEventType() == EventType.Driving) return h;
            }
            return null;
        });
    }

    /** The latest record the processing passed on, as the app's screens read it. */
    private static VbusData latestRecord() {
        VbusDataEvent event = EventBus.getDefault().getStickyEvent(VbusDataEvent.class);
        return event == null ? null : event.getVbusData();
    }

    private static VbusData waitForRecord(VbusData previous) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            VbusData d = latestRecord();
            if (d != null && d != previous && d.getSpeed() != null) {
                return d;
            }
            Thread.sleep(100);
        }
        return null;
    }
}
