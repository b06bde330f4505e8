/*
 * Each test starts a LoggedInDriver and then makes its session invalid. It is either forgotten
 * through expireSessions or left to outlive a 1000 ms lifetime. The tests check that a later call
 * still reaches the backend and leaves a different auth token in the AccountManager. One test
 * instead checks that a network failure on the repeated call comes back as that same IOException.
 * Each test assigns the driver field first, and stopBackend stops that driver after the test. The
 * HostAccountManager and HostSyncManager shadows apply to the whole class.
 */
package com.solnonia.vtlib.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.JobSiteApi;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.eld.event.DutyStatusEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.mapping.ApiResponseParser;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.HostAccountManager;
import start.HostSyncManager;
import start.StartApp;

/**
 * A session the server no longer knows: the app's client (OkHttpHelper with its interceptors)
 * gets a 401, asks the account's authenticator (through the host's account service) for a new
 * session, and repeats the call once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAccountManager.class, HostSyncManager.class})
public class SessionRenewalTest {

    // Assigned at the start of each test and stopped by stopBackend.
    private LoggedInDriver driver;

    @After
    public void stopBackend() throws Exception {
        driver.stop();
    }

    @Test
    public void aDutyStatusRecordedAfterTheServerForgotTheSessionReachesItAndSoDoLaterOnes() throws Exception {
        // Waiting for the start's syncs first means the token read next is the one the sign-in
        // stored, not one still being replaced.
        driver = LoggedInDriver.startsTheApp(office -> StartApp.driverOfFleet(office, LoggedInDriver.NAME));
        driver.awaitSyncsDone();
        String oldSession = AccountManager.get(RuntimeEnvironment.getApplication())
                .peekAuthToken(driver.session.getAccount(), AccountHelper.keys.getAuthTokenType());
        // From here the server no longer knows oldSession, so the first call after this meets a
        // 401.
        driver.backend.expireSessions();

        // each record requests the history sync that sends it
        for (EventType status : new EventType[] {EventType.OnDuty, EventType.OffDuty}) {
            // Two records go through the loop. The first meets the forgotten session and forces
            // the renewal, and the second checks that the renewed session keeps working. The
            // vehicle data comes from the sticky VbusDataEvent, which getStickyEvent returns as
            // null if the start posted none.
            IDriverHistory record = new DutyStatusEvent(driver.session, EventBus.getDefault().getStickyEvent(VbusDataEvent.class)
                    .getVbusData(), false, status, "", 0, 0, "Yard", "", 0, OdometerSource.ECU, DateTime.now()).record();
            driver.awaitSyncsDone();
            boolean sent = false;
            // Every stored driver-history object is scanned, and |= keeps sent true once any uuid
            // matches the record.
            for (JsonObject o : driver.backend.objects("api/driver-history")) sent |= record.getUuid().toString().equals(o.get("uuid").getAsString());
            assertTrue(status + " sent", sent);
        }
        // oldSession was read before the expiry, so a different token now shows the renewal stored
        // a new session.
        assertNotEquals(oldSession, AccountManager.get(RuntimeEnvironment.getApplication())
                .peekAuthToken(driver.session.getAccount(), AccountHelper.keys.getAuthTokenType()));
        // the renewal keeps its cookies apart from the visibility sets that the sign-in stored
        assertArrayEquals(new long[] {1L}, driver.session.getVisibleIds());
    }

    @Test
    public void aSessionTimeoutErrorIsRenewedTheSameWay() throws Exception {
        driver = new LoggedInDriver();
        // the server still knows the session but it has outlived the session lifetime: error 13000
        driver.backend.setSessionTtlMillis(1000);
        // Sleeping 1100 ms leaves the session 100 ms past its 1000 ms lifetime, while the server
        // still knows it.
        Thread.sleep(1100);

        assertTheCallSignsInAgainAndSucceeds();
    }

    @Test
    public void aRenewedCallThatFailsOnTheNetworkReportsThatError() throws Exception {
        driver = new LoggedInDriver();
        driver.backend.expireSessions();
        AppComponent app = VtApplication.instance.getAppComponent();
        // A one-element array lets the lambda below count calls, since a captured local int could
        // not be changed.
        int[] calls = {0};
        // the first call reaches the server (401), the renewed one meets a network error
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SessionCookieInterceptor(RuntimeEnvironment.getApplication().getString(R.string.account_type),
                        app.getAuthenticationManager(), new ApiResponseParser()))
                .addInterceptor(chain -> {
                    // The first call sees 0, proceeds to the server and gets the 401, leaving the
                    // count at 1. The repeated call sees 1 and throws. SessionCookieInterceptor
                    // was added first, so it wraps this interceptor and its repeat passes through
                    // it again.
                    if (calls[0]++ > 0) throw new IOException("connection reset");
                    return chain.proceed(chain.request());
                }).build();
        // Only the Request is taken from the app's client. It is executed on the client built
        // above, so just the two interceptors listed there run.
        Request request = app.getNetworkClient().newSimpleGetCall(driver.session.getAccount(),
                RuntimeEnvironment.getApplication().getString(R.string.api_jobsites)).request();

        // assertThrows returns the thrown exception, so its message can show that the IOException
        // is the one this interceptor raised and not a different failure.
        IOException e = assertThrows(IOException.class, () -> client.newCall(request).execute());
        assertEquals("connection reset", e.getMessage());
    }

    // Records the current token, stores a site named Quarry straight into the backend, then
    // fetches job sites through JobSiteApi. It expects that one site and a new, non-null token.
    private void assertTheCallSignsInAgainAndSucceeds() {
        Context context = RuntimeEnvironment.getApplication();
        AppComponent app = VtApplication.instance.getAppComponent();
        Account account = driver.session.getAccount();
        AccountManager accounts = AccountManager.get(context);
        String oldSession = accounts.peekAuthToken(account, AccountHelper.keys.getAuthTokenType());
        // Without a token here, the not-equals check at the end would pass even if no renewal took
        // place.
        assertNotNull(oldSession);
        JsonObject quarry = new JsonObject();
        quarry.addProperty("name", "Quarry");
        driver.backend.store("api/jobsites", quarry);

        // The changedSince of 2000 lies before the site was stored just above.
        List<JobSite> sites = new JobSiteApi(context.getString(R.string.api_jobsites), app.getNetworkClient(), app.getGson())
                .getList(account, Collections.singletonMap("changedSince", "2000-01-01T00:00:00.000Z")).getBody();

        assertEquals(1, sites.size());
        assertEquals("Quarry", sites.get(0).getName());
        String newSession = accounts.peekAuthToken(account, AccountHelper.keys.getAuthTokenType());
        assertNotNull(newSession);
        assertNotEquals(oldSession, newSession);
    }
}
