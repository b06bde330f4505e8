/*
 * Maps asset status rows to AssetStatus objects and back, and offers two lookups that query the
 * provider and hand the cursor to the inherited readFirstAndClose. cursorToStatus lets
 * fillFromCursor set the base fields, then reads the status columns. Latitude, longitude and
 * engine hours are read only when not NULL. statusToValues builds the row from baseValues plus the
 * status columns through putValue. The base class reaches both conversions through the fromCursor
 * and toContentValues overrides.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.provider.VtContract;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class AssetStatusTable extends ModelAdapter {

    public AssetStatus cursorToStatus(Cursor cursor) {
        AssetStatus status = new AssetStatus();
        fillFromCursor(cursor, status);
        status.setVehicleAssetId(cursor.getLong(cursor.getColumnIndex("asset_id")));
        status.setEventTime(new DateTime(cursor.getLong(cursor.getColumnIndex("event_time"))));

        // NULL position or engine-hour columns leave those fields at whatever a fresh AssetStatus
        // holds, so a missing fix does not become 0,0.
        if (!cursor.isNull(cursor.getColumnIndex("latitude")))
            status.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));

        if (!cursor.isNull(cursor.getColumnIndex("longitude")))
            status.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));

        if (!cursor.isNull(cursor.getColumnIndex("total_engine_hours")))
            status.setTotalEngineHours(new Duration(cursor.getLong(cursor.getColumnIndex("total_engine_hours"))));

        // The odometer and user id columns are read with no NULL check.
        status.setTotalOdometerKm(cursor.getDouble(cursor.getColumnIndex("total_odometer_km")));
        status.setUserServerId(cursor.getLong(cursor.getColumnIndex("user_id")));
        return status;
    }

    public ContentValues statusToValues(AssetStatus status) {
        ContentValues values = baseValues(status);
        putValue(values, "asset_id", status.getVehicleAssetId());
        // getEventTime and getTotalEngineHours are dereferenced, so both must be set before the
        // status is written.
        putValue(values, "event_time", status.getEventTime().getMillis());
        putValue(values, "latitude", status.getLatitude());
        putValue(values, "longitude", status.getLongitude());
        putValue(values, "total_engine_hours", status.getTotalEngineHours().getMillis());
        putValue(values, "total_odometer_km", status.getTotalOdometerKm());
        putValue(values, "user_id", status.getUserServerId());
        return values;
    }

    public AssetStatus findByAssetId(long assetId) {
        String where = "asset_id==?";
        // The id is passed as a bound selection argument rather than joined into the SQL text.
        Cursor c = getResolver().query(getUri(), null, where, new String[]{String.valueOf(assetId)}, null);
        return (AssetStatus)readFirstAndClose(c);
    }

    /**
     * Matches a row whose asset_id equals assetId or whose server_id equals serverId. For assetId
     * 7 and serverId 42, the selection is "asset_id==? OR server_id==?" with arguments "7" and
     * "42". If different rows match each id, the one returned depends on the provider's row order.
     */
    public AssetStatus findByAssetOrServerId(long assetId, long serverId) {
        String idClause = "asset_id==?";
        String serverIdClause = "server_id==?";
        String[] whereParts = {idClause, serverIdClause};
        String where = TextUtils.join(" OR ", whereParts);
        String[] whereArgs = {String.valueOf(assetId), String.valueOf(serverId)};
        Cursor c = getResolver().query(getUri(), null, where, whereArgs, null);
        return (AssetStatus)readFirstAndClose(c);
    }

    @Override
    public ContentValues toContentValues(IModel item) {
        return statusToValues((AssetStatus)item);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return cursorToStatus(cursor);
    }

    public AssetStatusTable(Context context) {
        super(context, VtContract.AssetStatuses.CONTENT_URI, VtContract.AssetStatuses.COLUMNS);
    }
}
