/*
 * Maps driver history records between IDriverHistory objects and rows of the DriverHistory2
 * content provider table, and runs the table's filtered queries. readHistory turns a cursor row
 * into a DriverHistory and writeValues turns a record into ContentValues; the ModelAdapter
 * overrides route the generic adapter calls to these two methods. Every finder builds a selection
 * of clauses joined with " and ", binds its arguments in the same order as the ? placeholders, and
 * hands the cursor to a base-class helper that reads it and closes it. Every finder excludes rows
 * whose rest_state is DELETING or whose deleted_at is set.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class DriverHistoryTable extends ModelAdapter {

    @Override
    public ContentValues toContentValues(IModel model) {
        // The cast throws ClassCastException if any model other than an IDriverHistory is passed
        // in.
        return writeValues((IDriverHistory)model);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readHistory(cursor);
    }

    public DriverHistoryTable(Context context) {
        // The content URI and column list go to ModelAdapter, which supplies getUri, getResolver
        // and the read/close helpers used below.
        super(context, VtContract.DriverHistory2.CONTENT_URI, VtContract.DriverHistory2.COLUMNS);
    }

    /**
     * Builds a record from the cursor's current row, so the caller must have moved the cursor to a
     * valid position. Each column is found by name; a column that is not in the projection gives
     * index -1.
     */
    public IDriverHistory readHistory(Cursor cursor) {
        IDriverHistory history = new DriverHistory();
        // Base-class columns are filled first and the table-specific columns below are then set on
        // top of them.
        fillFromCursor(cursor, history);

        // Nullable columns are checked with isNull before reading, so the setter is skipped and
        // the record keeps its default. Unguarded columns are read directly.
        if (!cursor.isNull(cursor.getColumnIndex("auto_event_end_timestamp"))) {
            history.setEventDateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("auto_event_end_timestamp"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("asset_id"))) {
            history.setVehicleId(cursor.getLong(cursor.getColumnIndex("asset_id")));
        }
        history.setEventCode(cursor.getInt(cursor.getColumnIndex("certification_count")));
        if (!cursor.isNull(cursor.getColumnIndex("certification_date"))) {
            history.setLocalDate(LocalDate.parse(cursor.getString(cursor.getColumnIndex("certification_date"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("co_driver_user_ids"))) {
            // The stored form is a comma-joined list, so "12,34" becomes [12, 34]. Any entry that
            // is not a plain long makes Long.parseLong throw NumberFormatException and aborts the
            // whole row.
            String[] idsStr = cursor.getString(cursor.getColumnIndex("co_driver_user_ids")).split(",");
            List<Long> ids = new ArrayList<>(idsStr.length);
            for (String idStr : idsStr) {
                ids.add(Long.parseLong(idStr));
            }
            history.setAssetIds(ids);
        }
        if (!cursor.isNull(cursor.getColumnIndex("co_driver_usernames"))) {
            // Names are split on every comma, so a name that itself contains a comma comes back as
            // two entries.
            String[] usernames = cursor.getString(cursor.getColumnIndex("co_driver_usernames")).split(",");
            history.setNotes(new ArrayList<>(Arrays.asList(usernames)));
        }
        history.setSegment(cursor.getInt(cursor.getColumnIndex("data_check")));
        history.setEdited(cursor.getInt(cursor.getColumnIndex("diagnostic_indicator")) != 0);
        history.setLatitude(cursor.getDouble(cursor.getColumnIndex("distance_last_gps_km")));
        if (!cursor.isNull(cursor.getColumnIndex("edit_reason_code"))) {
            history.setCarrierName(cursor.getString(cursor.getColumnIndex("edit_reason_code")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("engine_hours"))) {
            history.setDuration(new Duration(cursor.getLong(cursor.getColumnIndex("engine_hours"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("event_sequence_identifier"))) {
            history.setOwnerId(cursor.getLong(cursor.getColumnIndex("event_sequence_identifier")));
        }
        // event_time is read without a null check and is wrapped as epoch milliseconds.
        history.setEndDateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("event_time"))));
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant, and the
        // row then fails to load. The optional enum columns below go through EnumParser instead.
        history.setEventType(EventType.valueOf(cursor.getString(cursor.getColumnIndex("event_type"))));

        if (!cursor.isNull(cursor.getColumnIndex("ifta_state"))) {
            history.setIftaState(EnumParser.parseEnum(IftaState.class, cursor.getString(cursor.getColumnIndex("ifta_state")), null));
        }
        if (!cursor.isNull(cursor.getColumnIndex("gps_source"))) {
            history.setGpsSource(EnumParser.parseEnum(GpsSource.class, cursor.getString(cursor.getColumnIndex("gps_source")), null));
        }
        history.setLocationName(cursor.getString(cursor.getColumnIndex("location")));
        if (!cursor.isNull(cursor.getColumnIndex("latitude"))) {
            history.setLongitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("longitude"))) {
            history.setAccuracy(cursor.getDouble(cursor.getColumnIndex("longitude")));
        }
        history.setDeleted(cursor.getInt(cursor.getColumnIndex("malfunction_indicator")) != 0);
        history.setVehicleName(cursor.getString(cursor.getColumnIndex("note")));
        history.setSpeed(cursor.getDouble(cursor.getColumnIndex("odometer_km")));
        if (!cursor.isNull(cursor.getColumnIndex("odometer_source"))) {
            history.setOdometerSource(EnumParser.parseEnum(OdometerSource.class, cursor.getString(cursor.getColumnIndex("odometer_source")), null));
        }
        // These three columns pass a concrete constant as the third argument to EnumParser, where
        // the optional enum columns above pass null.
        history.setRecordOrigin(EnumParser.parseEnum(RecordOrigin.class, cursor.getString(cursor.getColumnIndex("record_origin")), RecordOrigin.Driver));
        history.setRecordStatus(EnumParser.parseEnum(RecordStatus.class, cursor.getString(cursor.getColumnIndex("record_status")), RecordStatus.Active));
        history.setRegulationMode(EnumParser.parseEnum(RegulationMode.class, cursor.getString(cursor.getColumnIndex("regulation_mode")), RegulationMode.AOBRD));
        if (!cursor.isNull(cursor.getColumnIndex("related_uuid"))) {
            // UUID.fromString throws IllegalArgumentException if the stored text is not in UUID
            // form.
            history.setUuid(UUID.fromString(cursor.getString(cursor.getColumnIndex("related_uuid"))));
        }
        history.setAnnotationText(cursor.getString(cursor.getColumnIndex("shipping_docs_manifest_no")));
        history.setLocationCode(cursor.getString(cursor.getColumnIndex("trailer_numbers")));
        history.setRecordSequence(cursor.getLong(cursor.getColumnIndex("user_id")));
        history.setRecordNote(cursor.getString(cursor.getColumnIndex("username")));
        history.setAnnotation(cursor.getString(cursor.getColumnIndex("vin")));
        history.setLegacyFlag(cursor.getInt(cursor.getColumnIndex("use_cycle_reset")) != 0);
        if (!cursor.isNull(cursor.getColumnIndex("change_requested_by"))) {
            history.setParentId(cursor.getLong(cursor.getColumnIndex("change_requested_by")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("change_requested_by_name"))) {
            history.setDriverName(cursor.getString(cursor.getColumnIndex("change_requested_by_name")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("deleted_at"))) {
            history.setCreatedAt(new DateTime(cursor.getLong(cursor.getColumnIndex("deleted_at"))));
        }
        history.setSynced(cursor.getInt(cursor.getColumnIndex("driver_edit")) != 0);
        if (!cursor.isNull(cursor.getColumnIndex("uuid"))) {
            history.setParentUuid(UUID.fromString(cursor.getString(cursor.getColumnIndex("uuid"))));
        }
        // valid_begin_time is read unguarded, unlike valid_end_time just below.
        history.setUpdatedAt(new DateTime(cursor.getLong(cursor.getColumnIndex("valid_begin_time"))));
        if (!cursor.isNull(cursor.getColumnIndex("valid_end_time"))) {
            history.setSyncedAt(new DateTime(cursor.getLong(cursor.getColumnIndex("valid_end_time"))));
        }
        return history;
    }

    /**
     * Starts from the base-class values and adds every table-specific column. For an update, a key
     * left out of the result leaves the stored column as it is, while putNull clears it.
     */
    public ContentValues writeValues(IDriverHistory history) {
        ContentValues values = this.baseValues(history);

        putValue(values, "auto_event_end_timestamp", history.getAutoEventEndTimestamp());
        putValue(values, "asset_id", history.getOwnerId());
        values.put("certification_count", history.getEventCode());
        putValue(values, "certification_date", history.getLocalDate());
        // Null or empty lists are stored as SQL NULL, so an update clears whatever ids were
        // stored before. An empty list therefore never reaches the read side as an empty string.
        if (history.getAssetIds() != null && history.getAssetIds().size() > 0) {
            // TextUtils.join uses each element's toString, so [12, 34] is stored as "12,34", which
            // is the form readHistory splits again.
            values.put("co_driver_user_ids", TextUtils.join(",", history.getAssetIds()));
        } else {
            values.putNull("co_driver_user_ids");
        }
        if (history.getNotes() != null && history.getNotes().size() > 0) {
            values.put("co_driver_usernames", TextUtils.join(",", history.getNotes()));
        } else {
            values.putNull("co_driver_usernames");
        }
        values.put("data_check", history.getSegment());
        // A Boolean put into ContentValues is stored by SQLite as 1 or 0, which matches the != 0
        // test on the read side.
        values.put("diagnostic_indicator", history.isSynced());
        values.put("distance_last_gps_km", history.getSpeed());
        values.put("edit_reason_code", history.getLocationName());
        putValue(values, "engine_hours", history.getDuration());
        putValue(values, "event_sequence_identifier", history.getParentId());
        // getUpdatedAt, getEventType, getRecordOrigin, getRecordStatus and getRegulationMode are
        // dereferenced without checks, so a null in any of them throws NullPointerException here.
        values.put("event_time", history.getUpdatedAt().getMillis());
        values.put("event_type", history.getEventType().name());
        putValue(values, "ifta_state", history.getIftaState());
        putValue(values, "gps_source", history.getGpsSource());
        values.put("location", history.getCarrier());
        // A NaN coordinate is written as SQL NULL rather than as a number, and readHistory's
        // isNull guard then skips that column.
        if (Double.isNaN(history.getLatitude())) {
            values.putNull("latitude");
        } else {
            values.put("latitude", history.getLatitude());
        }
        if (Double.isNaN(history.getLongitude())) {
            values.putNull("longitude");
        } else {
            values.put("longitude", history.getLongitude());
        }
        values.put("malfunction_indicator", history.isDeleted());
        values.put("note", history.getDriverName());
        values.put("odometer_km", history.getAccuracy());
        putValue(values, "odometer_source", history.getOdometerSource());
        values.put("record_origin", history.getRecordOrigin().name());
        values.put("record_status", history.getRecordStatus().name());
        values.put("regulation_mode", history.getRegulationMode().name());
        putValue(values, "related_uuid", history.getParentUuid());
        values.put("shipping_docs_manifest_no", history.getLocationText());
        values.put("trailer_numbers", history.getRecordNote());
        values.put("user_id", history.getSequenceId());
        values.put("username", history.getLocationCode());
        values.put("vin", history.getVehicleName());
        values.put("use_cycle_reset", history.isLegacyFlag() ? 1 : 0);
        putValue(values, "change_requested_by", history.getRecordId());
        putValue(values, "change_requested_by_name", history.getAnnotation());
        putValue(values, "deleted_at", history.getStartTime());
        values.put("driver_edit", history.isEdited() ? 1 : 0);
        putValue(values, "uuid", history.getUuid());
        // Only written when an end time exists. On an update a null end time leaves the stored
        // valid_begin_time unchanged instead of clearing it.
        if (history.getEndTime() != null) {
            values.put("valid_begin_time", history.getEndTime().getMillis());
        }
        putValue(values, "valid_end_time", history.getTimestamp());
        return values;
    }

    @Override
    public List<IDriverHistory> getAllForUser(long userId) {
        // The argument order must follow the placeholder order: rest_state first, then user_id.
        String[] selectionArgs = new String[] {
            RestState.DELETING.name(), String.valueOf(userId)
        };
        // A null projection returns all columns, so readHistory can find each column by name.
        Cursor cursor = getResolver().query(
            VtContract.DriverHistory2.CONTENT_URI,
            null,
            "rest_state!=? AND user_id==? AND deleted_at is null",
            selectionArgs,
            null
        );
        return readListAndClose(cursor);
    }

    public List<IDriverHistory> findDrivingOrOnDuty(long assetId, SessionManager sessionManager) {
        // The user comes from the primary session rather than from a parameter;
        // countDrivingOrOnDuty takes the user id as an argument instead.
        long userId = sessionManager.getPrimarySession().getUser().getUserId();
        // The event types are written into the SQL as quoted literals made from the enum names.
        // Only the clauses with ? consume selectionArgs, four in all.
        String[] selection = new String[] {
            "event_type in ('" + EventType.Driving + "','" +
                EventType.OnDuty + "')",
            "asset_id==?",
            "rest_state!=?",
            "user_id==?",
            "record_status==?",
            "valid_end_time is null",
            "deleted_at is null"
        };
        // Bound in placeholder order: asset_id, rest_state, user_id, record_status. Reordering
        // either array changes which column each value is compared with.
        String[] selectionArgs = new String[] {
            String.valueOf(assetId),
            RestState.DELETING.name(),
            String.valueOf(userId),
            RecordStatus.Active.name()
        };
        Cursor cursor = getResolver().query(
            VtContract.DriverHistory2.CONTENT_URI,
            null,
            TextUtils.join(" and ", selection),
            selectionArgs,
            null
        );
        return readListAndClose(cursor);
    }

    /**
     * Uses the same filter as findDrivingOrOnDuty but counts matching rows in SQL instead of
     * loading them.
     */
    public int countDrivingOrOnDuty(long userId, long assetId) {
        String[] selection = new String[] {
            "event_type in ('" + EventType.Driving + "','" +
                EventType.OnDuty + "')",
            "asset_id==?",
            "rest_state!=?",
            "user_id==?",
            "record_status==?",
            "valid_end_time is null",
            "deleted_at is null"
        };
        String[] selectionArgs = new String[] {
            String.valueOf(assetId),
            RestState.DELETING.name(),
            String.valueOf(userId),
            RecordStatus.Active.name()
        };
        int count = 0;
        // The count(*) projection makes the provider return a single aggregate row, so column 0
        // holds the count.
        Cursor cursor = getResolver().query(
            getUri(),
            new String[] {"count(*) as count"},
            TextUtils.join(" and ", selection),
            selectionArgs,
            null
        );
        // A null cursor from the resolver yields a count of 0.
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the newest active record for the user, across all event types and assets.
     */
    public IDriverHistory findLatestActive(long userId) {
        String[] selection = new String[] {
            "record_status==?",
            "rest_state!=?",
            "user_id==?",
            "deleted_at is null"
        };
        String[] selectionArgs = new String[] {
            RecordStatus.Active.name(),
            RestState.DELETING.name(),
            String.valueOf(userId)
        };
        Cursor cursor = getResolver().query(
            VtContract.DriverHistory2.CONTENT_URI,
            null,
            TextUtils.join(" and ", selection),
            selectionArgs,
            "event_time DESC LIMIT 1"
        );
        return (IDriverHistory) readFirstAndClose(cursor);
    }

    /**
     * Limited to the five duty-status event types and to rows with no valid_end_time. Unlike
     * findLatestActive, it does not filter on record_status.
     */
    public IDriverHistory findLatestStatusEvent(long userId, long assetId) {
        String[] selection = new String[] {
            "event_type in ('" + EventType.OffDuty + "','" +
                EventType.Sleeper + "','" +
                EventType.Driving + "','" +
                EventType.OnDuty + "','" +
                EventType.WaitingAtSite + "')",
            "asset_id==?",
            "rest_state!=?",
            "user_id==?",
            "valid_end_time is null",
            "deleted_at is null"
        };
        String[] selectionArgs = new String[] {
            String.valueOf(assetId),
            RestState.DELETING.name(),
            String.valueOf(userId)
        };
        Cursor cursor = getResolver().query(
            VtContract.DriverHistory2.CONTENT_URI,
            null,
            TextUtils.join(" and ", selection),
            selectionArgs,
            "event_time DESC LIMIT 1"
        );
        return (IDriverHistory) readFirstAndClose(cursor);
    }

    /**
     * uuid must be non-null, because uuid.toString() is called when the arguments are built.
     */
    public IDriverHistory findByUuid(long userId, UUID uuid) {
        String[] selection = new String[] {
            "rest_state!=?",
            "user_id==?",
            "uuid" + "==?",
            "deleted_at IS NULL"
        };
        String[] selectionArgs = new String[] {
            RestState.DELETING.name(),
            String.valueOf(userId),
            uuid.toString()
        };
        Cursor cursor = getResolver().query(
            VtContract.DriverHistory2.CONTENT_URI,
            null,
            TextUtils.join(" and ", selection),
            selectionArgs,
            "valid_begin_time" + " DESC LIMIT 1"
        );
        return (IDriverHistory) readFirstAndClose(cursor);
    }

    /**
     * Returns the user's records whose status is InactiveChangeRequested, oldest event first.
     */
    public List<IDriverHistory> findPendingChangeRequests(long userId) {
        String[] selection = new String[] {
            "record_status==?",
            "rest_state!=?",
            "user_id==?",
            "deleted_at IS NULL"
        };
        String[] selectionArgs = new String[] {
            RecordStatus.InactiveChangeRequested.name(),
            RestState.DELETING.name(),
            String.valueOf(userId)
        };
        Cursor cursor = getResolver().query(
            getUri(),
            null,
            TextUtils.join(" and ", selection),
            selectionArgs,
            "event_time ASC, valid_begin_time ASC, valid_end_time is null ASC, valid_end_time ASC"
        );
        return readListAndClose(cursor);
    }

    /**
     * The range is half-open: startTime is included and endTime is excluded, so [0, 1000) matches
     * event_time 0 but not 1000.
     */
    public List<IDriverHistory> findForAssetsInRange(long userId, Long[] assetIds, DateTime startTime, DateTime endTime) {
        String[] selection = new String[] {
            "asset_id in (" + TextUtils.join(",", assetIds) + ")",
            "user_id==?",
            "rest_state!=?",
            "event_time>=?",
            "event_time<?",
            "deleted_at is null"
        };
        String[] selectionArgs = new String[] {
            String.valueOf(userId),
            RestState.DELETING.name(),
            String.valueOf(startTime.getMillis()),
            String.valueOf(endTime.getMillis())
        };
        Cursor cursor = getResolver().query(
            VtContract.DriverHistory2.CONTENT_URI,
            null,
            TextUtils.join(" and ", selection),
            selectionArgs,
            null
        );
        return readListAndClose(cursor);
    }

    /**
     * Has no user filter, so it returns the newest power on/off event from any driver of the asset
     * that still has no valid_end_time.
     */
    public IDriverHistory findLatestPowerEvent(long assetId) {
        String[] selection = new String[] {
            "event_type in ('" + EventType.PowerOff + "','" +
                EventType.PowerOffRP + "','" +
                EventType.PowerOn + "','" +
                EventType.PowerOnRP + "')",
            "asset_id==?",
            "rest_state!=?",
            "valid_end_time is null",
            "deleted_at is null"
        };
        String[] selectionArgs = new String[] {
            String.valueOf(assetId),
            RestState.DELETING.name()
        };
        Cursor cursor = getResolver().query(
            getUri(),
            null,
            TextUtils.join(" and ", selection),
            selectionArgs,
            "event_time DESC LIMIT 1"
        );
        return (IDriverHistory) readFirstAndClose(cursor);
    }

    /**
     * Like findForAssetsInRange but for one asset and with no user filter. Rows are grouped by
     * user and ordered in time within each user.
     */
    public List<IDriverHistory> findForAssetInRange(long assetId, DateTime startTime, DateTime endTime) {
        String[] selection = new String[] {
            "asset_id==?",
            "event_time>=?",
            "event_time<?",
            "rest_state!=?",
            "deleted_at is null"
        };
        String[] selectionArgs = new String[] {
            String.valueOf(assetId),
            String.valueOf(startTime.getMillis()),
            String.valueOf(endTime.getMillis()),
            RestState.DELETING.name()
        };
        Cursor cursor = getResolver().query(
            getUri(),
            null,
            TextUtils.join(" and ", selection),
            selectionArgs,
            "user_id ASC, event_time ASC, valid_begin_time ASC, valid_end_time is null ASC, valid_end_time ASC"
        );
        return readListAndClose(cursor);
    }

    @Override
    public int deleteById(long id) {
        // Delegates to ModelAdapter unchanged.
        return super.deleteById(id);
    }
}
