package com.solnonia.vtlib.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.services.LoggedInDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Push-triggered sync: a "change" or "full" message for a logged-in driver's account asks the
 * platform to sync that object type for that account; a message for an account this device doesn't
 * hold asks for nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceSyncTest {

    private LoggedInDriver driver;
    private FcmService service;

    @Before
    public void logIn() throws Exception {
        driver = new LoggedInDriver();
        service = Robolectric.buildService(FcmService.class).create().get();
    }

    @After
    public void stopBackend() {
        driver.backend.stop();
    }

    private static RemoteMessage message(String to, String type, String objectType) {
        Bundle data = new Bundle();
        data.putString("to", to);
        data.putString("type", type);
        data.putString("objectType", objectType);
        return new RemoteMessage(data);
    }

    @Test
    public void aChangeMessageForTheDriverRequestsASyncOfThatObjectType() {
        Account account = driver.session.getAccount();
        int before = ShadowContentResolver.getStatus(account, VtContract.AUTHORITY).syncRequests;

        service.onMessageReceived(message(LoggedInDriver.NAME, "change", "account_property"));

        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, VtContract.AUTHORITY);
        assertEquals(before + 1, status.syncRequests);
        assertEquals("account_property", status.syncExtras.getString("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE"));
        assertEquals("change", status.syncExtras.getString("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TYPE"));
    }

    @Test
    public void aMessageForAnAccountNotOnThisDeviceRequestsNothing() {
        Account stranger = new Account("someone@example.com", driver.session.getAccount().type);

        service.onMessageReceived(message(stranger.name, "full", "account_property"));

        assertNull(ShadowContentResolver.getStatus(stranger, VtContract.AUTHORITY, false));
    }
}
