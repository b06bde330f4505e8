/*
 * Maps inspection point rows to DvirPoint objects and back, and builds the batch operations that
 * save a point together with its media. Reading a point also loads its media through the
 * DvirPointMediaAdapter given at construction. Insert and update first add the point's own
 * operation, then call addMediaOperations. That passes the index of the point's operation, so new
 * media rows can reference the point through a back reference. Other queries reset an area's
 * points, list an area's points in order and find an earlier point by area name, point name and
 * equipment.
 */
package com.solnonia.vtlib.provider.contract;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.form.model.DvirPointType;
import com.solnonia.vtlib.form.view.TriStateValue;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.model.impl.DvirPointSeverity;
import com.solnonia.vtlib.provider.VtContract.DvirPoint2;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;
import com.solnonia.vtlib.util.EnumParser;

import java.util.List;

import org.joda.time.DateTime;

public class DvirPointAdapter extends ModelAdapter {
    private final DvirPointMediaAdapter mediaAdapter;

    @Override public ContentValues toContentValues(IModel object) {
        return toValues((DvirPoint) object);
    }

    /**
     * These raw-typed overrides catch the base class's calls from insert2 and update2 and pass
     * them to the DvirPoint overloads, so those batches also carry the media operations.
     */
    @Override
    public void addInsertOperation(List operations, IModel model) {
        addInsertOperation(operations, (DvirPoint) model);
    }

    @Override
    public void addUpdateOperation(List operations, IModel model, boolean checkVersion, boolean updateVersion) {
        addUpdateOperation(operations, (DvirPoint) model, checkVersion, updateVersion);
    }


    @Override public IModel fromCursor(Cursor c) {
        return parsePoint(c);
    }

    public DvirPointAdapter(Context ctx, DvirPointMediaAdapter mediaAdapter) {
        super(ctx, DvirPoint2.CONTENT_URI, DvirPoint2.COLUMNS);
        this.mediaAdapter = mediaAdapter;
    }

