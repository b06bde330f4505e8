/*
 * Robolectric tests of the ELD compliance monitors run by VtService. Setup signs a driver in,
 * picks an ELD truck, posts a sticky bus reading and a connected status on EventBus, and records a
 * power-on. Each test then arranges records, battery, storage or bus readings and creates the
 * service. runBoth, within and settle step the main looper's clock and the service's workerThread
 * looper until a record for the truck opens or closes in MalfunctionTable. The service must exist
 * before those helpers run, since they read its worker thread. Some tests go on into
 * notifications, popups and the malfunction list.
 */
package com.solnonia.vtlib.compliance_tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.event.DriverHistoryManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.model.IDriverHistory;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.event.auto.DrivingEvent;
import com.solnonia.vtlib.event.auto.PowerOnEvent;
import com.solnonia.vtlib.event.manual.OffDutyEvent;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.VtService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import start.HostPhone;

/**
 * The ELD compliance monitors as the app runs them: a logged-in driver with logs on an ELD truck
 * with the bus connected and the engine on, on the host's phone (its battery charging unless a
 * test changes it); the background service starts the malfunction core, which starts every
 * monitor on the service's worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplianceMonitorsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private LoggedInDriver driver;
    private AppComponent graph;
    private MalfunctionTable malfunctions;
    /**
     * Every malfunction query and inserted record is keyed by this truck's id.
     */
    private long truckId;
    /**
     * The sticky bus reading that setup posts and the recorded events use.
     */
    private VbusData bus;
    /**
     * Stays null until a test creates the service; the helpers and stopServiceAndBackend read its
     * worker thread.
     */
    private ServiceController<VtService> service;

    @Before
    public void driverOnAnEldTruckWithTheEngineOn() throws Exception {
        // signed in on a new device: the start screen sets up the device's own (unidentified-driver)
        // account as the primary session; the driver picks the office's ELD truck
        driver = LoggedInDriver.signIn(LoggedInDriver.NAME, 0, true, new int[] {R.string.preference_show_driverlogs_key}, "PERM_IS_DRIVER");
        UserPreferenceUtil prefs = (UserPreferenceUtil) driver.session.getPreferenceUtil();
        prefs.setTrackingOn(false);
        graph = VtApplication.Companion.getAppComponent();
        // getRouteDao gives the MalfunctionTable that every open and closed check queries.
        malfunctions = graph.getRouteDao();
        // chooseTruck returns the chosen truck; only its id is kept.
        truckId = DriverVehicle.chooseTruck(driver, "Truck 9", "", null, null, false).getId();
        bus = new VbusData();
        bus.setOdometerKm(5000.0);
        bus.setEngineHours(300.0);
        // Sticky events stay on the bus, so subscribers registered later, such as the monitors the
        // service starts, still get the 5000 km odometer, 300 engine hours and connected status.
        EventBus.getDefault().postSticky(new VbusDataEvent(bus));
        EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.CONNECTED));
        // The power-on is recorded now with the same bus reading.
        new PowerOnEvent(driver.session, bus, graph.getAssetProvider(), DateTime.now()).recordEvent();
    }

    @After
    public void stopServiceAndBackend() {
        if (service != null) {
            // Lets work already queued on the worker run before the service is destroyed.
            shadowOf(service.get().workerThread.getLooper()).idle(); // let the worker finish what it began
            service.destroy();
        }
        // Runs whether or not the test created the service.
        driver.backend.stop();
    }

    /** Lets the main looper run, then waits until the service's worker has done what it was given. */
    private void runBoth(long seconds) throws InterruptedException {
        // Advances the main looper's clock by the given seconds and runs whatever falls due, so
        // periodic polls fire.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        // The worker then runs what the main looper's work posted to it; the short sleep gives
        // other threads a moment.
        shadowOf(service.get().workerThread.getLooper()).idle();
        Thread.sleep(5);
    }

    /** Runs the loopers, the clock going on by step, until done (or a while after the last step). */
    private boolean within(int steps, long stepSeconds, BooleanSupplier done) throws InterruptedException {
        // For example, 12 steps of 30 s move the clock six minutes over 12 rounds, then up to 200
        // more rounds run with the clock still. The loop stops as soon as done is true; with 0
        // steps the clock never moves.
        for (int i = 0; i < steps + 200 && !done.getAsBoolean(); i++) {
            runBoth(i < steps ? stepSeconds : 0);
        }
        // Checked once more so the caller gets the final state even when the rounds ran out.
        return done.getAsBoolean();
    }

    /** Runs the worker's and the main looper's work, the clock standing still, until neither has any left. */
    private void settle() {
        android.os.Looper worker = service.get().workerThread.getLooper();
        // i == 0 forces at least one round even when both loopers start idle. There are up to 100
        // rounds until both are idle at once, since work on one looper can post to the other.
        for (int i = 0; i == 0 || i < 100 && !(shadowOf(android.os.Looper.getMainLooper()).isIdle() && shadowOf(worker).isIdle()); i++) {
            ShadowLooper.idleMainLooper();
            shadowOf(worker).idle();
        }
    }

    private boolean open(EventType type) {
        // True while the truck has an open record of this type.
        return malfunctions.hasOpenByType(truckId, type);
    }

    @Test
    public void theServiceStartsThePowerMonitorALowUnpluggedTabletOpensADiagnosticAndChargingClearsIt() throws Exception {
        // Battery level 10 with no plug type, so unplugged.
        HostPhone.battery(10, 0);
        // The service is created but given no start command.
        service = Robolectric.buildService(VtService.class).create();

        // No clock steps are needed, since the power check runs at once.
        assertTrue(within(100, 0, () -> open(EventType.DiagPower)));
        assertTrue(open(EventType.TabletNotCharging));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The diagnostic's notification is posted under MalfunctionNotifier's diagnostic id.
        assertNotNull(shadowOf(notifications).getNotification(MalfunctionNotifier.constants.getDiagnosticNotificationId()));

        // Plugging in AC at level 12 closes both records.
        HostPhone.battery(12, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(within(100, 0, () -> !open(EventType.DiagPower)));
        assertFalse(open(EventType.TabletNotCharging));

        // a diagnostic leaves an unread alert for the driver and no popup; once cleared in this
        // session, a new low spell opens the not-charging record again but no second diagnostic
        assertTrue(new MalfunctionNotifier().loadPreference(driver.session.getPreferenceUtil(),
                PreferenceManager.getDefaultSharedPreferences(app)));
        // No activity was started, so the diagnostic brought no popup.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Level 9 unplugged reopens TabletNotCharging; settle then runs any remaining work before
        // DiagPower is checked, and it stays closed.
        HostPhone.battery(9, 0);
        assertTrue(within(100, 0, () -> open(EventType.TabletNotCharging)));
        settle();
        assertFalse(open(EventType.DiagPower));
    }

    private void opened(EventType type, DateTime begin) {
        // Writes an open record directly, with begin time, type, truck and the driver's user
        // server id, for the monitors to find.
        malfunctions.insert2((IModel) new EldMalfunction.Builder().setBeginTimestamp(begin).setEventType(type)
                .setVehicleAssetId(truckId).setUserServerId(driver.session.getPreferenceUtil().getUserServerId()).build());
    }

    @Test
    public void overThirtyMinutesOfUnpluggedAutomaticDrivingOpenAPowerMalfunctionAtTheNextPollAndPluggingInClearsIt() throws Exception {
        // Driving began 40 minutes ago with the tablet not charging since then, which is over the
        // thirty minutes.
        DateTime fortyMinutesAgo = DateTime.now().minusMinutes(40);
        new DrivingEvent(driver.session, bus, fortyMinutesAgo).recordEvent();
        opened(EventType.TabletNotCharging, fortyMinutesAgo);
        HostPhone.battery(10, 0);
        service = Robolectric.buildService(VtService.class).create();

        settle();
        // settle never moves the clock, so no poll has run yet.
        assertFalse(open(EventType.MalPower)); // not before the first poll
        // 12 steps of 30 s give the clock six minutes for the poll to come due.
        assertTrue(within(12, 30, () -> open(EventType.MalPower)));
        // the malfunction's popup (the out-of-service screen follows it from the main looper)
        List<String> started = new ArrayList<>();
        Intent popup = null;
        // Drains every started activity and keeps the popup's intent; the full list goes into the
        // failure message.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent().getClassName());
            if (i.getComponent().getClassName().equals(MalfunctionPopupDialogActivity.class.getName())) popup = i;
        }
        assertTrue(started.toString(), popup != null);
        // the popup offers its OK only
        Activity alert = Robolectric.buildActivity(MalfunctionPopupDialogActivity.class, popup).setup().get();
        // Only the positive button of the popup is visible; negative and neutral are gone.
        assertEquals(View.VISIBLE, alert.findViewById(R.id.positive).getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.negative).getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.neutral).getVisibility());

        // A USB plug closes the power malfunction.
        HostPhone.battery(10, BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(within(100, 0, () -> !open(EventType.MalPower)));
    }

    @Test
    public void engineSyncLapsesOverThirtyMinutesOpenASyncMalfunctionWhoseNotificationLetsTheDriverClearIt() throws Exception {
        // Marks the bus reader as having been started before.
        graph.getPreferencesStore().setVbusPreviouslyStarted(true);
        opened(EventType.SyncEngine, DateTime.now().minusMinutes(40)); // as the bus reader leaves a lapse
        service = Robolectric.buildService(VtService.class).create();

        // Six minutes of 30-second steps for the sync check to find the 40-minute lapse.
        assertTrue(within(12, 30, () -> open(EventType.MalSync)));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent carries the intent that opens the malfunction list.
        Intent list = shadowOf(shadowOf(notifications).getNotification(MalfunctionNotifier.constants.getMalfunctionNotificationId())
                .contentIntent).getSavedIntent();
        Activity screen = Robolectric.buildActivity(MalfunctionListActivity.class, list).setup().get();
        ShadowLooper.idleMainLooper();
        // The list lives in the dialog of the fragment tagged MALFUNCTION_LIST_DIALOG_TAG.
        Dialog shown = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("MALFUNCTION_LIST_DIALOG_TAG")).getDialog();
        ListView rows = shown.findViewById(R.id.list);
        // Rows load asynchronously; the wait is for exactly the one sync row.
        assertTrue(within(100, 0, () -> rows.getAdapter().getCount() == 1));
        // getView builds the row directly from the adapter so its action button can be read and
        // tapped.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Clear", ((android.widget.Button) row.findViewById(R.id.mf_action)).getText().toString());
        row.findViewById(R.id.mf_action).performClick();
        ShadowLooper.idleMainLooper();
        // the confirmation's yes
        for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
            // Any ConfirmDialog present gets its positive button tapped.
            if (f instanceof ConfirmDialog) ((AlertDialog) ((ConfirmDialog) f).getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }

        assertTrue(within(100, 0, () -> !open(EventType.MalSync)));
    }

    @Test
    public void clearAllClosesEveryListedDiagnosticWhileTheListAloneMovesItsRows() throws Exception {
        // Two diagnostics, begun 20 and 10 minutes ago, are inserted directly.
        opened(EventType.DiagPower, DateTime.now().minusMinutes(20));
        opened(EventType.DiagTransfer, DateTime.now().minusMinutes(10));
        // The list is opened for this truck with the malfunction flag false, so diagnostics are
        // shown.
        Intent list = new Intent(app, MalfunctionListActivity.class)
                .putExtra(MalfunctionListActivity.companion.getVehicleAssetIdExtra(), truckId)
                .putExtra(MalfunctionListActivity.companion.getIsMalfunctionExtra(), false);
        Activity screen = Robolectric.buildActivity(MalfunctionListActivity.class, list).setup().get();
        DialogFragment listed = (DialogFragment) screen.getFragmentManager().findFragmentByTag("MALFUNCTION_LIST_DIALOG_TAG");
        ListView rows = listed.getDialog().findViewById(R.id.list);
        // Up to 200 rounds of idling and 5 ms sleeps until both rows are loaded.
        for (int i = 0; i < 200 && rows.getAdapter().getCount() < 2; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(5); }
        assertTrue(rows.getAdapter().getCount() >= 2); // with any the engine's power-on left
        // the rows' cursor is bound on the main thread; note any move made elsewhere
        android.widget.CursorAdapter adapter = (android.widget.CursorAdapter) rows.getAdapter();
        java.util.concurrent.atomic.AtomicBoolean movedElsewhere = new java.util.concurrent.atomic.AtomicBoolean();
        // Wraps the current cursor so that any moveToPosition call off the main thread is noted.
        adapter.swapCursor(new android.database.CursorWrapper(adapter.getCursor()) {
            @Override public boolean moveToPosition(int position) {
                if (Thread.currentThread() != android.os.Looper.getMainLooper().getThread()) movedElsewhere.set(true);
                return super.moveToPosition(position);
            }
        });

        ((AlertDialog) listed.getDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // Idling shows the confirmation that the neutral button just asked for.
        ShadowLooper.idleMainLooper();
        for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) ((AlertDialog) ((ConfirmDialog) f).getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        // Waits until neither diagnostic is open.
        for (int i = 0; i < 200 && (open(EventType.DiagPower) || open(EventType.DiagTransfer)); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(5); }
        assertFalse(open(EventType.DiagPower));
        assertFalse(open(EventType.DiagTransfer));
        // No row move happened off the main thread while clearing.
        assertFalse(movedElsewhere.get());
    }

    @Test
    public void unidentifiedDrivingOverThirtyMinutesOpensADiagnosticThatClearsOnceTheDriverAcceptsIt() throws Exception {
        // The primary session is the unidentified-driver one, and the driving is recorded under it
        // 40 minutes ago.
        IUserSession unidentified = VtApplication.Companion.getSessionManager(app).getPrimarySession();
        IDriverHistory drove = new DrivingEvent(unidentified, bus, DateTime.now().minusMinutes(40)).recordEvent();
        service = Robolectric.buildService(VtService.class).create();

        settle();
        assertFalse(open(EventType.DiagUnidentified)); // not before the first minute
        // Six steps of 30 s, three minutes, for the unidentified-driving check.
        assertTrue(within(6, 30, () -> open(EventType.DiagUnidentified)));

        // the driver accepts the unidentified record from the edit dialog
        new DriverHistoryManager(driver.session).processRequest(graph.getTripDao().findByUuid(unidentified.getPreferenceUtil().getUserServerId(), drove.getUuid()));
        // Accepting the record closes the diagnostic within another three minutes.
        assertTrue(within(6, 30, () -> !open(EventType.DiagUnidentified)));
        // the driving is the driver's now, assumed from the unidentified driver
        IDriverHistory mine = graph.getTripDao().findByUuid(driver.session.getPreferenceUtil().getUserServerId(), drove.getUuid());
        // Looked up by the same UUID under the driver's user server id, the record now has the
        // FromUnidentifiedDriver origin.
        assertEquals(com.solnonia.model.impl.RecordOrigin.FromUnidentifiedDriver, mine.getRecordOrigin());
        // The driver's latest HOS status is Driving.
        assertEquals(EventType.Driving, driver.session.getHosAlgorithm().getLastHos().getEventType());
    }

    @Test
    public void anUnconfirmedPingOpensATransferDiagnosticThatASuccessfulTransferClears() throws Exception {
        // The backend has no ELD registered, so the first ping goes unconfirmed.
        service = Robolectric.buildService(VtService.class).create();

        // the first check runs at once: the backend doesn't know this ELD
        assertTrue(within(100, 0, () -> open(EventType.DiagTransfer)));
        // The diagnostic's description holds the backend's refusal text.
        assertEquals("Unknown ELD identifier or registration id",
                malfunctions.findLatestByType(truckId, EventType.DiagTransfer).getDescription());
        assertTrue(open(EventType.UnconfirmedDataTransfer));
        // A DataTransferMonitoring record shows that the check ran.
        assertNotNull(malfunctions.findLatestByType(truckId, EventType.DataTransferMonitoring));

        // the ELD data transfer screen reports a transfer that went through
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DataTransferDiagnostics.constants.getSuccessAction()));
        // The success broadcast closes the diagnostic and the unconfirmed-transfer record.
        assertTrue(within(100, 0, () -> !open(EventType.DiagTransfer)));
        assertFalse(open(EventType.UnconfirmedDataTransfer));
    }

    @Test
    public void aRegisteredEldsPingConfirmsTheTransferPathAndOpensNothing() throws Exception {
        // getClock gives the HosAccountProperties; its identifier and the registration id for the
        // vehicle's ELD device type are registered with the backend before the service starts.
        HosAccountProperties account = graph.getClock();
        driver.backend.registerEld(account.getEldIdentifier(),
                account.getEldRegistrationId(graph.getPreferencesStore().getVehicleEldDevice().getDeviceType()));
        service = Robolectric.buildService(VtService.class).create();

        // Waits for the monitoring record, then settles so any follow-up work finishes before the
        // checks.
        assertTrue(within(100, 0, () -> malfunctions.findLatestByType(truckId, EventType.DataTransferMonitoring) != null));
        settle();
        assertFalse(open(EventType.DiagTransfer));
        assertFalse(open(EventType.UnconfirmedDataTransfer));
    }

    private static VbusData reading(double odometerKm, DateTime at, Double latitude, Double longitude) {
        // The latitude and longitude may be null; these tests pass null for a reading with no fix.
        VbusData reading = new VbusData();
        reading.setOdometerKm(odometerKm);
        reading.setTimestamp(at);
        reading.setLatitude(latitude);
        reading.setLongitude(longitude);
        return reading;
    }

    @Test
    public void overFiveMilesWithoutAFixForAnHourOpenAPositionMalfunctionThatTheNextFixClears() throws Exception {
        service = Robolectric.buildService(VtService.class).create();
        DateTime twoHoursAgo = DateTime.now().minusHours(2);

        // Both readings are two hours old with no fix; 5000 to 5007 km is about 4.35 miles.
        EventBus.getDefault().post(new VbusDataEvent(reading(5000.0, twoHoursAgo, null, null)));
        EventBus.getDefault().post(new VbusDataEvent(reading(5007.0, twoHoursAgo, null, null)));
        settle();
        assertFalse(open(EventType.MalPos)); // 7 km is under five miles

        // 5000 to 5010 km is about 6.2 miles, over five.
        EventBus.getDefault().post(new VbusDataEvent(reading(5010.0, twoHoursAgo, null, null)));
        assertTrue(within(100, 0, () -> open(EventType.MalPos)));
        // The GpsNoFix record is stamped with the readings' time.
        assertNotNull(malfunctions.findByTypeAndTime(truckId, EventType.GpsNoFix, twoHoursAgo));

        // A current reading with a position closes the malfunction.
        EventBus.getDefault().post(new VbusDataEvent(reading(5011.0, DateTime.now(), 45.5, -73.6)));
        assertTrue(within(100, 0, () -> !open(EventType.MalPos)));
    }

    @Test
    public void aFixMoreThanTenMinutesOffTheDeviceClockOpensATimingMalfunction() throws Exception {
        service = Robolectric.buildService(VtService.class).create();

        // A fix nine minutes behind the clock is within the ten minutes.
        EventBus.getDefault().post(new VbusDataEvent(reading(5000.0, DateTime.now().minusMinutes(9), 45.5, -73.6)));
        settle();
        assertFalse(open(EventType.MalTime));

        // Eleven minutes behind is over ten.
        EventBus.getDefault().post(new VbusDataEvent(reading(5001.0, DateTime.now().minusMinutes(11), 45.6, -73.6)));
        assertTrue(within(100, 0, () -> open(EventType.MalTime)));

        // A status recorded meanwhile carries the malfunction indicator, and its day lists and draws it.
        DateTime eight = DateTime.now().withTimeAtStartOfDay().minusDays(1).plusHours(8);
        // On duty from 8:00 yesterday and off duty from 9:00 give the day two rows.
        new com.solnonia.vtlib.eld.event.DutyStatusEvent(driver.session, bus, false, EventType.OnDuty, "", 0, 0, "", "", 0,
                com.solnonia.model.impl.OdometerSource.Manual, eight).record();
        new OffDutyEvent(driver.session, bus, eight.plusHours(1)).recordEvent();
        // The day is passed as a LocalDate under the view's date key.
        Intent day = new Intent().putExtra(com.solnonia.drivertraq.viewlog.ViewLogActivity.Companion.getViewDateKey(), eight.toLocalDate());
        Activity view = Robolectric.buildActivity(com.solnonia.drivertraq.viewlog.ViewLogActivity.class, day).setup().get();
        assertTrue(within(100, 0, () -> ((ListView) view.findViewById(android.R.id.list)).getCount() == 2));
        // ViewLogActivityTest.draws checks what the day's grid view draws.
        assertTrue(com.solnonia.drivertraq.viewlog.ViewLogActivityTest.draws(view.findViewById(R.id.gridView), 3, 8, 9));
    }

    private List<String> missingDataDescriptions() {
        List<String> found = new ArrayList<>();
        // Descriptions of the truck's open DiagMissing records.
        for (EldMalfunction m : malfunctions.listOpenByTypes(truckId, EventType.DiagMissing)) found.add(m.getDescription());
        return found;
    }

    @Test
    public void anAutomaticRecordWithoutBusReadingsOpensAMissingDataDiagnosticNamingThemWhileTheDriversOwnSkipThem() {
        // This reading has only a VIN, with no odometer or engine hours.
        VbusData noReadings = new VbusData();
        noReadings.setVin("1M8GDM9AXKP042788");
        // Baseline, since the power-on from setup may already have opened some.
        List<String> before = missingDataDescriptions();

        // the record from the engine's power-on here just before checked the location
        IDriverHistory driving = new DrivingEvent(driver.session, noReadings, DateTime.now()).recordEvent();
        // Only the descriptions this driving record added are kept.
        List<String> added = missingDataDescriptions();
        added.removeAll(before);
        // The one new diagnostic names both missing readings.
        assertEquals(Collections.singletonList("Missing: EngineHours, Odometer"), added);
        // The record itself carries the data-diagnostic indicator.
        assertTrue(driving.isDataDiagnosticIndicator());

        int open = missingDataDescriptions().size();
        new OffDutyEvent(driver.session, noReadings, DateTime.now()).recordEvent();
        opened(EventType.MalRecord, DateTime.now()); // no missing-data diagnostic while recording has failed
        new DrivingEvent(driver.session, noReadings, DateTime.now()).recordEvent();
        // Neither the driver's off-duty record nor driving recorded while MalRecord is open adds a
        // missing-data diagnostic.
        assertEquals(open, missingDataDescriptions().size());
    }

    @Test
    public void lowStorageOpensARecordingMalfunctionAtTheHourlyCheck() throws Exception {
        // an hour on: the monitors outlive the power check's first polls, which read the battery
        // 4 KiB blocks: 1000 free is about 4 MB, under the 500 MB the monitor wants
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1000, 1000);
        service = Robolectric.buildService(VtService.class).create();

        // 70 steps of 60 s move the clock 70 minutes, past the hourly storage check.
        assertTrue(within(70, 60, () -> open(EventType.MalRecord)));
    }
}
