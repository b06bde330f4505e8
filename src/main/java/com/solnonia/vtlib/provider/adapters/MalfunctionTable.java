/*
 * Maps ELD malfunction and diagnostic rows to EldMalfunction objects and back, and answers
 * per-asset questions: find by type and begin time, list by type within a time range, and whether
 * any event of a set of types is still open. An event counts as open while end_timestamp is null.
 * Every lookup query here skips rows whose rest_state is DELETING; the update in
 * markVbusDisconnected does not. insertVbusConnected closes the latest open VbusConnected event at
 * the new start time and inserts the next one in a single batch. The open checks come in a
 * blocking form and an RxJava form that build the same where clause.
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
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class MalfunctionTable extends ModelAdapter {
    private static final String logTag = MalfunctionTable.class.getSimpleName();

    public MalfunctionTable(Context resolver) {
        super(resolver, VtContract.EldMalfunction2.CONTENT_URI, VtContract.EldMalfunction2.COLUMNS);
    }

    /**
     * @param c Pass a database cursor that is currently on a malfunction record.
     * @return returns a malfunction object
     */
    public EldMalfunction readMalfunction(Cursor c) {
        // Built through EldMalfunction.Builder rather than fillFromCursor, so each base column is
        // read here by hand.
        EldMalfunction.Builder b = new EldMalfunction.Builder();
        b.setId(c.getLong(c.getColumnIndex("_id")));
        // A null server_id is read as 0.
        if (c.isNull(c.getColumnIndex("server_id"))) {
            b.setServerId(0L);
        } else {
            b.setServerId(c.getLong(c.getColumnIndex("server_id")));
        }
        b.setLastChangedDate(new DateTime(c.getLong(c.getColumnIndex("last_mod_date"))));
        String restState = c.getString(c.getColumnIndex("rest_state"));
        // NONE is passed as the default for rest_state text that is missing or not recognised.
        b.setRestState(EnumParser.parseEnum(RestState.class, restState, RestState.NONE));
        int index = c.getColumnIndex("version_num");
        // getColumnIndex returns -1 when the cursor has no version_num column, so such cursors
        // still read and the builder keeps its own value.
        if (index >= 0) {
            b.setVersionNum(c.getLong(index));
        }
        b.setVehicleAssetId(c.getLong(c.getColumnIndex("asset_id")));
        b.setBeginTimestamp(new DateTime(c.getLong(c.getColumnIndex("begin_timestamp"))));
        // Nullable columns are set only when they hold a value. A null end_timestamp is what
        // leaves an event open.
        if (!c.isNull(c.getColumnIndex("description"))) {
            b.setDescription(c.getString(c.getColumnIndex("description")));
        }
        if (!c.isNull(c.getColumnIndex("driver_history_uuid"))) {
            String s = c.getString(c.getColumnIndex("driver_history_uuid"));
            // UUID.fromString throws IllegalArgumentException if the stored text is not a UUID.
            b.setDriverHistoryUuid(UUID.fromString(s));
        }
        if (!c.isNull(c.getColumnIndex("end_timestamp"))) {
            b.setEndTimestamp(new DateTime(c.getLong(c.getColumnIndex("end_timestamp"))));
        }
        if (!c.isNull(c.getColumnIndex("event_type"))) {
            String s = c.getString(c.getColumnIndex("event_type"));
            // ClearYM is the fallback passed for unrecognised event type text.
            b.setEventType(EnumParser.parseEnum(EventType.class, s, EventType.ClearYM));
        }
        b.setUserServerId(c.getLong(c.getColumnIndex("user_id")));
        return b.build();
    }

    public ContentValues malfunctionToValues(EldMalfunction m) {
        ContentValues cv = baseValues(m);
        cv.put("asset_id", m.getVehicleAssetId());
        cv.put("begin_timestamp", m.getBeginTimestamp().getMillis());
        putValue(cv, "description", m.getDescription());
        putValue(cv, "driver_history_uuid", m.getDriverHistoryUUID());
        putValue(cv, "end_timestamp", m.getEndTimestamp());
        putValue(cv, "event_type", m.getEventType());
        cv.put("user_id", m.getUserServerId());
        return cv;
    }

    public EldMalfunction findByTypeAndTime(long assetId, EventType type, DateTime dt) {
        String assetClause = "asset_id==?";
        String timeClause = "begin_timestamp==?";
        String typeClause = "event_type==?";
        String dirtyClause = "rest_state!=?";
        // The four clauses are joined with "and" and bound in order to the asset id, the begin
        // time in milliseconds, the type name and DELETING.
        String where = TextUtils.join(" and ", new String[] {assetClause, timeClause, typeClause, dirtyClause});
        String[] args = new String[]{String.valueOf(assetId), String.valueOf(dt.getMillis()), type.name(), RestState.DELETING.name()};
        // Only an exact begin time in milliseconds matches; when several rows match, the lowest
        // _id wins.
        return (EldMalfunction) readFirstAndClose(getResolver().query(VtContract.EldMalfunction2.CONTENT_URI, null, where, args, "_id ASC LIMIT 1"));
    }

    /**
     * A list of malfunction/diagnostic activities of the given type for the asset within the time period provided.
     * @param type the event type to look for
     * @param timePeriodStart - Only activities beginning at or after this
     * @param timePeriodEnd - Only activities ending before this, or still open
     * @param assetId - The asset the activities belong to
     * @return a list of malfunctions, latest first
     */
    public List<EldMalfunction> listByTypeAndRange(EventType type, DateTime timePeriodStart, DateTime timePeriodEnd, long assetId) {
        String assetClause = "asset_id==?";
        String typeClause = "event_type==?";
        String timeStartedClause = "begin_timestamp>=?";
        // An event still open counts as ending inside the range. For example, with start 1000 and
        // end 5000: a row from 1200 to 4000 matches, a row from 1200 with no end matches, and a
        // row beginning at 900 does not.
        String timeEndedClause = "(end_timestamp<? OR end_timestamp IS NULL)";
        String dirtyClause = "rest_state!=?";
        String where = TextUtils.join(" and ", new String[]{assetClause, typeClause, timeStartedClause, timeEndedClause, dirtyClause});
        String[] args = new String[]{String.valueOf(assetId), type.name(),
                String.valueOf(timePeriodStart.getMillis()), String.valueOf(timePeriodEnd.getMillis()), RestState.DELETING.name()};
        // Newest begin time first.
        Cursor c = getResolver().query(VtContract.EldMalfunction2.CONTENT_URI, null, where, args, "begin_timestamp DESC");
        return readListAndClose(c);
    }

    public Uri insertVbusConnected(EldMalfunction record, DateTime startTime, long userId, Long vehicleId) {
        // Only the latest VbusConnected for the vehicle by begin time is considered. If that one
        // is already closed, nothing is closed, even when an older one is still open.
        EldMalfunction openVbusConnected = findLatestByType(vehicleId, EventType.VbusConnected);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Close the previously open one if it's open.
        if (openVbusConnected != null) {
            if (openVbusConnected.getEndTimestamp() == null) {
                EldMalfunction.Builder b = new EldMalfunction.Builder(openVbusConnected);
                b.setEndTimestamp(startTime);
                // The earlier event is updated with its end set to the new start time, in the same
                // batch as the insert, so both apply together.
                addUpdateOperation(operations, b.build());
            }
        }
        // The copy gets the vehicle, start time and user. The caller's record itself receives only
        // the new row id below.
        EldMalfunction.Builder b = new EldMalfunction.Builder(record);
        b.setVehicleAssetId(vehicleId);
        b.setBeginTimestamp(startTime);
        b.setUserServerId(userId);
        addInsertOperation(operations, b.build());
        Uri uri = null;
        CrashLogger.logMessage(logTag, "VBUS Connected");
        try {
            ContentProviderResult[] results = getResolver().applyBatch(VtContract.AUTHORITY, operations);
            // The insert was added last, so the last result is taken as its result, and the last
            // path segment of its uri is the new row id.
            ContentProviderResult primaryResult = results[results.length - 1];
            uri = primaryResult.uri;
            record.setId(Long.parseLong(uri.getLastPathSegment()));
        } catch (RemoteException | OperationApplicationException e) {
            // On failure the error is only logged, null is returned and the record's id is left
            // unchanged.
            Log.e(logTag, "Error inserting record", e);
        }
        return uri;
    }

    public int markVbusDisconnected() {
        ContentValues cv = new ContentValues();
        // Every matching row gets the same end time, the current clock.
        cv.put("end_timestamp", DateTime.now().getMillis());
        String eventRep = "in ('" + EventType.VbusConnected +  "','" + EventType.VbusConnected +  "')";
        String eventClause = "event_type" + " " + eventRep;
        String historyUUIDClause = "end_timestamp IS NULL";
        // No asset, user or rest_state filter is applied, so matching open rows are closed for
        // every vehicle at once. The where clause has no ? marks, hence the null args; the return
        // value is the count of rows updated.
        String where = TextUtils.join(" and ", new String[]{eventClause, historyUUIDClause});
        CrashLogger.logMessage(logTag, "VBUS Disconnected");
        return getResolver().update(VtContract.EldMalfunction2.CONTENT_URI, cv, where, null);
    }

    /** Is there a malfunction that is open for the asset? */
    public boolean hasOpenMalfunction(long assetId) {
        // The seven malfunction types are joined into an IN list written into the SQL text. The
        // asset id and DELETING are bound through args, in the order of the remaining ? marks.
        String[] eventTypeClauses = {EventType.MalPower.toString(), EventType.MalSync.toString(), EventType.MalTime.toString(),
                EventType.MalPos.toString(), EventType.MalRecord.toString(), EventType.MalTransfer.toString(), EventType.MalOther.toString()};
        String eventRep = "in ('" + TextUtils.join("','", eventTypeClauses) + "')";
        String eventClause = "event_type" + " " + eventRep;
        String assetClause = "asset_id==?";
        String dirtyClause = "rest_state!=?";
        String openClause = "end_timestamp IS NULL";
        String where = TextUtils.join(" and ", new String[] { eventClause, assetClause, dirtyClause, openClause });
        String[] args = new String[]{String.valueOf(assetId), RestState.DELETING.name()};
        Cursor c = getResolver().query(VtContract.EldMalfunction2.CONTENT_URI, null, where, args, "_id ASC LIMIT 1");
        // Only existence matters; LIMIT 1 limits the read to one row.
        return readFirstAndClose(c) != null;
    }

    public io.reactivex.Observable<Boolean> hasOpenMalfunctionAsync(long assetId) {
        String[] eventTypeClauses = {EventType.MalPower.toString(), EventType.MalSync.toString(), EventType.MalTime.toString(),
                EventType.MalPos.toString(), EventType.MalRecord.toString(), EventType.MalTransfer.toString(), EventType.MalOther.toString()};
        String eventRep = "in ('" + TextUtils.join("','", eventTypeClauses) + "')";
        String eventClause = "event_type" + " " + eventRep;
        String assetClause = "asset_id==?";
        String dirtyClause = "rest_state!=?";
        String openClause = "end_timestamp IS NULL";
        String where = TextUtils.join(" and ", new String[] { eventClause, assetClause, dirtyClause, openClause });
        String[] args = new String[]{String.valueOf(assetId), RestState.DELETING.name()};
        // Same query as hasOpenMalfunction. It runs on the io scheduler only when subscribed and
        // emits a single Boolean. The where clause and args are built at call time and captured by
        // the lambda.
        return io.reactivex.Observable.fromCallable(() -> readFirstAndClose(getResolver().query(VtContract.EldMalfunction2.CONTENT_URI, null, where, args, "_id ASC LIMIT 1")) != null).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public io.reactivex.Observable<Boolean> hasOpenDiagnosticAsync(long userId, long assetId) {
        String[] eventTypeClauses = { EventType.DiagPower.toString(), EventType.DiagSync.toString(),
                EventType.DiagMissing.toString(), EventType.DiagTransfer.toString(), EventType.DiagUnidentified.toString(), EventType.DiagOther.toString() };
        String eventRep = "in ('" + TextUtils.join("','", eventTypeClauses) + "')";
        String eventClause = "event_type" + " " + eventRep;
        // Unidentified diagnostics match whatever the user id, so one opened under any user on
        // this asset counts for every user.
        String userClause = "(user_id==? OR event_type=='" + EventType.DiagUnidentified + "')";
        String assetClause = "asset_id==?";
        String dirtyClause = "rest_state!=?";
        String openClause = "end_timestamp IS NULL";
        String where = TextUtils.join(" and ", new String[] { eventClause, userClause, assetClause, dirtyClause, openClause });
        // The three args bind in order to user_id, asset_id and rest_state; the DiagUnidentified
        // literal is written into the text and is not bound.
        String[] args = new String[]{String.valueOf(userId), String.valueOf(assetId), RestState.DELETING.name()};
        return io.reactivex.Observable.fromCallable(() -> readFirstAndClose(getResolver().query(VtContract.EldMalfunction2.CONTENT_URI, null, where, args, "_id ASC LIMIT 1")) != null).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public boolean hasOpenDiagnostic(long userId, long assetId) {
        String[] eventTypeClauses = { EventType.DiagPower.toString(), EventType.DiagSync.toString(),
                EventType.DiagMissing.toString(), EventType.DiagTransfer.toString(), EventType.DiagUnidentified.toString(), EventType.DiagOther.toString() };
        String eventRep = "in ('" + TextUtils.join("','", eventTypeClauses) + "')";
        String eventClause = "event_type" + " " + eventRep;
        String userClause = "(user_id==? OR event_type=='" + EventType.DiagUnidentified + "')";
        String assetClause = "asset_id==?";
        String dirtyClause = "rest_state!=?";
        String openClause = "end_timestamp IS NULL";
        String where = TextUtils.join(" and ", new String[] { eventClause, userClause, assetClause, dirtyClause, openClause });
        String[] args = new String[]{String.valueOf(userId), String.valueOf(assetId), RestState.DELETING.name()};
        // Blocking form of hasOpenDiagnosticAsync, with the same clause and the same result.
        Cursor c = getResolver().query(VtContract.EldMalfunction2.CONTENT_URI, null, where, args, "_id ASC LIMIT 1");
        return readFirstAndClose(c) != null;
    }

    public List<EldMalfunction> listOpenByTypes(long assetId, EventType... types) {
        // Builds, for example, in ('MalPower','MalSync') from each type's name(). At least one
        // type is required, since types[0] is read unconditionally and an empty array throws.
        String eventRep = "in ('" + types[0].name() + "'";
        for (int i = 1; i < types.length; i++) {
            eventRep += ",'" + types[i].name() + "'";
        }
        eventRep += ")";
        String eventClause = "event_type" + " " + eventRep;
        String[] whereClauses = {eventClause, "asset_id==?", "rest_state!=?", "end_timestamp IS NULL"};
        String where = TextUtils.join(" and ", whereClauses);
        String[] args = new String[]{String.valueOf(assetId), RestState.DELETING.name()};
        // Open events of the given types, oldest inserted first.
        Cursor c = getResolver().query(VtContract.EldMalfunction2.CONTENT_URI, null, where, args, "_id ASC");
        return readListAndClose(c);
    }

    public EldMalfunction findLatestByType(long vehicleId, EventType type) {
        String typeClause = "event_type==?";
        String assetClause = "asset_id==?";
        String dirtyClause = "rest_state!=?";
        String where = TextUtils.join(" and ", new String[] {typeClause, assetClause, dirtyClause});
        String[] args = new String[]{type.name(), String.valueOf(vehicleId), RestState.DELETING.name()};
        // Open and closed rows both qualify; the one with the highest begin time is returned.
        Cursor c = getResolver().query(VtContract.EldMalfunction2.CONTENT_URI, null, where, args, "begin_timestamp DESC LIMIT 1");
        return (EldMalfunction) readFirstAndClose(c);
    }

    public boolean hasOpenByType(long vehicleId, EventType type) {
        String typeClause = "event_type==?";
        String assetClause = "asset_id==?";
        String dirtyClause = "rest_state!=?";
        String openClause = "end_timestamp IS NULL";
        String where = TextUtils.join(" and ", new String[] {typeClause, assetClause, dirtyClause, openClause});
        String[] args = new String[]{type.name(), String.valueOf(vehicleId), RestState.DELETING.name()};
        // Same filter as findLatestByType plus the open clause; only whether a row exists is
        // returned.
        Cursor c = getResolver().query(VtContract.EldMalfunction2.CONTENT_URI, null, where, args, "begin_timestamp DESC Limit 1");
        return readFirstAndClose(c) != null;
    }

    @Override
    public IModel fromCursor(Cursor c) {
        return readMalfunction(c);
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return malfunctionToValues((EldMalfunction) model);
    }
}
