/*
 * Keeps a history of device-manager connection records, where a row whose end_timestamp is NULL
 * counts as the open one. insertStatus reads the open record with loadAuthority, then in one
 * applyBatch call stamps its end time and inserts the new record. closeOpenStatus stamps the end
 * time of open rows without inserting anything. cursorToStatus and statusToValues convert rows,
 * with connection_status stored as the enum constant's name. A previous record must be read before
 * the batch is built, because the batch uses its end time.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.DeviceManagerConnectionStatus;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class DeviceManagerConnectionTable extends ModelAdapter {

    private static final String TAG = DeviceManagerConnectionTable.class.getSimpleName();

    public DeviceManagerConnectionStatus cursorToStatus(Cursor cursor) {
        DeviceManagerConnectionStatus status = new DeviceManagerConnectionStatus();
        fillFromCursor(cursor, status);
        status.setBeginTimestamp(
                new DateTime(cursor.getLong(cursor.getColumnIndex("begin_timestamp"))));

        // end_timestamp and asset_id may be NULL; a NULL end time is what marks a record as open.
        if (!cursor.isNull(cursor.getColumnIndex("end_timestamp"))) {
            status.setEndTimestamp(
                    new DateTime(cursor.getLong(cursor.getColumnIndex("end_timestamp"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("asset_id"))) {
            status.setAssetId(
                    cursor.getLong(cursor.getColumnIndex("asset_id")));
        }

        String connectionStatus =
                cursor.getString(cursor.getColumnIndex("connection_status"));
        // The stored enum name is parsed with DISCONNECTED as the fallback value.
        status.setConnectionStatus(
                EnumParser.parseEnum(ConnectionStatus.class, connectionStatus, ConnectionStatus.DISCONNECTED));

        status.setUserServerId(cursor.getLong(cursor.getColumnIndex("user_id")));
        return status;
    }

    public ContentValues statusToValues(DeviceManagerConnectionStatus status) {
        ContentValues values = baseValues(status);
        putValue(values, "begin_timestamp", status.getBeginTimestamp());
        putValue(values, "end_timestamp", status.getEndTimestamp());
        putValue(values, "asset_id", status.getAssetId());
        // ContentValues.put replaces an existing key, so this overwrites whatever putValue stored
        // for begin_timestamp and leaves the column as epoch milliseconds.
        values.put("begin_timestamp", status.getBeginTimestamp().getMillis());
        // getConnectionStatus must be non-null, since name() is called on it.
        values.put("connection_status", status.getConnectionStatus().name());
        values.put("user_id", status.getUserServerId());
        return values;
    }

    /**
     * Selects every row with no end time. If several are open, which one is returned depends on
     * the provider's row order.
     */
    public DeviceManagerConnectionStatus loadAuthority() {
        String where = "end_timestamp IS NULL";

        Cursor cursor =
                getResolver().query(VtContract.DeviceManagerConnectionStatuses.CONTENT_URI, null, where, null, null);

        return (DeviceManagerConnectionStatus)readFirstAndClose(cursor);
    }

    public DeviceManagerConnectionStatus findOpenStatusByAsset(long assetId) {
        // Same open-record filter, narrowed to a single asset.
        String where = "asset_id ==?AND end_timestamp IS NULL";

        String[] args = {String.valueOf(assetId)};
        Cursor cursor = getResolver().query(VtContract.DeviceManagerConnectionStatuses.CONTENT_URI,
                        null,
                        where,
                        args,
                        null);

        return (DeviceManagerConnectionStatus)readFirstAndClose(cursor);
    }

    public Uri insertStatus(ConnectionStatus connectionStatus, long userId, Long assetId) {
        DeviceManagerConnectionStatus previousAuthority = loadAuthority();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // One timestamp both ends the previous record and begins the new one, so consecutive
        // records meet with no gap or overlap.
        DateTime now = DateTime.now();

        // Close the currently open status and insert the new one in a single batch
        if (previousAuthority != null) {
            previousAuthority.setEndTimestamp(now);
            addUpdateOperation(operations, previousAuthority);
        }

        DeviceManagerConnectionStatus newAuthority = new DeviceManagerConnectionStatus();
        newAuthority.setConnectionStatus(connectionStatus);
        newAuthority.setBeginTimestamp(now);
        newAuthority.setUserServerId(userId);
        newAuthority.setAssetId(assetId);
        // The insert is added last, so its result is the last element of the results array.
        addInsertOperation(operations, newAuthority);

        Uri newAuthorityUri = null;

        try {
            ContentProviderResult[] results = getResolver().applyBatch(VtContract.AUTHORITY, operations);
            newAuthorityUri = results[results.length - 1].uri;
            // The new row's id is the last path segment of the returned URI; for example, a URI
            // ending in "42" gives id 42.
            newAuthority.setId(Long.parseLong(newAuthorityUri.getLastPathSegment()));
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Error inserting record", e);
        }

        return newAuthorityUri;
    }
    
    /**
     * Stamps the current time on every row still open and returns how many rows changed; no new
     * record is inserted.
     */
    public int closeOpenStatus() {
        ContentValues values = new ContentValues();
        values.put("end_timestamp", DateTime.now().getMillis());
        return getResolver().update(VtContract.DeviceManagerConnectionStatuses.CONTENT_URI,
                values, "end_timestamp is null", null);
    }

    @Override
    public ContentValues toContentValues(IModel item) {
        return statusToValues((DeviceManagerConnectionStatus)item);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return cursorToStatus(cursor);
    }

    public DeviceManagerConnectionTable(Context context) {
        super(context, VtContract.DeviceManagerConnectionStatuses.CONTENT_URI,
                VtContract.DeviceManagerConnectionStatuses.COLUMNS);
    }
}
