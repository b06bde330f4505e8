/*
 * Backs the support preference framework with per-user rows read and written through
 * UserPreferenceDao, so preference screens store their values in the database under one user id.
 * Each getter looks up the key and returns the stored value only if its recorded type matches the
 * one requested; otherwise it returns the caller's default. Each setter writes the value through
 * the DAO and then tells every registered listener which key changed.
 */
package com.solnonia.vtlib.preferences;

import android.support.v7.preference.PreferenceDataStore;

import com.solnonia.model.impl.PrefType;
import com.solnonia.vtlib.model.IUserPreference;
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;

import java.util.concurrent.CopyOnWriteArraySet;

public final class DbPreferenceStore extends PreferenceDataStore {

    private final long userId;
    private final UserPreferenceDao userPrefsDbHelper;
    /**
     * A copy-on-write set holds each listener at most once. It can be changed from any thread, or
     * from inside a callback, without disturbing a notification loop that is already running.
     */
    private final CopyOnWriteArraySet<OnUserPreferenceChangeListener> listeners;

    public DbPreferenceStore(long userId, UserPreferenceDao userPrefsDbHelper) {
        super();

        this.userId = userId;
        this.userPrefsDbHelper = userPrefsDbHelper;
        listeners = new CopyOnWriteArraySet<OnUserPreferenceChangeListener>();
    }

    public final long getUserId() {
        return userId;
    }

    public void addListener(OnUserPreferenceChangeListener userPrefChangeListener) {
        listeners.add(userPrefChangeListener);
    }

    public void removeListener(OnUserPreferenceChangeListener userPrefChangeListener) {
        listeners.remove(userPrefChangeListener);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        IUserPreference value = userPrefsDbHelper.findByKey(userId, key);
        PrefType type = value != null ? value.getType() : null;
        // A missing key, or a key stored under another type such as an int read as a boolean,
        // falls back to defValue instead of being converted.
        return PrefType.BOOL_PREF.equals(type) ? value.getBooleanValue() : defValue;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        userPrefsDbHelper.setBoolPref(userId, key, value);
        // Listeners run after the write returns, on the caller's thread.
        notifyListeners(key);
    }

    @Override
    public int getInt(String key, int defValue) {
        IUserPreference value = userPrefsDbHelper.findByKey(userId, key);
        PrefType type = value != null ? value.getType() : null;
        return PrefType.INT_PREF.equals(type) ? value.getIntValue() : defValue;
    }

    @Override
    public void putInt(String key, int value) {
        userPrefsDbHelper.setIntPref(userId, key, value);
        notifyListeners(key);
    }

    @Override
    public long getLong(String key, long defValue) {
        IUserPreference value = userPrefsDbHelper.findByKey(userId, key);
        PrefType type = value != null ? value.getType() : null;
        // getId reads the stored value (getLongValue is the preference's user id).
        return PrefType.LONG_PREF.equals(type) ? value.getId() : defValue;
    }

    @Override
    public void putLong(String key, long value) {
        userPrefsDbHelper.setLongPref(userId, key, value);
        notifyListeners(key);
    }

    @Override
    public String getString(String key, String defValue) {
        IUserPreference value = userPrefsDbHelper.findByKey(userId, key);
        PrefType type = value != null ? value.getType() : null;
        return PrefType.STRING_PREF.equals(type) ? value.getStringValue() : defValue;
    }

    @Override
    public void putString(String key, String value) {
        // The store does not accept null string values.
        if (value == null) {
            // Thrown before any write, so nothing is stored and no listener is notified.
            throw new NullPointerException();
        }
        userPrefsDbHelper.setStringPref(userId, key, value);
        notifyListeners(key);
    }

    private void notifyListeners(String key) {
        // The loop iterates over a snapshot, so a listener that adds or removes listeners during
        // its callback does not change who is notified this time.
        for (OnUserPreferenceChangeListener listener : listeners) {
            listener.onPreferenceChanged(key);
        }
    }

}
