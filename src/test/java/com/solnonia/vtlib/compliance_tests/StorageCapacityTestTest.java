package com.solnonia.vtlib.compliance_tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentUris;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.VtProvider;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    private void loggedInOnAVehicle(int freeBlocks) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(VtProvider.class, VtContract.AUTHORITY); // a fresh store, as in a new install
        AccountManager accounts = AccountManager.get(app);
        Account account = new Account("driver@example.com", app.getString(R.string.account_type));
        accounts.addAccountExplicitly(account, "secret", null);
        accounts.setUserData(account, "USER_ID", "41");
        accounts.setUserData(account, "ACCOUNT_ID", "7");
        accounts.setUserData(account, "ACCOUNT_TOKEN", "token-" + account.name);
        SessionManager sessions = VtApplication.Companion.getSessionManager(app);
        sessions.addSession("driver@example.com");
        IUserSession driver = sessions.getForegroundSession();

        AppComponent graph = VtApplication.Companion.getAppComponent();
        Asset truck = new Asset();
        truck.setName2("Truck 1");
        truck.setAssetGroup(new com.solnonia.vtlib.model.impl.AssetGroup());
        truck.setAssetType(AssetType.Vehicle);
        truck.setRegulationMode(RegulationMode.ELD);
        truck.setRecordIds(new long[0]);
        vehicleId = ContentUris.parseId(graph.getAssetProvider().insert(truck));
        driver.getPreferenceUtil().setVehicleAssetId(vehicleId);
        graph.getPreferencesStore().setVehicleAssetId(vehicleId);
        EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.CONNECTED));
        // 4 KiB blocks: 1000 free blocks is about 4 MB, far under the 500 MB threshold.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, freeBlocks, freeBlocks);

        malfunctions = graph.getRouteDao();
        monitor = new StorageCapacityTest(driver, new Handler(Looper.getMainLooper()), malfunctions, graph.getPreferencesStore());
    }

    @Test
    public void lowStorageOpensOneStorageMalfunctionUntilItIsCleared() {
        loggedInOnAVehicle(1000);

        assertTrue(monitor.recordIfNeeded());
        assertTrue(malfunctions.hasOpenByType(vehicleId, EventType.MalRecord));
        assertFalse(monitor.recordIfNeeded());
    }

    @Test
    public void enoughStorageRecordsNothing() {
        loggedInOnAVehicle(500_000);

        assertFalse(monitor.recordIfNeeded());
        assertFalse(malfunctions.hasOpenByType(vehicleId, EventType.MalRecord));
    }
}
