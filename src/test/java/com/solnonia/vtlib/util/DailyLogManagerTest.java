package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;

import java.util.EnumSet;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The daily log a driver starts a day with, built by the DailyLogManager the object graph hands
 * the screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class DailyLogManagerTest {

    @Test
    public void aNewDailyTakesTheDriversExceptionsButNotTheOneDayReliefs() {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(app);
        Account account = new Account("driver@example.com", app.getString(R.string.account_type));
        accounts.addAccountExplicitly(account, "secret", null);
        accounts.setUserData(account, "USER_ID", "41");
        accounts.setUserData(account, "ACCOUNT_ID", "7");
        accounts.setUserData(account, "ACCOUNT_TOKEN", "token-" + account.name);
        SessionManager sessions = VtApplication.Companion.getSessionManager(app);
        sessions.addSession("driver@example.com");
        IUserSession driver = sessions.getForegroundSession();
        driver.getPreferenceUtil().setHosExceptions(EnumSet.of(
                HosException.ShortHaulNoBreak, HosException.AdverseDrivingConditions, HosException.EmergencyConditions));
        LocalDate day = new LocalDate(2020, 5, 4);

        IDriverDaily daily = VtApplication.Companion.getAppComponent().getDailyLogManager().createDaily(driver, day);

        assertEquals(day, daily.getLogDate());
        EnumSet<HosException> exceptions = daily.getExceptions();
        assertTrue(exceptions.contains(HosException.ShortHaulNoBreak));
        assertFalse(exceptions.contains(HosException.AdverseDrivingConditions));
        assertFalse(exceptions.contains(HosException.EmergencyConditions));
    }
}
