/*
 * Reads per-user settings from a UserPreferenceDao, keyed by user id and by a key string looked up
 * in the resources. A record is used only when it exists and its type matches the value asked for;
 * otherwise the caller's default is returned. The data retention setting is a string preference
 * holding a number of days, which is converted to a Duration; the server name comes straight from
 * the resources.
 */
package com.solnonia.vtlib.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.solnonia.model.impl.PrefType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IUserPreference;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.Duration;

public final class UserPreferenceStore {
    public static final UserPreferenceStore.Companion Companion = new UserPreferenceStore.Companion((DefaultConstructorMarker)null);
    private final SharedPreferences sharedPrefs;
    private final UserPreferenceDao userPrefsDbHelper;
    private final Resources res;
    private static final String logTag = "VtPreferences";

    public UserPreferenceStore(SharedPreferences sharedPrefs, UserPreferenceDao userPrefsDbHelper, Resources res) {
        Intrinsics.checkParameterIsNotNull(sharedPrefs, "sharedPrefs");
        Intrinsics.checkParameterIsNotNull(userPrefsDbHelper, "userPrefsDbHelper");
        Intrinsics.checkParameterIsNotNull(res, "res");
        this.sharedPrefs = sharedPrefs;
        this.userPrefsDbHelper = userPrefsDbHelper;
        this.res = res;
    }

    public final boolean getBooleanPreference(long userId, int keyResId, boolean defaultValue) {
        String key = this.res.getString(keyResId);
        Intrinsics.checkExpressionValueIsNotNull(key, "key");
        IUserPreference userPref = this.userPrefsDbHelper.findByKey(userId, key);
        // No record gives defaultValue, and so does a record of another type under the same key,
        // e.g. a STRING_PREF record read here.
        return userPref == null?defaultValue:(!Intrinsics.areEqual(userPref.getType(), PrefType.BOOL_PREF)?defaultValue:userPref.getBooleanValue());
    }

    public final String getStringPreference(long userId, int keyResId, String defaultValue) {
        Intrinsics.checkParameterIsNotNull(defaultValue, "defaultValue");
        String key = this.res.getString(keyResId);
        Intrinsics.checkExpressionValueIsNotNull(key, "key");
        IUserPreference userPref = this.userPrefsDbHelper.findByKey(userId, key);
        // Uses the same fallback as the boolean lookup: a missing record or one that is not
        // STRING_PREF gives defaultValue.
        return userPref == null?defaultValue:(!Intrinsics.areEqual(userPref.getType(), PrefType.STRING_PREF)?defaultValue:userPref.getStringValue());
    }

    public final String getServerName(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Reads from the given context's resources, not the res field, so it depends only on
        // context.
        String serverName = context.getResources().getString(R.string.preference_server);
        Intrinsics.checkExpressionValueIsNotNull(serverName, "context.resources.getStr\u2026string.preference_server)");
        return serverName;
    }

    public final Duration getDataRetentionDuration(long userId) {
        int keyResId = R.string.preference_application_data_retention_days_key;
        String defaultDays = this.res.getString(R.string.preference_application_data_retention_days);
        Intrinsics.checkExpressionValueIsNotNull(defaultDays, "res.getString(R.string.p\u2026tion_data_retention_days)");
        String s = this.getStringPreference(userId, keyResId, defaultDays);
        // The string must be a decimal integer number of days: "30" gives 30 days, and a
        // non-numeric value makes parseInt throw.
        Duration duration = Duration.standardDays(Integer.parseInt(s));
        Intrinsics.checkExpressionValueIsNotNull(duration, "Duration.standardDays(In\u2026ger.parseInt(s).toLong())");
        return duration;
    }

    /**
     * Holds no state; the marker constructor only calls the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
