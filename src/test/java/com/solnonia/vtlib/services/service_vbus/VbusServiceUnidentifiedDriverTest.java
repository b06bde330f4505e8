package com.solnonia.vtlib.services.service_vbus;

import static com.solnonia.vtlib.services.service_vbus.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solnonia.devices.CmfServiceStandIn;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.services.LoggedInDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import start.HostAccountManager;
import start.HostSyncManager;

/**
 * Driving with nobody logged in: the driver logs out while the ELD truck's device stays connected;
 * the vehicle-bus service goes on for the device's unidentified-driver account, which records the
 * power-on and driving for the next driver to review.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAccountManager.class, HostSyncManager.class})
public class VbusServiceUnidentifiedDriverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<VbusService> service;
    private CmfServiceStandIn cmf;
    private LoggedInDriver driver;

    @After
    public void tearDown() throws InterruptedException {
        if (service != null) {
            Waits.destroy(service);
        }
        if (cmf != null) {
            cmf.stop();
        }
        if (driver != null) {
            driver.stop();
        }
    }

    @Test
    public void afterTheDriverLogsOutTheTruckDrivesForTheUnidentifiedDriver() throws Exception {
        // The app's start sets the device's unidentified-driver account up beside the driver's.
        driver = LoggedInDriver.startsTheApp(office -> start.StartApp.driverOfFleet(office, LoggedInDriver.NAME));
        Asset truck = DriverVehicle.chooseTruck(driver, "T-14", "1HGCM82633A004352", EldDeviceType2.ValdeLinCmfMDT, null, false);
        cmf = new CmfServiceStandIn(context);
        VtApplication.Companion.getAppComponent().getDateUtil().startVbusService(truck, true, false);
        service = Robolectric.buildService(VbusService.class, Waits.startedVbusService()).create().startCommand(0, 1);
        DriverHistoryTable histories = new DriverHistoryTable(context);
        // The engine runs: the LMU reports RPM only.
        int[] idle = {0, 9000, 123456789, 19753};
        assertNotNull("no power-on", waitFor(() -> {
            cmf.sendLmuEvent(System.currentTimeMillis() / 1000, 449800000, -932700000, idle);
            return event(histories, driver.userId, EventType.PowerOn);
        }));

        // The driver logs out (the start screen's step after the logout sync); the tablet stays connected.
        SessionManager sessions = VtApplication.Companion.getAppState(context);
        sessions.logoutAccounts(new ArrayList<>(Collections.singletonList(driver.session.getAccount())), false);
        Waits.destroy(service);
        service = Robolectric.buildService(VbusService.class, Waits.startedVbusService()).create().startCommand(0, 1);

        IUserSession unidentified = sessions.getBackgroundSession();
        assertTrue(unidentified.isStale());
        int[] moving = {2000, 14000, 123456789, 19753};
        IDriverHistory driving = waitFor(() -> {
            cmf.sendLmuEvent(System.currentTimeMillis() / 1000, 449800000, -932700000, moving);
            return event(histories, unidentified.getPreferenceUtil().getRefreshMillis(), EventType.Driving);
        });
        assertNotNull("no unidentified driving", driving);
        assertEquals(truck.getCreatedMillis(), driving.getOwnerId().longValue());
    }

    private static IDriverHistory event(DriverHistoryTable histories, long userId, EventType type) {
        for (IDriverHistory h : histories.getAllForUser(userId)) {
            if (h.getEventType() == type) {
                return h;
            }
        }
        return null;
    }
}
