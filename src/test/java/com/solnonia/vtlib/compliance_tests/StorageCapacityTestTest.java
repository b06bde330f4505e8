/*
 * Checks the storage monitor against a simulated data partition. Each test signs a driver in,
 * picks a truck, posts a connected bus status and registers block counts for the data directory
 * with Robolectric's StatFs shadow. It then builds the monitor on the main looper, passing the
 * malfunction table and preferences taken from the app graph. The assertions compare what
 * recordIfNeeded returns with whether an open MalRecord malfunction exists for the chosen vehicle.
 */
package com.solnonia.vtlib.compliance_tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.services.LoggedInDriver;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The storage monitor as the app runs it: a logged-in driver on an ELD vehicle with the bus
 * connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class StorageCapacityTestTest {

    private StorageCapacityTest monitor;
    private MalfunctionTable malfunctions;
    private long vehicleId;

    /**
     * Gives the same count for free and available blocks, so blocks reserved for the system play
     * no part in these tests.
     */
    private void loggedInOnAVehicle(int freeBlocks) throws Exception {
        loggedInOnAVehicle(freeBlocks, freeBlocks);
    }

    /**
     * vehicleId keeps the id of the truck chosen here, so the assertions look up malfunctions for
     * the same vehicle the monitor works on.
     */
    private void loggedInOnAVehicle(int freeBlocks, int availableBlocks) throws Exception {
        LoggedInDriver signedIn = LoggedInDriver.login("driver@example.com", 41L);
        IUserSession driver = signedIn.session;
        AppComponent graph = VtApplication.Companion.getAppComponent();
        vehicleId = DriverVehicle.chooseTruck(signedIn, "Truck 1", "", null, null, false).getId();
        // Posted sticky, so a subscriber that registers after this call still receives the
        // connected status.
        EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.CONNECTED));
        // 4 KiB blocks: 1000 free blocks is about 4 MB, far under the 500 MB threshold.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, freeBlocks, availableBlocks);

        malfunctions = graph.getRouteDao();
        monitor = new StorageCapacityTest(driver, new Handler(Looper.getMainLooper()), malfunctions, graph.getPreferencesStore());
    }

    @Test
    public void lowStorageOpensOneStorageMalfunctionUntilItIsCleared() throws Exception {
        loggedInOnAVehicle(1000);

        assertTrue(monitor.recordIfNeeded());
        assertTrue(malfunctions.hasOpenByType(vehicleId, EventType.MalRecord));
        // While the first malfunction stays open, a second call returns false, so no duplicate is
        // recorded.
        assertFalse(monitor.recordIfNeeded());
    }

    @Test
    public void blocksReservedForTheSystemDoNotCountAsFreeStorage() throws Exception {
        // about 2 GB free on the disk, of which the app may use about 4 MB
        loggedInOnAVehicle(500_000, 1000);

        // The 1000 available blocks decide the outcome, not the 500,000 free ones, so the
        // malfunction is opened even though the disk as a whole has room.
        assertTrue(monitor.recordIfNeeded());
        assertTrue(malfunctions.hasOpenByType(vehicleId, EventType.MalRecord));
    }

    @Test
    public void enoughStorageRecordsNothing() throws Exception {
        // 500,000 blocks of 4 KiB is about 2 GB, above the threshold, so the monitor records
        // nothing.
        loggedInOnAVehicle(500_000);

        assertFalse(monitor.recordIfNeeded());
        assertFalse(malfunctions.hasOpenByType(vehicleId, EventType.MalRecord));
    }
}
