package com.solnonia.vtlib.services.service_vbus;

import static com.solnonia.vtlib.services.service_vbus.Waits.waitFor;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.devices.Elm327StandIn;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.hvat.MainLooper;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.services.gps.AddressResolver;
import com.solnonia.vtlib.services.gps.GpsFix;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionReviewActivity;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import start.HostBluetoothSerial;

/**
 * The vehicle-bus job end to end, as the app wires it: a signed-in driver's vehicle has an ELM327
 * (OBD-II) adapter and is on GPS odometer; DeviceSessionHelper starts VbusService, which connects
 * over Bluetooth serial (the socket's streams are the adapter stand-in's), Elm327Manager polls
 * speed/RPM/VIN, the manager estimates the odometer from the GPS distance, and VbusProcessing
 * records the automatic driving event and saves the vehicle data through the app's ContentProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostBluetoothSerial.Device.class, HostBluetoothSerial.Socket.class})
public class VbusServiceElmTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Elm327StandIn elm = new Elm327StandIn();
    private ServiceController<VbusService> service;

    @After
    public void tearDown() throws InterruptedException {
        if (service != null) {
            Waits.destroy(service);
        }
        elm.close();
    }

    private UserPreferenceUtil prefs;
    private LoggedInDriver driver;

    private void signIn() {
        driver = LoggedInDriver.login("driver@fleet.test", 41L, R.string.preference_vbus_data_sync_enabled_key);
        prefs = (UserPreferenceUtil) driver.session.getPreferenceUtil();
    }

    /** A driver signs in (unless signed in), drives the vehicle with this VIN, and the vehicle-bus service starts. */
    private Asset driveVehicle(String vehicleVin) throws Exception {
        if (driver == null) {
            signIn();
        }
        // An OBD-II adapter reads no odometer: the truck is on "use GPS odometer" (the equipment
        // editor's switch), so the default required fields are met with the estimated odometer.
        Asset truck = DriverVehicle.chooseTruck(driver, "T-12", vehicleVin, EldDeviceType2.ELM327_OBD2, "00:11:22:33:44:55", true);
        SessionManager appState = VtApplication.Companion.getAppState(context);

        // The phone's position, as the position service records it.
        appState.recordGpsPosition(new AddressResolver(
                new GpsFix(44.98, -93.27, GpsSource.MOBILE_DEVICE, DateTime.now()), 0.0, false));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HostBluetoothSerial.adapters = () -> elm;
        elm.speedKph = 60;
        elm.rpm = 1500;

        VtApplication.Companion.getAppComponent().getDateUtil().startVbusService(truck, true, false);
        Intent start = Waits.startedVbusService();
        assertEquals(VbusService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(VbusService.class, start).create().startCommand(0, 1);
        return truck;
    }

    @Test
    public void elmAdapterDataGivesPowerOnDrivingWithTheGpsOdometerAndSavedVehicleData() throws Exception {
        Asset truck = driveVehicle(elm.vin);

        DriverHistoryTable histories = new DriverHistoryTable(context);
        // (a data diagnostic follows them: the adapter reads no engine hours, which the defaults require)
        assertNotNull("no automatic driving event", waitFor(() -> event(histories, EventType.Driving)));
        assertNotNull("no power-on event", event(histories, EventType.PowerOn));
        List<VbusData> saved = waitFor(() -> {
            List<VbusData> rows = new VbusDataDao(context).getNewDirtyRecords(prefs.getRefreshMillis());
            return rows.isEmpty() ? null : rows;
        });
        assertNotNull("no vehicle data saved", saved);
        assertEquals(60.0, saved.get(0).getSpeed(), 0.5);
        // The truck moves 0.01 degree north (1.11 km): the estimated odometer grows by that distance.
        double odometer = latest().getOdometer();
        VtApplication.Companion.getAppState(context).recordGpsPosition(new AddressResolver(
                new GpsFix(44.99, -93.27, GpsSource.MOBILE_DEVICE, DateTime.now()), 60.0, false));
        assertNotNull("odometer did not follow the GPS distance",
                waitFor(() -> latest().getOdometer() > odometer ? latest() : null));
        assertEquals(odometer + 1.112, latest().getOdometer(), 0.01);
        assertTrue(elm.receivedCommands().contains("01 0D"));
        assertEquals(com.solnonia.vtlib.model.impl.ConnectionStatus.CONNECTED,
                new com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable(context)
                        .findOpenStatusByAsset(truck.getId()).getConnectionStatus());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static IDriverHistory event(DriverHistoryTable histories, EventType type) {
        for (IDriverHistory h : histories.getAllForUser(41L)) {
            if (h.getEventType() == type) {
                return h;
            }
        }
        return null;
    }

    /** The latest vehicle data the processing passed on, as the app's screens read it. */
    private static VbusData latest() {
        return org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(com.solnonia.vtlib.events.VbusDataEvent.class)
                .getVbusData();
    }

    /** The Debugging settings' malfunction review, as the driver opens it; its list once loaded. */
    private static Activity openMalfunctionReview() throws Exception {
        Activity review = Robolectric.buildActivity(MalfunctionReviewActivity.class).setup().get();
        MainLooper.settle(400);
        return review;
    }

    private static int listed(Activity review) {
        return ((ListView) review.findViewById(R.id.list)).getAdapter().getCount();
    }

    @Test
    public void malfunctionReviewListsTheDrivesDiagnosticsByDayAndNoDisconnectedBarWhileConnected() throws Exception {
        signIn();
        // no truck picked yet, no connection yet: the review opens empty, under the disconnected bar
        Activity review = openMalfunctionReview();
        assertEquals(0, listed(review));
        assertTrue(review.findViewById(R.id.connectBtn).isShown());

        Asset truck = driveVehicle(elm.vin);
        // the adapter reads no engine hours, which the defaults require: a data diagnostic
        assertNotNull("no diagnostic", waitFor(() -> new MalfunctionTable(context)
                .hasOpenDiagnostic(41L, truck.getId()) ? true : null));
        review = openMalfunctionReview();
        int today = listed(review);
        assertTrue(today > 0);
        // each row names its event in words: the connection too (its label is the code VbusConnected)
        ListView rows = review.findViewById(R.id.list);
        java.util.List<String> events = new java.util.ArrayList<>();
        for (int i = 0; i < today; i++) {
            events.add(String.valueOf(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_event_type)).getText()));
        }
        assertTrue(events.toString(), events.contains("Vehicle bus connected"));
        assertFalse(review.findViewById(R.id.connectBtn).isShown());
        ImageButton left = review.findViewById(R.id.viewLogLeftArrowIB);
        ImageButton right = review.findViewById(R.id.viewLogRightArrowIB);
        TextView date = review.findViewById(R.id.viewLogDateTV);
        String todayShown = date.getText().toString();
        assertNotNull(left.getDrawable());
        assertFalse(right.isEnabled());

        left.performClick();
        MainLooper.settle(400);
        assertEquals(0, listed(review));
        assertNotEquals(todayShown, date.getText().toString());
        assertTrue(right.isEnabled());
        // the arrows take no second tap within 150 ms of the first (DebouncedClickListener)
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        right.performClick();
        MainLooper.settle(400);
        assertEquals(today, listed(review));
        assertEquals(todayShown, date.getText().toString());
        assertFalse(right.isEnabled());
    }

    @Test
    public void adapterVinOtherThanTheVehiclesShowsTheMismatchWarning() throws Exception {
        driveVehicle("2FTRX18W1XCA01234");
        Intent warning = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull("no VIN-mismatch warning", warning);
        assertEquals(com.solnonia.vtlib.util.VbusErrorDialogActivity.class.getName(),
                warning.getComponent().getClassName());
        assertEquals(context.getString(R.string.warning_vin_mismatch),
                warning.getStringExtra(com.solnonia.vtlib.util.DialogActivity.messageKey));
    }
}
