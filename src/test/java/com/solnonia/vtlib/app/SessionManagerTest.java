/*
 * Exercises SessionManager as VtApplication wires it, logging drivers in through
 * LoggedInDriver.login. With one driver, the same session is both foreground and background. A
 * second login takes the foreground while the first stays in the background. Switching to a known
 * account and logging a driver out each start the splash activity with extras, which are read back
 * from the shadow application. An off-duty event recorded with the sticky vehicle data becomes a
 * driver-history row and reaches the HOS list.
 */
package com.solnonia.vtlib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;

import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.event.manual.OffDutyEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Driver sessions and event recording as the application wires them: VtApplication builds the
 * object graph, the sign-in opens the drivers' sessions, and events become driver-history rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class SessionManagerTest {
    private Application app;
    private String accountType;
    private SessionManager sessions;
    // Fresh names in every test, so no state another test left behind can answer for them.
    private final String driverName = "driver" + System.nanoTime() + "@example.com";
    private final String coDriverName = "codriver" + System.nanoTime() + "@example.com";

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        accountType = app.getString(R.string.account_type);
        // Fetched through the companion accessor on the running application, so this is the same
        // manager the logins register with.
        sessions = VtApplication.Companion.getSessionManager(app);
    }

    @Test
    public void firstLoginDrivesAndAnOffDutyEventBecomesAHistoryRow() {
        LoggedInDriver.login(driverName, 41L);

        IUserSession driver = sessions.getForegroundSession();
        assertEquals(driverName, driver.getSessionId());
        assertSame(driver, sessions.getBackgroundSession());

        // The vehicle data comes from the sticky VbusDataEvent posted when the application starts,
        // which VtApplicationTest checks is present.
        IDriverHistory row = new OffDutyEvent(driver,
                EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData(), DateTime.now()).recordEvent();

        assertNotNull(row);
        assertEquals(EventType.OffDuty, row.getEventType());
        assertTrue(driver.getHosAlgorithm().getHosList().size() > 0);
    }

    @Test
    public void aCoDriverTakesTheScreenWhileTheFirstDriverKeepsDriving() {
        LoggedInDriver.login(driverName, 41L);
        LoggedInDriver.login(coDriverName, 42L);

        assertEquals(2, sessions.getLoggedInSessions().size());
        assertEquals(coDriverName, sessions.getForegroundSession().getSessionId());
        assertEquals(driverName, sessions.getBackgroundSession().getSessionId());
        // getOtherSessions leaves out the foreground session, so adding one gives back the
        // logged-in count of 2.
        assertEquals(2, sessions.getForegroundSession().getOtherSessions().size() + 1);
    }

    @Test
    public void switchingRelaunchesTheSplashWithTheAccountAndUnknownAccountsAreRefused() {
        LoggedInDriver.login(driverName, 41L);
        LoggedInDriver.login(coDriverName, 42L);

        // An unknown account is refused with false. The known one returns true and starts the
        // splash with launch_type 1 and its account name.
        assertFalse(sessions.switchActiveAccount("nobody@example.com", true));
        assertTrue(sessions.switchActiveAccount(driverName, true));

        Intent splash = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(1, splash.getIntExtra("launch_type", -1));
        assertEquals(driverName, splash.getStringExtra("account_name"));
        assertTrue(splash.getBooleanExtra("restart_services", false));
    }

    @Test
    public void loggingTheDriverOutHandsDrivingToTheRemainingSessionAndTheSplashGetsTheLogoutExtras() {
        LoggedInDriver.login(driverName, 41L);
        LoggedInDriver.login(coDriverName, 42L);
        ArrayList<Account> out = new ArrayList<>();
        out.add(new Account(driverName, accountType));

        // Logout runs in two steps; after both, only the co-driver remains and holds both roles.
        sessions.logoutAccounts(out, false);
        sessions.finishLogout(out, true);

        assertEquals(1, sessions.getLoggedInSessions().size());
        assertEquals(coDriverName, sessions.getBackgroundSession().getSessionId());
        assertEquals(coDriverName, sessions.getForegroundSession().getSessionId());
        Intent splash = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(2, splash.getIntExtra("launch_type", -1));
        assertTrue(splash.getBooleanExtra("create_off_duty_on_logout", false));
        // Account equality compares name and type, so the list built here equals the one carried
        // in the intent.
        assertEquals(out, splash.getParcelableArrayListExtra("accounts_logged_out"));
    }
}
