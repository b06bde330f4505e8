package com.solnonia.vtlib.services.service_vbus;

import static com.solnonia.vtlib.services.service_vbus.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.solnonia.devices.CmfServiceStandIn;
import com.solnonia.drivertraq.DeviceAccount;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

/**
 * Driving with nobody logged in: the driver logs out while the ELD truck's device stays connected;
 * the vehicle-bus service goes on for the device's unidentified-driver account, which records the
 * power-on and driving for the next driver to review.
 */
@RunWith(RobolectricTestRunner.class)
public class VbusServiceUnidentifiedDriverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<VbusService> service;
    private CmfServiceStandIn cmf;

    @After
    public void tearDown() throws InterruptedException {
        if (service != null) {
            Waits.destroy(service);
        }
        if (cmf != null) {
            cmf.stop();
        }
    }

    @Test
    public void afterTheDriverLogsOutTheTruckDrivesForTheUnidentifiedDriver() throws Exception {
        DeviceAccount.setUp();
        IUserSession driver = LoggedInDriver.login("driver@fleet.test", 49L);
        Asset truck = new Asset();
        truck.setDescription2("T-14");
        truck.setVin2("1HGCM82633A004352");
        truck.setEldDevice2(EldDeviceType2.ValdeLinCmfMDT.name());
        truck.setRegulationMode(RegulationMode.ELD);
        truck.setVisibilitySetIds2(new long[0]);
        truck.setAssetGroup(new com.solnonia.vtlib.model.impl.AssetGroup());
        truck.setFormIds(new ArrayList<>());
        new AssetProvider(context).insert(truck);
        driver.getPreferenceUtil().setVehicleAssetId(truck.getCreatedMillis());
        SessionManager sessions = VtApplication.Companion.getAppState(context);
        sessions.updateActiveAsset();
        cmf = new CmfServiceStandIn(context);
        VtApplication.Companion.getAppComponent().getDateUtil().startVbusService(truck, true, false);
        service = Robolectric.buildService(VbusService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        DriverHistoryTable histories = new DriverHistoryTable(context);
        // The engine runs: the LMU reports RPM only.
        int[] idle = {0, 9000, 123456789, 19753};
        assertNotNull("no power-on", waitFor(() -> {
            cmf.sendLmuEvent(System.currentTimeMillis() / 1000, 449800000, -932700000, idle);
            return event(histories, 49L, EventType.PowerOn);
        }));

        // The driver logs out; the device stays connected to the truck.
        ArrayList<Account> out = new ArrayList<>();
        out.add(driver.getAccount());
        sessions.logoutAccounts(out, false);
        Waits.destroy(service);
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VbusService.class.getName(), again.getComponent().getClassName());
        service = Robolectric.buildService(VbusService.class, again).create().startCommand(0, 1);

        long unidentified = sessions.getBackgroundSession().getPreferenceUtil().getRefreshMillis();
        int[] moving = {2000, 14000, 123456789, 19753};
        IDriverHistory driving = waitFor(() -> {
            cmf.sendLmuEvent(System.currentTimeMillis() / 1000, 449800000, -932700000, moving);
            return event(histories, unidentified, EventType.Driving);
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
