/*
 * Exercises BluetoothScanDialog for a vehicle's serial device. Each test chooses a truck with a
 * bus type and sets Bluetooth support, adapter state and bonded devices on Robolectric shadows. It
 * then shows the dialog in a bare activity and idles the main looper so the list gets built. The
 * first test checks the filtered list and its order, that Connect is enabled only after a pick,
 * and that the service start carries the vehicle with the chosen address. The other tests check
 * that a different bus type lists every bonded device, and that without Bluetooth the dialog only
 * offers confirm and close.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.dialogs.device.VbusConnectionController;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.services.service_vbus.VbusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth device choice for a vehicle's serial ELD: the phone's paired devices are listed by
 * name (for an ATBS interpreter only its BT* and MGN* adapters), and connecting stores the chosen
 * adapter on the vehicle and starts the vehicle-bus service for it.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScanDialogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Makes a shadowed remote device with the given name, which may be null, to put in the bonded
     * set.
     */
    private BluetoothDevice paired(String name, String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void atbsListsItsAdaptersOnlyAndConnectingStoresTheChoiceAndStartsTheService() throws Exception {
        Asset truck = DriverVehicle.chooseTruck(LoggedInDriver.login("driver@fleet.test", 54L),
                "T-3", "", EldDeviceType2.ATBS_Interpreter, null, false);
        // the services the start began aside: the test sees those its connection starts
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Both the feature flag and an enabled adapter are set; the last test shows that without
        // the feature the dialog shows a message instead.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Four devices: two whose names match the adapter prefixes, a headset and one with no
        // name; only the first two should be listed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                paired("MGN-7", "00:11:22:33:44:02"), paired("Headset", "00:11:22:33:44:03"),
                paired("BT-0042", "00:11:22:33:44:01"), paired(null, "00:11:22:33:44:04"))));

        Activity activity = Robolectric.setupActivity(Activity.class);
        // Given the activity's fragment manager before the dialog is shown; only this test, which
        // goes on to connect, sets it.
        VbusConnectionController.getInstance().setFragmentManager(activity.getFragmentManager());
        BluetoothScanDialog scan = BluetoothScanDialog.newInstance(truck);
        scan.show(activity.getFragmentManager(), "VbusBluetoothDeviceScanDialog");
        // Lets the dialog finish its posted setup, so the list and buttons exist.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) scan.getDialog();
        ListView list = dialog.getListView();
        // The headset and the unnamed device are filtered out.
        assertEquals(2, list.getAdapter().getCount());
        // Each item reads as the name followed by the address in parentheses. BT-0042 comes first
        // even though a HashSet has no order, so the dialog sorts the list by name.
        assertEquals("BT-0042 (00:11:22:33:44:01)", list.getAdapter().getItem(0).toString());
        assertEquals("MGN-7 (00:11:22:33:44:02)", list.getAdapter().getItem(1).toString());
        // Connect stays disabled until a row is picked.
        assertFalse(dialog.getButton(Dialog.BUTTON_POSITIVE).isEnabled());

        // Position 1 is MGN-7, so its address must reach the service.
        shadowOf(list).performItemClick(1);
        assertTrue(dialog.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The first service started since the clear must be VbusService.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VbusService.class.getName(), start.getComponent().getClassName());
        // The vehicle travels as a serializable extra; its device address is that of the adapter
        // just picked.
        IAsset vehicle = (IAsset) start.getSerializableExtra(VbusService.extraSelectedVehicle);
        assertEquals("00:11:22:33:44:02", vehicle.getDeviceAddress());
        // Connecting also dismisses the dialog.
        assertFalse(scan.isAdded());
    }

    @Test
    public void otherBusTypesListEveryPairedDeviceIncludingUnnamedOnes() throws Exception {
        Asset truck = DriverVehicle.chooseTruck(LoggedInDriver.login("driver@fleet.test", 54L),
                "T-4", "", EldDeviceType2.ELM327_OBD2, null, false);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Includes an unnamed device, which the first test's bus type drops but this type keeps.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                paired("OBDII", "00:11:22:33:44:05"), paired(null, "00:11:22:33:44:06"))));

        Activity activity = Robolectric.setupActivity(Activity.class);
        BluetoothScanDialog scan = BluetoothScanDialog.newInstance(truck);
        scan.show(activity.getFragmentManager(), "VbusBluetoothDeviceScanDialog");
        ShadowLooper.idleMainLooper();

        assertEquals(2, ((AlertDialog) scan.getDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void withoutBluetoothTheMessageIsConfirmedWithOk() throws Exception {
        Asset truck = DriverVehicle.chooseTruck(LoggedInDriver.login("driver@fleet.test", 54L),
                "T-5", "", EldDeviceType2.ATBS_Interpreter, null, false);
        // No Bluetooth feature, so no adapter state or devices are needed.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);

        Activity activity = Robolectric.setupActivity(Activity.class);
        BluetoothScanDialog scan = BluetoothScanDialog.newInstance(truck);
        scan.show(activity.getFragmentManager(), "VbusBluetoothDeviceScanDialog");
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) scan.getDialog();
        // Here the positive button is enabled at once, unlike the device list, where it waits for
        // a pick.
        assertTrue(dialog.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(scan.isAdded());
    }
}