    /**
     * type and severity are parsed with valueOf, which throws IllegalArgumentException for unknown
     * text. repaired goes through EnumParser with a null fallback. NULL columns leave these fields
     * unset.
     */
    public DvirPoint parsePoint(Cursor cursor) {
        DvirPoint point = new DvirPoint();
        fillFromCursor(cursor, point);

        point.setDvirAreaId(cursor.getLong(cursor.getColumnIndex("area_id")));
        point.setComment(cursor.getString(cursor.getColumnIndex("comment")));

        if (!cursor.isNull(cursor.getColumnIndex("type"))) {
            point.setType(DvirPointType.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
        }
        point.setName(cursor.getString(cursor.getColumnIndex("name")));
        point.setIndex(cursor.getInt(cursor.getColumnIndex("order_index")));
        point.setRepairComment(cursor.getString(cursor.getColumnIndex("repair_comment")));
        point.setRepairOrderNumber(cursor.getString(cursor.getColumnIndex("repair_order_number")));

        if (!cursor.isNull(cursor.getColumnIndex("repaired"))) {
            point.setRepairedStatus(EnumParser.parseEnum(DvirPoint.RepairedStatus.class, cursor.getString(cursor.getColumnIndex("repaired")), null));
        }
        point.setValue(cursor.getString(cursor.getColumnIndex("value")));

        if (!cursor.isNull(cursor.getColumnIndex("severity"))) {
            point.setSeverity(
                    DvirPointSeverity.valueOf(cursor.getString(cursor.getColumnIndex("severity"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("timestamp"))) {
            point.setTimestamp(new DateTime(cursor.getLong(cursor.getColumnIndex("timestamp"))));
        }
        // This runs one media query per point, so parsing n points makes n extra queries.
        point.setMedia(mediaAdapter.getAllByReference(point.getId()));
        return point;
    }

    public ContentValues toValues(DvirPoint point) {
        final ContentValues values = baseValues(point);
        values.put("area_id", point.getDvirAreaId());
        values.put("comment", point.getComment());
        // putValue stores the enums as text and the timestamp as millis, and writes NULL when a
        // field is unset.
        putValue(values, "type", point.getType());
        values.put("name", point.getName());
        values.put("order_index", point.getIndex());
        values.put("repair_comment", point.getRepairComment());
        values.put("repair_order_number", point.getRepairOrderNumber());
        putValue(values, "repaired", point.getRepairedStatus());
        values.put("value", point.getValue());
        putValue(values, "severity", point.getSeverity());
        putValue(values, "timestamp", point.getTimestamp());
        return values;
    }

    public void addInsertOperation(List<ContentProviderOperation> ops, DvirPoint point) {
        super.addInsertOperation(ops, point);
        addMediaOperations(ops, point);
    }

    /**
     * Used for a point whose area is inserted in the same batch: area_id takes the id produced by
     * the operation at areaBackRefIndex. The media operations follow and refer back to this
     * insert, since it is now the last one in the list.
     */
    public void addInsertOperationWithAreaRef(List<ContentProviderOperation> ops, DvirPoint point, int areaBackRefIndex) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getUri());
        builder.withValues(toValues(point));
        builder.withValueBackReference("area_id", areaBackRefIndex);
        ops.add(builder.build());

        addMediaOperations(ops, point);
    }

    public void addUpdateOperation(List<ContentProviderOperation> ops, DvirPoint point, boolean checkVersion, boolean updateVersion) {
        super.addUpdateOperation(ops, point, checkVersion, updateVersion);
        addMediaOperations(ops, point);
    }

    // The point's own operation is the last one added; new media refer back to it.
    public void addMediaOperations(List<ContentProviderOperation> ops, DvirPoint point) {
        // Example: with the area insert at 0 and this point at 1, pointIndex is 1. A new media row
        // of a point that has no id yet then takes its model_reference_id from result 1.
        final int pointIndex = ops.size() - 1;
        mediaAdapter.syncMedia(ops, point.getMedia(), point.getId(), pointIndex);
    }

    /**
     * Runs at once rather than in a batch. Every point of the area gets the PASSED text as its
     * value and a NULL severity, while rest_state and the other columns stay as stored.
     */
    public void resetAreaPoints(DvirArea area) {
        ContentValues values = new ContentValues();
        values.put("value", TriStateValue.PASSED.getText());
        values.putNull("severity");

        getResolver().update(DvirPoint2.CONTENT_URI,
                values,
                "area_id = ?",
                new String[] { String.valueOf(area.getId()) });
    }

    public DvirPoint findPreviousPoint(DvirPoint currentPoint, String areaName, long equipmentId) {
        // The full statement goes in as the selection on the joins URI. It keeps points for the
        // same equipment with the same area name and point name that have a value and an earlier
        // timestamp, skipping forms marked DELETING. Newest comes first, so readFirstAndClose
        // returns the latest.
        final String rawSql =
                "SELECT dvirPoint.* " +
                "FROM " +
                "(dvir_area dvirArea " +
                "INNER JOIN dvir_form dvirForm ON dvirArea.dvir_form_id=dvirForm._id) " +
                "INNER JOIN dvir_point dvirPoint " +
                "ON dvirPoint.area_id=dvirArea._id " +
                "WHERE " +
                "dvirArea.name=? AND " +
                "dvirPoint.name=? AND " +
                "dvirPoint.value IS NOT NULL AND " +
                "dvirPoint.timestamp<? AND " +
                "dvirForm.equipment_id=? AND " +
                "dvirForm.rest_state!=? " +
                "ORDER BY dvirPoint.timestamp DESC";

        // The timestamp column holds millis. A point added in the manage screen has no timestamp
        // yet, so every stored point counts as earlier.
        long before = currentPoint.getTimestamp() == null ? Long.MAX_VALUE : currentPoint.getTimestamp().getMillis();

        Cursor c = getResolver().query(DvirPoint2.CONTENT_JOINS_URI,
                null,
                rawSql,
                new String[] { areaName, currentPoint.getName(), String.valueOf(before), String.valueOf(equipmentId), RestState.DELETING.name() },
                null);

        return (DvirPoint) readFirstAndClose(c);
    }

    /**
     * The argument is matched against area_id, and points come back in ascending order_index.
     */
    public List<DvirPoint> getPointsForArea(long areaCreatedMillis) {
        Cursor c = getResolver().query(DvirPoint2.CONTENT_URI,
                null,
                "area_id = ?",
                new String[] { String.valueOf(areaCreatedMillis) },
                "order_index ASC");

        return readListAndClose(c);
    }

    /**
     * A positive server id is tried first; if that finds nothing, area id and name decide.
     * Example: a point with server id 0 in area 7 named "Brakes" matches the stored row of area 7
     * with that name.
     */
    DvirPoint findExistingPoint(DvirPoint point) {
        DvirPoint existing = null;

        if (point.getServerId() > 0) {
            existing = (DvirPoint) getByServerId(point.getServerId());
        }

        if (existing == null) {
            existing = findByAreaAndName(point.getDvirAreaId(), point.getName());
        }

        return existing;
    }

    /**
     * When several rows share the area and name, only the first returned is kept.
     */
    public DvirPoint findByAreaAndName(long areaId, String name) {
        final String selection = "area_id=? AND name=?";

        return (DvirPoint) readFirstAndClose(getResolver().query(getUri(), null, selection, new String[] { String.valueOf(areaId), name }, null));
    }

}
