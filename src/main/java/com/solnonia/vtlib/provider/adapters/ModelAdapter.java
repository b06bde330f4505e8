/*
 * Links model objects to one content-provider table. Subclasses supply the per-table mapping in
 * fromCursor and toContentValues, building on fillFromCursor and baseValues for the shared columns
 * _id, server_id, last_mod_date, rest_state and, where present, version_num. Reads turn resolver
 * cursors into models through readFirst and readList, whose AndClose variants also close the
 * cursor. Writes are built as ContentProviderOperations by addInsertOperation and
 * addUpdateOperation and run as one batch against VtContract.AUTHORITY, so subclass overrides can
 * append related operations to the same batch. getCreatedMillis serves as the _id,
 * getUpdatedMillis as server_id and getDeletedMillis as version_num.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * The column set is what hasColumns checks optional columns against (user_id, rest_state,
 * version_num), so one class serves tables with and without them.
 */
public abstract class ModelAdapter<T extends IModel> {

    /**
     * The log tag is taken from the runtime subclass, so errors from insert2 and update2 name the
     * concrete adapter.
     */
    private final String tag = getClass().getSimpleName();
    private final ContentResolver resolver;
    private final Uri uri;
    private final Set<String> columns;


    public ModelAdapter(Context ctx, Uri uri, Set<String> columns) {
        this.resolver = ctx.getContentResolver();
        this.uri = uri;
        this.columns = columns;
    }

    /**
     * Builds, without running, a delete of the row with this _id. MediaAdapter.syncMedia appends
     * these operations to its batch.
     */
    protected static ContentProviderOperation deleteOperation(Uri uri, long id) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
        builder.withSelection(
                "_id = ?",
                new String[] {Long.toString(id)}
        );

