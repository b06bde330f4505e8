/*
 * Stores work orders through the content provider and keeps their dependent data in step: media
 * rows through the aux adapter and custom field rows through FieldsTable. Reading a row builds the
 * model from the base columns plus its own, then runs further queries for media and fields keyed
 * by the row id. Insert and update queue the work-order operation first, then append child
 * operations that refer back to it by its position in the batch. Deletes look up the stored
 * signature path and remove that file before deleting the row.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.VtContract;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class WorkOrderProvider extends ModelAdapter<WorkOrder> {

    /**
     * Shared media adapter, used both to load a work order's media on read and to queue media sync
     * operations on write.
     */
    private final WorkOrderAuxProvider auxProvider;

    public WorkOrderProvider(Context context, WorkOrderAuxProvider auxProvider) {
		super(context, VtContract.WorkOrders.CONTENT_URI, VtContract.WorkOrders.COLUMNS);
        this.auxProvider = auxProvider;
    }

	@Override
	public ContentValues toContentValues(WorkOrder model) {
		// Starts from the columns common to all models, then adds the work-order columns. Every
		// DateTime is written as epoch milliseconds.
		ContentValues values = baseValues(model);

		values.put("actual_start_time", model.getActualStartTime().getMillis());
		values.put("actual_stop_time", model.getActualStopTime().getMillis());
		values.put("comment", model.getComment());
		values.put("complete_time", model.getCompletedTime().getMillis());
		values.put("description", model.getDescription());
		values.put("jobsite_id", model.getJobSiteId());
		values.put("requested_start_time", model.getRequestedStartTime().getMillis());

		// A missing signature is written as SQL NULL, so the column stays empty rather than
		// holding a string.
		if (model.getSignatureFilename() == null) {
			values.putNull("signature_filename");
		} else {
			values.put("signature_filename", model.getSignatureFilename());
		}

		values.put("total_time_worked", model.getTotalTimeWorked().getMillis());

		// user_id may be NULL. The per-user queries below match with user_id=?, so an order with
		// no user never appears in them.
		if (model.getUserServerId() == null) {
			values.putNull("user_id");
		} else {
			values.put("user_id", model.getUserServerId());
		}

		values.put("view_timestamp", model.getViewTimestamp().getMillis());

		return values;
	}

	@Override
	public WorkOrder fromCursor(Cursor c) {
		WorkOrder model = new WorkOrder();
		fillFromCursor(c, model);

		model.setActualStartTime(new DateTime(c.getLong(c.getColumnIndex("actual_start_time"))));
		model.setActualStopTime(new DateTime(c.getLong(c.getColumnIndex("actual_stop_time"))));
		model.setComment(c.getString(c.getColumnIndex("comment")));
		model.setCompletedTime(new DateTime(c.getLong(c.getColumnIndex("complete_time"))));
		model.setDescription(c.getString(c.getColumnIndex("description")));
		model.setJobSiteId(c.getLong(c.getColumnIndex("jobsite_id")));
		model.setRequestedStartTime(new DateTime(c.getLong(c.getColumnIndex("requested_start_time"))));

		String filename = c.getString(c.getColumnIndex("signature_filename"));
		// A null or empty filename leaves the model's signature unset, so an empty string read
		// back behaves like no signature.
		if (!TextUtils.isEmpty(filename)) {
			model.setSignatureFilename(filename);
		}

		model.setTotalTimeWorked(new Duration(c.getLong(c.getColumnIndex("total_time_worked"))));

		// Checking for NULL first keeps an unassigned user unset on the model instead of reading a
		// number from the empty column.
		if (!c.isNull(c.getColumnIndex("user_id"))) {
			model.setUserServerId(c.getLong(c.getColumnIndex("user_id")));
		}

		model.setViewTimestamp(new DateTime(c.getLong(c.getColumnIndex("view_timestamp"))));
        // Media and fields each cost one extra query per work order, keyed by the id read above.
        // Reading a list of N orders therefore runs about 2N further queries.
        model.setMedia(auxProvider.getAllByReference(model.getId()));
		model.setFields(FieldsTable.queryFields(getResolver(), VtContract.WorkOrders.CONTENT_FIELD_URI, "workorder_id", model.getId()));
		return model;
	}

    public List<WorkOrder> findCompletedByUser(long userId) {
        String[] args = {String.valueOf(userId), RestState.DELETING.name()};
        // Completed means a nonzero complete_time. Rows whose rest_state is DELETING are hidden
        // even though they still exist locally.
        String where = "user_id=? and rest_state!=? and complete_time>0";

        Cursor c = getResolver().query(VtContract.WorkOrders.CONTENT_URI, null, where, args, null);

        return readListAndClose(c);
    }

    public List<WorkOrder> findPendingByUser(long userId) {
		String[] args = {String.valueOf(userId), RestState.DELETING.name()};
		// Uses the same filter as findCompletedByUser, except that complete_time must be exactly
		// 0. The two queries split a user's orders on whether complete_time is 0.
		String where = "user_id=? and rest_state!=? and complete_time=0";

		Cursor c = getResolver().query(VtContract.WorkOrders.CONTENT_URI, null, where, args, null);

		return readListAndClose(c);
    }

    @Override
    public void addUpdateOperation(List<ContentProviderOperation> ops, WorkOrder model, boolean setDraftRestState, boolean setDeleteRestState) {
        super.addUpdateOperation(ops, model, setDraftRestState, setDeleteRestState);
        // Position of the work-order operation the superclass just appended. Child operations use
        // it as a back-reference, so nothing may be added to ops between the super call and this
        // line.
        int idx = ops.size() - 1;

        // Field rows are replaced as a set. Unlike the insert path, no operation index is passed
        // here.
        FieldsTable.replaceFields(ops, getResolver(), VtContract.WorkOrders.CONTENT_FIELD_URI, "workorder_id", model);
        auxProvider.syncMedia(ops, model.getMedia(), model.getId(), idx);
    }

    @Override
    public void addInsertOperation(List<ContentProviderOperation> ops, WorkOrder model) {
        super.addInsertOperation(ops, model);
        int idx = ops.size() - 1;

        // idx is passed so the field and media operations can refer to the work-order insert,
        // whose row id is not known until the batch runs.
        FieldsTable.insertFields(ops, getResolver(), VtContract.WorkOrders.CONTENT_FIELD_URI, "workorder_id", model, idx);
        auxProvider.syncMedia(ops, model.getMedia(), model.getId(), idx);
    }

    @Override
    public int deleteById(long id) {
        // The path is read before the row is deleted, because afterwards nothing records where the
        // signature file was.
        String filename = findSignatureFilenameById(id);
        deleteFile(filename);
        return super.deleteById(id);
    }

    @Override
    public int deleteByServerId(long serverId) {
        String filename = findSignatureFilenameByServerId(serverId);
        deleteFile(filename);
        return super.deleteByServerId(serverId);
    }

    /**
     * Returns true only when a path was given, the file existed and deletion succeeded. Both
     * delete methods ignore the result, so a failed file removal does not stop the row delete.
     */
    private boolean deleteFile(String filename) {
        if (filename != null) {
            File file = new File(filename);
            if (file.exists()) {
                return file.delete();
            }
        }

        return false;
    }

    public String findSignatureFilenameById(long id) {
        return findSignatureFilename(id, "_id");
    }

    public String findSignatureFilenameByServerId(long serverId) {
        return findSignatureFilename(serverId, "server_id");
    }

    /**
     * The column name goes into the SQL text directly, while the value is bound as an argument;
     * the shown callers pass only _id or server_id. Returns the first matching row's
     * signature_filename, or null when no row matches.
     */
    public String findSignatureFilename(long value, String column) {
        String where = column + "=?";
        String[] args = {String.valueOf(value)};

        Cursor c = getResolver().query(VtContract.WorkOrders.CONTENT_URI, new String[] {"signature_filename"}, where, args, null);
        String filename = null;

        if (c.moveToFirst()) {
            filename = c.getString(0);
        }

        c.close();

        return filename;
    }
}
