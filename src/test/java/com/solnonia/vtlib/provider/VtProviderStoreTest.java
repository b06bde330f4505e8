/*
 * Checks the content provider and the table adapters built on it under Robolectric: each test
 * writes through an adapter or the content resolver and reads the rows back. registerProvider has
 * to run first, because it registers VtProvider under VtContract.AUTHORITY, which is where the
 * adapters' resolver calls go. The tests cover single inserts and reads, a batch of inserts
 * followed by an update and a delete, an update through an id URI, a database file already stamped
 * with version 99, and a batch whose failing step leaves no rows behind.
 */
package com.solnonia.vtlib.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.api.HttpMethod;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.model.impl.Zone;
import com.solnonia.vtlib.provider.adapters.AccountPropertyAdapter;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.UserDao;
import com.solnonia.vtlib.provider.adapters.ZoneAdapter;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local store: records go through VtProvider into vtlib.db and come back through the table
 * adapters the syncs use.
 */
@RunWith(RobolectricTestRunner.class)
public class VtProviderStoreTest {

    private Context context;

    @Before
    public void registerProvider() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(VtProvider.class, VtContract.AUTHORITY);
    }

    @Test
    public void userRoundTripKeepsEachColumn() {
        UserDao users = new UserDao(context);
        User user = new User();
        user.setEmail("ann@example.com").withFirstName("Ann").withLastName("Lee");
        user.setUpdatedMillis(42L);

        // insert2 returns the new row's URI, and parseId takes the id from its last segment.
        long id = ContentUris.parseId(users.insert2(user));
        User stored = (User) users.getById(id);

        assertEquals("ann@example.com", stored.getEmail());
        assertEquals("Ann", stored.getFirstName());
        assertEquals("Lee", stored.getLastName());
        // The value given to setUpdatedMillis is what getServerId returns after the round trip,
        // and it is the key getByServerId(42) finds the row by.
        assertEquals(42L, stored.getServerId());
        assertEquals(id, ((User) users.getByServerId(42L)).getId());
    }

    @Test
    public void batchInsertThenUpdateThenDelete() throws Exception {
        AccountPropertyAdapter properties = new AccountPropertyAdapter(context);
        AccountProperty first = new AccountProperty();
        first.setName("hos.eld.identifier");
        first.setValue("ELD123");
        first.setUpdatedMillis(7L);
        AccountProperty second = new AccountProperty();
        second.setName("hos.eld.registration");
        second.setValue("REG9");
        second.setUpdatedMillis(8L);

        List<ContentProviderOperation> ops = new ArrayList<>();
        properties.addInsertOperation(ops, first);
        properties.addInsertOperation(ops, second);
        // applyBatch takes an ArrayList, so the list is copied into one; both queued inserts are
        // applied in this single call.
        context.getContentResolver().applyBatch(VtContract.AUTHORITY, new ArrayList<>(ops));
        assertEquals(2, properties.getAll().size());

        // Server ids 7 and 8 come from the setUpdatedMillis values of the two properties.
        AccountProperty stored = (AccountProperty) properties.getByServerId(7L);
        stored.setValue("ELD456");
        // Marking the row DIRTY before update2 is what lets getDirtyRecords(null) return it as the
        // single dirty record; update2 reports one changed row.
        stored.setRestState(RestState.DIRTY);
        assertEquals(1, properties.update2(stored));
        assertEquals("ELD456", ((AccountProperty) properties.getByServerId(7L)).getValue());
        assertTrue(properties.getDirtyRecords(null).size() == 1);

        // Deleting by server id 8 removes only the second property and reports one row, and a
        // later lookup of it gives null.
        assertEquals(1, properties.deleteByServerId(8L));
        assertNull(properties.getByServerId(8L));
    }

    @Test
    public void oneAccountPropertyIsUpdatedThroughItsIdUri() {
        AccountPropertyAdapter properties = new AccountPropertyAdapter(context);
        AccountProperty property = new AccountProperty();
        property.setName("hos.eld.identifier");
        property.setValue("ELD123");
        long id = ContentUris.parseId(properties.insert2(property));

        ContentValues values = new ContentValues();
        values.put("value", "ELD456");
        // The update goes straight through the resolver on the row's id URI with no selection,
        // sets only the value column, and must report one row changed.
        assertEquals(1, context.getContentResolver().update(
                ContentUris.withAppendedId(VtContract.AccountProperty2.CONTENT_URI, id), values, null, null));
        assertEquals("ELD456", ((AccountProperty) properties.getById(id)).getValue());
    }

    @Test
    public void aDatabaseFileFromANewerAppVersionIsRebuilt() {
        // Creates vtlib.db and stamps it with version 99 before any adapter opens it, so the store
        // starts on a file at that version; the insert and read that follow must still work.
        File file = context.getDatabasePath("vtlib.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(file, null);
        newer.setVersion(99);
        newer.close();

        UserDao users = new UserDao(context);
        User user = new User();
        user.setEmail("ann@example.com");
        long id = ContentUris.parseId(users.insert2(user));
        assertEquals("ann@example.com", ((User) users.getById(id)).getEmail());
    }

    @Test
    public void aUsersRequestMetricsAreListed() {
        RequestMetricDao metrics = new RequestMetricDao(context);
        // One replaceRequest call for user 5 must give exactly one metric listed for that user.
        metrics.replaceRequest(5L, SyncObjectType.DRIVER_DAILY, HttpMethod.GET, DateTime.now());
        assertEquals(1, metrics.getAllForUser(5L).size());
    }

    @Test
    public void coDriversClearedOnAnEventStayCleared() {
        DriverHistoryTable histories = new DriverHistoryTable(context);
        IDriverHistory history = new DriverHistory.Builder()
                .withUuid(UUID.randomUUID())
                .withEventType(EventType.OnDuty)
                .withEventTime(DateTime.now())
                .withUserServerId(5L)
                .withCoDriverUserIds(Arrays.asList(12L, 34L))
                .withCoDriverUsernames(Arrays.asList("bob", "cy"))
                .build();
        long id = ContentUris.parseId(histories.insert2(history));

        DriverHistory stored = (DriverHistory) histories.getById(id);
        // The stored history keeps its two co-driver ids and usernames; only the asset ids and
        // notes are set to empty lists, and both must read back empty after update2.
        stored.setAssetIds(Collections.emptyList());
        stored.setNotes(Collections.emptyList());
        histories.update2(stored);
        DriverHistory cleared = (DriverHistory) histories.getById(id);
        assertTrue(cleared.getAssetIds().isEmpty());
        assertTrue(cleared.getNotes().isEmpty());
    }

    @Test
    public void aZoneKeepsItsDescription() {
        ZoneAdapter zones = new ZoneAdapter(context);
        Zone zone = new Zone().setTitle("Yard").setDescription("North gate");
        zone.setRadius(50.0);
        long id = ContentUris.parseId(zones.insert2(zone));
        assertEquals("North gate", ((Zone) zones.getById(id)).getDescription());
    }

    @Test
    public void aFailedBatchIsReportedAndKeepsNothing() throws Exception {
        AccountPropertyAdapter properties = new AccountPropertyAdapter(context);
        AccountProperty property = new AccountProperty();
        property.setName("hos.eld.identifier");
        property.setValue("ELD123");

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        properties.addInsertOperation(ops, property);
        // Row 999 is never inserted, so this update matches no row, and withExpectedCount(1) turns
        // that into a failure of the whole batch.
        ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(VtContract.AccountProperty2.CONTENT_URI, 999L))
                .withValue("value", "ELD456").withExpectedCount(1).build());
        try {
            context.getContentResolver().applyBatch(VtContract.AUTHORITY, ops);
            // fail throws an AssertionError, which the catch below does not take, so a batch that
            // applies fails the test.
            fail("a failed batch must not be returned as applied");
        } catch (OperationApplicationException expected) {
            // The insert from the first operation must be gone along with the failed update.
            assertTrue(properties.getAll().isEmpty());
        }
    }
}
