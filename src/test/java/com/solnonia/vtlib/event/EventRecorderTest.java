/*
 * Records HOS/ELD events for a signed-in driver and checks the rows they leave in the
 * driver-history table. driverAndCoDriverOn signs in driver 41 and co-driver 42 once per test,
 * inserts Truck 7 with the given regulation mode and VIN, and selects it. It then notifies the
 * session manager and posts a sticky bus reading with odometer, engine hours and a VIN. Tests
 * record events and read the stored row back by UUID through saved(). They check the row's fields,
 * the sequence counter, the indicator flags, the VIN fallback order, sync and broadcast, and how
 * power events change the session and an open driving event.
 */
package com.solnonia.vtlib.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.event.auto.DrivingEvent;
import com.solnonia.vtlib.event.auto.PowerOffEvent;
import com.solnonia.vtlib.event.auto.PowerOnEvent;
import com.solnonia.vtlib.event.manual.OffDutyEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.events.malfunction.MalfunctionEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.AssetGroup;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/**
 * HOS/ELD events as the app records them: a signed-in driver with a co-driver on a truck chosen
 * the way the equipment switch does it, the vehicle bus's last reading on the event bus, and each
 * event recorded through DriverHistoryManager into the driver-history table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class EventRecorderTest {

    /**
     * The bus reading's VIN, expected on rows whenever the bus's VIN is used.
     */
    private static final String BUS_VIN = "1M8GDM9AXKP042788";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppComponent graph;
    private IUserSession driver;
    private long truckId;
    private VbusData bus;

    private void driverAndCoDriverOn(RegulationMode mode, String truckVin) {
        // Sign-in runs only on the first call. A second call in one test just adds and selects
        // another truck.
        if (driver == null) {
            driver = LoggedInDriver.login("driver@example.com", 41L);
            // The co-driver's session is not kept. Its sign-in alone puts id 42 and its username
            // on the rows.
            LoggedInDriver.login("codriver@example.com", 42L);
        }
        graph = VtApplication.Companion.getAppComponent();
        Asset truck = new Asset();
        truck.setName2("Truck 7");
        truck.setAssetGroup(new AssetGroup());
        truck.setAssetType(AssetType.Vehicle);
        truck.setRegulationMode(mode);
        truck.setVin2(truckVin);
        truck.setRecordIds(new long[0]);
        // The new asset's id is parsed from the content URI the insert returns.
        truckId = ContentUris.parseId(graph.getAssetProvider().insert(truck));
        driver.getPreferenceUtil().setVehicleAssetId(truckId);
        // Tells the session manager that the selected vehicle changed, as an equipment switch
        // does.
        VtApplication.Companion.getSessionManager(app).notifyEquipmentChanged();
        bus = new VbusData();
        bus.setOdometerKm(120345.5);
        bus.setEngineHours(1500.5);
        bus.setVin(BUS_VIN);
        // Sticky, so events recorded later find this as the bus's last reading.
        EventBus.getDefault().postSticky(new VbusDataEvent(bus));
    }

    private IDriverHistory saved(IDriverHistory recorded) {
        // Matches on UUID among all of user 41's rows, so the assertions read what was stored
        // rather than the object returned.
        for (IDriverHistory row : graph.getTripDao().getAllForUser(41L)) {
            if (row.getUuid().equals(recorded.getUuid())) return row;
        }
        throw new AssertionError("no saved row for " + recorded.getEventType());
    }

    @Test
    public void aDriversStatusChangeIsSavedWithTheTruckAndCoDriverSyncedAndPublished() {
        driverAndCoDriverOn(RegulationMode.ELD, "");
        // Counter value before the event. The row takes it as its parent id, and it then goes up
        // by one.
        long sequence = graph.getPreferencesStore().getEventSequenceIdentifier();

        IDriverHistory row = saved(new OffDutyEvent(driver, bus, "Lunch", DateTime.now()).execute());

        assertEquals(EventType.OffDuty, row.getEventType());
        assertEquals(RecordOrigin.Driver, row.getRecordOrigin());
        assertEquals("Lunch", row.getNote());
        assertEquals(Long.valueOf(truckId), row.getOwnerId());
        assertEquals(120345.5, row.getOdometerKm(), 1e-6);
        // 1500.5 engine hours is 1500 × 3600 + 1800 = 5,401,800 seconds.
        assertEquals(Duration.standardSeconds(1500 * 3600 + 1800), row.getEngineHours());
        assertEquals(BUS_VIN, row.getVin());
        assertEquals("driver@example.com", row.getUsername());
        // The co-driver's id is expected among the asset ids and its username in the notes.
        assertEquals(Collections.singletonList(42L), row.getAssetIds());
        assertEquals(Collections.singletonList("codriver@example.com"), row.getNotes());
        assertFalse(row.isMalfunctionIndicator());
        assertFalse(row.isDataDiagnosticIndicator());
        assertEquals(Long.valueOf(sequence), row.getParentId());
        assertEquals(sequence + 1, graph.getPreferencesStore().getEventSequenceIdentifier());
        assertTrue(driver.getHosAlgorithm().getHosList().size() > 0);

        // the row waits for upload, and the event's request joins the account's driver-history sync not
        // run yet (the sign-in's: the app keeps one per account and type), so asking again starts none
        assertEquals(RestState.DIRTY, row.getRestState());
        // syncRequests is counted before and after the register call, and it must not grow.
        ShadowContentResolver.Status syncs = ShadowContentResolver.getStatus(driver.getAccount(), VtContract.AUTHORITY);
        int requested = syncs.syncRequests;
        graph.getSyncAdapterHelper().register(new SyncRequest.SyncRequestBuilder(driver.getAccount(), SyncObjectType.DRIVER_HISTORY).build());
        assertEquals(requested, syncs.syncRequests);
        Intent published = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Keeps the last broadcast with the driver-history update action.
            if ("com.solnonia.intent.action.HOS_DRIVER_HISTORY_UPDATE".equals(sent.getAction())) published = sent;
        }
        assertNotNull(published);
        assertEquals("OffDuty", published.getStringExtra("HOS_EXTRA_DH_EVENT_TYPE"));
        assertEquals(BUS_VIN, published.getStringExtra("HOS_EXTRA_DH_VIN"));
    }

    @Test
    public void automaticDrivingGetsTheAutoOriginItsNoteAndTheTrucksOpenMalfunctionAndDiagnosticFlags() {
        driverAndCoDriverOn(RegulationMode.ELD, "");
        // Opens a power malfunction and a power diagnostic, so the driving row carries both flags.
        new MalfunctionEvent(driver, bus, EventType.MalPower, DateTime.now()).recordEvent();
        new MalfunctionEvent(driver, bus, EventType.DiagPower, DateTime.now()).recordEvent();

        IDriverHistory row = saved(new DrivingEvent(driver, bus, DateTime.now()).recordEvent());

        assertEquals(EventType.Driving, row.getEventType());
        assertEquals(RecordOrigin.Auto, row.getRecordOrigin());
        assertEquals("Automatic Transition", row.getNote());
        assertTrue(row.isMalfunctionIndicator());
        assertTrue(row.isDataDiagnosticIndicator());
    }

    @Test
    public void anAobrdTruckRecordsDutyStatusesButNotItsPowerEvents() {
        driverAndCoDriverOn(RegulationMode.AOBRD, "");
        int before = graph.getTripDao().getAllForUser(41L).size();

        // On an AOBRD truck the power-on returns null and writes no row, yet the session still
        // counts as powered on.
        assertNull(new PowerOnEvent(driver, bus, graph.getAssetProvider(), DateTime.now()).recordEvent());
        assertTrue(VtApplication.Companion.getSessionManager(app).isPoweredOn());
        assertEquals(before, graph.getTripDao().getAllForUser(41L).size());

        IDriverHistory row = saved(new OffDutyEvent(driver, bus, DateTime.now()).recordEvent());
        assertEquals(RegulationMode.AOBRD, row.getRegulationMode());
    }

    @Test
    public void withNoTruckChosenAPowerOnIsRecordedAndStampedEld() {
        // No truck is selected here, and the bus reading is empty.
        driver = LoggedInDriver.login("driver@example.com", 41L);
        graph = VtApplication.Companion.getAppComponent();
        bus = new VbusData();
        EventBus.getDefault().postSticky(new VbusDataEvent(bus));

        IDriverHistory row = saved(new PowerOnEvent(driver, bus, graph.getAssetProvider(), DateTime.now()).recordEvent());

        // ELD is stamped even with no truck chosen.
        assertEquals(RegulationMode.ELD, row.getRegulationMode());
    }

    @Test
    public void theVinIsTheBussThenTheTrucksThenUnknown() {
        // The truck's VIN differs from the bus's, so each source can be told apart.
        driverAndCoDriverOn(RegulationMode.ELD, "1HGCM82633A004352");
        assertEquals(BUS_VIN, saved(new OffDutyEvent(driver, bus, DateTime.now()).recordEvent()).getVin());

        // The bus VIN is not valid, so the truck's VIN is expected.
        bus.setVin("not a vin");
        assertEquals("1HGCM82633A004352", saved(new OffDutyEvent(driver, bus, DateTime.now()).recordEvent()).getVin());

        // Second call: the same driver now on a new truck with another VIN.
        driverAndCoDriverOn(RegulationMode.ELD, "1HGCM82633A004353");
        bus.setVin(null);
        // With no bus VIN, the test expects unknown_vin here rather than the new truck's VIN.
        assertEquals("unknown_vin", saved(new OffDutyEvent(driver, bus, DateTime.now()).recordEvent()).getVin());
    }

    @Test
    public void aPowerOffEndsTheOpenAutomaticDrivingAtItsTime() {
        driverAndCoDriverOn(RegulationMode.ELD, "");
        // Automatic driving starting 40 minutes ago, still open, so it has no end time.
        IDriverHistory driving = new DrivingEvent(driver, bus, DateTime.now().minusMinutes(40)).recordEvent();
        ShadowLooper.idleMainLooper();
        assertNull(saved(driving).getAutoEventEndTimestamp());

        IDriverHistory off = new PowerOffEvent(driver, bus, graph.getAssetProvider(), DateTime.now()).recordEvent();

        // The power-off's event time becomes the driving row's end, and the session is then
        // powered off.
        assertEquals(off.getEventTime(), saved(driving).getAutoEventEndTimestamp());
        assertFalse(VtApplication.Companion.getSessionManager(app).isPoweredOn());
    }
}
