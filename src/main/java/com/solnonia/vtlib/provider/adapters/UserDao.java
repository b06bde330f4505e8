/*
 * Maps user rows to and from User objects and lists users by server id. userFromCursor fills the
 * base columns and then the profile fields, treating suffix as optional and permissions as a
 * parsed string. userToValues mirrors that layout on top of baseValues. The fromCursor and
 * toContentValues overrides expose both conversions to ModelAdapter.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

public class UserDao extends ModelAdapter {

    public UserDao(Context context) {
        super(context, VtContract.User2.CONTENT_URI, VtContract.User2.COLUMNS);
    }

    // -------------------------------------------------------------------------
    // public ... methods
    // -------------------------------------------------------------------------

    public User userFromCursor(Cursor c) {
        User ret = new User();
        // Base model columns are filled first by the shared helper, before the user-specific
        // fields.
        fillFromCursor(c, ret);
        // setEmail returns the user, so the name setters can be chained onto the same object.
        ret.setEmail(c.getString(c.getColumnIndex("email")))
           .withFirstName(c.getString(c.getColumnIndex("first_name")))
           .withLastName(c.getString(c.getColumnIndex("last_name")));

        // Suffix is set only when the column holds a value; otherwise it keeps whatever the new
        // User defaults to.
        if (c.isNull(c.getColumnIndex("suffix")) == false) {
            ret.setSuffix(c.getString(c.getColumnIndex("suffix")));
        }

        // The raw string is passed to the parser even when the column is null. Any exception from
        // parsing is absorbed by the catch below.
        String permissions = c.getString(c.getColumnIndex("permissions"));

        try {
            ret.setPermissions(User.Companion.parsePermissions(permissions));
        } catch (Exception e) {
            // permissions stay unset when they can't be parsed
        }

        return ret;
    }

    public ContentValues userToValues(User u) {
        // Suffix goes through putValue, the shared helper, while the other columns are put
        // directly. Permissions are stored in the string form from permissionsToString, which the
        // parser above reads back.
        ContentValues values = baseValues(u);
        values.put("email", u.getEmail());
        values.put("first_name", u.getFirstName());
        values.put("last_name", u.getLastName());
        putValue(values, "suffix", u.getSuffix());
        values.put("permissions", u.permissionsToString());
        return values;
    }

    @Override
    public List<User> getAllForUser(long userServerId) {
        // Rows whose server_id equals the given id are matched, and rows in the DELETING rest
        // state are excluded.
        String[] selectionArgs = {
            String.valueOf(userServerId),
            RestState.DELETING.name()
        };

        Cursor cursor = getResolver()
            .query(
                getUri(),
                null,
                "server_id=? and rest_state!=?",
                selectionArgs,
                null
            );

        return readListAndClose(cursor);
    }

    // -------------------------------------------------------------------------
    // override methods...
    // -------------------------------------------------------------------------

    @Override
    public ContentValues toContentValues(IModel input) {
        // A model that is not a User fails here with a ClassCastException.
        return userToValues((User)input);
    }

    @Override
    public IModel fromCursor(Cursor input) {
        return userFromCursor(input);
    }
}
