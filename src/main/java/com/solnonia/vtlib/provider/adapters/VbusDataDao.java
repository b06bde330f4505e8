/*
 * Maps vehicle bus data rows to and from VbusData objects, together with the child field rows
 * stored under a separate field URI keyed by vbus_data_id. vbusFromCursor reads each nullable
 * sensor column and then loads the record's fields. The insert and update overrides first add the
 * base ContentProviderOperation and then append the field operations to the same list, so parent
 * and child rows travel in one batch. The two dirty-record queries narrow ModelAdapter's sync
 * selection to rows that have an asset_id, optionally for a single user.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

import org.joda.time.DateTime;

public class VbusDataDao extends ModelAdapter {

    public VbusDataDao(Context context) {
        super(context, VtContract.VbusData2.CONTENT_URI, VtContract.VbusData2.COLUMNS);
    }

    // -------------------------------------------------------------------------
    // public ... methods
    // -------------------------------------------------------------------------

    public VbusData vbusFromCursor(Cursor c) {
        VbusData data = new VbusData();
        // Base columns are filled first. Each sensor column after this is read only when it is not
        // null, so a null column leaves the model's field at its default rather than 0 or false.
        fillFromCursor(c, data);

        if (!c.isNull(c.getColumnIndex("asset_id")))
            data.setAssetId(Long.valueOf(c.getLong(c.getColumnIndex("asset_id"))));

        if (!c.isNull(c.getColumnIndex("driver_history_id")))
            data.setDriverHistoryId(Long.valueOf(c.getLong(c.getColumnIndex("driver_history_id"))));

        if (!c.isNull(c.getColumnIndex("battery_voltage")))
            data.setBatteryVoltage(Double.valueOf(c.getDouble(c.getColumnIndex("battery_voltage"))));

        if (!c.isNull(c.getColumnIndex("engine_speed_rpm")))
            data.setEngineSpeedRpm(Double.valueOf(c.getDouble(c.getColumnIndex("engine_speed_rpm"))));

        if (!c.isNull(c.getColumnIndex("engine_coolant_temp")))
            data.setEngineCoolantTemp(Double.valueOf(c.getDouble(c.getColumnIndex("engine_coolant_temp"))));

        if (!c.isNull(c.getColumnIndex("engine_oil_pressure")))
            data.setEngineOilPressure(Double.valueOf(c.getDouble(c.getColumnIndex("engine_oil_pressure"))));

        if (!c.isNull(c.getColumnIndex("engine_total_hours")))
            data.setEngineTotalHours(Double.valueOf(c.getDouble(c.getColumnIndex("engine_total_hours"))));

        if (!c.isNull(c.getColumnIndex("fuel_economy")))
            data.setFuelEconomy(Double.valueOf(c.getDouble(c.getColumnIndex("fuel_economy"))));

        if (!c.isNull(c.getColumnIndex("fuel_total_used")))
            data.setFuelTotalUsed(Double.valueOf(c.getDouble(c.getColumnIndex("fuel_total_used"))));

        if (!c.isNull(c.getColumnIndex("fuel_rate")))
            data.setFuelRate(Double.valueOf(c.getDouble(c.getColumnIndex("fuel_rate"))));

        if (!c.isNull(c.getColumnIndex("high_res_odometer")))
            data.setHighResOdometer(Double.valueOf(c.getDouble(c.getColumnIndex("high_res_odometer"))));

        // Ignition is true for any positive stored value, so 2 reads as on.
        if (!c.isNull(c.getColumnIndex("ignition")))
            data.setIgnition(Boolean.valueOf(c.getInt(c.getColumnIndex("ignition")) > 0));

        if (!c.isNull(c.getColumnIndex("latitude")))
            data.setLatitude(Double.valueOf(c.getDouble(c.getColumnIndex("latitude"))));

        if (!c.isNull(c.getColumnIndex("longitude")))
            data.setLongitude(Double.valueOf(c.getDouble(c.getColumnIndex("longitude"))));

        if (!c.isNull(c.getColumnIndex("odometer")))
            data.setOdometer(Double.valueOf(c.getDouble(c.getColumnIndex("odometer"))));

        // The parking brake is kept as an integer state, not collapsed to a boolean like ignition
        // and pto_status.
        if (!c.isNull(c.getColumnIndex("parking_brake")))
            data.setParkingBrake(Integer.valueOf(c.getInt(c.getColumnIndex("parking_brake"))));

        if (!c.isNull(c.getColumnIndex("pto_status")))
            data.setPtoStatus(Boolean.valueOf(c.getInt(c.getColumnIndex("pto_status")) > 0));

        // Unlike ignition and pto_status, the seat belt is true only for exactly 1. A stored 2
        // gives ignition true but seat belt false.
        if (!c.isNull(c.getColumnIndex("seat_belt")))
            data.setSeatBelt(Boolean.valueOf(c.getInt(c.getColumnIndex("seat_belt")) == 1));

        if (!c.isNull(c.getColumnIndex("throttle")))
            data.setThrottle(Double.valueOf(c.getDouble(c.getColumnIndex("throttle"))));

        // The timestamp is stored as epoch milliseconds and rebuilt into a DateTime.
        if (!c.isNull(c.getColumnIndex("timestamp")))
            data.setTimestamp(new DateTime(c.getLong(c.getColumnIndex("timestamp"))));

        if (!c.isNull(c.getColumnIndex("trans_current_gear")))
            data.setTransCurrentGear(Integer.valueOf(c.getInt(c.getColumnIndex("trans_current_gear"))));

        if (!c.isNull(c.getColumnIndex("trip_odometer")))
            data.setTripOdometer(Double.valueOf(c.getDouble(c.getColumnIndex("trip_odometer"))));

        // The user id is passed as a primitive long, while the other numeric columns are boxed
        // before being set.
        if (!c.isNull(c.getColumnIndex("user_id")))
            data.setUserId(c.getLong(c.getColumnIndex("user_id")));

        if (!c.isNull(c.getColumnIndex("vehicle_speed")))
            data.setVehicleSpeed(Double.valueOf(c.getDouble(c.getColumnIndex("vehicle_speed"))));

        if (!c.isNull(c.getColumnIndex("vin")))
            data.setVin(c.getString(c.getColumnIndex("vin")));

        // The child field rows are loaded by matching vbus_data_id against this record's id, as
        // read from the cursor by the base fill above.
        data.setFields(
            FieldsTable.queryFields(
                getResolver(),
                VtContract.VbusData2.CONTENT_FIELD_URI,
                "vbus_data_id",
                data.getId()
            )
        );

        return data;
    }

    public ContentValues vbusToValues(VbusData m) {
        // Every column goes through putValue on top of the base values, including the nullable
        // sensor readings.
        ContentValues values = baseValues(m);
        putValue(values, "asset_id", m.getAssetId());
        putValue(values, "battery_voltage", m.getBatteryVoltage());
        putValue(values, "driver_history_id", m.getDriverHistoryId());
        putValue(values, "engine_coolant_temp", m.getEngineCoolantTemp());
        putValue(values, "engine_oil_pressure", m.getEngineOilPressure());
        putValue(values, "engine_speed_rpm", m.getEngineSpeedRpm());
        putValue(values, "engine_total_hours", m.getEngineTotalHours());
        putValue(values, "fuel_economy", m.getFuelEconomy());
        putValue(values, "fuel_rate", m.getFuelRate());
        putValue(values, "fuel_total_used", m.getFuelTotalUsed());
        putValue(values, "high_res_odometer", m.getHighResOdometer());
        putValue(values, "ignition", m.getIgnition());
        putValue(values, "latitude", m.getLatitude());
        putValue(values, "longitude", m.getLongitude());
        putValue(values, "odometer", m.getOdometer());
        putValue(values, "parking_brake", m.getParkingBrake());
        putValue(values, "pto_status", m.getPtoStatus());
        putValue(values, "seat_belt", m.getSeatBelt());
        // Unlike the Mileage adapter, which stores getMillis(), the DateTime object itself is
        // handed to putValue here.
        putValue(values, "timestamp", m.getTimestamp());
        putValue(values, "throttle", m.getThrottle());
        putValue(values, "trip_odometer", m.getTripOdometer());
        putValue(values, "trans_current_gear", m.getTransCurrentGear());
        // The primitive user id is boxed so that it goes through the same putValue call as the
        // other columns.
        putValue(values, "user_id", Long.valueOf(m.getUserId()));
        putValue(values, "vehicle_speed", m.getVehicleSpeed());
        putValue(values, "vin", m.getVin());
        return values;
    }

    @Override
    public void addUpdateOperation(List operations, IModel model, boolean forSync, boolean lockForUpdate) {
        // A model that is not a VbusData fails here with a ClassCastException.
        addVbusUpdateOperation(operations, (VbusData) model, forSync, lockForUpdate);
    }

    public void addVbusUpdateOperation(List<ContentProviderOperation> operations, VbusData vbusData, boolean forSync, boolean lockForUpdate) {
        // The base update operation goes into the list first, and the operations that replace the
        // field rows are appended after it.
        super.addUpdateOperation(operations, vbusData, forSync, lockForUpdate);

        FieldsTable.replaceFields(
            operations,
            getResolver(),
            VtContract.VbusData2.CONTENT_FIELD_URI,
            "vbus_data_id",
            vbusData
        );
    }

    @Override
    public void addInsertOperation(List operations, IModel model) {
        // A model that is not a VbusData fails here with a ClassCastException.
        addVbusInsertOperation(operations, (VbusData) model);
    }

    public void addVbusInsertOperation(List<ContentProviderOperation> operations, VbusData vbusData) {
        super.addInsertOperation(operations, vbusData);
        // position of the insert operation just added
        int insertOperationId = operations.size() - 1;

        FieldsTable.insertFields(
            operations,
            getResolver(),
            VtContract.VbusData2.CONTENT_FIELD_URI,
            "vbus_data_id",
            vbusData,
            insertOperationId
        );
    }

    // Dirty records without a server id, limited to those that have an asset.
    @Override
    public List<VbusData> getNewDirtyRecords(Long userId) {
        // The single placeholder is bound to DIRTY.
        String[] selectionArgs = new String[]{RestState.DIRTY.name()};
        String selection;
        // The user filter is added only when a user id is given and the table has a user_id
        // column. For example, userId 42 appends "user_id=42" to the selection. Otherwise rows for
        // all users are returned.
        if ((userId != null) && (hasColumns(new String[]{"user_id"}))) {
            selection = "server_id is null and rest_state in (?) and asset_id is not null and " + "user_id=" + userId;
        } else {
            selection = "server_id is null and rest_state in (?) and asset_id is not null";
        }
        // Ascending _id returns the oldest local rows first.
        String sortOrder = "_id ASC";
        Cursor cursor = getResolver().query(getUri(), null, selection, selectionArgs, sortOrder);
        return readListAndClose(cursor);
    }

    // Dirty records that already have a server id, limited to those that have an asset.
    @Override
    public List<VbusData> getDirtyRecords(Long userId) {
        String[] selectionArgs = new String[]{RestState.DIRTY.name()};
        String selection;
        if ((userId != null) && (hasColumns(new String[]{"user_id"}))) {
            // This has the same shape as the new-records query, except that it requires a
            // server_id, so it selects rows already known to the server.
            selection = "server_id is not null " + " and rest_state in (?) and asset_id is not " + "null and user_id=" + userId;
        } else {
            selection = "server_id is not null " + " and rest_state in (?) and asset_id is not " + "null";
        }
        // With no direction given, SQL sorts ascending by default, so this is also oldest _id
        // first.
        String sortOrder = "_id";
        Cursor cursor = getResolver().query(getUri(), null, selection, selectionArgs, sortOrder);
        return readListAndClose(cursor);
    }

    @Override
    public ContentValues toContentValues(IModel input) {
        // A model that is not a VbusData fails here with a ClassCastException.
        return vbusToValues((VbusData) input);
    }

    @Override
    public IModel fromCursor(Cursor input) {
        return vbusFromCursor(input);
    }

}
