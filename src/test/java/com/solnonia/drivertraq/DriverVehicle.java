package com.solnonia.drivertraq;

import android.content.ContentUris;
import android.content.Context;

import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.AssetGroup;

import org.robolectric.RuntimeEnvironment;

/**
 * Test state as the app leaves it once a signed-in driver has chosen a vehicle: the synced asset
 * row, the driver's vehicle preference, and the session manager's current vehicle.
 */
public final class DriverVehicle {

    private DriverVehicle() {
    }

    public static Asset choose(IUserSession session, String name, RegulationMode mode) {
        Context context = RuntimeEnvironment.getApplication();
        Asset truck = new Asset();
        truck.setName2(name);
        truck.setAssetType(AssetType.Vehicle);
        truck.setRegulationMode2(mode);
        truck.setUpdatedMillis(70L);
        truck.setVisibilitySetIds2(new long[] {1L});
        truck.setAssetGroup(new AssetGroup());
        long id = ContentUris.parseId(VtApplication.Companion.getAppComponent().getAssetProvider().insert2(truck));
        session.getPreferenceUtil().setVehicleAssetId(id);
        SessionManager sessions = VtApplication.Companion.getAppState(context);
        sessions.updateActiveAsset();
        return truck;
    }
}
