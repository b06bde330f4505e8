/*
 * Maps check-in/check-out records between model objects and provider rows, and runs the lookups a
 * work order needs. Times are stored as epoch milliseconds. The queries treat a check_out of zero
 * as a record that is still open. Each query hands its cursor to inherited helpers that read it
 * and close it.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.model.impl.WorkOrderCheckInOut;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

import org.joda.time.DateTime;

public class WorkOrderCheckInOutProvider extends ModelAdapter<WorkOrderCheckInOut> {

    @Override
    public ContentValues toContentValues(WorkOrderCheckInOut model) {
        ContentValues values = new ContentValues();

        // Both times are written as epoch milliseconds. A record that has not been checked out is
        // expected to carry 0 here, which is what the open-record queries match.
        values.put("check_in", model.getCheckInTime().getMillis());
        values.put("check_out", model.getCheckOutTime().getMillis());
        values.put("workorder_id", model.getWorkOrderId());
        values.put("user_email", model.getUserEmail());

        return values;
    }

    public WorkOrderCheckInOutProvider(Context context) {
        super(context, VtContract.WorkOrderCheckInOuts.CONTENT_URI, VtContract.WorkOrderCheckInOuts.COLUMNS);
    }

    @Override
    public WorkOrderCheckInOut fromCursor(Cursor c) {
        WorkOrderCheckInOut model = new WorkOrderCheckInOut();

        // toContentValues leaves _id out, so a record's id is only known once its row is read
        // back.
        model.setId(c.getLong(c.getColumnIndex("_id")));
        model.setCheckInTime(new DateTime(c.getLong(c.getColumnIndex("check_in"))));
        model.setCheckOutTime(new DateTime(c.getLong(c.getColumnIndex("check_out"))));
        model.setUserEmail(c.getString(c.getColumnIndex("user_email")));
        model.setWorkOrderId(c.getLong(c.getColumnIndex("workorder_id")));

        return model;
    }

    public List<WorkOrderCheckInOut> findAllByWorkOrder(WorkOrder workOrder) {
        String where = "workorder_id=?";
        String[] args = {String.valueOf(workOrder.getId())};
        String sort = "check_in ASC";

        Cursor c = getResolver().query(VtContract.WorkOrderCheckInOuts.CONTENT_URI, null, where, args, sort);
        return readListAndClose(c);
    }

    public WorkOrderCheckInOut findOpenByWorkOrder(WorkOrder workOrder) {
        // An open record has started (check_in > 0) but not ended (check_out = 0). Ordering by
        // check_in ascending puts the earliest open one first when several exist.
        String where = "workorder_id = ? AND check_in > 0 AND check_out = 0";
        String[] args = {String.valueOf(workOrder.getId())};

        Cursor c = getResolver().query(VtContract.WorkOrderCheckInOuts.CONTENT_URI, null, where, args, "check_in ASC");
        return (WorkOrderCheckInOut) readFirstAndClose(c);
    }

    /**
     * Looks for any open check-in across all work orders, not just one. With no sort order, which
     * open row comes first depends on the provider's default order.
     */
    public WorkOrderCheckInOut loadAuthority() {
        String where = "check_in > ? AND check_out = ?";
        String[] args = {"0", "0"};

        Cursor c = getResolver().query(VtContract.WorkOrderCheckInOuts.CONTENT_URI, null, where, args, null);
        return (WorkOrderCheckInOut) readFirstAndClose(c);
    }
}
