package com.solnonia.vtlib.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * The sync request queue treats equal requests as duplicates; these are the rules it relies on.
 */
public class SyncRequestTest {

    private static SyncRequest request(RequestType type, SyncObjectType objectType, String payload, long millis) {
        return new SyncRequest(type, objectType, payload, new DateTime(millis));
    }

    @Test
    public void equalityIgnoresTimestampButNotPayloadOrRequestType() {
        SyncRequest first = request(RequestType.INCREMENTAL_SYNC, SyncObjectType.DVIR, null, 1000L);

        assertTrue(first.equals(request(RequestType.INCREMENTAL_SYNC, SyncObjectType.DVIR, null, 99000L)));
        assertFalse(first.equals(request(RequestType.INCREMENTAL_SYNC, SyncObjectType.DVIR, "", 1000L)));
        assertFalse(first.equals(request(RequestType.FULL_SYNC, SyncObjectType.DVIR, null, 1000L)));
        assertFalse(first.equals(request(RequestType.INCREMENTAL_SYNC, SyncObjectType.ASSET, null, 1000L)));
    }

    @Test
    public void allCoversEveryTypeOnlyFromItsOwnSide() {
        SyncRequest all = request(RequestType.INCREMENTAL_SYNC, SyncObjectType.ALL, null, 0L);
        SyncRequest assets = request(RequestType.INCREMENTAL_SYNC, SyncObjectType.ASSET, null, 0L);

        assertTrue(all.equals(assets));
        assertFalse(assets.equals(all));
    }

    @Test
    public void wireNamesParseBackIgnoringCaseAndUnknownNamesAreRejected() {
        for (SyncObjectType type : SyncObjectType.values()) {
            assertEquals(type, SyncObjectType.Companion.fromValue(type.getServerName().toUpperCase()));
        }
        assertEquals(RequestType.FULL_SYNC, RequestType.Companion.fromValue("FULL"));
        try {
            SyncObjectType.Companion.fromValue("no_such_type");
            throw new AssertionError("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            // the push message names a type the app does not know
        }
    }
}
