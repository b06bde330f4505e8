/*
 * Converts driver daily log records between rows of the DriverDaily2 content provider table and
 * IDriverDaily model objects. The ModelAdapter overrides only cast the generic IModel and pass it
 * to readDaily, toValues, insertDaily or the batch-operation builders. Each daily also owns rows
 * in a separate fields table keyed by daily_id. Reading a daily runs one extra query for those
 * rows, and batch writes append the fields operations right after the daily's own operation.
 * insertDaily recovers from a unique-constraint collision by loading the row with the same user
 * and log date, copying its created time onto the new daily and updating that row instead.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.drivertraq.certify.VehiclesUsedUtil;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.exception.SqlException;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.EnumParser;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class DriverDailyAdapter extends ModelAdapter {

    private static final String TAG = DriverDailyAdapter.class.getSimpleName();
    private Context context;

    /**
     * Each of these overrides casts its argument, so passing a model that is not an IDriverDaily
     * fails with ClassCastException before any column is touched.
     */
    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((IDriverDaily) model);
    }

    @Override
    public void addInsertOperation(List ops, IModel item) {
        addDailyOperations(ops, (IDriverDaily) item);
    }

    @Override
    public void addUpdateOperation(List ops, IModel item,
            boolean dirtyFlag, boolean deletedFlag) {
        addDailyOperationsWithFlags(ops, (IDriverDaily) item, dirtyFlag, deletedFlag);
    }

    @Override
    public Uri insert2(IModel item) {
        return insertDaily((IDriverDaily) item);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readDaily(cursor);
    }

    public DriverDailyAdapter(Context context) {
        super(context, VtContract.DriverDaily2.CONTENT_URI, VtContract.DriverDaily2.COLUMNS);
        this.context = context;
    }

    /**
     * The cursor must already be positioned on a DriverDaily2 row. Nullable columns are applied
     * only when not NULL, so the model's own defaults remain for missing values.
     */
    public IDriverDaily readDaily(Cursor c) {

        DriverDaily daily = new DriverDaily();
        fillFromCursor(c, daily);

        if (!c.isNull(c.getColumnIndex("android_os_version"))) {
            daily.setAndroidOsVersion(c.getString(c.getColumnIndex("android_os_version")));
        }

        if (!c.isNull(c.getColumnIndex("android_software_version"))) {
            daily.setAndroidSoftwareVersion(c.getString(c.getColumnIndex("android_software_version")));
        }

        if (!c.isNull(c.getColumnIndex("can_off_duty_deferral"))) {
            daily.setCanOffDutyDeferral(new DateTime(c.getLong(c.getColumnIndex("can_off_duty_deferral"))));
        }

        // Cargo.valueOf has no fallback: a NULL or unrecognised cargo string throws, so this
        // column must always hold an exact constant name.
        daily.setCargo(Cargo.valueOf(c.getString(c.getColumnIndex("cargo"))));
        daily.setCarrier(c.getString(c.getColumnIndex("carrier")));
        daily.setCarrierUsDotNum(c.getString(c.getColumnIndex("carrier_us_dot_num")));
        daily.setCertified(c.getInt(c.getColumnIndex("certified")) != 0);

        if (!c.isNull(c.getColumnIndex("certify_timestamp"))) {
            daily.setCertifyTimestamp(new DateTime(c.getLong(c.getColumnIndex("certify_timestamp"))));
        }

        daily.setCoDriverName(c.getString(c.getColumnIndex("co_driver_name")));

        // Unlike cargo, the Canada cycle passes Can70hr7daysSouth to EnumParser as the fallback
        // argument, and the whole step is skipped when the column is NULL.
        if (!c.isNull(c.getColumnIndex("cycle_ca"))) {
            daily.setCanadaCycle(EnumParser.parseEnum(Cycle.class,
                    c.getString(c.getColumnIndex("cycle_ca")), Cycle.Can70hr7daysSouth));
        }

        // cycle_usa is read without a NULL check, so the startsWith call below requires this
        // column to be present.
        String usaCycleStr = c.getString(c.getColumnIndex("cycle_usa"));

        // If we see "Virgina" spell it correctly
        if (usaCycleStr.startsWith("Virgina")) {
            // substring(7) drops exactly the seven letters of the misspelled prefix, so a stored
            // "VirginaX" becomes "VirginiaX" before enum parsing.
            usaCycleStr = "Virginia" + usaCycleStr.substring(7);
        } else if (usaCycleStr.equals("Texas70Hr7days")) {
            usaCycleStr = "Texas70hr7days";
        }

        daily.setUsaCycle(EnumParser.parseEnum(Cycle.class, usaCycleStr, Cycle.US70hr8days));

        daily.setDriverEmail(c.getString(c.getColumnIndex("driver_email")));
        daily.setRemark(c.getString(c.getColumnIndex("driver_name")));
        daily.setDriverPhone(c.getString(c.getColumnIndex("driver_phone")));

        if (!c.isNull(c.getColumnIndex("exceptions"))) {
            daily.setExceptions(HosException.parseSet(c.getString(c.getColumnIndex("exceptions"))));
        }

        if (!c.isNull(c.getColumnIndex("exception_remarks"))) {
            daily.setExceptionRemarks(c.getString(c.getColumnIndex("exception_remarks")));
        }

        // The zone id is the string toValues writes with DateTimeZone.toString(). Joda's forID
        // throws for an unrecognised id.
        daily.setTimeZone(DateTimeZone.forID(c.getString(c.getColumnIndex("time_zone"))));
        daily.setHomeTerminalAddress(c.getString(c.getColumnIndex("home_terminal_address")));

        if (!c.isNull(c.getColumnIndex("ios_os_version"))) {
            daily.setIosOsVersion(c.getString(c.getColumnIndex("ios_os_version")));
        }

        if (!c.isNull(c.getColumnIndex("ios_software_version"))) {
            daily.setIosSoftwareVersion(c.getString(c.getColumnIndex("ios_software_version")));
        }

        // LocalDate.parse expects the ISO yyyy-MM-dd form that toValues writes with
        // LocalDate.toString().
        daily.setLogDate(LocalDate.parse(c.getString(c.getColumnIndex("log_date"))));
        daily.setManualLog(c.getInt(c.getColumnIndex("manual_log")) != 0);
        daily.setMainOfficeAddress(c.getString(c.getColumnIndex("main_office_address")));
        daily.setPdfToken(c.getString(c.getColumnIndex("pdf_token")));
        daily.setShippingDocsManifestNo(c.getString(c.getColumnIndex("shipping_docs_manifest_no")));
        daily.setShippingDocsShipperCommodity(c.getString(c.getColumnIndex("shipping_docs_shipper_commodity")));

        // The start time is stored as milliseconds since midnight. For example, 21600000 becomes
        // 06:00, the inverse of getMillisOfDay in toValues.
        daily.setStartTimeOfDay(LocalTime.fromMillisOfDay(
                        c.getLong(c.getColumnIndex("start_time_of_day")))
        );

        // Each duration column holds a millisecond count that is turned back into a Joda Duration.
        if (!c.isNull(c.getColumnIndex("total_driving_hours"))) {
            daily.setTotalDrivingHours(new Duration(c.getLong(c.getColumnIndex("total_driving_hours"))));
        }

        if (!c.isNull(c.getColumnIndex("total_on_duty_nd_hours"))) {
            daily.setTotalOnDutyNdHours(new Duration(c.getLong(c.getColumnIndex("total_on_duty_nd_hours"))));
        }

        if (!c.isNull(c.getColumnIndex("total_off_duty_hours"))) {
            daily.setTotalOffDutyHours(new Duration(c.getLong(c.getColumnIndex("total_off_duty_hours"))));
        }

        if (!c.isNull(c.getColumnIndex("total_sleeper_hours"))) {
            daily.setTotalSleeperHours(new Duration(c.getLong(c.getColumnIndex("total_sleeper_hours"))));
        }

        if (!c.isNull(c.getColumnIndex("total_waiting_well_site"))) {
            daily.setTotalWaitingWellSite(new Duration(c.getLong(c.getColumnIndex("total_waiting_well_site"))));
        }

        // The trailer and truck columns pass through wrapAsJsonArray before parsing, while
        // attached_trailers is parsed as stored.
        String wrappedVehicles = VehiclesUsedUtil.wrapAsJsonArray(c.getString(c.getColumnIndex("trailer")));
        daily.setTrailers(VehiclesUsedUtil.parseVehiclesUsed(wrappedVehicles));

        if (!c.isNull(c.getColumnIndex("attached_trailers"))) {
            daily.setAttachedTrailers(VehiclesUsedUtil.parseVehiclesUsed(c.getString(c.getColumnIndex("attached_trailers"))));
        }

        wrappedVehicles = VehiclesUsedUtil.wrapAsJsonArray(c.getString(c.getColumnIndex("truck")));
        daily.setTrucks(VehiclesUsedUtil.parseVehiclesUsed(wrappedVehicles));

        if (!c.isNull(c.getColumnIndex("use_gps_odometer"))) {
            daily.setUseGpsOdometer(c.getInt(c.getColumnIndex("use_gps_odometer")) != 0);
        }

        daily.setUserServerId(c.getLong(c.getColumnIndex("user_id")));
        daily.setUserName(c.getString(c.getColumnIndex("username")));

        // Read fields
        ContentResolver resolver = getResolver();
        // This depends on fillFromCursor having set the id, because the child rows are matched on
        // daily_id. It issues one extra query for every daily read.
        daily.setFields(FieldsTable.queryFields(resolver, VtContract.DriverDaily2.CONTENT_FIELD_URI,
                "daily_id", daily.getId()));

        return daily;
    }

    /**
     * Builds on baseValues and adds the daily's own columns. The stored forms of dates, times,
     * zones and lists are the ones readDaily parses back.
     */
    public ContentValues toValues(IDriverDaily daily) {

        ContentValues cv = baseValues(daily);

        putValue(cv, "android_os_version", daily.getLabel());
        putValue(cv, "android_software_version", daily.getTrailer());
        putValue(cv, "can_off_duty_deferral", daily.getDate());
        cv.put("cargo", daily.getCargo().name());
        cv.put("carrier", daily.getSignatureName());
        cv.put("carrier_us_dot_num", daily.getCarrierName());
        cv.put("certified", daily.isOffDuty() ? 1 : 0);
        putValue(cv, "certify_timestamp", daily.getStartDateTime());
        cv.put("co_driver_name", daily.getOriginator());
        cv.put("cycle_ca", daily.getCycle().name());
        cv.put("cycle_usa", daily.getHomeCycle().name());
        cv.put("driver_email", daily.getDriverName());
        cv.put("driver_name", daily.getRuleSet());
        cv.put("driver_phone", daily.getPlace());

        // A null or empty exception set is stored as SQL NULL, so readDaily skips the column and
        // leaves the model's default in place.
        if (daily.getExceptions() == null || daily.getExceptions().size() == 0) {
            cv.putNull("exceptions");
        } else {
            cv.put("exceptions", HosException.joinSet(daily.getExceptions()));
        }

        // TextUtils.isEmpty treats null and "" alike, so both are written as NULL rather than an
        // empty string.
        if (TextUtils.isEmpty(daily.getCoDriver())) {
            cv.putNull("exception_remarks");
        } else {
            cv.put("exception_remarks", daily.getCoDriver());
        }

        cv.put("time_zone", daily.getTimeZone().toString());
        cv.put("home_terminal_address", daily.getLabelText());
        putValue(cv, "ios_os_version", daily.getCarrier());
        putValue(cv, "ios_software_version", daily.getRestartLocation());
        cv.put("log_date", daily.getLocalDate().toString());
        cv.put("main_office_address", daily.getRestartCycle());
        cv.put("manual_log", daily.isEditable() ? 1 : 0);
        cv.put("pdf_token", daily.getStartLocation());
        cv.put("shipping_docs_manifest_no", daily.getVehicleId());
        cv.put("shipping_docs_shipper_commodity", daily.getEndLocation());
        cv.put("start_time_of_day", daily.getStartTime().getMillisOfDay());

        // All three lists are serialized to JSON through the same VehiclesUsedUtil helper whose
        // parser readDaily uses.
        String legacyNotesJson = VehiclesUsedUtil.toJson(daily.getLegacyNotes()),
                notesVehiclesJson = VehiclesUsedUtil.toJson(daily.getNotes()),
                remarksJson = VehiclesUsedUtil.toJson(daily.getRemarkList());
        cv.put("trailer", legacyNotesJson);
        cv.put("attached_trailers", notesVehiclesJson);
        cv.put("truck", remarksJson);

        cv.put("use_gps_odometer", daily.isCertified() ? 1 : 0);
        cv.put("user_id", daily.getOdometer());
        cv.put("username", daily.getSignature());

        putValue(cv, "total_driving_hours", daily.getDriveTime());
        putValue(cv, "total_on_duty_nd_hours", daily.getDutyTime());
        putValue(cv, "total_off_duty_hours", daily.getOffDutyTime());
        putValue(cv, "total_sleeper_hours", daily.getSleeperTime());
        putValue(cv, "total_waiting_well_site", daily.getRestBreakTime());

        return cv;
    }

    /**
     * Returns the new row's Uri, or null when a constraint collision was resolved by updating the
     * existing row, so callers must handle null.
     */
    public Uri insertDaily(IDriverDaily daily) {

        Uri result;

        try {
            result = super.insert2(daily);
        } catch (SqlException e) {
            // Only SQLiteConstraintException causes are recovered here; any other SqlException is
            // rethrown unchanged.
            if (e.getCause() instanceof SQLiteConstraintException) {
                Log.e(TAG, "Race condition reached between sync adapter and daily cache.", e);
                // Find the existing object and update its createdMillis
                IDriverDaily existing = findByUserAndDate(daily.getOdometer(), daily.getLocalDate());
                // Copying createdMillis from the existing row keeps its original creation time
                // when update2 overwrites the row with this daily's values.
                daily.setCreatedMillis(existing.getCreatedMillis());
                update2(daily);
                result = null;
            } else {
                throw e;
            }
        }

        return result;
    }

    /**
     * Matches on the user_id and log_date columns. The date is compared in its ISO string form,
     * and limit 1 yields at most one row.
     */
    public IDriverDaily findByUserAndDate(long userId, LocalDate date) {

        Cursor c = getResolver().query(VtContract.DriverDaily2.CONTENT_URI, null,
                "user_id=? and log_date=?",
                new String[]{ String.valueOf(userId), date.toString() },
                "log_date ASC limit 1");

        return (IDriverDaily) readFirstAndClose(c);
    }

    /**
     * The daily's update operation is queued before the fields replacement, so both are applied
     * within the same batch.
     */
    public void addDailyOperationsWithFlags(List<ContentProviderOperation> ops, IDriverDaily daily,
            boolean dirtyFlag, boolean deletedFlag) {

        // Add main entry
        super.addUpdateOperation(ops, daily, dirtyFlag, deletedFlag);

        // Add fields
        ContentResolver resolver = getResolver();
        FieldsTable.replaceFields(ops, resolver, VtContract.DriverDaily2.CONTENT_FIELD_URI,
                "daily_id", daily);
    }

    public void addDailyOperations(List<ContentProviderOperation> ops, IDriverDaily daily) {

        // Add main entry insert operation
        super.addInsertOperation(ops, daily);

        // Add fields
        int daily_index = ops.size() - 1;
        ContentResolver resolver = getResolver();
        FieldsTable.insertFields(ops, resolver, VtContract.DriverDaily2.CONTENT_FIELD_URI,
                "daily_id", daily, daily_index);
    }
}
