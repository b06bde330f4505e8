package com.solnonia.vtlib.services.service_vbus;

import static com.solnonia.vtlib.services.service_vbus.Waits.waitFor;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.solnonia.devices.WvaStandIn;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.gps.AddressResolver;
import com.solnonia.vtlib.services.gps.GpsFix;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The Digi WVA job as the app wires it: the vehicle's ELD is a WVA; VbusService's WVA connection
 * waits for the Wi-Fi Direct group, and once the system reports it formed, the WVA reader opens the
 * device's event channel (port 5000 at the group owner's address, here the WVA stand-in on this
 * machine) and turns the subscribed samples into vehicle data and duty events. The WVA's web
 * services sit on port 80 of the group owner, which a test can't bind, so its VIN stays unread.
 */
@RunWith(RobolectricTestRunner.class)
public class VbusServiceWvaTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<VbusService> service;
    private WvaStandIn wva;

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            Waits.destroy(service);
        }
        if (wva != null) {
            wva.close();
        }
    }

    @Test
    public void wvaSamplesGiveDrivingEventAndSavedVehicleData() throws Exception {
        LoggedInDriver driver = LoggedInDriver.login("driver@fleet.test", 47L, R.string.preference_vbus_data_sync_enabled_key);
        Asset truck = DriverVehicle.chooseTruck(driver, "T-9", "", EldDeviceType2.DigiWVA, "00:40:9D:11:22:33", false);
        UserPreferenceUtil prefs = (UserPreferenceUtil) driver.session.getPreferenceUtil();
        VtApplication.Companion.getAppState(context).recordGpsPosition(new AddressResolver(
                new GpsFix(44.98, -93.27, GpsSource.MOBILE_DEVICE, DateTime.now()), 0.0, false));
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(context.getString(R.string.preference_required_vars_key),
                        new java.util.HashSet<>(java.util.Arrays.asList("RPM", "VEHICLE_SPEED", "ODOMETER")))
                .apply();
        wva = new WvaStandIn(0, 5000);

        VtApplication.Companion.getAppComponent().getDateUtil().startVbusService(truck, true, false);
        Intent start = Waits.startedVbusService();
        service = Robolectric.buildService(VbusService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        // The system reports the Wi-Fi Direct group formed, the WVA as its owner.
        WifiP2pInfo group = new WifiP2pInfo();
        group.groupFormed = true;
        group.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        Intent formed = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, group);
        context.sendBroadcast(formed);
        assertNotNull("no WVA reader started", waitFor(() -> wva.hasEventChannel() ? wva : null));

        DriverHistoryTable histories = new DriverHistoryTable(context);
        IDriverHistory driving = waitFor(() -> {
            wva.sendSample("EngineSpeed", 1400);
            wva.sendSample("TotalDistance_HOS", 98765.4);
            wva.sendSample("VehicleSpeed", 64);
            IDriverHistory h = histories.findLatestActive(47L);
            return h != null && h.getEventType() == EventType.Driving ? h : null;
        });
        assertNotNull("no automatic driving event", driving);
        List<VbusData> saved = waitFor(() -> {
            List<VbusData> rows = new VbusDataDao(context).getNewDirtyRecords(prefs.getRefreshMillis());
            return rows.isEmpty() ? null : rows;
        });
        assertNotNull("no vehicle data saved", saved);
        assertEquals(64.0, saved.get(0).getSpeed(), 0.01);
        assertEquals(98765.4, saved.get(0).getOdometer(), 0.01);
    }
}
