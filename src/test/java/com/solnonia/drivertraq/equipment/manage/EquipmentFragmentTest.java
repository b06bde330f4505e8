/*
 * Drives the equipment screen from sign-in. The backend is seeded with permissions, account
 * properties, user preferences and two trucks. The drawer's switch-equipment dialog leads to the
 * equipment screen, where the tests add, delete or edit a truck. Results are checked in the
 * on-screen list, in the local asset store and in the backend's asset objects, which change
 * through syncs that run off the test thread. So the until helper polls each condition while
 * advancing the main looper.
 */
package com.solnonia.drivertraq.equipment.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import start.HostAccountManager;
import start.HostSyncManager;
import start.StartApp;

/**
 * A driver whom the office lets manage equipment opens the equipment screen from the dashboard's
 * truck field, adds a truck and deletes one; the asset sync takes both to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = {HostAccountManager.class, HostSyncManager.class})
public class EquipmentFragmentTest {

    // Resource string naming the backend's asset collection, used both to seed the trucks and to
    // read them back.
    private final String assets = RuntimeEnvironment.getApplication().getString(R.string.api_assets);
    private LoggedInDriver driver;
    private Activity screen;

    // Polls for up to 20 seconds of wall time. Each pass advances the main looper 20 ms of
    // simulated time and sleeps 20 ms. On timeout it returns without failing, so only the
    // assertions after it fail.
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    @Before
    public void openTheEquipmentScreen() throws Exception {
        // The backend is filled in this callback before the app starts, so the first sync already
        // brings the permissions, properties and trucks.
        driver = LoggedInDriver.startsTheApp(backend -> {
            backend.grantPermission(LoggedInDriver.NAME, "PERM_IS_DRIVER");
            backend.grantPermission(LoggedInDriver.NAME, "PERM_IS_ASSET_ADMIN");
            StartApp.property(backend, "hos.allow.driver.manage.equipment", "true");
            StartApp.property(backend, "hos.supported.vbus.devices", "ELM327_OBD2,GEOTAB");
            StartApp.preference(backend, LoggedInDriver.NAME, R.string.preference_show_driverlogs_key, "true");
            StartApp.preference(backend, LoggedInDriver.NAME, R.string.preference_delete_equipment_key, "true");
            for (String name : new String[] {"TRK1", "TRK2"}) {
                JsonObject truck = StartApp.asset(name, "Vehicle");
                // Both trucks share one VIN. The edit test expects that VIN unchanged once TRK2
                // becomes a trailer.
                truck.addProperty("vin", "1FUJGLD5XESFP1234");
                backend.store(assets, truck);
            }
        });
        Activity drawer = driver.screen;
        // the drawer shows the switch-equipment dialog itself after the sign-in
        until(() -> DriverVehicle.shown(drawer) != null);
        SwitchEquipmentDialog choose = DriverVehicle.openSwitchEquipment(drawer);
        ((AlertDialog) choose.getDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The neutral button only records an intent for the equipment screen. The test checks that
        // intent and opens the screen with it.
        Intent manage = Shadows.shadowOf(drawer).getNextStartedActivity();
        assertEquals(EquipmentActivity.class.getName(), manage.getComponent().getClassName());
        screen = StartApp.open(EquipmentActivity.class, manage);
        // Waits until the seeded TRK2 is listed.
        until(() -> listed().contains("TRK2"));
    }

    @After
    public void stopBackend() throws Exception {
        driver.stop();
    }

    // Descriptions of all items in the screen's list, read through the adapter, so no row layout
    // is needed.
    private List<String> listed() {
        ListView rows = screen.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) names.add(((IAsset) rows.getItemAtPosition(i)).getDescription());
        return names;
    }

    // Backend asset object with the given name, or null. Each call reads the backend again, so it
    // sees later syncs.
    private JsonObject onServer(String name) {
        for (JsonObject asset : driver.backend.objects(assets)) {
            if (name.equals(asset.get("name").getAsString())) return asset;
        }
        return null;
    }

    // Local asset for a server id, read afresh from the asset provider on each call.
    private static IAsset stored(long serverId) {
        return VtApplication.Companion.getAppComponent().getAssetProvider().getByServerId(serverId);
    }

    @Test
    public void anAddedTruckIsListedAndReachesTheServer() throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.findViewById(R.id.addNewEquipmentBtn).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment add = (DialogFragment) screen.getFragmentManager().findFragmentByTag("CreateEquipmentDialog");
        ((EditText) add.getDialog().findViewById(R.id.equipmentNameEt)).setText("TRK9");
        ((EditText) add.getDialog().findViewById(R.id.vinEt)).setText("3akjgld5xesfp1234");
        ((AlertDialog) add.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.st_equipment_successfully_added_msg), ShadowToast.getTextOfLatestToast());

        until(() -> listed().contains("TRK9"));
        // The two seeded trucks plus the new one.
        assertEquals(3, listed().size());

        // The driver's next sync (here the drawer's refresh) sends it; the VIN typed by hand carries
        // the app's one-character manual-entry mark.
        driver.screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_refresh));
        until(() -> onServer("TRK9") != null);
        assertNotNull(onServer("TRK9"));
        // Typed in lower case, the VIN is expected in upper case with the leading mark.
        assertEquals("-3AKJGLD5XESFP1234", onServer("TRK9").get("vin").getAsString());
    }

    @Test
    public void aDeletedTruckLeavesTheListAndTheServerDeletesIt() throws Exception {
        ListView rows = screen.findViewById(android.R.id.list);
        int row = listed().indexOf("TRK2");
        // The row view for TRK2's index comes straight from the adapter, and its delete button is
        // clicked without laying out the list.
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.deleteEquipmentBtn).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ConfirmDeleteEquipmentDialog");
        ((AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(() -> !listed().contains("TRK2"));
        assertEquals(1, listed().size());

        // The backend keeps the deleted asset and marks it with a deletedAt field.
        until(() -> onServer("TRK2").has("deletedAt"));
        assertTrue(onServer("TRK2").has("deletedAt"));
        // The server's answer keeps it deleted here too.
        long serverId = onServer("TRK2").get("id").getAsLong();
        // Waits until the local copy has no pending REST state, then checks that it still carries
        // a deleted date.
        until(() -> stored(serverId).getRestState() == RestState.NONE);
        assertNotNull(stored(serverId).getDeletedDate());
        assertEquals(1, listed().size());
        // Only TRK2 is marked; TRK1 stays undeleted on the backend.
        assertTrue(!onServer("TRK1").has("deletedAt"));
    }

    @Test
    public void aTruckTurnedTrailerUnderItsOwnNameIsSavedWithItsPlateAndVin() throws Exception {
        ListView rows = screen.findViewById(android.R.id.list);
        int row = listed().indexOf("TRK2");
        // A click on TRK2's row item opens the edit dialog.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getItemIdAtPosition(row));
        ShadowLooper.idleMainLooper();
        // The spinner is set to the Trailer ordinal minus one, so its entries are taken to start
        // one place after the enum's first constant.
        DialogFragment edit = (DialogFragment) screen.getFragmentManager().findFragmentByTag("EditEquipmentDialog");
        ((Spinner) edit.getDialog().findViewById(R.id.assetTypesSpinner)).setSelection(AssetType.Trailer.ordinal() - 1);
        ((EditText) edit.getDialog().findViewById(R.id.licensePlateEt)).setText("ABC123");
        // Idling lets the change listeners run before the save button is pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) edit.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.st_equipment_successfully_updated_msg), ShadowToast.getTextOfLatestToast());

        // The stored asset is read by TRK2's server id. The plate typed here is its code, and the
        // seeded VIN stays as its serial.
        IAsset trailer = stored(onServer("TRK2").get("id").getAsLong());
        assertEquals(AssetType.Trailer, trailer.getAssetType());
        assertEquals("ABC123", trailer.getCode());
        assertEquals("1FUJGLD5XESFP1234", trailer.getSerial());
    }
}
