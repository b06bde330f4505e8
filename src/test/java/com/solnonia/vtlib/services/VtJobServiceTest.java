package com.solnonia.vtlib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.gcm.VtInstanceIdListenerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Background jobs as the app schedules them: a refreshed messaging token, which clears each account's,
 * starts the registration job, which sends the token to the server for each account once; the daily job removes accounts that
 * have been logged out too long, with their local rows.
 */
@RunWith(RobolectricTestRunner.class)
public class VtJobServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private LoggedInDriver driver;
    private AccountManager accounts;
    private Account account;

    @Before
    public void logIn() throws Exception {
        driver = new LoggedInDriver();
        accounts = AccountManager.get(app);
        account = driver.session.getAccount();
    }

    @After
    public void stopBackend() {
        driver.backend.stop();
    }

    /** Runs the job service with the intent the job dispatcher started it with, to its end. */
    private static void runJob(Intent started) throws InterruptedException {
        VtJobService service = Robolectric.buildService(VtJobService.class, started).create().startCommand(0, 1).get();
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
    }

    @Test
    public void aRefreshedTokenIsRegisteredForEachAccountOnce() throws Exception {
        Robolectric.buildService(VtInstanceIdListenerService.class).create().get().onTokenRefresh();
        Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VtJobService.class.getName(), job.getComponent().getClassName());

        runJob(job);

        String token = FirebaseInstanceId.getInstance().getToken();
        List<JsonObject> sent = driver.backend.objects("api/google-cloud-messaging-registration");
        assertEquals(1, sent.size());
        assertEquals(token, sent.get(0).get("token").getAsString());
        assertEquals(token, accounts.getUserData(account, AccountHelper.keys.getGcmTokenKey()));

        runJob(job);
        assertEquals(1, driver.backend.objects("api/google-cloud-messaging-registration").size());

        // the next refresh keeps the token for the app and clears each account's, which the job registers again
        Robolectric.buildService(VtInstanceIdListenerService.class).create().get().onTokenRefresh();
        assertEquals(token, VtApplication.Companion.getAppComponent().getPreferencesStore().getGcmRegistrationId());
        assertNull(accounts.getUserData(account, AccountHelper.keys.getGcmTokenKey()));
        runJob(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(token, accounts.getUserData(account, AccountHelper.keys.getGcmTokenKey()));
    }

    @Test
    public void theDailyJobIsScheduledAndRemovesAnAccountLoggedOutTooLong() throws Exception {
        VtJobService.scheduleJobs(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent daily = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertNotNull(daily);

        // The driver logs out (the app notes the time); the account outlives the job for a while.
        VtApplication.Companion.getSessionManager(app).logoutAccounts(new ArrayList<>(Collections.singletonList(account)), false);
        DateTime loggedOut = DateTime.now();
        try {
            DateTimeUtils.setCurrentMillisFixed(loggedOut.plusDays(2).getMillis());
            runJob(daily);
            assertNotNull(new AccountHelper(app, accounts, false).findAccountByName(LoggedInDriver.NAME));

            DateTimeUtils.setCurrentMillisFixed(loggedOut.plusDays(400).getMillis());
            runJob(daily);
            assertNull(new AccountHelper(app, accounts, false).findAccountByName(LoggedInDriver.NAME));
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
