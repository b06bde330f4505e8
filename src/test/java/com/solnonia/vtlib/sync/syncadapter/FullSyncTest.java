/*
 * Logs a driver in through LoggedInDriver, which also supplies the backend, and runs full syncs
 * through SyncRequestManager as the app requests them. It checks each object type's round trip:
 * server objects come down as local rows, dirtied and newly created rows go up, and deleted ones
 * are deleted on the server. A receiver registered in logIn tracks the request ids that have
 * started but not completed, so stopBackend can wait for them. syncAll waits for its own request's
 * completion broadcast, and tables are read and changed straight through the content resolver,
 * keyed by server_id.
 */
package com.solnonia.vtlib.sync.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentAdapter;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.sync2.RequestType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.HostSyncManager;

/**
 * A sync of every object type in one run, as the app requests it: SyncRequestManager ->
 * the sync adapter service -> SyncPerformer -> each type's sync, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSyncManager.class)
public class FullSyncTest {

    private LoggedInDriver driver;
    private Context context;
    /**
     * The server's id for the logged-in user; serverObject puts it in place of USER in each JSON
     * template.
     */
    private long userId;

    /** Syncs that started and have not finished yet (the login requests some too). */
    private final java.util.Set<Long> running = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    @Before
    public void logIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IntentFilter progress = new IntentFilter("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        progress.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        // Registered before LoggedInDriver is built, so the syncs the login starts are already
        // counted. A start adds the request id and a completion removes it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                long id = intent.getLongExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1);
                // Only two actions pass the filter, so any action not ending in STARTING is a
                // completion.
                if (intent.getAction().endsWith("STARTING")) running.add(id);
                else running.remove(id);
            }
        }, progress);
        driver = new LoggedInDriver("PERM_IS_DRIVER");
        // Read from the user data of the account the login created.
        userId = Long.parseLong(AccountManager.get(context).getUserData(driver.session.getAccount(), AccountHelper.keys.getUserIdKey()));
    }

    @After
    public void stopBackend() throws Exception {
        // a sync still running finishes against the server before it goes, as on a device
        for (int i = 0; i < 400 && !running.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        // Stopped only after the wait above, so a sync still in flight does not hit a closed
        // server.
        driver.backend.stop();
    }

    /**
     * Puts the user id in place of each USER, parses the JSON, stores it under the resource and
     * returns the object as stored, with the server's id and lastChangedDate.
     */
    private JsonObject serverObject(String resource, String json) {
        JsonObject object = com.google.gson.JsonParser.parseString(json.replace("USER", String.valueOf(userId))).getAsJsonObject();
        return driver.backend.store(resource, object);
    }

    /**
     * A boolean preference stored with the string resource's key and its value as a string, owned
     * by the logged-in user.
     */
    private JsonObject preference(int key, String value) {
        return serverObject("api/user-preference", "{\"userId\":USER,\"prefType\":\"BOOL_PREF\",\"stringVal\":\"" + value
                + "\",\"key\":\"" + context.getString(key) + "\"}");
    }

    /** Requests a sync of every type as the app's screens do and waits until it has run. */
    private void syncAll() throws Exception {
        // One-element arrays, because the anonymous receiver can only capture effectively final
        // locals.
        boolean[] done = new boolean[1];
        long[] id = new long[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // |= keeps done true once set; completions of other requests, such as those the
                // login started, leave it unchanged.
                done[0] |= intent.getLongExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1) == id[0];
            }
        };
        // Registered before requestSync, so a completion that comes quickly cannot be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED"));
        // The id is known only after the request is made, so the receiver compares against id[0]
        // at delivery time. Delivery runs on the main looper, which only the loop below idles.
        id[0] = VtApplication.instance.getAppComponent().getSyncAdapterHelper().requestSync(RequestType.FULL_SYNC, driver.session);
        // At most 1200 rounds of at least 50 ms each, a minute or more, before the assertion
        // reports an unfinished sync.
        for (int i = 0; i < 1200 && !done[0]; i++) {
            ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Unregistered before the check, so a failed wait does not leave a receiver behind for the
        // next call.
        assertTrue("the sync finished", done[0]);
    }

    private int localRows(String table, long serverId) {
        // The extra condition "1" is always true, so every row with that server id is counted.
        return localRows(table, serverId, "1");
    }

    /**
     * Queries the table's content URI with server_id bound as an argument; where is appended as
     * raw SQL.
     */
    private int localRows(String table, long serverId, String where) {
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + VtContract.AUTHORITY + "/" + table),
                null, "server_id=? and " + where, new String[] {String.valueOf(serverId)}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Whether the server holds a newer version of the object than the one given. */
    private boolean changed(JsonObject before) {
        // Searches every resource this test stores to, in this order; the first object with the
        // same id decides the answer.
        for (String r : new String[] {"api/account-properties", "api/users", "api/assets", "api/driver-daily", "api/driver-history",
                "api/driver-calc", "api/driver-daily-documents", "api/eld-malfunction", "api/dvir-form", "api/dvir", "api/jobsites",
                "api/workorders", "api/user-preference"}) {
            for (JsonObject o : driver.backend.objects(r)) {
                if (o.get("id").equals(before.get("id"))) {
                    // A different lastChangedDate means the server took an update after before was
                    // captured.
                    return !o.get("lastChangedDate").equals(before.get("lastChangedDate"));
                }
            }
        }
        // Also false when no stored object has that id.
        return false;
    }

    @Test
    public void everyObjectTypeComesDownAndLocalChangesGoUp() throws Exception {
        // the server turns the driver's parts on (logs, inspections, job sites, work orders, vehicle data)
        JsonObject logsOn = preference(R.string.preference_show_driverlogs_key, "true");
        preference(R.string.preference_show_insp_key, "true");
        preference(R.string.preference_show_jobsite_key, "true");
        preference(R.string.preference_show_workorder_key, "true");
        preference(R.string.preference_vbus_data_sync_enabled_key, "true");
        // Today's date and the current time in ISO form, embedded in the JSON templates.
        String today = org.joda.time.LocalDate.now().toString();
        String now = org.joda.time.DateTime.now().toString();
        // Keyed by local table name, which is also the content URI path; insertion order sets the
        // order in which failures are listed.
        Map<String, JsonObject> server = new LinkedHashMap<>();
        server.put("account_property", serverObject("api/account-properties", "{\"name\":\"hos.test\",\"value\":\"7\"}"));
        server.put("user", serverObject("api/users", "{\"username\":\"co@example.com\",\"email\":\"co@example.com\",\"firstName\":\"Co\",\"lastName\":\"Driver\"}"));
        JsonObject truck = serverObject("api/assets", "{\"name\":\"Truck 7\",\"vin\":\"1FUJA6CK14LM94383\",\"assetType\":\"Vehicle\",\"visibilitySetIds\":[],\"assetGroup\":{\"id\":1,\"name\":\"Trucks\"}}");
        server.put("asset", truck);
        // The truck's server id is written into the history and malfunction records as assetId.
        String vehicle = truck.get("id").getAsString();
        server.put("driver_daily", serverObject("api/driver-daily", "{\"userId\":USER,\"logDate\":\"" + today
                + "\",\"username\":\"driver@example.com\",\"timeZone\":\"America/Chicago\"}"));
        server.put("driver_history", serverObject("api/driver-history", "{\"userId\":USER,\"eventTime\":\"" + now
                + "\",\"eventType\":\"OnDuty\",\"recordOrigin\":\"Driver\",\"recordStatus\":\"Active\",\"validBeginTime\":\"" + now + "\",\"uuid\":\""
                + java.util.UUID.randomUUID() + "\",\"assetId\":" + vehicle + "}"));
        server.put("eld_malfunction", serverObject("api/eld-malfunction", "{\"userId\":USER,\"beginTimestamp\":\"" + now
                + "\",\"description\":\"Power\",\"eventType\":\"MalPower\",\"assetId\":" + vehicle + "}"));
        server.put("dvir_form", serverObject("api/dvir-form", "{\"userId\":USER,\"name\":\"Pre-trip\",\"isTemplate\":true,\"areas\":[]}"));
        server.put("dvir", serverObject("api/dvir", "{\"userId\":USER,\"startTime\":\"" + now
                + "\",\"status\":\"CERTIFIED\",\"inspectionType\":\"PRE_TRIP\",\"inspectorType\":\"DRIVER\"}"));
        JsonObject history = server.get("driver_history");
        // The calculation names the history record's server id, so the history record has to be
        // stored first.
        server.put("driver_calc", serverObject("api/driver-calc", "{\"userId\":USER,\"driverHistoryId\":" + history.get("id").getAsString()
                + ",\"shiftResetTimestamp\":\"" + now + "\"}"));
        // The document names the daily log's server id, stored above.
        server.put("driver_daily_document", serverObject("api/driver-daily-documents", "{\"userId\":USER,\"documentType\":\"BILL_OF_LADING\",\"dateTime\":\""
                + now + "\",\"referenceNumber\":\"BOL 9\",\"driverDailyId\":" + server.get("driver_daily").get("id").getAsString() + "}"));
        JsonObject quarry = serverObject("api/jobsites", "{\"name\":\"Quarry\"}");
        server.put("jobsite", quarry);
        // The work order names the quarry's server id, so the job site is stored before it.
        server.put("workorder", serverObject("api/workorders", "{\"userId\":USER,\"description\":\"Haul gravel\",\"jobSiteId\":"
                + quarry.get("id").getAsString() + "}"));

        server.put("user_preference", logsOn);

        syncAll(); // brings the preferences
        // This pass runs with the preferences already on the device, so the types they turn on are
        // synced as well.
        syncAll();

        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : server.entrySet()) {
            // Exactly one local row per server id is required: zero means the type did not come
            // down, and two would be a duplicate.
            if (localRows(e.getKey(), e.getValue().get("id").getAsLong()) != 1) missing.add(e.getKey());
        }
        assertEquals("types that did not come down", new ArrayList<String>(), missing);

        // the driver changes each of them on the device; the next sync sends them back
        for (Map.Entry<String, JsonObject> e : server.entrySet()) {
            // Marks each downloaded row DIRTY by its server id, as an edit on the device would.
            ContentValues dirty = new ContentValues();
            dirty.put("rest_state", "DIRTY");
            context.getContentResolver().update(Uri.parse("content://" + VtContract.AUTHORITY + "/" + e.getKey()), dirty,
                    "server_id=?", new String[] {e.getValue().get("id").getAsString()});
        }
        // records made on the device (a copy of each downloaded one, new to the server) go up as new objects
        String[][] created = {{"asset", "api/assets"}, {"driver_history", "api/driver-history"}, {"eld_malfunction", "api/eld-malfunction"},
                {"dvir_form", "api/dvir-form"}, {"dvir", "api/dvir"}, {"driver_calc", "api/driver-calc"},
                {"driver_daily_document", "api/driver-daily-documents"}, {"jobsite", "api/jobsites"}, {"workorder", "api/workorders"}};
        // The server's count for each resource before the pass, so each can be checked to grow by
        // exactly one.
        Map<String, Integer> before = new LinkedHashMap<>();
        for (String[] r : created) before.put(r[0], driver.backend.objects(r[1]).size());
        for (String table : before.keySet()) {
            Uri uri = Uri.parse("content://" + VtContract.AUTHORITY + "/" + table);
            // Reads the downloaded row and copies every column into ContentValues.
            Cursor row = context.getContentResolver().query(uri, null, "server_id=?", new String[] {server.get(table).get("id").getAsString()}, null);
            row.moveToFirst();
            ContentValues copy = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(row, copy);
            row.close();
            // _id is dropped so the provider assigns a new one, server_id is cleared so the row is
            // new to the server, and a fresh uuid keeps the copy from sharing the original's.
            copy.remove("_id");
            copy.putNull("server_id");
            copy.put("rest_state", "DIRTY");
            if (copy.containsKey("uuid")) copy.put("uuid", java.util.UUID.randomUUID().toString());
            context.getContentResolver().insert(uri, copy);
        }
        // and the vehicle's data recorded on the device, which only goes up
        VbusData sample = new VbusData();
        // setAssetId receives the local asset's getCreatedMillis(), looked up through
        // AssetProvider by the truck's server id.
        sample.setAssetId(((com.solnonia.model.IModel) new com.solnonia.vtlib.provider.adapters.AssetProvider(context)
                .getByServerId(truck.get("id").getAsLong())).getCreatedMillis());
        sample.setUserId(userId);
        sample.setVin("1FUJA6CK14LM94383");
        sample.setOdometer(1234.5);
        sample.setTimestamp(org.joda.time.DateTime.now());
        // DIRTY, so the next pass sends the sample.
        sample.setRestState(com.solnonia.model.impl.RestState.DIRTY);
        new VbusDataDao(context).insert2(sample);
        syncAll();

        List<String> notCreated = new ArrayList<>();
        for (String[] r : created) {
            // Each resource must have grown by exactly one, the copy inserted above.
            if (driver.backend.objects(r[1]).size() != before.get(r[0]) + 1) notCreated.add(r[0]);
        }
        assertEquals("types whose new records did not go up", new ArrayList<String>(), notCreated);
        // The sample inserted above is the only vehicle-data object on the server, and its
        // odometer must match within 0.01.
        assertEquals(1, driver.backend.objects("api/vbus").size());
        assertEquals(1234.5, driver.backend.objects("api/vbus").get(0).get("odometer").getAsDouble(), 0.01);
        List<String> notSent = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : server.entrySet()) {
            // changed() compares lastChangedDate with the version that was downloaded, so an
            // unchanged date means the dirty row was not sent.
            if (!changed(e.getValue())) notSent.add(e.getKey());
        }
        assertEquals("types that did not go up", new ArrayList<String>(), notSent);

        // the driver deletes what the app lets a driver delete; the sync deletes it on the server too
        // (a job site's deletion, which takes its work orders along, is JobSiteSyncTest's)
        String[][] deletable = {{"asset", "api/assets"}, {"driver_daily_document", "api/driver-daily-documents"}, {"dvir", "api/dvir"},
                {"eld_malfunction", "api/eld-malfunction"}, {"workorder", "api/workorders"}};
        // Marks each deletable record DELETING by its server id.
        for (String[] r : deletable) {
            ContentValues deleting = new ContentValues();
            deleting.put("rest_state", "DELETING");
            context.getContentResolver().update(Uri.parse("content://" + VtContract.AUTHORITY + "/" + r[0]), deleting,
                    "server_id=?", new String[] {server.get(r[0]).get("id").getAsString()});
        }
        syncAll();
        List<String> notDeleted = new ArrayList<>();
        for (String[] r : deletable) {
            long id = server.get(r[0]).get("id").getAsLong();
            // the device keeps a deleted vehicle, marked deleted, for the logs that name it
            int kept = r[0].equals("asset") ? localRows("asset", id) - localRows("asset", id, "deleted_at is not null") : localRows(r[0], id);
            for (JsonObject o : driver.backend.objects(r[1])) {
                // A type is listed when its server object lacks deletedAt or its row still counts
                // as kept on the device.
                if (o.get("id").getAsLong() == id && (!o.has("deletedAt") || kept != 0)) notDeleted.add(r[0]);
            }
        }
        assertEquals("types whose deletion did not go up", new ArrayList<String>(), notDeleted);
    }

    @Test
    public void aDocumentPhotoGoesUpOnceAndTheDeviceKeepsItsServerId() throws Exception {
        // Only the driver-logs preference is stored, and one pass brings it down before the
        // document is made.
        preference(R.string.preference_show_driverlogs_key, "true");
        syncAll(); // brings the preferences
        java.io.File photo = new java.io.File(context.getCacheDir(), "receipt.jpg");
        // Writes a 4 x 4 RGB JPEG to the cache directory to serve as the document's photo.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // A fuel receipt with the photo as its only media item, marked DIRTY so the next pass
        // uploads it.
        DriverDailyDocument receipt = new DriverDailyDocument.Builder().setDocumentType(DocumentType.FUEL_RECEIPT)
                .setMedia(java.util.Collections.singletonList(new Media(Uri.fromFile(photo)))).build();
        receipt.setDateTime(org.joda.time.DateTime.now());
        receipt.setUserServerId(userId);
        receipt.setReferenceNumber("Fuel 1");
        receipt.setRestState(com.solnonia.model.impl.RestState.DIRTY);
        DriverDailyDocumentAdapter documents = VtApplication.instance.getAppComponent().getVehicleDao();
        documents.insert2(receipt);

        syncAll();

        // No document was stored on the server in this test, so the first one there is the
        // receipt.
        JsonObject sent = driver.backend.objects("api/driver-daily-documents").get(0);
        long photoId = sent.getAsJsonArray("media").get(0).getAsJsonObject().get("id").getAsLong();
        // Fetches the photo back by its media id through the app's own network client and compares
        // its length with the file's, so the photo reached the server whole.
        okhttp3.Response served = VtApplication.instance.getAppComponent().getNetworkClient()
                .executeAndCheck(VtApplication.instance.getAppComponent().getNetworkClient()
                        .newSimpleGetCall(driver.session.getAccount(), "api/media/" + photoId));
        assertEquals(photo.length(), served.body().bytes().length);
        DriverDailyDocument local = (DriverDailyDocument) documents.getByServerId(sent.get("id").getAsLong());
        // After the pass, the local media item holds the server's id for the photo.
        assertEquals(photoId, local.getMedia().get(0).getServerId());

        // changed again on the device, the document goes up without the photo it already sent
        ContentValues dirty = new ContentValues();
        dirty.put("rest_state", "DIRTY");
        // With no selection, every row in the documents table is marked DIRTY.
        context.getContentResolver().update(VtContract.DriverDailyDocument2.CONTENT_URI, dirty, null, null);
        syncAll();
        int withFiles = 0;
        // Counts the files sent with every upload to the documents resource across both passes; a
        // total of 1 means the second pass sent the document without its photo.
        for (standin.backend.BackendStandIn.Upload upload : driver.backend.uploads()) {
            if (upload.path.equals("api/driver-daily-documents")) withFiles += upload.files.size();
        }
        assertEquals(1, withFiles);
    }
}
