package com.solnonia.vtlib.services.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import start.HostAccountManager;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.VtJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The daily job's server check: an account stays while the server's user for it is the one the
 * device stored at login; once the server has another user under that name, the account and the
 * stored user's rows go. The host's account service renews the token the job asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class RemoveOldAccountsTaskTest {

    /** The daily job's task as the job service builds it, run on the caller's thread. */
    private static void runDailyTask() {
        VtJobService service = Robolectric.buildService(VtJobService.class).create().get();
        service.jobFactory.createTask(RemoveOldAccountsTask.Companion.getTaskTag()).run(new Bundle());
    }

    @Test
    public void anAccountWhoseServerUserChangedIsRemovedWithItsRows() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LoggedInDriver driver = new LoggedInDriver("PERM_IS_DRIVER");
        AccountHelper accounts = new AccountHelper(app, AccountManager.get(app), false);
        long userId = accounts.getUserId(driver.session.getAccount());
        DriverHistoryTable history = VtApplication.Companion.getAppComponent().getDriverHistoryDbHelper();
        assertTrue(history.getAllForUser(userId).size() > 0);

        runDailyTask();
        assertNotNull(accounts.findAccountByName(LoggedInDriver.NAME));

        driver.backend.addUser(LoggedInDriver.NAME, "secret");
        runDailyTask();

        assertNull(accounts.findAccountByName(LoggedInDriver.NAME));
        assertEquals(0, history.getAllForUser(userId).size());
        driver.backend.stop();
    }
}
