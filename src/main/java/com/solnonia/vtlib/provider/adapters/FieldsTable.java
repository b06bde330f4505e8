/*
 * Static helpers for child tables that store name/value pairs for a parent row, given the child
 * uri and the column that holds the parent id. queryFields reads the pairs into a map.
 * insertFields links new pairs to a parent inserted earlier in the same batch. replaceFields swaps
 * out the pairs of a parent whose id is already known.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.solnonia.model.IFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldsTable {

    public static Map<String, String> queryFields(ContentResolver cr, Uri uri, String columnName, long recordCreatedMillis) {
        Cursor c = cr
                .query(uri, new String[]{"name", "value"}, columnName + "=?",
                        new String[]{String.valueOf(recordCreatedMillis)}, null);
        Map<String, String> fields = new HashMap<>();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop never runs and
        // an empty map is returned.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // A null value is kept as a null map entry, and when two rows share a name the later
            // one wins.
            fields.put(c.getString(0), !c.isNull(1) ? c.getString(1) : null);
            c.moveToNext();
        }
        c.close();
        return fields;
    }

    public static void insertFields(List<ContentProviderOperation> ops, ContentResolver contentResolver, Uri uri, String parentIdColumn, IFields fields, int backlink) {
        Map<String, String> fieldsMap = fields.getFields();
        for (Map.Entry<String, String> e : fieldsMap.entrySet()) {
            ContentValues cv = new ContentValues();
            cv.put("name", e.getKey());
            if (e.getValue() == null) {
                cv.putNull("value");
            } else {
                cv.put("value", e.getValue());
            }
            // The parent column gets the id from the result at index backlink, so that index must
            // point at the parent's insert, placed earlier in the same ops list.
            ops.add(ContentProviderOperation.newInsert(uri).withValues(cv).withValueBackReference(parentIdColumn, backlink).build());
        }
    }

    public static void replaceFields(List<ContentProviderOperation> ops, ContentResolver cr, Uri uri, String parentIdColumn, IFields fields) {
        // Deletes all existing pairs of the parent before the inserts that follow, so the batch
        // leaves exactly the current map. getCreatedMillis serves as the parent id.
        ops.add(ContentProviderOperation.newDelete(uri).withSelection(parentIdColumn + "=?", new String[]{Long.toString(fields.getCreatedMillis())}).build());
        Map<String, String> fieldsMap = fields.getFields();
        for (Map.Entry<String, String> e : fieldsMap.entrySet()) {
            ops.add(ContentProviderOperation.newInsert(uri)
                    .withValue("name", e.getKey())
                    .withValue("value", e.getValue())
                    .withValue(parentIdColumn, fields.getCreatedMillis())
                    .build());
        }
    }
}
