/*
 * Runs JobSiteSyncAdapter against an in-process BackendStandIn HTTP server, using the real content
 * provider, OkHttpHelper and account manager. The tests cover downloads, uploads, paged change
 * lists, the change cursor and deletions in both directions. setUp registers a user on the server,
 * logs in through SolnoNiaServerAuthenticator and stores the session as the account's auth token,
 * so JobSiteApi's calls are made as that user. Each test drives one or more passes through runSync
 * and then reads both sides: JobSiteTable for the device and server.objects for the server.
 */
package com.solnonia.vtlib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.JobSiteApi;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.mapping.ApiResponseParser;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.VtProvider;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync2.SyncRequest;

import java.util.List;

import okhttp3.OkHttpClient;
import standin.backend.BackendStandIn;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A sync pass against the backend stand-in: server records come down into the store, local
 * records go up, and the next pass asks only for what changed since.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class JobSiteSyncTest {

    /**
     * A new server per test, started in setUp and stopped in tearDown, so objects stored in one
     * test never reach another.
     */
    private BackendStandIn server;
    private JobSiteSyncAdapter sync;
    private JobSiteTable table;
    private Account account;
    /**
     * Kept as a field so a test can send its own requests (a server-side deletion) and build a
     * second adapter on the same authenticated client.
     */
    private OkHttpHelper http;

    @Before
    public void setUp() throws Exception {
        // The port passed is 0; the port actually used is read back through getPort() when the
        // HTTP helper's address is built below.
        server = new BackendStandIn(0);
        // The user must exist before the login below; the id returned here is what the account
        // carries as its user data.
        long userId = server.addUser("driver@example.com", "secret");
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // Registers VtProvider under the contract's authority, so content URIs under
        // VtContract.AUTHORITY resolve in this Robolectric application.
        Robolectric.setupContentProvider(VtProvider.class, VtContract.AUTHORITY);
        AppComponent app = VtApplication.instance.getAppComponent();
        AppPreferences prefs = new AppPreferences(context.getResources(), context.getPackageName(),
                PreferenceManager.getDefaultSharedPreferences(context), new AssetProvider(context));
        prefs.setHttpProtocol(true);
        AccountManager accountManager = AccountManager.get(context);
        http = new OkHttpHelper("127.0.0.1:" + server.getPort(), "api/query", new OkHttpClient(), prefs,
                accountManager, new ApiResponseParser());

        // Logs in over HTTP as the user added above; the session id returned is later stored as
        // the account's auth token.
        String session = new SolnoNiaServerAuthenticator(http, "api/login", "api/accept-eula")
                .authenticate("driver@example.com", "secret").getSessionId();
        // The account type comes from the same resource the app uses, and the account gets the
        // session as its auth token and the server's user id as user data, as a real login would
        // leave it.
        account = new Account("driver@example.com", context.getString(R.string.account_type));
        accountManager.addAccountExplicitly(account, "secret", null);
        accountManager.setAuthToken(account, AccountHelper.keys.getAUTHTOKEN_TYPE(), session);
        accountManager.setUserData(account, AccountHelper.keys.getUserIdKey(), String.valueOf(userId));

        table = new JobSiteTable(context);
        // The adapter is built by hand on this JobSiteTable and on a JobSiteApi bound to the
        // test's OkHttpHelper, so its requests go to the local server.
        sync = new JobSiteSyncAdapter(context, app.getAccountHelper(),
                new JobSiteApi(context.getString(R.string.api_jobsites), http, app.getGson()),
                table, new RequestMetricDao(context), app.getUserPreferences());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void runSync() {
        // An incremental job-site pass stamped with the current time, run directly on the test
        // thread rather than through the Android sync framework.
        sync.runSync(account, new SyncRequest(RequestType.INCREMENTAL_SYNC, SyncObjectType.JOB_SITE, null, DateTime.now()));
    }

    @Test
    public void serverRecordsComeDownAndLocalOnesGoUp() {
        JsonObject quarry = new JsonObject();
        quarry.addProperty("name", "Quarry");
        // The site exists on the server only; the device holds no job sites until the first pass.
        server.store("api/jobsites", quarry);

        runSync();

        List<JobSite> local = (List) table.getAll();
        assertEquals(1, local.size());
        assertEquals("Quarry", local.get(0).getName());

        JobSite depot = new JobSite();
        depot.setName("Depot");
        // DIRTY marks the row as changed on the device, and that mark is what makes the next pass
        // send it.
        depot.setRestState(RestState.DIRTY);
        table.insert2(depot);

        runSync();

        boolean uploaded = false;
        // The uploaded site is found by name, because the server assigns it an id of its own.
        for (JsonObject o : server.objects("api/jobsites")) {
            uploaded |= "Depot".equals(o.get("name").getAsString());
        }
        assertTrue(uploaded);
        // After the upload the local row holds the id the server gave it, a positive value.
        assertTrue(((JobSite) table.getById(depot.getId())).getServerId() > 0);
    }
    /**
     * Stores a site with the given name and returns the object as the server holds it, with the id
     * and lastChangedDate that later tests read.
     */
    private JsonObject serverSite(String name) {
        JsonObject site = new JsonObject();
        site.addProperty("name", name);
        return server.store("api/jobsites", site);
    }

    private List<String> localNames() {
        List<String> names = new java.util.ArrayList<>();
        for (Object site : table.getAll()) names.add(((JobSite) site).getName());
        // Sorted, so the comparisons do not depend on the table's row order.
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void aChangeListInPagesIsFollowedThroughTheLinkHeaderToTheLastPage() {
        // With two objects per page, five sites take three pages (2, 2, 1). All five arrive only
        // if the adapter follows the Link header past the first and second pages.
        server.setPageSize(2);
        for (String name : new String[] {"A", "B", "C", "D", "E"}) serverSite(name);

        runSync();

        assertEquals(java.util.Arrays.asList("A", "B", "C", "D", "E"), localNames());
    }

    @Test
    public void theNextPassAsksFromJustAfterTheNewestChangeSeen() {
        serverSite("Quarry");
        // Stored second, so it is the newest change the first pass sees.
        JsonObject newest = serverSite("Depot");

        runSync();

        // job sites belong to the whole account: their cursor is kept under no user (-1)
        DateTime cursor = new RequestMetricDao(RuntimeEnvironment.getApplication())
                .findLatest(-1, SyncObjectType.JOB_SITE, com.solnonia.vtlib.api.HttpMethod.GET).getTimestamp();
        // The cursor is one millisecond past the newest lastChangedDate. If Depot changed at T,
        // the next pass asks from T + 1 ms, so Depot comes again only if it has changed since.
        assertEquals(new DateTime(newest.get("lastChangedDate").getAsString()).plusMillis(1).getMillis(), cursor.getMillis());

        // a site changed on the server after that is the one the next pass brings
        JsonObject renamed = newest.deepCopy();
        // The copy keeps Depot's id, so the list below ends with Depot 2 in Depot's place rather
        // than beside it.
        renamed.addProperty("name", "Depot 2");
        server.store("api/jobsites", renamed);
        runSync();

        // Quarry is still there from the first pass; only the renamed site came down, and it
        // replaced its old version.
        assertEquals(java.util.Arrays.asList("Depot 2", "Quarry"), localNames());
    }

    @Test
    public void deletionsGoBothWaysAndAFullPassDoesNotBringADeletedSiteBack() throws Exception {
        JsonObject quarry = serverSite("Quarry");
        JsonObject depot = serverSite("Depot");
        // Both sites are synced first, so each has a local row with its server id before either is
        // deleted.
        runSync();

        // another user deletes the quarry on the server
        http.executeAndCheck(http.newDeleteCall(account, "api/jobsites/" + quarry.get("id").getAsLong())).close();
        // the driver deletes the depot on the device, as the job site list does
        JobSite local = (JobSite) table.getByServerId(depot.get("id").getAsLong());
        // DELETING is the local mark that asks the next pass to delete the site on the server.
        table.setRestState(local.getId(), RestState.DELETING);
        runSync();

        // One pass leaves neither site on the device: Quarry's deletion came down and Depot's went
        // up.
        assertEquals(new java.util.ArrayList<String>(), localNames());
        // The server keeps deleted objects, marked with deletedAt, so every object stored there
        // must carry that field.
        for (JsonObject o : server.objects("api/jobsites")) assertTrue(o.get("name") + " deleted on the server", o.has("deletedAt"));

        // A full pass asks for the whole list instead of the changes since the cursor; the two
        // deleted sites must still not come back.
        sync.runSync(account, new SyncRequest(RequestType.FULL_SYNC, SyncObjectType.JOB_SITE, null, DateTime.now()));
        assertEquals(new java.util.ArrayList<String>(), localNames());
    }

    @Test
    public void aDeletionTheServerRefusesLeavesTheSiteOnTheDevice() {
        JsonObject depot = serverSite("Depot");
        runSync();
        // the server answers the deletion with "access denied" (error 8000)
        Context context = RuntimeEnvironment.getApplication();
        AppComponent app = VtApplication.instance.getAppComponent();
        // A new adapter replaces the one from setUp after the first pass has brought Depot down,
        // and its JobSiteApi throws on every delete.
        sync = new JobSiteSyncAdapter(context, app.getAccountHelper(),
                new JobSiteApi(context.getString(R.string.api_jobsites), http, app.getGson()) {
                    @Override
                    public com.solnonia.vtlib.api.VtResponse<JobSite> delete(Account a, JobSite model) {
                        throw new com.solnonia.vtlib.exception.AccessDeniedException("Access denied", null);
                    }
                }, table, new RequestMetricDao(context), app.getUserPreferences());
        JobSite local = (JobSite) table.getByServerId(depot.get("id").getAsLong());
        table.setRestState(local.getId(), RestState.DELETING);
        runSync();

        JobSite kept = (JobSite) table.getByServerId(depot.get("id").getAsLong());
        // The refused deletion leaves the row on the device with its rest state back at NONE.
        // Comparing against null turns a vanished row into a failed assertion instead of a
        // NullPointerException.
        assertEquals(RestState.NONE, kept == null ? null : kept.getRestState());
    }

    @Test
    public void aSiteWithAFieldTheOfficeLeftNullIsRead() {
        // the stand-in drops JSON nulls, so the server's answer is read as the sync's Gson reads it
        JobSite site = VtApplication.instance.getAppComponent().getGson()
                .fromJson("{\"name\":\"Quarry\",\"fields\":{\"Gate code\":null}}", JobSite.class);

        assertEquals("Quarry", site.getName());
        // A JSON null field value is read as the empty string.
        assertEquals("", site.getFields().get("Gate code"));
    }
}
