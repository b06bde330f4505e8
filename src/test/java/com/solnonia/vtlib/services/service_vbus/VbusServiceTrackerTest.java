/*
 * Drives VbusService against a Pacific Track tracker over a shadowed BLE GATT link and checks what
 * the processing produces: driving and on-duty events, saved VbusData rows, connection status rows
 * and sticky events, the disconnect notification, and the dialogs it starts. connectTracker signs
 * in, picks a PacificTrack truck with MAC, and builds the service. It then installs the
 * TrackerStandInUart in the static TrackerGatt.tracker, starts the service and calls
 * trackerInRange. When the SDK opens its link, TrackerGatt wires RX writes to the tracker and
 * tracker output to TX notifications, then publishes itself in TrackerGatt.link. Tests push data
 * with tracker.sendEvent and poll tables or EventBus sticky events through Waits.waitFor.
 */
package com.solnonia.vtlib.services.service_vbus;

import static com.solnonia.vtlib.services.service_vbus.Waits.waitFor;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pt.sdk.TrackerService;
import com.pt.sdk.TrackerStandInUart;
import com.pt.sdk.Uart;
import com.solnonia.devices.PtWebServiceStandIn;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.activities.OneMinuteConfirmOnDutyActivityDialog;
import com.solnonia.vtlib.activities.VbusConnectionFailedActivityDialog;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.FlagEvent;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.gps.AddressResolver;
import com.solnonia.vtlib.services.gps.GpsFix;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.List;

import start.HostResourceOverlay;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Pacific Track job as the app wires it: the vehicle's ELD is a PT tracker; VbusService starts
 * the embedded PT SDK, whose own Uart opens a BLE GATT link to the tracker. The host's GATT (the
 * Robolectric shadow) hands the SDK's writes to the tracker stand-in and its answers back as TX
 * notifications, so the SDK syncs, turns events on, and each event becomes vehicle data and duty
 * events in VbusProcessing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VbusServiceTrackerTest.TrackerGatt.class, HostResourceOverlay.class})
public class VbusServiceTrackerTest {

