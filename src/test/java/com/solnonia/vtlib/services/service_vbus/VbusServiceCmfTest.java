package com.solnonia.vtlib.services.service_vbus;

import static com.solnonia.vtlib.services.service_vbus.Waits.waitFor;
import android.content.Context;
import android.content.Intent;

import com.solnonia.devices.CmfServiceStandIn;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.services.LoggedInDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The ValdeLin MDT tablet job as the app wires it: the vehicle's ELD is the tablet's LMU, reached
 * through the vendor's CMF service broadcasts (stand-in). VbusService's LMU connection asks for the
 * link status, starts the CMF reader once the LMU is up, and the LMU events (position and the
 * accumulators as the LMU is configured to report them) become vehicle data and duty events.
 */
@RunWith(RobolectricTestRunner.class)
public class VbusServiceCmfTest {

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
    public void lmuEventsGiveDrivingEventAndSavedVehicleData() throws Exception {
        LoggedInDriver driver = LoggedInDriver.login("driver@fleet.test", 48L, R.string.preference_vbus_data_sync_enabled_key);
        Asset truck = DriverVehicle.chooseTruck(driver, "T-11", "1HGCM82633A004352", EldDeviceType2.ValdeLinCmfMDT, null, false);
        UserPreferenceUtil prefs = (UserPreferenceUtil) driver.session.getPreferenceUtil();
        cmf = new CmfServiceStandIn(context);

        VtApplication.Companion.getAppComponent().getDateUtil().startVbusService(truck, true, false);
        Intent start = Waits.startedVbusService();
        service = Robolectric.buildService(VbusService.class, start).create().startCommand(0, 1);

        // Speed (1e-5 km/s), RPM (1/10), odometer (m), engine hours (1/20 h), fuel level (1/100 %),
        // a spare, gear (+125), coolant (1/16 C), fuel used, idle fuel (ml), spare, idle and PTO hours (1/1000).
        int[] accums = {2000, 14000, 123456789, 19753, 5650, 0, 128, 1440, 4321500, 100250, 0, 12500, 3250};
        DriverHistoryTable histories = new DriverHistoryTable(context);
        IDriverHistory driving = waitFor(() -> {
            cmf.sendVin("1HGCM82633A004352");
            cmf.sendLmuEvent(System.currentTimeMillis() / 1000, 449800000, -932700000, accums);
            IDriverHistory h = histories.findLatestActive(48L);
            return h != null && h.getEventType() == EventType.Driving ? h : null;
        });
        assertNotNull("no automatic driving event", driving);
        List<VbusData> saved = waitFor(() -> {
            List<VbusData> rows = new VbusDataDao(context).getNewDirtyRecords(prefs.getRefreshMillis());
            return rows.isEmpty() ? null : rows;
        });
        assertNotNull("no vehicle data saved", saved);
        VbusData d = saved.get(0);
        assertEquals(72.0, d.getSpeed(), 0.01);
        assertEquals(1400.0, d.getRpm(), 0.01);
        assertEquals(123456.789, d.getOdometer(), 0.001);
        assertEquals(987.65, d.getEngineHours(), 0.001);
        assertEquals(44.98, d.getLatitude(), 1e-6);
        // The accumulators past the first four are read too.
        assertEquals(4321.5, d.getFuelTotalUsed(), 0.001);
        assertEquals(Integer.valueOf(3), d.getTransCurrentGear());
    }
}
