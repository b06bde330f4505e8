/*
 * Maps driver calc rows to IDriverCalc objects and back, and drives sync state changes for them.
 * cursorToCalc collects ids, three nullable reset timestamps and violations JSON into a
 * Calc.Builder. It wraps the built Calc in a DriverCalc and lets fillFromCursor add the base
 * fields. deleteCalc and markDirty set a RestState, persist it through the inherited update or
 * save, then ask the SyncRequestManager for an incremental driver calc sync for the given session.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.IDriverCalc;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Calc;
import com.solnonia.vtlib.model.impl.DriverCalc;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.ViolationsJson;

import org.joda.time.DateTime;
import org.json.JSONException;

public class DriverCalcTable extends ModelAdapter {

    private final String TAG = DriverCalcTable.class.getSimpleName();
    /**
     * Supplied by the constructor and used after each state change to request a sync.
     */
    private final SyncRequestManager syncRequester;

    public IDriverCalc cursorToCalc(Cursor cursor) {
        long driverHistoryId = cursor.getLong(cursor.getColumnIndex("driver_history_id"));
        long userId = cursor.getLong(cursor.getColumnIndex("user_id"));

        // A NULL timestamp column yields a null DateTime passed to the builder; otherwise the
        // value is epoch milliseconds.
        DateTime breakResetTimestamp = null;
        if (!cursor.isNull(cursor.getColumnIndex("break_reset_timestamp"))) {
            long milliseconds = cursor.getLong(cursor.getColumnIndex("break_reset_timestamp"));
            breakResetTimestamp = new DateTime(milliseconds);
        }

        DateTime cycleResetTimestamp = null;
        if (!cursor.isNull(cursor.getColumnIndex("cycle_reset_timestamp"))) {
            long milliseconds = cursor.getLong(cursor.getColumnIndex("cycle_reset_timestamp"));
            cycleResetTimestamp = new DateTime(milliseconds);
        }

        DateTime shiftResetTimestamp = null;
        if (!cursor.isNull(cursor.getColumnIndex("shift_reset_timestamp"))) {
            long milliseconds = cursor.getLong(cursor.getColumnIndex("shift_reset_timestamp"));
            shiftResetTimestamp = new DateTime(milliseconds);
        }

        Calc.Builder builder = new Calc.Builder()
                .setDriverHistoryId(driverHistoryId)
                .setBreakResetTimestamp(breakResetTimestamp)
                .setCycleResetTimestamp(cycleResetTimestamp)
                .setShiftResetTimestamp(shiftResetTimestamp)
                .setUserId(userId);

        try {
            String violationsStr = cursor.getString(cursor.getColumnIndex("violations"));
            builder.setViolations(ViolationsJson.INSTANCE.parseViolations(violationsStr));
        } catch (JSONException e) {
            Log.e(TAG, "DriverViolations json parse error", e);
        }

        Calc calc = (Calc) builder.build();
        IDriverCalc driverCalc = new DriverCalc(calc);

        // fillFromCursor runs on the wrapper, not on the Calc, so the base columns land on the
        // DriverCalc that is returned.
        return (IDriverCalc) fillFromCursor(cursor, driverCalc);
    }

    public ContentValues calcToValues(IDriverCalc item) {
        ContentValues values = baseValues(item);
        // Each column takes its value from the getter called on its line; cursorToCalc reads these
        // same column names, so changes must keep both directions in step.
        putValue(values, "break_reset_timestamp", item.getStartTime());
        putValue(values, "cycle_reset_timestamp", item.getEndTime());
        putValue(values, "shift_reset_timestamp", item.getLimitTime());
        values.put("driver_history_id", item.getDrivingMillis());
        values.put("user_id", item.getOnDutyMillis());

        try {
            String json = ViolationsJson.INSTANCE.toJson(item.getViolations());
            values.put("violations", json);
        } catch (JSONException e) {
            Log.e(TAG, "DriverViolations json serialize error", e);
        }

        return values;
    }

    public IDriverCalc findByHistoryId(long historyId) {
        String where = "driver_history_id=?";
        String[] args = {String.valueOf(historyId)};
        Cursor c = getResolver().query(VtContract.DriverCalcs.CONTENT_URI, null, where, args, null);

        // These assertions run only when assertions are enabled, and expect at most one calc per
        // history id.
        assert c != null;
        assert c.getCount() <= 1;

        return (IDriverCalc) readFirstAndClose(c);
    }

    /**
     * The row is not removed here; it is marked DELETING and updated so that the following sync
     * can act on it.
     */
    public void deleteCalc(IDriverCalc item, IUserSession session) {
        item.setRestState(RestState.DELETING);
        update(item);
        syncRequester.requestDriverCalcSync(RequestType.INCREMENTAL_SYNC, session);
    }

    public void markDirty(IDriverCalc item, IUserSession session) {
        item.setRestState(RestState.DIRTY);
        // Unlike deleteCalc, this persists through save rather than update.
        save(item);
        syncRequester.requestDriverCalcSync(RequestType.INCREMENTAL_SYNC, session);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return cursorToCalc(cursor);
    }

    @Override
    public ContentValues toContentValues(IModel item) {
        return calcToValues((IDriverCalc)item);
    }

    public DriverCalcTable(Context context, SyncRequestManager syncRequester) {
        super(context, VtContract.DriverCalcs.CONTENT_URI, VtContract.DriverCalcs.COLUMNS);
        this.syncRequester = syncRequester;
    }
}