    /** The phone's GATT client: the tracker stand-in is the remote side of the Nordic UART service. */
    @Implements(BluetoothGatt.class)
    public static class TrackerGatt extends ShadowBluetoothGatt {
        /**
         * Must be set before the SDK opens its link, because setGattCallback installs the
         * notification hook on it.
         */
        static volatile TrackerStandInUart tracker;
        /**
         * Tests poll this to learn that the SDK opened a GATT link. They set it to null so that
         * the next link can be told apart from the old one.
         */
        static volatile TrackerGatt link;
        /**
         * One UART service per shadow instance, so each new link gets its own characteristics.
         */
        private final BluetoothGattService uart = new BluetoothGattService(Uart.RX_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        @Override
        public void setGattCallback(BluetoothGattCallback callback) {
            // Runs first so that getGattCallback() returns this callback when the notification
            // hook below fires.
            super.setGattCallback(callback);
            // TX carries the tracker's answers as notifications. The CCCD descriptor lets the SDK
            // switch those notifications on by writing it.
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(Uart.TX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(Uart.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            uart.addCharacteristic(new BluetoothGattCharacteristic(Uart.RX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            uart.addCharacteristic(tx);
            // Makes the UART service show up when the SDK runs service discovery on this link.
            addDiscoverableService(uart);
            // Each byte array the tracker emits becomes the TX value and is delivered straight to
            // the SDK's callback as a characteristic change. The gatt argument is null.
            tracker.notifications = bytes -> {
                tx.setValue(bytes);
                getGattCallback().onCharacteristicChanged(null, tx);
            };
            // Assigned after all the wiring above; the field is volatile, so a test thread that
            // sees the link also sees the complete setup.
            link = this;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
            // Bytes reach the tracker only when the shadow accepted the write and the target is
            // the RX characteristic. Writes to any other characteristic stay in the shadow.
            boolean written = super.writeCharacteristic(c);
            if (written && Uart.RX_CHAR_UUID.equals(c.getUuid())) {
                tracker.writeRXCharacteristicSync(c.getValue());
            }
            return written;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<VbusService> service;
    private TrackerStandInUart tracker;

    // The same address is given to chooseTruck and to notifyConnection and notifyDisconnection on
    // the shadow.
    private static final String MAC = "00:11:22:33:44:66";

    /** The tracker SDK's web service, the app's setting pointed at it. */
    private PtWebServiceStandIn webService;

    @After
    public void tearDown() throws Exception {
        if (webService != null) webService.close();
        // Undoes the computation scheduler handler that the stationary test installs, so later
        // tests get real Rx timers.
        RxJavaPlugins.reset();
        // The field is static: clearing it stops the next test's wait for a link from finding this
        // test's shadow.
        TrackerGatt.link = null;
        if (service != null) {
            Waits.destroy(service);
        }
    }

    private UserPreferenceUtil prefs;
    private Asset truck;
    private TrackerGatt gatt;

    /** A driver signs in to a vehicle whose ELD is a PT tracker; the service starts and the tracker syncs. */
    private void connectTracker(long driverId) throws Exception {
        webService = HostResourceOverlay.ptWebService();
        LoggedInDriver driver = LoggedInDriver.login("driver@fleet.test", driverId, R.string.preference_vbus_data_sync_enabled_key);
        truck = DriverVehicle.chooseTruck(driver, "T-7", "1HGCM82633A004352", EldDeviceType2.PacificTrack, MAC, false);
        prefs = (UserPreferenceUtil) driver.session.getPreferenceUtil();
        SessionManager appState = VtApplication.Companion.getAppState(context);
        appState.recordGpsPosition(new AddressResolver(
                new GpsFix(45.50, -73.56, GpsSource.MOBILE_DEVICE, DateTime.now()), 0.0, false));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        VtApplication.Companion.getAppComponent().getDateUtil().startVbusService(truck, true, false);
        Intent start = Waits.startedVbusService();
        // The service is only created here. The tracker needs service.get(), and it has to sit in
        // TrackerGatt.tracker before startCommand on the later line opens the GATT link.
        service = Robolectric.buildService(VbusService.class, start).create();
        tracker = new TrackerStandInUart(TrackerService.getInstance(), service.get());
        // The speed of 72 and the odometer of 120345.5 are asserted against the saved row in the
        // first test.
        tracker.speedKph = 72;
        tracker.rpm = 1400;
        tracker.odometerKm = 120345.5;
        tracker.engineHours = 5021.25;
        TrackerGatt.tracker = tracker;
        service.startCommand(0, 1);
        trackerInRange();
    }

    /** The tracker comes in range: the GATT link the SDK opened connects, syncs and turns events on. */
    private void trackerInRange() throws Exception {
        gatt = waitFor(() -> TrackerGatt.link);
        assertNotNull("the SDK opened no GATT link", gatt);
        // Counts the frames received so far, so that after a reconnect the checks below look only
        // at frames sent on this link.
        int sent = tracker.receivedFrames().size();
        gatt.notifyConnection(MAC);
        // Waits for the first RSV frame after the connection, which is the sign that events are
        // on.
        assertNotNull("events never turned on", waitFor(() -> tracker.receivedFrames().stream()
                .skip(sent).filter(f -> f.startsWith("RSV")).findFirst().orElse(null)));
        // The first frame on the new link must be RIF. Together with the wait above, this requires
        // RIF before RSV.
        assertTrue(tracker.receivedFrames().get(sent).startsWith("RIF"));
    }

    // The status of the open connection row for this test's truck in DeviceManagerConnectionTable.
    private ConnectionStatus openStatus() {
        return new DeviceManagerConnectionTable(context)
                .findOpenStatusByAsset(truck.getId()).getConnectionStatus();
    }

    @Test
    public void trackerEventsGiveDrivingEventAndSavedVehicleData() throws Exception {
        connectTracker(43L);

        DriverHistoryTable histories = new DriverHistoryTable(context);
        IDriverHistory driving = waitFor(() -> {
            // Each poll sends a fresh event, so the wait keeps feeding data until the driving
            // event appears.
            tracker.sendEvent();
            IDriverHistory h = histories.findLatestActive(43L);
            return h != null && h.getEventType() == EventType.Driving ? h : null;
        });
        assertNotNull("no automatic driving event", driving);
        List<VbusData> saved = waitFor(() -> {
            // Rows not yet synced within the refresh window from the driver's preferences; the
            // first row is checked below.
            List<VbusData> rows = new VbusDataDao(context).getNewDirtyRecords(prefs.getRefreshMillis());
            return rows.isEmpty() ? null : rows;
        });
        assertNotNull("no vehicle data saved", saved);
        assertEquals(72.0, saved.get(0).getSpeed(), 0.01);
        assertEquals(120345.5, saved.get(0).getOdometer(), 0.01);
        // The VIN must come from the tracker's events, not from the VIN string given to
        // chooseTruck.
        assertEquals(tracker.vin, saved.get(0).getVin());
        // Each event is acknowledged (SEV), and the link reports the device connected.
        assertTrue(tracker.receivedFrames().stream().anyMatch(f -> f.startsWith("SEV")));
        assertEquals(ConnectionStatus.CONNECTED, openStatus());
    }

    @Test
    public void droppedLinkIsRecordedAndShownThenReconnectedAfterTwoSeconds() throws Exception {
        connectTracker(44L);
        // Sends events until the connection row reads CONNECTED, so that the later disconnect
        // starts from a known state.
        assertEquals(ConnectionStatus.CONNECTED, waitFor(() -> {
            tracker.sendEvent();
            return openStatus() == ConnectionStatus.CONNECTED ? ConnectionStatus.CONNECTED : null;
        }));

        // The app's screens and integrations read the status as the sticky event.
        assertEquals(ConnectionStatus.CONNECTED, awaitSticky(ConnectionStatus.CONNECTED));

        // The tracker goes out of range.
        TrackerGatt.link = null;
        // The link was cleared just before this, so the checks after the delay can only see a link
        // opened by the reconnection.
        gatt.notifyDisconnection(MAC);
        assertNotNull("drop not recorded", waitFor(() ->
                openStatus() == ConnectionStatus.DISCONNECTED ? openStatus() : null));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification under VbusService.NOTIFICATION_ID carries the device label
        // in its text.
        Notification shown = shadowOf(notifications).getNotification(VbusService.NOTIFICATION_ID);
        assertEquals("Disconnected from " + EldDeviceType2.PacificTrack.getLabel() + ". Reconnecting...",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ConnectionStatus.DISCONNECTED, awaitSticky(ConnectionStatus.DISCONNECTED));
        // The drop also starts the connection-failed dialog.
        Intent failed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VbusConnectionFailedActivityDialog.class.getName(), failed.getComponent().getClassName());

        // No new attempt before the reconnection delay; after it, a new GATT link and CONNECTING.
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1500));
        // Gives the service's threads real time to act on the advanced clock before the link is
        // checked.
        Thread.sleep(300);
        // 1500 ms into the clock there is no new link yet.
        assertNull(TrackerGatt.link);
        // 1500 + 600 = 2100 ms, past the two-second reconnection delay, so a new link is expected.
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(600));
        assertNotNull("no reconnection attempt", waitFor(() -> TrackerGatt.link));
        assertEquals(ConnectionStatus.CONNECTING, openStatus());
        // The sticky event already reports CONNECTING, the same as the table.
        assertEquals(ConnectionStatus.CONNECTING, stickyStatus());

        // This reuses the frame count in trackerInRange, so the RIF and RSV checks apply to the
        // new link only.
        trackerInRange();
        tracker.speedKph = 0;
        assertNotNull("not connected again", waitFor(() -> {
            tracker.sendEvent();
            return openStatus() == ConnectionStatus.CONNECTED ? openStatus() : null;
        }));
        assertEquals(ConnectionStatus.CONNECTED, awaitSticky(ConnectionStatus.CONNECTED));
    }

    // Returns the expected status once it is seen. If the wait runs out, it returns the current
    // sticky status, so a failing assertEquals shows the actual status instead of null.
    private static ConnectionStatus awaitSticky(ConnectionStatus expected) throws Exception {
        ConnectionStatus seen = waitFor(() -> stickyStatus() == expected ? expected : null);
        return seen == null ? stickyStatus() : seen;
    }

    // The status carried by the last sticky ConnectionStatusEvent.
    private static ConnectionStatus stickyStatus() {
        return EventBus.getDefault().getStickyEvent(com.solnonia.vtlib.events.ConnectionStatusEvent.class)
                .getConnectionStatus();
    }

    /** Sees the processing's moving flag, as the app's screens do. */
    public static class MovingFlags {
        /**
         * Null until the first FlagEvent arrives. It is volatile because onEvent runs on the
         * posting thread while the test thread reads it.
         */
        volatile Boolean moving;

        @Subscribe
        public void onEvent(FlagEvent event) {
            moving = event.getFlag();
        }
    }

    @Test
    public void stoppedVehicleAsksAfterTheStationaryTimeoutThenGoesOnDutyAMinuteLater() throws Exception {
        // Rx timers on the computation scheduler now move only with clock.advanceTimeBy, so the 90
        // s timeout and the one-minute wait pass without real time.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        MovingFlags flags = new MovingFlags();
        EventBus.getDefault().register(flags);
        // Sets the stationary timeout to 90 s; the report calls below add up to exactly that.
        VtApplication.Companion.getAppComponent().getAppPreferences()
                .setDebugVehicleStationaryTimeout(org.joda.time.Duration.standardSeconds(90));
        connectTracker(45L);
        DriverHistoryTable histories = new DriverHistoryTable(context);
        assertNotNull("no automatic driving event", waitFor(() -> {
            tracker.sendEvent();
            IDriverHistory h = histories.findLatestActive(45L);
            return h != null && h.getEventType() == EventType.Driving ? h : null;
        }));

        // Zero speed makes the processing post a moving flag of false, which the wait below sends
        // events until it sees.
        tracker.speedKph = 0;
        assertNotNull("never stationary", waitFor(() -> {
            tracker.sendEvent();
            return Boolean.FALSE.equals(flags.moving) ? flags : null;
        }));
        Thread.sleep(300);
        // Drops activities started before the stop, so the checks below see only the go-on-duty
        // question.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // The tracker keeps reporting the stopped vehicle every 10 s.
        trackerReportsFor(clock, 80);
        // After 80 s stationary, 10 s short of the timeout, no question has been asked.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // 80 + 10 = 90 s reaches the timeout, which raises OneMinuteConfirmOnDutyActivityDialog.
        trackerReportsFor(clock, 10);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no go-on-duty question", ask);
        assertEquals(OneMinuteConfirmOnDutyActivityDialog.class.getName(), ask.getComponent().getClassName());
        // While the question waits for an answer, the active event is still Driving.
        assertEquals(EventType.Driving, histories.findLatestActive(45L).getEventType());

        // Unanswered for a minute: on duty as of the time the vehicle stopped.
        trackerReportsFor(clock, 60);
        // After 60 more seconds with no answer, the active event becomes OnDuty.
        IDriverHistory onDuty = waitFor(() -> {
            IDriverHistory h = histories.findLatestActive(45L);
            return h != null && h.getEventType() == EventType.OnDuty ? h : null;
        });
        assertNotNull("no automatic on-duty event", onDuty);
        EventBus.getDefault().unregister(flags);
    }

    /** The tracker sends an event every 10 s of the processing's clock; each is processed before time moves on. */
    private void trackerReportsFor(TestScheduler clock, int seconds) throws Exception {
        // One event per 10 s step. For example, 80 gives i = 0, 10, …, 70, which is 8 events and
        // 80 s of clock; a value that is not a multiple of 10 rounds up to the next step.
        for (int i = 0; i < seconds; i += 10) {
            // Keeps the identity of the current sticky VbusDataEvent. The wait below ends once
            // this send has been processed into a new sticky event.
            Object before = EventBus.getDefault().getStickyEvent(com.solnonia.vtlib.events.VbusDataEvent.class);
            tracker.sendEvent();
            assertNotNull(waitFor(() -> EventBus.getDefault().getStickyEvent(com.solnonia.vtlib.events.VbusDataEvent.class) != before ? before : null));
            // A short real-time pause after the event is posted, before the Rx clock moves on.
            Thread.sleep(50);
            clock.advanceTimeBy(10, TimeUnit.SECONDS);
        }
    }
}
