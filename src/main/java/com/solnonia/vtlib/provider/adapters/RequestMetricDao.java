/*
 * Stores and reads request metrics keyed by user, sync object type and HTTP method, each with a
 * timestamp. requestFromCursor and requestToValues convert single rows, and the fromCursor and
 * toContentValues overrides expose them to ModelAdapter. findLatest returns the newest row for a
 * key triple. replaceRequest deletes every row for a triple and then inserts a new one, so it
 * keeps one current metric per triple for findLatest to read.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.api.HttpMethod;
import com.solnonia.vtlib.model.impl.RequestMetric;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.util.EnumParser;

import org.joda.time.DateTime;

public class RequestMetricDao extends ModelAdapter {

    public RequestMetricDao(Context context) {
        super(context, VtContract.RequestMetric2.CONTENT_URI, VtContract.RequestMetric2.COLUMNS);
    }

    // -------------------------------------------------------------------------
    // public ... methods
    // -------------------------------------------------------------------------

    public RequestMetric requestFromCursor(Cursor c) {
        // Unlike most adapters this does not call fillFromCursor, so only _id and the four metric
        // columns are set on the model.
        RequestMetric ret = new RequestMetric();
        long id = c.getLong(c.getColumnIndex("_id"));
        ret.setId(id);
        String syncObjectTypeString = c.getString(c.getColumnIndex("object_type"));
        // Enum names are parsed through EnumParser with null passed as the fallback argument, and
        // the method column is handled the same way.
        SyncObjectType syncObjectType = EnumParser.parseEnum(SyncObjectType.class, syncObjectTypeString, null);
        ret.setObjectType(syncObjectType);
        long timestampMillis = c.getLong(c.getColumnIndex("timestamp"));
        ret.setTimestamp(new DateTime(timestampMillis));
        long userId = c.getLong(c.getColumnIndex("user_id"));
        // The user_id column holds the user's server id, the same value findLatest and
        // replaceRequest filter on.
        ret.setUserServerId(userId);
        String httpMethodString = c.getString(c.getColumnIndex("request_method"));
        HttpMethod httpMethod = EnumParser.parseEnum(HttpMethod.class, httpMethodString, null);
        ret.setMethod(httpMethod);
        return ret;
    }

    public ContentValues requestToValues(RequestMetric m) {
        // No base columns or _id are written. After an insert, the row id comes from the URI the
        // insert returns, as in replaceRequest.
        ContentValues ret = new ContentValues();
        ret.put("timestamp", m.getTimestamp().getMillis());
        // name() is called on the object type and the method, so both must be non-null or this
        // throws NullPointerException.
        ret.put("object_type", m.getObjectType().name());
        ret.put("user_id", m.getUserServerId());
        ret.put("request_method", m.getMethod().name());
        return ret;
    }

    /**
     * Arguments must be non-null enums, because name() is used to build the selection arguments in
     * the same order as the placeholders in the where clause.
     */
    public RequestMetric findLatest(long userServerId, SyncObjectType syncObjectType, HttpMethod method) {
        String[] selectionArgs = {
            String.valueOf(userServerId),
            syncObjectType.name(),
            method.name()
        };

        String where = "user_id = ? and object_type = ? and request_method = ?";

        // LIMIT 1 is appended to the sort string, so once the provider places it in the ORDER BY
        // clause, at most one row comes back: the highest timestamp.
        String sortOrder = "timestamp DESC LIMIT 1";

        Cursor cursor = getResolver().query(VtContract.RequestMetric2.CONTENT_URI, null, where, selectionArgs, sortOrder);
        return (RequestMetric) readFirstAndClose(cursor);
    }

    // Replaces any stored metric for the same user, object type and method with a new one.
    public RequestMetric replaceRequest(long userId, SyncObjectType syncObjectType, HttpMethod method, DateTime timestamp) {
        // The model is built before the database work so that the same object can be converted to
        // values and then given its new id.
        RequestMetric ret = new RequestMetric(userId, syncObjectType, timestamp, method);

        String where = "user_id = ? and object_type = ? and request_method = ?";

        String[] selectionArgs = {
            String.valueOf(userId),
            syncObjectType.name(),
            method.name()
        };

        // The delete runs first, so after the insert the new row is the only one for this triple
        // that findLatest can find.
        getResolver().delete(VtContract.RequestMetric2.CONTENT_URI, where, selectionArgs);
        ContentValues cv = requestToValues(ret);
        Uri uri = getResolver().insert(VtContract.RequestMetric2.CONTENT_URI, cv);
        // The row id is parsed from the last path segment of the inserted URI, so a URI ending in
        // /17 gives id 17. A non-numeric segment throws NumberFormatException, and a null URI
        // throws NullPointerException.
        long id = Long.parseLong(uri.getLastPathSegment());
        ret.setId(id);
        return ret;
    }

    // -------------------------------------------------------------------------
    // override methods...
    // -------------------------------------------------------------------------

    @Override
    public ContentValues toContentValues(IModel input) {
        return requestToValues((RequestMetric)input);
    }

    @Override
    public IModel fromCursor(Cursor input) {
        return requestFromCursor(input);
    }

}
