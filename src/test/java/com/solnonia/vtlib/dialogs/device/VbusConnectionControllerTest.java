/*
 * Exercises the dialogs that connect the driver's chosen vehicle to an ELD device, driven on the
 * HOS dashboard activity under Robolectric. Before each test the controller singleton is reset by
 * reflection, a driver signs in, and the account's allowed-device list is stored and synced. Each
 * test then picks Truck 7 through driveTruck, except the two WVA tests, which get there through
 * scanWvaCode. Dialogs are found by fragment tag and their buttons clicked, and the main looper is
 * idled after each click so the next dialog exists. Results are read from started services, the
 * stored asset, asset status, toasts, fragment arguments and view state.
 */
package com.solnonia.vtlib.dialogs.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.services.service_vbus.VbusService;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Connecting the driver's vehicle to its ELD device through the connection dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class VbusConnectionControllerTest {

    /**
     * Signed-in driver from the setup; its backend and sync are used to seed the account's device
     * list.
     */
    private LoggedInDriver driver;
    private IUserSession session;
    /**
     * Id of the truck driveTruck picked. asset() and the service assertions compare against it.
     */
    private long truckId;

    @Before
    public void aDriverOfAFleetWithEldDevices() throws Exception {
        // a new process starts without the controller of an earlier test's app
        Field instance = VbusConnectionController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Both arguments are null: the first because the field is static, the second so
        // getInstance() builds a new controller.
        instance.set(null, null);
        // Signs in as user 5 and keeps the session for preference changes in later tests.
        driver = LoggedInDriver.login("driver@example.com", 5L);
        session = driver.session;
        // the ELD devices the office allows the account, an account property
        JsonObject devices = new JsonObject();
        // The property's name comes from a string resource, and its value is a comma-separated
        // list of device names.
        devices.addProperty("name", RuntimeEnvironment.getApplication().getString(R.string.account_prop_hos_supported_vbus_devices));
        devices.addProperty("value", "GEOTAB,DIGI_WVA,SIMULATOR,ASTUS");
        // Stored at the account-properties endpoint and then synced, so the app holds the list
        // before any dialog reads it.
        driver.backend.store(RuntimeEnvironment.getApplication().getString(R.string.api_account_properties), devices);
        driver.sync(SyncObjectType.ACCOUNT_PROPERTY);
    }

    /**
     * The driver picks the office's Truck 7, with this ELD device (null: none) and odometer setting;
     * the services the start began are set aside, so a test sees those its connection starts.
     */
    private void driveTruck(EldDeviceType2 device, boolean gpsOdometer) throws Exception {
        // Keeps only the chosen asset's id, so later reads go through asset() and see what the
        // dialogs wrote.
        truckId = DriverVehicle.chooseTruck(driver, "Truck 7", "", device, null, gpsOdometer).getId();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    @Test
    public void aVehicleWithoutADeviceIsConnectedByChoosingItsType() throws Exception {
        driveTruck(null, false);
        // setup() takes the dashboard through create, start and resume, and the idle runs whatever
        // it posted.
        Activity screen = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // no device type on the vehicle yet: connect manually
        connectManually(screen, EldDeviceType2.Simulator);
        // Picking the type already writes its name on the vehicle, before the simulator
        // confirmation is answered.
        assertEquals(EldDeviceType2.Simulator.name(), asset().getVbusDeviceName());
        press(screen, "SimulatorConfirmationDialog", DialogInterface.BUTTON_POSITIVE);

        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VbusService.class.getName(), started.getComponent().getClassName());
        // The vehicle extra is a serialized asset, and the test expects its created-millis value
        // to equal the truck id.
        assertEquals(truckId, ((IAsset) started.getSerializableExtra(VbusService.extraSelectedVehicle)).getCreatedMillis());
        // The extra defaults to false when absent, so true shows the connection set it.
        assertTrue(started.getBooleanExtra(VbusService.extraDriverStarts, false));
    }

    @Test
    public void aBluetoothLeDeviceIsChosenFromTheScanItsButtonRuns() throws Exception {
        driveTruck(null, false);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The BLE scan needs both the system feature and an enabled adapter, so both are set
        // before the dashboard opens.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.bluetooth.BluetoothAdapter bluetooth = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(bluetooth).setEnabled(true);
        Activity screen = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        connectManually(screen, EldDeviceType2.Astus);

        // the scan runs as the dialog opens; its button says it scans again, and does
        android.app.AlertDialog scan = (android.app.AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("BleDeviceScanDialog")).getDialog();
        android.widget.Button again = scan.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Scan", again.getText().toString());
        // Idles 11 simulated seconds, one more than the scan's 10, so the first scan has stopped
        // and no callback remains registered.
        ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS); // the scan's 10 s
        assertTrue(Shadows.shadowOf(bluetooth).getLeScanCallbacks().isEmpty());
        // Pressing the button registers a new scan, and getSingleLeScanCallback expects exactly
        // one callback.
        again.performClick();
        android.bluetooth.BluetoothAdapter.LeScanCallback found = Shadows.shadowOf(bluetooth).getSingleLeScanCallback();
        android.bluetooth.BluetoothDevice tag = bluetooth.getRemoteDevice("00:AA:BB:CC:DD:01");
        Shadows.shadowOf(tag).setName("Astus TAG 0042");
        // Reports the named device to the callback with RSSI -60 and an empty advertisement, as a
        // real scan would.
        found.onLeScan(tag, -60, new byte[0]);
        ShadowLooper.idleMainLooper();
        ListView devices = scan.findViewById(R.id.scanListView);
        assertEquals(1, devices.getAdapter().getCount());
        // Choosing the only row stores the device's address on the vehicle and starts the service.
        Shadows.shadowOf(devices).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("00:AA:BB:CC:DD:01", asset().getDeviceAddress());
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VbusService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void onAPhoneWithoutBluetoothLeTheScanDialogShowsNoScanRunning() throws Exception {
        driveTruck(null, false);
        // The adapter is enabled, but the LE feature is never declared, unlike the test above.
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity screen = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        connectManually(screen, EldDeviceType2.Astus);

        // no LE scan can start: the phone says so and the dialog's title shows no scan in progress
        android.app.AlertDialog scan = (android.app.AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("BleDeviceScanDialog")).getDialog();
        // The expected toast is the not-supported string with " LE" appended.
        assertEquals(screen.getString(R.string.error_bluetooth_not_supported) + " LE", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.GONE, scan.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void onlyAFleetOrAssetAdminMayChooseTheDeviceManually() throws Exception {
        driveTruck(null, false);
        Activity screen = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Calls the controller directly, in place of connectManually, to stop at the confirm
        // dialog.
        VbusConnectionController.getInstance().showConfirmConnectDialog(screen);
        ShadowLooper.idleMainLooper();
        // The neutral button asks for a manual connection. This driver is refused with the error
        // message in ARG_MESSAGE, and no type dialog follows.
        press(screen, "VbusConfirmConnectDialog", DialogInterface.BUTTON_NEUTRAL);
        DialogFragment refused = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ErrorDialog");
        assertNotNull(refused);
        assertEquals(screen.getString(R.string.manual_connection_error), refused.getArguments().getString("ARG_MESSAGE"));
        assertNull(screen.getFragmentManager().findFragmentByTag("VbusSelectDeviceTypeDialog"));
    }

    @Test
    public void aVehicleOnGpsOdometerStartsOnlyOnceTheOdometerIsConfirmed() throws Exception {
        // A simulator vehicle on GPS odometer, so confirming asks for an odometer reading first.
        driveTruck(EldDeviceType2.Simulator, true);
        // Miles, so the entered reading has to be converted before it is stored.
        session.getPreferenceUtil().setOdometerUnits(OdometerUnits.MILES);
        Activity screen = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        VbusConnectionController.getInstance().showConfirmConnectDialog(screen);
        ShadowLooper.idleMainLooper();
        press(screen, "VbusConfirmConnectDialog", DialogInterface.BUTTON_POSITIVE);
        // Cancelling the odometer dialog must start no service.
        press(screen, "odometerInputDialog", DialogInterface.BUTTON_NEGATIVE);
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        VbusConnectionController.getInstance().showConfirmConnectDialog(screen);
        ShadowLooper.idleMainLooper();
        press(screen, "VbusConfirmConnectDialog", DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog(screen, "odometerInputDialog").findViewById(R.id.odometerValueEt)).setText("1234");
        // 1234 is entered in the driver's miles, and the positive button starts the service.
        press(screen, "odometerInputDialog", DialogInterface.BUTTON_POSITIVE);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VbusService.class.getName(), started.getComponent().getClassName());
        AssetStatus status = VtApplication.Companion.getAppComponent().getAppConfig().getAssetStatus(truckId);
        // Stored in kilometres: 1234 × 1.609344 = 1985.930496, checked within 0.01.
        assertEquals(1234 * 1.609344, status.getTotalOdometerKm(), 0.01);
        // the next connection shows the reading in the driver's miles again
        VbusConnectionController.getInstance().showConfirmConnectDialog(screen);
        ShadowLooper.idleMainLooper();
        press(screen, "VbusConfirmConnectDialog", DialogInterface.BUTTON_POSITIVE);
        // The stored kilometres are shown back as "1234" miles.
        assertEquals("1234", ((EditText) dialog(screen, "odometerInputDialog").findViewById(R.id.odometerValueEt)).getText().toString());
    }

    @Test
    public void aScannedWvaIsConfiguredOnlyWithANameAPinOfEightDigitsAndTheAdminPassword() throws Exception {
        // A scanned code in WIFI: form, with a device name in S and a password in P.
        Activity screen = scanWvaCode("WIFI:00:40:9D:00:00:42;S:unit-0042;P:secret-42");

        AlertDialog config = dialog(screen, "ConfigureDigiDeviceDialog");
        EditText name = config.findViewById(R.id.qr_config_device_name);
        EditText pin = config.findViewById(R.id.qr_config_enter_pin);
        EditText admin = config.findViewById(R.id.qr_admin_password);
        // The pin field starts filled with eight characters.
        assertEquals(8, pin.getText().length());
        // With no name, only the name field gets an error. The next two clicks fail the short pin
        // and then the empty admin password in turn.
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(name.getError());
        name.setText("Truck 7 WVA");
        pin.setText("1234");
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(pin.getError());
        pin.setText("12345678");
        admin.setText("");
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(admin.getError());
        // Failed checks leave the button enabled, so the driver can correct and resend.
        assertTrue(config.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // all given: the configuration runs, and a code that names no WVA stops it at its first step
        admin.setText("admin");
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConfirmDialog error = null;
        // Waits about one second (40 turns of 25 ms sleep and a looper idle) and takes the
        // untagged ConfirmDialog as the configuration's error.
        for (int i = 0; i < 40 && error == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
                if (f instanceof ConfirmDialog && f.getTag() == null) error = (ConfirmDialog) f;
            }
        }
        assertNotNull(error);
        // the first step's failure can be tried again
        assertEquals(config.getContext().getString(R.string.try_again), error.getArguments().getString("positiveButtonText"));
        assertTrue(config.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void aScannedCodeWithAShortDeviceNameStillOpensTheConfiguration() throws Exception {
        // a code whose device name is shorter than the four-character prefix the device id drops
        Activity screen = scanWvaCode("WIFI:00:40:9D:00:00:42;S:WVA;P:secret-42");

        // Only the dialog's existence is checked: building it must not fail on the three-character
        // name.
        assertNotNull(dialog(screen, "ConfigureDigiDeviceDialog").findViewById(R.id.qr_config_device_name));
    }

    /** The dashboard's manual WVA connection, scanned: the barcode scanner app answers with the given code. */
    private Activity scanWvaCode(String scanResult) throws Exception {
        driveTruck(null, false);
        Activity screen = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        connectManually(screen, EldDeviceType2.DigiWVA);
        // the barcode scanner app the scan is handed to
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scanner);
        // The negative button of the DIGI confirmation hands the scan to the scanner app.
        press(screen, "DigiConfimationDialog", DialogInterface.BUTTON_NEGATIVE);
        // The scan was started for a result, and its intent is kept so the answer can be delivered
        // to it.
        Intent scanning = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanning.getAction());
        // The result uses the scanner app's extra keys: the code text and its QR_CODE format.
        Intent code = new Intent().putExtra("SCAN_RESULT", scanResult).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // Delivers RESULT_OK to the dashboard, and the idle then opens the configuration dialog.
        Shadows.shadowOf(screen).receiveResult(scanning, Activity.RESULT_OK, code);
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** As the action bar's connect action does for the driving session: confirm, Manual connection, the device type picked. */
    private static void connectManually(Activity screen, EldDeviceType2 type) {
        VbusConnectionController.getInstance().showConfirmConnectDialog(screen);
        ShadowLooper.idleMainLooper();
        press(screen, "VbusConfirmConnectDialog", DialogInterface.BUTTON_POSITIVE);
        press(screen, "ManualConnection", DialogInterface.BUTTON_POSITIVE);
        ListView list = dialog(screen, "VbusSelectDeviceTypeDialog").getListView();
        // position stays -1 when no label matches. If labels repeat, the last match wins.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (type.getLabel().equals(list.getItemAtPosition(i))) position = i;
        }
        // The type's name is the failure message, so a missing label names the type.
        assertTrue(type.name(), position >= 0);
        Shadows.shadowOf(list).performItemClick(position);
        // The list click only selects the row. The positive button confirms it.
        press(screen, "VbusSelectDeviceTypeDialog", DialogInterface.BUTTON_POSITIVE);
    }

    private IAsset asset() {
        // Reads the asset from the provider each time, so changes the dialogs saved are seen.
        return VtApplication.Companion.getAppComponent().getAssetProvider().getById(truckId);
    }

    private static AlertDialog dialog(Activity screen, String tag) {
        DialogFragment fragment = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message when no fragment has it.
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void press(Activity screen, String tag, int button) {
        // The idle runs the click's posted fragment transactions, so the next lookup by tag finds
        // the new dialog.
        dialog(screen, tag).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