        return builder.build();
    }

    public abstract T fromCursor(Cursor c);

    public abstract ContentValues toContentValues(T model);

    public ContentResolver getResolver() {
        return resolver;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * A null projection means all columns and passes. Otherwise every requested name must be in
     * the table's column set, so an empty array also passes.
     */
    public boolean hasColumns(String[] projection) {
        if (projection == null) return true;

        Set<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
        return columns.containsAll(requestedColumns);
    }

    /**
     * Returns null when no row has that id.
     */
    public T getById(long id) {
        Cursor cursor = resolver.query(uri,
                null,
                "_ID =?",
                new String[] { String.valueOf(id) },
                null);
        return readFirstAndClose(cursor);
    }

    public Uri insert2(T model) {
        final List<ContentProviderOperation> ops = new ArrayList<>();
        addInsertOperation(ops, model);
        Uri result = null;

        try {
            final ContentProviderResult[] results = getResolver().applyBatch(VtContract.AUTHORITY, (ArrayList<ContentProviderOperation>) ops);
            // Subclasses that override addInsertOperation add their extra operations after the
            // model's own insert, so results[0] is the model's row. The last segment of the new
            // row's URI is its _id, and it is written back through setCreatedMillis. On a failed
            // batch the model is left unchanged and null is returned.
            result = results[0].uri;
            model.setCreatedMillis(Long.parseLong(result.getLastPathSegment()));
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(tag, "Error inserting record", e);
        }
        return result;
    }

    public int deleteById(long id) {
        return getResolver().delete(uri,
                "_id = ?",
                new String[] { String.valueOf(id) });
    }

    public int deleteByServerId(long serverId) {
        return getResolver().delete(uri,
                "server_id = ?",
                new String[] { String.valueOf(serverId) });
    }

    /**
     * Tables without a user_id column are left alone and report 0 rows deleted.
     */
    public int deleteByUserId(long userId) {
        if (hasColumns(new String[] { "user_id" })) {
            return getResolver().delete(uri,
                    "user_id = ?",
                    new String[] { Long.toString(userId) });
        } else {
            return 0;
        }
    }

    /**
     * On tables with version_num, the default addUpdateOperation adds a version check. A row whose
     * version changed since the model was read then matches nothing, and this returns 0. Batch
     * errors are logged and also give 0.
     */
    public int update2(T model) {
        final List<ContentProviderOperation> ops = new ArrayList<>();
        addUpdateOperation(ops, model);
        int rowsUpdated = 0;

        try {
            final ContentProviderResult[] results = getResolver().applyBatch(VtContract.AUTHORITY, (ArrayList<ContentProviderOperation>) ops);
            rowsUpdated = results[0].count;
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(tag, "Error updating record", e);
        }

        return rowsUpdated;
    }

    // getById, insert2 and update2 under the names the fleet screens call them by.

    public T findById(long id) {
        return getById(id);
    }

    public Uri insert(T model) {
        return insert2(model);
    }

    public int update(T model) {
        return update2(model);
    }

    public boolean save(T model) {
        boolean result = false;

        // A positive created value means the row exists, so it is updated. Otherwise the row is
        // inserted, and success means insert2 wrote an id back. Example: a new model with 0 that
        // is inserted as row 42 ends holding 42 and returns true. An update rejected by the
        // version check returns false.
        if (model.getCreatedMillis() > 0) {
            int rows = update2(model);
            result = rows > 0;
        } else {
            insert2(model);
            result = model.getCreatedMillis() > 0;
        }

        return result;
    }

    /**
     * A null cursor gives null, not an empty list. An empty cursor gives an empty list, because
     * moveToFirst leaves it after the last row. The walk starts at the first row whatever the
     * cursor's position was, and the cursor is not closed here.
     */
    public List<T> readList(Cursor cursor) {
        List<T> result;

        if (cursor == null) {
            result = null;
        } else {
            result = new ArrayList<>();

            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                T model = fromCursor(cursor);
                result.add(model);
            }
        }

        return result;
    }

    public List<T> readListAndClose(Cursor cursor) {
        try {
            return readList(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Gives null for a null or empty cursor. Only the first row is mapped.
     */
    public T readFirst(Cursor cursor) {
        T result = null;

        if (cursor != null && cursor.moveToFirst()) {
            result = fromCursor(cursor);
        }

        return result;
    }

    public T readFirstAndClose(Cursor cursor) {
        try {
            return readFirst(cursor);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Where the table has rest_state, rows marked DELETING are left out of the result.
     */
    public List<T> getAll() {
        String selection = null;
        String[] selectionArgs = null;

        if (hasColumns(new String[] { "rest_state" })) {
            selection = "rest_state!=?";
            selectionArgs = new String[] { RestState.DELETING.name() };
        }

        Cursor cursor = resolver.query(uri,
                null,
                selection,
                selectionArgs,
                null);
        return readListAndClose(cursor);
    }

    /**
     * Without a user_id column the user filter cannot apply, and every row from getAll comes back.
     * With it, DELETING rows are also hidden when rest_state exists.
     */
    public List<T> getAllForUser(long userId) {
        List<T> result;

        if (hasColumns(new String[]{"user_id"})) {
            boolean hasRestState = hasColumns(new String[]{"rest_state"});
            Cursor cursor = resolver.query(uri,
                    null,
                    hasRestState ? "user_id=? and rest_state!=?" : "user_id=?",
                    hasRestState ? new String[]{String.valueOf(userId), RestState.DELETING.name()} : new String[]{String.valueOf(userId)},
                    null
            );
            result = readListAndClose(cursor);
        } else {
            result = getAll();
        }

        return result;
    }


    public T getByServerId(long serverId) {
        Cursor cursor = resolver.query(uri,
                null,
                "server_id=?",
                new String[] { String.valueOf(serverId) },
                null);
        return readFirstAndClose(cursor);
    }

    public int saveRestState(T model) {
        return setRestState(model.getCreatedMillis(), model.getRestState());
    }

    /**
     * Writes only rest_state on the row with this _id and keeps its other columns as stored.
     * Returns the resolver's count of updated rows, which is 0 when no row has that id.
     */
    public int setRestState(long id, RestState restState) {
        final ContentValues values = new ContentValues();
        values.put("rest_state", restState.name());

        return resolver.update(uri,
                values,
                "_id=?",
                new String[] { String.valueOf(id) }
        );
    }

    /**
     * Selects DIRTY rows that already have a server_id, ordered by _id. A null userId, or a table
     * without user_id, gives the rows of all users.
     */
    public List<T> getDirtyRecords(Long userId) {
        String selection = "server_id is not null  and rest_state in (?)";
        String orderBy;

        if (userId != null && hasColumns(new String[] { "user_id" })) {
            selection += " and user_id=" + userId;
            orderBy = "_id";
        }else {
            orderBy = "_id";
        }

        String[] selectionArgs = new String[] { RestState.DIRTY.name() };

        Cursor cursor = resolver.query(uri,
                null,
                selection,
                selectionArgs,
                orderBy);

        return readListAndClose(cursor);
    }

    /**
     * Selects rows marked DELETING in ascending _id order, limited to one user as in
     * getDirtyRecords.
     */
    public List<T> getDeletingRecords(Long userId) {
        String selection = "rest_state = ?";
        String orderBy = "_id ASC";

        if (userId != null && hasColumns(new String[] { "user_id" })) {
            selection += " and user_id=" + userId;
        }


        String[] selectionArgs = new String[] { RestState.DELETING.name() };

        Cursor cursor = resolver.query(uri,
                null,
                selection,
                selectionArgs,
                orderBy);

        return readListAndClose(cursor);
    }

    /**
     * Selects DIRTY rows that have no server_id yet, in ascending _id order.
     */
    public List<T> getNewDirtyRecords(Long userId) {
        String selection = "server_id is null and rest_state in (?)";
        String orderBy;

        if (userId != null && hasColumns(new String[] { "user_id" })) {
            selection += " and user_id=" + userId;
            orderBy = "_id ASC";
        }else {
            orderBy = "_id ASC";
        }

        String[] selectionArgs = new String[] { RestState.DIRTY.name() };

        Cursor cursor = resolver.query(uri,
                null,
                selection,
                selectionArgs,
                orderBy);

        return readListAndClose(cursor);
    }

    /**
     * Appends, without running, an insert of the model's mapped values. Subclass overrides add
     * their related operations after this one.
     */
    public void addInsertOperation(List<ContentProviderOperation> ops, T model) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
        builder.withValues(toContentValues(model));
        ops.add(builder.build());
    }

    /**
     * Reads version_num alone for one row. Returns null when the cursor is null or no row has that
     * id.
     */
    public Long getVersionNum(long id) {
        Long retval = null;

        Cursor c = getResolver().query(uri,
                new String[] { "version_num" },
                "_id = ?",
                new String[] { Long.toString(id) },
                null);

        if (c != null) {
            if (c.moveToFirst()) {
                retval = c.getLong(0);
            }

            c.close();
        }

        return retval;
    }

    /**
     * Example: stored 5 and local 3 give 5. Stored 3 and local 3, or no row at all, give null.
     */
    public Long getVersionIfNewer(long id, long localVersionNum) {
        Long dbVersionNum = getVersionNum(id);
        return dbVersionNum != null && dbVersionNum > localVersionNum ? dbVersionNum : null;
    }

    public void addUpdateOperation(List<ContentProviderOperation> ops, T model) {
        addUpdateOperation(ops, model, true, false);
    }

    public void addUpdateOperation(List<ContentProviderOperation> ops, T model, boolean checkVersion, boolean incrementVersion) {
        String selectionClause = "_id = ?";
        String[] selectionArgs;

        if (hasColumns(new String[] {"version_num"}) && checkVersion) {
            // Update only if the row's version number still matches the model's
            selectionClause += " AND " + "version_num" + " = ?";
            selectionArgs = new String[] {
                    Long.toString(model.getCreatedMillis()),
                    Long.toString(model.getDeletedMillis())
            };
        } else {
            selectionArgs = new String[] {
                    Long.toString(model.getCreatedMillis())
            };
        }

        // The selection args already hold the model's old version number, and only then is the
        // number raised. The row must therefore still hold the old number, while the written
        // values carry the new one. Example: a model read at version 4, with both flags set,
        // updates only if version_num is still 4, and stores 5.
        if (incrementVersion) {
            model.setDeletedMillis(model.getDeletedMillis()+1);
        }

        final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
        builder.withValues(toContentValues(model));
        builder.withSelection(selectionClause, selectionArgs);
        ops.add(builder.build());
    }


    public T fillFromCursor(Cursor c, T model) {
        // The _id goes to the created value. A NULL server_id becomes 0, the value baseValues
        // treats as having no server id.
        model.setCreatedMillis(c.getLong(c.getColumnIndex("_id")));
        if (c.isNull(c.getColumnIndex("server_id")))
            model.setUpdatedMillis(0);
        else
            model.setUpdatedMillis(c.getLong(c.getColumnIndex("server_id")));
        // last_mod_date is read as epoch millis.
        model.setSyncTime(new DateTime(c.getLong(c.getColumnIndex("last_mod_date"))));
        // NONE is passed as the fallback for the stored rest_state text.
        model.setRestState(
                EnumParser.parseEnum(RestState.class, c.getString(c.getColumnIndex("rest_state")), RestState.NONE)
        );
        // getColumnIndex gives -1 when the cursor lacks the column, and the model's version number
        // is then left as it was.
        int vNumColIndex = c.getColumnIndex("version_num");
        if (vNumColIndex >= 0)
            model.setDeletedMillis(c.getLong(vNumColIndex));

        return model;
    }

    /**
     * server_id is left out when 0, so an update does not overwrite the stored server id; so is
     * last_mod_date while the model has no server change time (epoch), so a copy that was built
     * before a sync stored the server's time does not turn that row back to "never synced".
     */
    public ContentValues baseValues(IModel model) {
        final ContentValues valueMap = new ContentValues();

        if (model.getSyncTime().getMillis() > 0)
            valueMap.put("last_mod_date", model.getSyncTime().getMillis());
        if (model.getUpdatedMillis() > 0)
            valueMap.put("server_id", model.getUpdatedMillis());
        // rest_state is written unconditionally, so each insert or update stores the model's
        // current state.
        valueMap.put("rest_state", model.getRestState().name());
        // version_num is written only for tables that have it, matching fillFromCursor.
        if (hasColumns(new String[] { "version_num" })) {
            valueMap.put("version_num", model.getDeletedMillis());
        }

        return valueMap;
    }

    /**
     * Null becomes SQL NULL. Booleans are stored as 1 or 0, DateTime and Duration as millis, and
     * any other type, enums included, as its String.valueOf text.
     */
    protected void putValue(ContentValues values, String columnName, Object value) {
        if (value == null) {
            values.putNull(columnName);
        } else {
            if (value instanceof Integer)
                values.put(columnName, (Integer) value);
            else if (value instanceof Double)
                values.put(columnName, (Double) value);
            else if (value instanceof Boolean)
                values.put(columnName, ((boolean) value ? 1 : 0));
            else if (value instanceof String)
                values.put(columnName, (String) value);
            else if (value instanceof DateTime)
                values.put(columnName, ((DateTime) value).getMillis());
            else if (value instanceof Duration)
                values.put(columnName, ((Duration) value).getMillis());
            else
                values.put(columnName, String.valueOf(value));
        }
    }

}
