package com.solnonia.vtlib.services.service_vbus;

import static com.solnonia.vtlib.services.service_vbus.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnonia.devices.Elm327StandIn;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;
import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.dialogs.LogoutDialog;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.VtService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import start.HostAccountManager;
import start.HostBluetoothSerial;
import start.HostSyncManager;
import start.StartApp;

/**
 * Driving with nobody logged in: from the README's start the driver picks Truck 1 (on "use GPS
 * odometer"), connects its ELM327 adapter and logs out; the vehicle-bus service goes on for the
 * device's unidentified-driver account, which records the driving and sends it to the server; at the
 * driver's next sign-in the suggestions dialog offers that driving, and accepting it (with a note) makes
 * it the driver's, on the server too (the unidentified copy there as changed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAccountManager.class, HostSyncManager.class, HostBluetoothSerial.Device.class, HostBluetoothSerial.Socket.class})
public class VbusServiceUnidentifiedDriverTest {

    private static final String[] DRIVER = {LoggedInDriver.NAME, "secret"};
    private final android.app.Application context = RuntimeEnvironment.getApplication();
    private final List<Elm327StandIn> adapters = new CopyOnWriteArrayList<>();
    private volatile double speedKph;
    private double latitude = 44.98;
    private ServiceController<VbusService> vbus;
    private ServiceController<VtService> position;
    private LoggedInDriver driver;

    @After
    public void tearDown() throws InterruptedException {
        if (vbus != null) {
            Waits.destroy(vbus);
        }
        if (position != null) {
            position.destroy();
        }
        if (driver != null) {
            driver.stop();
        }
    }

    /**
     * Android's part: runs the vehicle-bus and position services the app asked to start since the
     * last call, each anew (the one it ran before ends, as the app stopped it before asking again).
     */
    private void runStartedServices() throws Exception {
        for (Intent start; (start = Shadows.shadowOf(context).getNextStartedService()) != null; ) {
            if (VbusService.class.getName().equals(start.getComponent().getClassName())) {
                if (vbus != null) Waits.destroy(vbus);
                vbus = Robolectric.buildService(VbusService.class, start).create().startCommand(0, 1);
            } else if (VtService.class.getName().equals(start.getComponent().getClassName())) {
                if (position != null) position.destroy();
                position = Robolectric.buildService(VtService.class, start).create().startCommand(0, 1);
            }
        }
    }

    /** The phone's GPS fix, 31 s after the one before (past the position service's 30-second interval), 0.005 degree further north. */
    private void gpsFix() {
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude += 0.005);
        fix.setLongitude(-93.27);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** Taps a button of the dialog the screen shows under the tag (null: the logout dialog, which has none). */
    private static void press(Activity screen, String tag, int button) throws Exception {
        DialogFragment shown = waitFor(() -> (DialogFragment) (tag != null ? screen.getFragmentManager().findFragmentByTag(tag)
                : screen.getFragmentManager().getFragments().stream().filter(f -> f instanceof LogoutDialog).findFirst().orElse(null)));
        assertNotNull("no dialog " + tag, shown);
        Dialog dialog = shown.getDialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The truck's speed, as its adapter reads it (and any the phone connects to later). */
    private void speed(double kph) {
        speedKph = kph;
        adapters.forEach(elm -> elm.speedKph = kph);
    }

    /** The app's next request to start an activity of the type; those before it are dropped (with none of the type: all, and null). */
    private Intent started(Class<?> type) {
        for (Intent next; (next = Shadows.shadowOf(context).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    private static IDriverHistory event(long userId, EventType type) {
        for (IDriverHistory h : new DriverHistoryTable(RuntimeEnvironment.getApplication()).getAllForUser(userId)) {
            if (h.getEventType() == type) {
                return h;
            }
        }
        return null;
    }

    @Test
    public void theDriverSigningInAfterAnUnidentifiedDriveIsOfferedItAndAcceptsIt() throws Exception {
        driver = LoggedInDriver.startsTheApp(office -> {
            StartApp.driverOfFleet(office, DRIVER[0]);
            JsonObject truck = office.objects("api/assets").stream().filter(a -> "Truck 1".equals(a.get("name").getAsString())).findFirst().get();
            truck.addProperty("useGpsOdometer", true);
            office.store("api/assets", truck);
        });
        Activity drawer = driver.screen;
        // nothing of an unidentified driver, nothing pending: no suggestions
        assertNull(drawer.getFragmentManager().findFragmentByTag("HistorySuggestionsDialog"));
        SwitchEquipmentDialog equipment = DriverVehicle.openSwitchEquipment(drawer);
        DriverVehicle.pick(equipment, R.id.vehicleNameSpinner, "Truck 1");
        DriverVehicle.save(equipment);
        driver.awaitSyncsDone();

        // The phone is paired with the truck's ELM327 adapter; the driver connects it by hand.
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).setName("OBDII");
        HostBluetoothSerial.adapters = () -> {
            Elm327StandIn elm = new Elm327StandIn();
            elm.speedKph = speedKph;
            elm.rpm = 1500;
            adapters.add(elm);
            return elm;
        };
        drawer.findViewById(R.id.connectBtn).performClick();
        ShadowLooper.idleMainLooper();
        press(drawer, "VbusConfirmConnectDialog", Dialog.BUTTON_POSITIVE);
        press(drawer, "ManualConnection", Dialog.BUTTON_POSITIVE);
        DialogFragment types = (DialogFragment) drawer.getFragmentManager().findFragmentByTag("VbusSelectDeviceTypeDialog");
        ListView typeList = ((android.support.v7.app.AlertDialog) types.getDialog()).getListView();
        for (int i = 0; i < typeList.getAdapter().getCount(); i++) {
            if (EldDeviceType2.ELM327_OBD2.getLabel().equals(typeList.getAdapter().getItem(i).toString())) Shadows.shadowOf(typeList).performItemClick(i);
        }
        press(drawer, "VbusSelectDeviceTypeDialog", Dialog.BUTTON_POSITIVE);
        DialogFragment scan = (DialogFragment) drawer.getFragmentManager().findFragmentByTag("VbusBluetoothDeviceScanDialog");
        Shadows.shadowOf(((android.app.AlertDialog) scan.getDialog()).getListView()).performItemClick(0);
        press(drawer, "VbusBluetoothDeviceScanDialog", Dialog.BUTTON_POSITIVE);
        press(drawer, "odometerInputDialog", Dialog.BUTTON_POSITIVE);
        runStartedServices();
        gpsFix();
        assertNotNull("no power-on", waitFor(() -> event(driver.userId, EventType.PowerOn)));

        // The driver logs out from the menu; the logout's sync runs, then the start screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a driver's tap, not a rapid repeat
        Shadows.shadowOf(drawer).clickMenuItem(R.id.menu_logout);
        ShadowLooper.idleMainLooper();
        press(drawer, null, Dialog.BUTTON_POSITIVE);
        driver.awaitSyncsDone();
        Intent splash = waitFor(() -> started(SplashActivity.class));
        assertNotNull("no start screen after the logout", splash);
        StartApp.open(SplashActivity.class, splash);

        // The vehicle-bus service goes on for the unidentified driver, the start screen goes to
        // the login; the truck drives and stops.
        SessionManager sessions = VtApplication.Companion.getAppState(context);
        IUserSession unidentified = waitFor(() -> sessions.getBackgroundSession().isStale() ? sessions.getBackgroundSession() : null);
        assertNotNull("the unidentified driver's session does not drive", unidentified);
        Intent login = waitFor(() -> started(StartMainActivity.class));
        runStartedServices();
        speed(55);
        IDriverHistory driving = waitFor(() -> {
            gpsFix();
            return event(unidentified.getPreferenceUtil().getUserServerId(), EventType.Driving);
        });
        assertNotNull("no unidentified driving", driving);
        speed(0);
        assertNotNull("the truck does not stop", waitFor(() -> Objects.equals(0.0, EventBus.getDefault()
                .getStickyEvent(VbusDataEvent.class).getVbusData().getSpeedKph()) ? driving : null));
        // its power-on and driving, and its malfunctions, reach the server
        long unidentifiedId = unidentified.getPreferenceUtil().getUserServerId();
        String histories = context.getString(R.string.api_driver_history);
        driver.awaitSyncsDone();
        assertTrue("the unidentified records do not reach the server", driver.backend.objects(histories).stream()
                .filter(h -> h.get("userId").getAsLong() == unidentifiedId).map(h -> h.get("eventType").getAsString())
                .collect(Collectors.toSet()).containsAll(Arrays.asList("PowerOn", "Driving")));
        assertTrue("the unidentified malfunctions do not reach the server", driver.backend.objects(context.getString(
                R.string.api_eld_malfunction)).stream().anyMatch(m -> m.get("userId").getAsLong() == unidentifiedId));

        // The driver signs in again (the vehicle-bus warnings shown meanwhile stay behind): the
        // suggestions list the unidentified driving.
        started(Void.class); // their requests
        drawer = StartApp.follow(StartApp.open(StartMainActivity.class, login), DRIVER, MainActivityDrawer.class);
        ShadowLooper.idleMainLooper();
        DialogFragment suggestions = (DialogFragment) drawer.getFragmentManager().findFragmentByTag("HistorySuggestionsDialog");
        assertNotNull("no suggestions", suggestions);
        ListView rows = suggestions.getDialog().findViewById(android.R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        int row = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (((IDriverHistory) rows.getItemAtPosition(i)).getUuid().equals(driving.getUuid())) row = i;
        }
        assertTrue("the driving is not listed", row >= 0);
        assertEquals("Unidentified", ((TextView) rows.getChildAt(row).findViewById(R.id.listViewFromTV)).getText().toString());

        // Accept asks for a note: refused without one, taken with it.
        rows.getChildAt(row).findViewById(R.id.listViewAcceptBtn).performClick();
        ShadowLooper.idleMainLooper();
        press(drawer, "EditSuggestionAccept", Dialog.BUTTON_POSITIVE);
        assertNotNull(drawer.getFragmentManager().findFragmentByTag("ActionAnnotationEmpty"));
        Dialog accept = ((DialogFragment) drawer.getFragmentManager().findFragmentByTag("EditSuggestionAccept")).getDialog();
        assertTrue(accept.isShowing());
        ((EditText) accept.findViewById(R.id.noteET)).setText("Drove it before signing in");
        press(drawer, "EditSuggestionAccept", Dialog.BUTTON_POSITIVE);
        IDriverHistory mine = waitFor(() -> VtApplication.Companion.getAppComponent().getTripDao().findByUuid(driver.userId, driving.getUuid()));
        assertNotNull("the driving is not the driver's", mine);
        assertEquals(RecordOrigin.FromUnidentifiedDriver, mine.getRecordOrigin());
        // the driving is gone from the suggestions, and the server has it as the driver's
        assertNotNull(waitFor(() -> suggestions.isAdded() ? null : suggestions));
        driver.awaitSyncsDone();
        assertTrue("the server has not the driver's driving", driver.backend.objects(histories).stream().anyMatch(h ->
                driving.getUuid().toString().equals(h.get("uuid").getAsString()) && h.get("userId").getAsLong() == driver.userId
                        && "Drove it before signing in".equals(h.get("note").getAsString()) && "Active".equals(h.get("recordStatus").getAsString())));
        // and the unidentified copy as changed; nothing of the unidentified driver is left unsent
        assertTrue("the server has not the unidentified copy changed", driver.backend.objects(histories).stream().anyMatch(h ->
                driving.getUuid().toString().equals(h.get("uuid").getAsString()) && h.get("userId").getAsLong() == unidentifiedId
                        && "InactiveChanged".equals(h.get("recordStatus").getAsString())));
        List<IModel> left = new ArrayList<>(new DriverHistoryTable(context).getAllForUser(unidentifiedId));
        left.addAll(new MalfunctionTable(context).getAllForUser(unidentifiedId));
        assertTrue("unsent rows of the unidentified driver: " + left, left.stream().noneMatch(r -> r.getRestState() == RestState.DIRTY));
    }
}
