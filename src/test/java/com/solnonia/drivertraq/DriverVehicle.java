package com.solnonia.drivertraq;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.EldConfigParam;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import start.StartApp;

/**
 * The driver's vehicle as a signed-in driver gets it: the office puts the truck (and trailers) on
 * the server in the driver's visibility set and turns the driver's logs on, the start's syncs bring
 * them, and the driver picks them in the switch-equipment dialog of the dashboard's truck field.
 * Needs the host's sync manager (start.HostSyncManager).
 */
public final class DriverVehicle {

    private DriverVehicle() {
    }

    public static void choose(LoggedInDriver driver, String name, RegulationMode mode, String... trailers) throws Exception {
        driver.backend.store("api/assets", office(name, "Vehicle", mode));
        for (String trailer : trailers) driver.backend.store("api/assets", office(trailer, "Trailer", mode));
        driver.office(R.string.preference_show_driverlogs_key, "true");
        driver.syncAsAtStart();
        pickInDashboard(driver, name, trailers);
    }

    /**
     * The office's ELD truck, as the equipment editor sets it up: its device type and MAC (null:
     * none) among the asset's fields, its VIN and use-GPS-odometer setting; the equipment sync brings
     * it, and the driver picks it in the switch-equipment dialog. For a driver signed in by
     * LoggedInDriver.login, whose start synced the settings that turn the equipment sync on.
     * @param fields the truck's other ELD fields as the server keeps them: name, value, name, value...
     * @return the truck as the app stored it
     */
    public static Asset chooseTruck(LoggedInDriver driver, String name, String vin, EldDeviceType2 device, String mac,
            boolean gpsOdometer, String... fields) throws Exception {
        return chooseTruck(driver, name, RegulationMode.ELD, vin, device, mac, gpsOdometer, fields);
    }

    /** As chooseTruck, for a truck on the given regulation mode. */
    public static Asset chooseTruck(LoggedInDriver driver, String name, RegulationMode mode, String vin, EldDeviceType2 device,
            String mac, boolean gpsOdometer, String... fields) throws Exception {
        JsonObject truck = office(name, "Vehicle", mode);
        truck.addProperty("vin", vin);
        truck.addProperty("useGpsOdometer", gpsOdometer);
        JsonArray eld = new JsonArray();
        if (device != null) eld.add(field(EldConfigParam.getDevice(), device.name()));
        if (mac != null) eld.add(field(EldConfigParam.getMacAddress(), mac));
        for (int i = 0; i + 1 < fields.length; i += 2) eld.add(field(fields[i], fields[i + 1]));
        truck.add("fields", eld);
        driver.backend.store("api/assets", truck);
        driver.sync(SyncObjectType.ASSET);
        pickInDashboard(driver, name);
        return (Asset) VtApplication.Companion.getAppComponent().getAssetProvider()
                .findByIds(Collections.singletonList(driver.session.getPreferenceUtil().getVehicleAssetId())).get(0);
    }

    /**
     * The office's trailer, which the driver adds to the given truck in the switch-equipment dialog
     * once the equipment sync has brought it.
     * @return the trailer's server id
     */
    public static long addTrailer(LoggedInDriver driver, String truck, String name) throws Exception {
        long id = driver.backend.store("api/assets", office(name, "Trailer", RegulationMode.ELD)).get("id").getAsLong();
        driver.sync(SyncObjectType.ASSET);
        pickInDashboard(driver, truck, name);
        return id;
    }

    private static JsonObject field(String name, String value) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", value);
        return field;
    }

    private static void pickInDashboard(LoggedInDriver driver, String name, String... trailers) throws Exception {
        ActivityController<HosDashboardIntegrationActivity> dashboard = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup();
        SwitchEquipmentDialog dialog = openSwitchEquipment(dashboard.get());
        pick(dialog, R.id.vehicleNameSpinner, name);
        for (String trailer : trailers) {
            pick(dialog, R.id.trailerNameSpinner, trailer);
            dialog.getDialog().findViewById(R.id.addTrailerButton).performClick();
        }
        save(dialog);
        driver.awaitSyncsDone();
        dashboard.pause().stop().destroy();
    }

    private static JsonObject office(String name, String type, RegulationMode mode) {
        JsonObject asset = StartApp.asset(name, type);
        asset.addProperty("regulationMode", mode.name());
        return asset;
    }

    /**
     * The dashboard's switch-equipment dialog, as the dashboard shows it itself or on a tap of the
     * truck field, once its lists are loaded.
     */
    public static SwitchEquipmentDialog openSwitchEquipment(Activity dashboard) throws InterruptedException {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a driver's tap, not a rapid repeat
        SwitchEquipmentDialog dialog = shown(dashboard);
        if (dialog == null) {
            dashboard.findViewById(R.id.truckIdTV).performClick();
            ShadowLooper.idleMainLooper();
            dialog = shown(dashboard);
        }
        assertNotNull(dialog);
        Spinner vehicles = dialog.getDialog().findViewById(R.id.vehicleNameSpinner);
        for (long end = System.currentTimeMillis() + 30000; vehicles.getCount() == 0; Thread.sleep(25)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no vehicles to pick");
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        return dialog;
    }

    /** The switch-equipment dialog the screen shows, else null. */
    public static SwitchEquipmentDialog shown(Activity dashboard) {
        for (Fragment f : dashboard.getFragmentManager().getFragments()) {
            if (f instanceof SwitchEquipmentDialog && f.isAdded() && !f.isRemoving()) return (SwitchEquipmentDialog) f;
        }
        return null;
    }

    /** Picks the named equipment in the dialog's vehicle or trailer list. */
    public static void pick(SwitchEquipmentDialog dialog, int spinnerId, String name) {
        Spinner spinner = dialog.getDialog().findViewById(spinnerId);
        int i = names(spinner).indexOf(name);
        spinner.setSelection(i);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
    }

    public static void save(SwitchEquipmentDialog dialog) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add(((IAsset) spinner.getItemAtPosition(i)).getDescription());
        return names;
    }
}
