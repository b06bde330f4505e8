package com.solnonia.vtlib.services.service_vbus;

import android.content.Context;
import android.content.Intent;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.services.gps.AddressResolver;
import com.solnonia.vtlib.services.gps.GpsFix;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The simulated vehicle (no hardware) as the app wires it: the vehicle's ELD setting is the
 * simulator, VbusService connects through VehicleDataConnection, and PeriodicVbusReader hands a
 * generated record on every 2 s, which the processing saves as vehicle data.
 */
@RunWith(RobolectricTestRunner.class)
public class VbusServiceSimulatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<VbusService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void simulatedRecordsConnectAndAreSavedAsVehicleData() throws Exception {
        IUserSession session = LoggedInDriver.login("driver@fleet.test", 46L);
        UserPreferenceUtil prefs = (UserPreferenceUtil) session.getPreferenceUtil();
        prefs.getPrefsDataStore().putBoolean(context.getString(R.string.preference_vbus_data_sync_enabled_key), true);
        prefs.clearCache();
        Asset truck = new Asset();
        truck.setDescription2("SIM-1");
        truck.setEldDevice2(EldDeviceType2.Simulator.name());
        truck.setVisibilitySetIds2(new long[0]);
        truck.setAssetGroup(new com.solnonia.vtlib.model.impl.AssetGroup());
        truck.setFormIds(new java.util.ArrayList<>());
        new AssetProvider(context).insert(truck);
        prefs.setVehicleAssetId(truck.getCreatedMillis());
        VtApplication.Companion.getAppState(context).updateActiveAsset();
        VtApplication.Companion.getAppState(context).recordGpsPosition(new AddressResolver(
                new GpsFix(44.98, -93.27, GpsSource.MOBILE_DEVICE, DateTime.now()), 0.0, false));
        // The simulator generates no VIN: the vehicle-bus settings require speed and RPM only.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(context.getString(R.string.preference_required_vars_key),
                        new java.util.HashSet<>(java.util.Arrays.asList("RPM", "VEHICLE_SPEED")))
                .apply();

        VtApplication.Companion.getAppComponent().getDateUtil().startVbusService(truck, true, false);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(VbusService.class, start).create().startCommand(0, 1);

        List<VbusData> saved = null;
        for (int period = 0; period < 100 && saved == null; period++) {
            ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(2000));
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            List<VbusData> rows = new VbusDataDao(context).getNewDirtyRecords(prefs.getRefreshMillis());
            saved = rows.isEmpty() ? null : rows;
        }
        assertNotNull("no simulated vehicle data saved", saved);
        assertEquals(ConnectionStatus.CONNECTED, new DeviceManagerConnectionTable(context)
                .findOpenStatusByAsset(truck.getCreatedMillis()).getConnectionStatus());
    }
}
