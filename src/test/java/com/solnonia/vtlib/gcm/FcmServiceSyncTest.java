package com.solnonia.vtlib.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.os.Bundle;
import android.widget.Spinner;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import start.HostAccountManager;
import start.HostSyncManager;
import start.StartApp;

/**
 * Push-triggered sync: a "change" or "full" message for a logged-in driver's account syncs that
 * object type for that account (one for the device's unidentified-driver account syncs that
 * account), and the driver's screen shows what the office changed; a message
 * for an account this device doesn't hold asks for nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceSyncTest {

    private LoggedInDriver driver;

    @After
    public void stopBackend() throws Exception {
        driver.stop();
    }

    private static RemoteMessage message(String to, String type, String objectType) {
        Bundle data = new Bundle();
        data.putString("to", to);
        data.putString("type", type);
        data.putString("objectType", objectType);
        return new RemoteMessage(data);
    }

    private static FcmService service() {
        return Robolectric.buildService(FcmService.class).create().get();
    }

    @Test
    @Config(shadows = {HostAccountManager.class, HostSyncManager.class})
    public void aChangeMessageForTheDriverSyncsThatObjectTypeAndTheDashboardShowsTheChange() throws Exception {
        driver = LoggedInDriver.startsTheApp(office -> StartApp.driverOfFleet(office, LoggedInDriver.NAME));
        driver.awaitSyncsDone();
        Spinner status = driver.screen.findViewById(R.id.dutyHistorySp);
        assertEquals(EventType.OffDuty, status.getSelectedItem());
        // the office puts the driver on duty a minute ago
        JsonObject onDuty = new JsonObject();
        String then = DateTime.now().minusMinutes(1).toString();
        onDuty.addProperty("userId", driver.userId);
        onDuty.addProperty("eventTime", then);
        onDuty.addProperty("validBeginTime", then);
        onDuty.addProperty("eventType", "OnDuty");
        onDuty.addProperty("recordOrigin", "Driver");
        onDuty.addProperty("recordStatus", "Active");
        onDuty.addProperty("uuid", UUID.randomUUID().toString());
        driver.backend.store("api/driver-history", onDuty);

        service().onMessageReceived(message(LoggedInDriver.NAME, "change", "driver_history"));

        Bundle extras = ShadowContentResolver.getStatus(driver.session.getAccount(), VtContract.AUTHORITY).syncExtras;
        assertEquals("driver_history", extras.getString("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE"));
        assertEquals("change", extras.getString("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TYPE"));
        // the HOS calculation takes the synced record in on its own thread
        for (long end = System.currentTimeMillis() + 30000; status.getSelectedItem() != EventType.OnDuty
                && System.currentTimeMillis() < end; Thread.sleep(25)) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS); // a sync still running is retried later
        }
        assertEquals(EventType.OnDuty, status.getSelectedItem());

        // a change for the device's unidentified-driver account (set up at the start) syncs that account
        Account device = com.solnonia.vtlib.app.VtApplication.Companion.getAppComponent().getAuthenticationManager().findActiveAccount();
        service().onMessageReceived(message(device.name, "change", "eld_malfunction"));
        assertEquals("eld_malfunction", ShadowContentResolver.getStatus(device, VtContract.AUTHORITY).syncExtras
                .getString("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE"));
    }

    @Test
    public void aMessageForAnAccountNotOnThisDeviceRequestsNothing() throws Exception {
        driver = new LoggedInDriver();
        Account stranger = new Account("someone@example.com", driver.session.getAccount().type);

        service().onMessageReceived(message(stranger.name, "full", "account_property"));

        assertNull(ShadowContentResolver.getStatus(stranger, VtContract.AUTHORITY, false));
    }
}
