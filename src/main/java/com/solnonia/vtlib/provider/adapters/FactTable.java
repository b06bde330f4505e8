/*
 * Maps fact rows to Fact objects and back, keeping each fact's free-form name/value fields in a
 * separate child table through FieldsTable. Reading a fact runs a second query for its fields,
 * keyed by the fact's id. Inserting a fact appends the fact insert and then one insert per field,
 * each linked by batch back-reference to the fact insert. Sync updates find rows by asset name and
 * event time, not by id.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class FactTable extends ModelAdapter {

    public FactTable(Context resolver) {
        super(resolver, VtContract.Fact2.CONTENT_URI, VtContract.Fact2.COLUMNS);
    }

    public Fact readFact(Cursor c) {
        Fact f = new Fact();
        fillFromCursor(c, f);
        f.setAssetId(c.getLong(c.getColumnIndex("asset_id")));
        f.setAccountName(c.getString(c.getColumnIndex("asset_name")));
        f.setEventTime(new DateTime(c.getLong(c.getColumnIndex("event_time"))));
        f.setExternalDeviceId(c.getString(c.getColumnIndex("external_device_id")));
        // Longitude is passed first and latitude second; factToValues writes them back from
        // getLatLng.
        f.setPosition(c.getDouble(c.getColumnIndex("longitude")),
                      c.getDouble(c.getColumnIndex("latitude")));
        // This adds one extra query per fact, so reading a list of n facts costs n+1 queries.
        Map<String, String> fields = FieldsTable
                .queryFields(getResolver(), VtContract.Fact2.CONTENT_FIELD_URI, "fact_id",
                             f.getId());
        f.addFields(fields);
        return f;
    }

    public ContentValues factToValues(Fact f) {
        ContentValues cv = baseValues(f);
        cv.put("asset_id", f.getAssetId());
        cv.put("asset_name", f.getAccountName());
        cv.put("event_time", f.getEventTime().getMillis());
        cv.put("external_device_id", f.getExternalDeviceId());
        LatLng l = f.getLatLng();
        cv.put("longitude", l.longitude);
        cv.put("latitude", l.latitude);
        return cv;
    }

    public Fact findLatest() {
        Cursor c = getResolver().query(VtContract.Fact2.CONTENT_URI, null, null, null,
                         "_ID DESC  LIMIT 1");
        return (Fact) readFirstAndClose(c);
    }

    // Hands out at most 20 new dirty records at a time.
    @Override
    public List<Fact> getNewDirtyRecords(Long userServerId) {
        List<Fact> recs = (List<Fact>) super.getNewDirtyRecords(userServerId);
        // With 35 dirty records this returns the first 20; with 7 it returns all 7. The result is
        // a subList view of the base class's list.
        int last = Math.min(20, recs.size());
        return recs.subList(0, last);
    }

    @Override
    public IModel fromCursor(Cursor c) {
        return readFact(c);
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return factToValues((Fact) model);
    }

    public void addUpdateOperation(List<ContentProviderOperation> ops, Fact f) {
        ContentValues cv = new ContentValues();
        // A server id of 0 or less is stored as null.
        cv.put("server_id", f.getServerId() > 0L ? Long.valueOf(f.getServerId()) : null);
        cv.put("event_time", f.getEventTime().getMillis());
        cv.put("rest_state", RestState.NONE.name());
        // Rows match on asset name plus event time in milliseconds, so every row sharing both gets
        // the same server id and rest_state NONE.
        String where = "asset_name=? and event_time=?";
        String args[] = {f.getAccountName(), String.valueOf(f.getEventTime().getMillis())};
        ContentProviderOperation op =
                ContentProviderOperation.newUpdate(VtContract.Fact2.CONTENT_URI).withValues(cv)
                                        .withSelection(where, args).build();
        ops.add(op);
    }

    public void addUpdateWithFields(List<ContentProviderOperation> ops, Fact f) {
        super.addInsertOperation(ops, f);
        // This is the index of the fact insert the base class just appended. Each field insert
        // takes its fact_id from that operation's result.
        int factBackIndex = ops.size() - 1;
        FieldsTable.insertFields(ops, getResolver(), VtContract.Fact2.CONTENT_FIELD_URI,
                                 "fact_id", f, factBackIndex);
    }

    @Override
    public void addUpdateOperation(List ops, IModel model) {
        addUpdateOperation(ops, (Fact) model);
    }

    @Override
    public void addInsertOperation(List ops, IModel model) {
        // An insert through the generic interface always writes the fact's fields along with it.
        addUpdateWithFields(ops, (Fact) model);
    }
}
