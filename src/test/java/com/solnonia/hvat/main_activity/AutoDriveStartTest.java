package com.solnonia.hvat.main_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.solnonia.hvat.main_activity_drawer.DrawerItem;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.services.LoggedInDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.backend.BackendStandIn;
import start.HostAccountManager;
import start.HostSyncManager;
import start.StartApp;

/**
 * A driver whose fleet turns on driver logs and work orders starts the app: after the login the
 * start screen sets up the device's own (unidentified-driver) account with its key-derived
 * credentials, opens the device's primary session and shows the drawer (with its work-order item),
 * with the driver's session as the driving one;
 * the device account renews its sign-in with its derived key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAccountManager.class, HostSyncManager.class})
public class AutoDriveStartTest {
    private static final String NAME = LoggedInDriver.NAME;

    @Test
    public void aDriverWithDriverLogsIsTakenThroughTheDeviceSetUpToTheDrawer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LoggedInDriver started = LoggedInDriver.startsTheApp(office -> {
            office.grantPermission(NAME, "PERM_IS_DRIVER");
            StartApp.preference(office, NAME, R.string.preference_show_driverlogs_key, "true");
            StartApp.preference(office, NAME, R.string.preference_show_workorder_key, "true");
        });
        BackendStandIn backend = started.backend;
        try {
            Activity screen = started.screen;
            assertTrue(screen.getClass().getName(), screen instanceof MainActivityDrawer);
            // on the host's phone the drawer offers the work orders the fleet turned on
            ListView items = screen.findViewById(R.id.navigation_items);
            boolean workOrders = false;
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                workOrders |= ((DrawerItem) items.getAdapter().getItem(i)).getId() == MainActivityDrawer.Companion.getITEM_WORKORDER();
            }
            assertTrue(workOrders);

            // The device account: <account id>@<key domain>, flagged as the unidentified driver.
            AccountHelper accounts = VtApplication.Companion.getAppComponent().getAccountHelper();
            Account device = accounts.findActiveAccount();
            assertNotNull(device);
            assertTrue(device.name, device.name.startsWith(accounts.getAccountId(device) + "@"));
            assertEquals(device.name, backend.objects("api/users").get(1).get("username").getAsString());
            SessionManager sessions = VtApplication.Companion.getSessionManager(app);
            IUserSession primary = sessions.getPrimarySession();
            assertEquals(device, primary.getAccount());
            assertTrue(primary.isStale());
            // The driver's session is in front and drives; the device's stays behind.
            IUserSession driver = sessions.getForegroundSession();
            assertEquals(NAME, driver.getAccount().name);
            assertFalse(driver.isStale());
            assertTrue(driver.isOfflineSession());
            assertFalse(primary.isOfflineSession());

            // With its token gone and its stored password refused, the device account signs in
            // again with the key derived from its account id and uuid, and keeps that key.
            AccountManager manager = AccountManager.get(app);
            String key = manager.getPassword(device);
            manager.invalidateAuthToken(device.type, manager.peekAuthToken(device, AccountHelper.keys.getAuthTokenType()));
            manager.setPassword(device, "lost");
            Bundle renewed = new SolnoNiaAccountAuthenticator(app).getAuthToken(null, device, AccountHelper.keys.getAuthTokenType(), null);
            assertNotNull(renewed.toString(), renewed.getString(AccountManager.KEY_AUTHTOKEN));
            assertEquals(key, manager.getPassword(device));
        } finally {
            started.stop();
        }
    }
}
