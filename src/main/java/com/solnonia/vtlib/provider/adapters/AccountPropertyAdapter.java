/*
 * Maps account property rows, a name and a value on top of the shared base columns, to
 * AccountProperty objects and back. It also looks a property up by name, matched
 * case-insensitively, or by server id. The base-class helpers fillFromCursor and baseValues handle
 * the common columns, and this class adds only its two text columns.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.provider.VtContract.AccountProperty2;

public class AccountPropertyAdapter extends ModelAdapter {

    @Override
    public ContentValues toContentValues(IModel object) {
        return toValues((AccountProperty) object);
    }

    @Override
    public IModel fromCursor(Cursor c) {
        return parseProperty(c);
    }


    public AccountPropertyAdapter(Context ctx) {
        super(ctx, AccountProperty2.CONTENT_URI, AccountProperty2.COLUMNS);
    }

    /**
     * Reads the shared base columns through fillFromCursor, then name and value, all from the
     * cursor's current row. The caller positions the cursor and closes it.
     */
    public AccountProperty parseProperty(Cursor cursor) {
        AccountProperty property = new AccountProperty();

        fillFromCursor(cursor, property);
        property.setName(cursor.getString(cursor.getColumnIndex("name")))
                .setValue(cursor.getString(cursor.getColumnIndex("value")));

        return property;
    }

    public ContentValues toValues(AccountProperty property) {
        final ContentValues valueMap = baseValues(property);
        valueMap.put("name", property.getName());
        valueMap.put("value", property.getValue());
        return valueMap;
    }


    public AccountProperty findByName(String name) {
        // Both sides are lowercased, so a stored "Foo" matches a request for "FOO". When several
        // rows match, only the first returned is kept, and the cursor is closed.
        final String selection = String.format("lower(%s) = ?", "name");
        final String[] selectionArgs = new String[] { name.toLowerCase() };
        return (AccountProperty) readFirstAndClose(getResolver().query(AccountProperty2.CONTENT_URI, null, selection, selectionArgs, null));
    }

    public AccountProperty findByNameOrServerId(String name, long serverId) {
        // Either test alone is enough: the lowercased name matches, or server_id equals serverId.
        // The first row the provider returns wins.
        final String selection = String.format("lower(%s) == ? OR %s == ?", "name", "server_id");
        final String[] selectionArgs = new String[] { name.toLowerCase(), String.valueOf(serverId) };
        return (AccountProperty) readFirstAndClose(getResolver().query(AccountProperty2.CONTENT_URI, null, selection, selectionArgs, null));
    }
}
