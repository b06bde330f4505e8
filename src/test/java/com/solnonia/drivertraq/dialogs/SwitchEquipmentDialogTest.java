package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;

import android.content.ContentUris;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Switching the driver's vehicle from the dashboard's truck field. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class SwitchEquipmentDialogTest {

    @Test
    public void theChosenVehicleBecomesTheDriversVehicle() throws Exception {
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        Asset truck = new Asset();
        truck.setName2("Truck 7");
        truck.setAssetType(AssetType.Vehicle);
        truck.setUpdatedMillis(70L);
        truck.setVisibilitySetIds2(new long[] {1L});
        truck.setAssetGroup(new com.solnonia.vtlib.model.impl.AssetGroup());
        long truckId = ContentUris.parseId(VtApplication.Companion.getAppComponent().getAssetProvider().insert2(truck));

        Activity activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        SwitchEquipmentDialog dialog = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof SwitchEquipmentDialog) dialog = (SwitchEquipmentDialog) f;
        }
        if (dialog == null) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a driver's tap, not a rapid repeat
            activity.findViewById(R.id.truckIdTV).performClick();
            ShadowLooper.idleMainLooper();
            dialog = (SwitchEquipmentDialog) activity.getFragmentManager().findFragmentByTag("switchTruckDialogFragment");
        }
        assertNotNull(dialog);
        Spinner vehicles = dialog.getDialog().findViewById(R.id.vehicleNameSpinner);
        for (int i = 0; i < 50 && vehicles.getCount() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        for (int i = 0; i < vehicles.getCount(); i++) {
            if ("Truck 7".equals(((IAsset) vehicles.getItemAtPosition(i)).getDescription())) {
                vehicles.setSelection(i);
                vehicles.getOnItemSelectedListener().onItemSelected(vehicles, null, i, i);
            }
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(truckId, session.getPreferenceUtil().getVehicleAssetId());
        // Today's log: the driver is offered a DVIR of the new vehicle.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ConfirmInspectVehicle"));
    }
}
