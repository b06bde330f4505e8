/*
 * Converts between rows of the asset events table and AssetEvent objects for the generic
 * ModelAdapter base class. cursorToEvent lets the inherited fillFromCursor set the common fields,
 * then copies each event column into the object. eventToValues does the reverse, starting from
 * baseValues and adding the event columns. The fromCursor and toContentValues overrides route the
 * base class's generic calls to these two methods, and the constructor binds the adapter to the
 * AssetEvents content URI and column list.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.AssetEvent;
import com.solnonia.vtlib.provider.VtContract;

import org.joda.time.DateTime;

@Deprecated
public class AssetEventTable extends ModelAdapter {

    public AssetEvent cursorToEvent(Cursor cursor) {
        AssetEvent event = new AssetEvent();
        fillFromCursor(cursor, event);
        event.setAssetId(cursor.getLong(cursor.getColumnIndex("asset_id")));
        event.setAssetName(cursor.getString(cursor.getColumnIndex("asset_name")));
        // The date column holds epoch milliseconds, matching what eventToValues writes with
        // getMillis, so a stored date reads back as the same instant.
        event.setDate(new DateTime(cursor.getLong(cursor.getColumnIndex("date"))));
        event.setFactId(cursor.getLong(cursor.getColumnIndex("fact_id")));
        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        // setPosition is called with longitude before latitude, the reverse of the order the
        // columns are read; keep that argument order when editing.
        event.setPosition(longitude, latitude);
        event.setName(cursor.getString(cursor.getColumnIndex("name")));
        event.setType(cursor.getString(cursor.getColumnIndex("type")));
        event.setZoneDir(cursor.getString(cursor.getColumnIndex("zone_dir")));
        event.setZoneId(cursor.getLong(cursor.getColumnIndex("zone_id")));
        event.setZoneName(cursor.getString(cursor.getColumnIndex("zone_name")));
        return event;
    }

    public ContentValues eventToValues(AssetEvent event) {
        ContentValues values = baseValues(event);
        values.put("asset_id", event.getAssetId());
        values.put("asset_name", event.getAssetName());
        // getDate and getLatLng must be non-null here, or the write fails with a
        // NullPointerException.
        values.put("date", event.getDate().getMillis());
        values.put("fact_id", event.getFactId());
        values.put("latitude", event.getLatLng().latitude);
        values.put("longitude", event.getLatLng().longitude);
        values.put("name", event.getName());
        values.put("type", event.getType());
        values.put("zone_dir", event.getZoneDir());
        values.put("zone_id", event.getZoneId());
        values.put("zone_name", event.getZoneName());
        return values;
    }

    @Override
    public ContentValues toContentValues(IModel item) {
        // Any IModel that is not an AssetEvent makes this cast throw ClassCastException.
        return eventToValues((AssetEvent)item);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return cursorToEvent(cursor);
    }

    public AssetEventTable(Context context) {
        super(context, VtContract.AssetEvents.CONTENT_URI, VtContract.AssetEvents.COLUMNS);
    }
}
