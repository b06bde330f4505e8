/*
 * Keeps per-user preferences, each row identified by key and user_id and holding a type plus a
 * string value. preferenceFromCursor and preferenceToValues convert rows, and findByKey looks up a
 * single entry. The typed setters turn their values into strings and call upsertValue, which reads
 * the current row through findByKey and writes only on a change. Every write marks the row DIRTY.
 * A write first tries an update, then an insert, and makes one more update if the insert hits a
 * constraint conflict.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.PrefType;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.exception.SqlException;
import com.solnonia.vtlib.model.IUserPreference;
import com.solnonia.vtlib.model.impl.UserPreference;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

public final class UserPreferenceDao extends ModelAdapter {

    public UserPreferenceDao(Context context) {
        super(context, VtContract.UserPreference2.CONTENT_URI, VtContract.UserPreference2.COLUMNS);
    }

    // -------------------------------------------------------------------------
    // public final ... methods
    // -------------------------------------------------------------------------

    public IUserPreference preferenceFromCursor(final Cursor c) {
        UserPreference userPreference = new UserPreference();
        // The shared base columns are filled before the preference-specific ones.
        fillFromCursor(c, userPreference);
        String key = c.getString(c.getColumnIndex("key"));
        userPreference.withKey(key);
        long userServerId = c.getLong(c.getColumnIndex("user_id"));
        userPreference.withUserServerId(userServerId);
        String prefType = c.getString(c.getColumnIndex("pref_type"));
        // PrefType.valueOf throws IllegalArgumentException for a name that is not in the enum and
        // NullPointerException for a null column, so every row needs a valid pref_type.
        userPreference.withPrefType(PrefType.valueOf(prefType));
        String stringVal = c.getString(c.getColumnIndex("string_val"));
        // A null stored value is read back as an empty string, so callers of a loaded preference
        // never see a null value.
        userPreference.withValue(stringVal != null ? stringVal : "");
        return userPreference;
    }

    public ContentValues preferenceToValues(final IUserPreference userPreference) {
        ContentValues values = baseValues(userPreference);
        values.put("key", userPreference.getKey());
        values.put("user_id", userPreference.getLongValue());
        values.put("pref_type", userPreference.getType().name());
        values.put("string_val", userPreference.getStringValue());
        return values;
    }

    /**
     * Matches on both key and user id. If several rows match, only the first one returned is kept.
     */
    public final IUserPreference findByKey(final long userServerId, final String preferenceKey) {
        String whereSelection = "key=? and user_id=?";
        String[] selectionArgs = {preferenceKey, String.valueOf(userServerId)};
        Cursor cursor = getResolver().query(VtContract.UserPreference2.CONTENT_URI, null, whereSelection, selectionArgs, null);
        return (IUserPreference) readFirstAndClose(cursor);
    }

    public final boolean setStringPref(long userServerId, String preferenceKey, String value) {
        // Strings are stored as given, and the other setters convert first: true becomes "true", 5
        // becomes "5", and 5000000000L becomes "5000000000".
        return upsertValue(userServerId, preferenceKey, PrefType.STRING_PREF, value);
    }

    public final boolean setBoolPref(long userServerId, String preferenceKey, boolean value) {
        return upsertValue(userServerId, preferenceKey, PrefType.BOOL_PREF, String.valueOf(value));
    }

    public final boolean setIntPref(long userServerId, String preferenceKey, int value) {
        return upsertValue(userServerId, preferenceKey, PrefType.INT_PREF, String.valueOf(value));
    }

    public final boolean setLongPref(long userServerId, String preferenceKey, long value) {
        return upsertValue(userServerId, preferenceKey, PrefType.LONG_PREF, String.valueOf(value));
    }

    @Override
    public List<IUserPreference> getAllForUser(long userServerId) {
        String selection = "user_id=?";
        String[] selectionArgs = {String.valueOf(userServerId)};

        final Cursor cursor = getResolver()
            .query(
                VtContract.UserPreference2.CONTENT_URI,
                null,
                selection,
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
        return preferenceToValues((IUserPreference)input);
    }

    @Override
    public IModel fromCursor(Cursor input) {
        return preferenceFromCursor(input);
    }

    /**
     * Log tag used only for the error logged in upsertValue.
     */
    private final String logTag = UserPreferenceDao.class.getSimpleName();

    // -------------------------------------------------------------------------
    // private final ... methods
    // -------------------------------------------------------------------------

    // Stores the value unless an identical one of the same type is already there; true if anything was written.
    private final boolean upsertValue(long userServerId, String preferenceKey, PrefType prefType, String value) {
        // Stays false unless the update or the insert path below runs.
        boolean hasChangedOrInserted = false;
        final IUserPreference userPreference = findByKey(userServerId, preferenceKey);
        // True only when a row exists with the same type and a non-null value. The values
        // themselves are compared in the next branch.
        boolean userPreferencePrefTypeAndStringValueAreSame = userPreference != null &&
                userPreference.getType() == prefType &&
                userPreference.getStringValue() != null;
        boolean userPrefNeedsUpdate = false;
        if (userPreferencePrefTypeAndStringValueAreSame) {
            // With the same type, a write happens only if the value differs. For example, stored
            // "a" and a new value "a" write nothing and return false, while a new value "b"
            // writes.
            userPrefNeedsUpdate = !userPreference.getStringValue().equals(value);
        } else {
            // With no row, or with a different type, any non-null value is written. A stored
            // BOOL_PREF "true" set through setStringPref("true") is rewritten as STRING_PREF. A
            // null value writes nothing.
            userPrefNeedsUpdate = value != null;
        }
        if (userPrefNeedsUpdate) {
            ContentValues values = new ContentValues();
            values.put("user_id", userServerId);
            values.put("key", preferenceKey);
            values.put("pref_type", prefType.name());
            values.put("string_val", value);
            // Every write marks the row DIRTY, whether it was an update or an insert.
            values.put("rest_state", RestState.DIRTY.name());
            String whereSelection = "key=? and user_id=?";
            // An update is tried first, with the same key and user_id selection as findByKey. A
            // count of zero means there was no row to change.
            int count = getResolver().update(VtContract.UserPreference2.CONTENT_URI, values, whereSelection, new String[]{preferenceKey, String.valueOf(userServerId)});
            if (count == 0) {
                try {
                    getResolver().insert(VtContract.UserPreference2.CONTENT_URI, values);
                } catch (SqlException e) {
                    // Only a constraint failure gets the extra update. Any other SqlException is
                    // rethrown to the caller.
                    if (e.getCause() instanceof SQLiteConstraintException) {
                        /**
                         * Reached race condition when the update returned 0 but the resultant insert threw a constraint exception.
                         * Attempting additional single time update on race condition.
                         */
                        Log.e(logTag, "Race condition reached for UserPreference.", e);
                        // The result here comes from this second update alone: true if it changed
                        // at least one row, false otherwise.
                        int updateCount = getResolver().update(VtContract.UserPreference2.CONTENT_URI, values, whereSelection, new String[]{preferenceKey, String.valueOf(userServerId)});
                        return updateCount > 0;
                    } else {
                        throw e;
                    }
                }
            }
            // Reached after a successful update or a successful insert.
            hasChangedOrInserted = true;
        }
        return hasChangedOrInserted;
    }

}
