/*
 * Reads and writes the app's settings in one SharedPreferences store. Each getter looks up its key
 * string in the app resources, reads the value and falls back to a default from a resource or a
 * constant; each setter writes through a private helper that commits right away. Booleans and
 * longs are stored in their own types; ints are stored as decimal text. Theme and font styles are
 * stored by resource name and mapped back to a style id, with a default when the name is not
 * found. The stored vehicle asset id links these settings to AssetProvider records; per-session
 * flags add the session id to a key prefix; the methods near the end just forward to the ones
 * above under other names.
 */
package com.solnonia.vtlib.preferences;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java8.util.Objects;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.vbus.connection.VehicleDataField;

import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.joda.time.Duration;

public final class AppPreferences {
    private final Resources resources;
    private final String packageName;
    /**
     * The only backing store for every key in this class; every write goes through edit() and
     * commit().
     */
    private final SharedPreferences sharedPrefs;
    /**
     * Used only to turn the stored vehicle asset id into an IAsset record.
     */
    private final AssetProvider assetDbHelper;
    /**
     * Set once in the constructor and never changed; when true, isDebugPreferenceShown ignores the
     * stored flag.
     */
    private final boolean isDebugPackage;

    /**
     * res, sharedPrefs and assetDbHelper must be non-null or Intrinsics throws; packageName may be
     * null, which only makes isDebugPackage false.
     */
    public AppPreferences(Resources res, String packageName, SharedPreferences sharedPrefs, AssetProvider assetDbHelper) {
        Intrinsics.checkParameterIsNotNull(res, "res");
        Intrinsics.checkParameterIsNotNull(sharedPrefs, "sharedPrefs");
        Intrinsics.checkParameterIsNotNull(assetDbHelper, "assetDbHelper");
        this.resources = res;
        this.packageName = packageName;
        this.sharedPrefs = sharedPrefs;
        this.assetDbHelper = assetDbHelper;
        // For example "a.b.debug" gives true, while "a.b" or a null name gives false.
        this.isDebugPackage = this.packageName != null && this.packageName.endsWith(".debug");
    }

    public final boolean isDayNightModeAuto() {
        String key = this.resources.getString(R.string.preference_day_night_mode_auto_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026_day_night_mode_auto_key)");
        // The resource default applies only while the key has never been written.
        boolean defaultValue = this.resources.getBoolean(R.bool.preference_day_night_mode_auto_default);
        return this.getBooleanPref(key, defaultValue);
    }

    /** Device-data logging follows the debug-mode setting. */
    public final boolean isLoggingEnabled() {
        return isDebugMode();
    }

    /** Strict-mode checks run while the device is in debug mode. */
    public final boolean isStrictModeEnabled() {
        return isDebugMode();
    }

    public final boolean isDebugMode() {
        String key = this.resources.getString(R.string.preference_is_debug_mode_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026erence_is_debug_mode_key)");
        boolean defaultValue = this.resources.getBoolean(R.bool.preference_is_debug_mode);
        return this.getBooleanPref(key, defaultValue);
    }

    public final void setDebugMode(boolean value) {
        String key = this.resources.getString(R.string.preference_is_debug_mode_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026erence_is_debug_mode_key)");
        this.putBooleanPref(key, value);
    }

    public final boolean isDisableNotificationSound() {
        String key = this.resources.getString(R.string.preference_disable_notification_sound_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026e_notification_sound_key)");
        boolean defaultValue = this.resources.getBoolean(R.bool.preference_disable_notification_sound);
        return this.getBooleanPref(key, defaultValue);
    }

    public final boolean isDebugLogDataUsage() {
        String key = this.resources.getString(R.string.preference_debug_log_data_usage_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026debug_log_data_usage_key)");
        boolean defaultValue = this.resources.getBoolean(R.bool.preference_debug_log_data_usage);
        return this.getBooleanPref(key, defaultValue);
    }

    public final boolean isRoadsideInspectionMode() {
        String key = this.resources.getString(R.string.preference_is_roadside_inspection_mode_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026side_inspection_mode_key)");
        boolean defaultValue = this.resources.getBoolean(R.bool.preference_is_roadside_inspection_mode);
        return this.getBooleanPref(key, defaultValue);
    }

    public final void setRoadsideInspectionMode(boolean value) {
        String key = this.resources.getString(R.string.preference_is_roadside_inspection_mode_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026side_inspection_mode_key)");
        this.putBooleanPref(key, value);
    }

    public final boolean isDebugPreferenceShown() {
        boolean shown;
        // A package ending in ".debug" always shows the debug preference, whatever was stored.
        if (this.isDebugPackage) {
            shown = true;
        } else {
            String key = this.resources.getString(R.string.preference_show_debugging_preference_key);
            Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026debugging_preference_key)");
            boolean defaultValue = this.resources.getBoolean(R.bool.preference_show_debugging_preference);
            shown = this.getBooleanPref(key, defaultValue);
        }

        return shown;
    }

    public final void setDebugPreferenceShown(boolean value) {
        String key = this.resources.getString(R.string.preference_show_debugging_preference_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026debugging_preference_key)");
        this.putBooleanPref(key, value);
    }

    public final String getHttpProtocol() {
        String key = this.resources.getString(R.string.preference_use_http_protocol_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026ce_use_http_protocol_key)");
        boolean defaultValue = this.resources.getBoolean(R.bool.preference_use_http_protocol);
        // Returns the bare scheme with no "://": a stored true gives "http"; false, or an unset
        // key with a false default, gives "https".
        return this.getBooleanPref(key, defaultValue)?"http":"https";
    }

    public final boolean isVbusPreviouslyStarted() {
        String key = this.resources.getString(R.string.preference_vbus_previously_started_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026s_previously_started_key)");
        // The default is the constant false, not a resource, so this reads false until
        // setVbusPreviouslyStarted(true) is called.
        return this.getBooleanPref(key, false);
    }

    public final void setVbusPreviouslyStarted(boolean value) {
        String key = this.resources.getString(R.string.preference_vbus_previously_started_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026s_previously_started_key)");
        this.putBooleanPref(key, value);
    }

    public final int getDefaultColorScheme() {
        String defaultColorSchemeName = this.resources.getString(R.string.defaultSelectedColorScheme);
        // getIdentifier returns 0 when packageName has no style of that name, and the code then
        // uses DefaultColorScheme.
        int id = this.resources.getIdentifier(defaultColorSchemeName, "style", this.packageName);
        return id == 0?R.style.DefaultColorScheme:id;
    }

    public final boolean isEulaAccepted() {
        String key = this.resources.getString(R.string.preference_eula_accepted_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026erence_eula_accepted_key)");
        boolean defaultValue = this.resources.getBoolean(R.bool.preference_eula_accepted);
        return this.getBooleanPref(key, defaultValue);
    }

    public final void setEulaAccepted(boolean value) {
        String key = this.resources.getString(R.string.preference_eula_accepted_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026erence_eula_accepted_key)");
        this.putBooleanPref(key, value);
    }

    public final int getFontStyle() {
        int defaultFontStyle = R.style.FontStyleNormal;
        String fontStyleNameKey = this.resources.getString(R.string.preference_font_style_key);
        Intrinsics.checkExpressionValueIsNotNull(fontStyleNameKey, "res.getString(R.string.preference_font_style_key)");
        // The default id is turned back into its entry name, so the stored value and the default
        // have the same form.
        String defaultFontStyleName = this.resources.getResourceEntryName(defaultFontStyle);
        Intrinsics.checkExpressionValueIsNotNull(defaultFontStyleName, "res.getResourceEntryName(defaultFontStyleResId)");
        String fontStyleName = this.getStringPref(fontStyleNameKey, defaultFontStyleName);
        // A stored name that no longer matches a style gives id 0, so the result falls back to
        // FontStyleNormal and no invalid id is returned.
        int id = this.resources.getIdentifier(fontStyleName, "style", this.packageName);
        return id == 0?defaultFontStyle:id;
    }

    public final String getGcmRegistrationId() {
        String key = this.resources.getString(R.string.preference_gcm_registration_id_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026_gcm_registration_id_key)");
        // Returns the empty string when no registration id has been stored.
        return this.getStringPref(key, "");
    }

    public final void setGcmRegistrationId(String registrationId) {
        Intrinsics.checkParameterIsNotNull(registrationId, "registrationId");
        String key = this.resources.getString(R.string.preference_gcm_registration_id_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026_gcm_registration_id_key)");
        this.putStringPref(key, registrationId);
    }

    public final long getHelpPageLastCacheDate() {
        String key = this.resources.getString(R.string.preference_help_page_last_cache_date);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026elp_page_last_cache_date)");
        // Returns 0 when no cache date has been stored.
        return this.getLongPref(key, 0L);
    }

    public final void setHelpPageLastCacheDate(long date) {
        String key = this.resources.getString(R.string.preference_help_page_last_cache_date);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026elp_page_last_cache_date)");
        this.putLongPref(key, date);
    }

    public final Duration getDebugIntermediateEventFrequency() {
        String key = this.resources.getString(R.string.preference_debug_intermediate_event_frequency_min_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026_event_frequency_min_key)");
        // The default is a string resource parsed here; this parse is outside getIntPref's catch,
        // so a non-numeric resource value throws.
        int defaultValue = Integer.parseInt(this.resources.getString(R.string.preference_debug_intermediate_event_frequency_min));
        // The stored value is a count of minutes, so a stored "15" gives a 15-minute Duration.
        Duration duration = Duration.standardMinutes(this.getIntPref(key, defaultValue));
        Intrinsics.checkExpressionValueIsNotNull(duration, "Duration.standardMinutes(i.toLong())");
        return duration;
    }

    public final void setDebugIntermediateEventFrequency(Duration vehicleStationaryTimeout) {
        Intrinsics.checkParameterIsNotNull(vehicleStationaryTimeout, "vehicleStationaryTimeout");
        String key = this.resources.getString(R.string.preference_debug_intermediate_event_frequency_min_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026_event_frequency_min_key)");
        // getStandardMinutes drops the remainder, so 90 seconds is stored as 1 minute; the long is
        // then cast to int.
        this.putIntPref(key, (int)vehicleStationaryTimeout.getStandardMinutes());
    }

    public final String getLytxSv2ServerIp() {
        String key = this.resources.getString(R.string.preference_lytx_sv2_server_ip_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026e_lytx_sv2_server_ip_key)");
        // The server IP default comes from a string resource and is used until a value is stored.
        String defaultValue = this.resources.getString(R.string.preference_lytx_sv2_server_ip);
        Intrinsics.checkExpressionValueIsNotNull(defaultValue, "res.getString(R.string.p\u2026rence_lytx_sv2_server_ip)");
        return this.getStringPref(key, defaultValue);
    }

    public final boolean isSupportFreeRegistration() {
        String key = this.resources.getString(R.string.preference_support_free_registration_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026rt_free_registration_key)");
        boolean defaultValue = this.resources.getBoolean(R.bool.preference_support_free_registration);
        return this.getBooleanPref(key, defaultValue);
    }

    public final int getThemeResId() {
        // The default theme is whichever style getDefaultColorScheme resolved, which may be
        // DefaultColorScheme itself.
        int defaultThemeResId = this.getDefaultColorScheme();
        String prefKey = this.resources.getString(R.string.preference_theme_key);
        Intrinsics.checkExpressionValueIsNotNull(prefKey, "res.getString(R.string.preference_theme_key)");
        String defaultThemeName = this.resources.getResourceEntryName(defaultThemeResId);
        Intrinsics.checkExpressionValueIsNotNull(defaultThemeName, "res.getResourceEntryName(defaultThemeResId)");
        String themeName = this.getStringPref(prefKey, defaultThemeName);
        // If the stored theme name is not a known style, id is 0 and the default theme id is
        // returned.
        int id = this.resources.getIdentifier(themeName, "style", this.packageName);
        return id == 0?defaultThemeResId:id;
    }

    public final Duration getDebugVehicleStationaryTimeout() {
        String key = this.resources.getString(R.string.preference_debug_vehicle_stationary_timeout_secs_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026tionary_timeout_secs_key)");
        // The default is parsed from a string resource in seconds, with the same parse risk as the
        // intermediate event frequency.
        int defaultValue = Integer.parseInt(this.resources.getString(R.string.preference_debug_vehicle_stationary_timeout_secs));
        Duration duration = Duration.standardSeconds(this.getIntPref(key, defaultValue));
        Intrinsics.checkExpressionValueIsNotNull(duration, "Duration.standardSeconds(i.toLong())");
        return duration;
    }

    public final void setDebugVehicleStationaryTimeout(Duration vehicleStationaryTimeout) {
        Intrinsics.checkParameterIsNotNull(vehicleStationaryTimeout, "vehicleStationaryTimeout");
        String key = this.resources.getString(R.string.preference_debug_vehicle_stationary_timeout_secs_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026tionary_timeout_secs_key)");
        // getStandardSeconds drops the milliseconds, so 2500 ms is stored as 2.
        this.putIntPref(key, (int)vehicleStationaryTimeout.getStandardSeconds());
    }

    public final Long getVehicleAssetId() {
        Long result = null;
        String keyPrefsVehicleAssetId = this.resources.getString(R.string.key_prefs_vehicle_asset_id);
        Intrinsics.checkExpressionValueIsNotNull(keyPrefsVehicleAssetId, "res.getString(R.string.key_prefs_vehicle_asset_id)");
        long noAssetId = 0L;
        long vehicleAssetId = this.getLongPref(keyPrefsVehicleAssetId, 0L);
        // Only positive ids count as a vehicle: a stored 42 gives 42L, while 0, an unset key or -1
        // gives null.
        if(vehicleAssetId > noAssetId) {
            result = Long.valueOf(vehicleAssetId);
        }

        return result;
    }

    public final IAsset getVehicleAsset() {
        Long vehicleAssetId = this.getVehicleAssetId();
        // With no vehicle the provider is not queried and null is returned.
        return vehicleAssetId == null?null:(IAsset)this.assetDbHelper.getById(vehicleAssetId.longValue());
    }

    public final EldDeviceType2 getVehicleEldDevice() {
        Long vehicleAssetId = this.getVehicleAssetId();
        // NONE stays the result when no vehicle asset id is stored.
        EldDeviceType2 eldDeviceType = EldDeviceType2.NONE;
        if(vehicleAssetId != null) {
            long assetId = vehicleAssetId.longValue();
            // Loads the asset by id and maps its device value string to a device type through
            // EldDeviceType2.lookup.
            String vehicleEldDeviceValue = ((IAsset)this.assetDbHelper.getById(assetId)).getEldDeviceValue();
            eldDeviceType = EldDeviceType2.lookup.fromDeviceValue(vehicleEldDeviceValue);
        }

        return eldDeviceType;
    }

    public final long getAccountId() {
        String key = this.resources.getString(R.string.preference_solnonia_account_id_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026acme_account_id_key)");
        // Returns -1 when no account id has been stored.
        return this.getLongPref(key, -1L);
    }

    public final void setAccountId(long accountId) {
        String key = this.resources.getString(R.string.preference_solnonia_account_id_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026acme_account_id_key)");
        this.putLongPref(key, accountId);
    }

    public final Set<VehicleDataField> getRequiredVars() {
        String prefKey = this.resources.getString(R.string.preference_required_vars_key);
        String[] vars = this.resources.getStringArray(R.array.vbus_required_vars_default);
        // The resource array becomes the default set, used only when the key has never been
        // written.
        List defaultVars = Arrays.asList(Arrays.copyOf(vars, vars.length));
        Set selections = this.sharedPrefs.getStringSet(prefKey, new HashSet(defaultVars));
        Intrinsics.checkExpressionValueIsNotNull(selections, "selections");
        // Stored names are parsed into fields; only fields accepted by Objects.nonNull are returned.
        Iterable selectionNames = selections;
        ArrayList parsedFields = new ArrayList(selections.size());
        Iterator iterator = selectionNames.iterator();

        while(iterator.hasNext()) {
            Object item = iterator.next();
            String name = (String)item;
            // EnumParser gets null as its third argument, so a name may map to null; the next loop
            // filters these out.
            parsedFields.add(EnumParser.parseEnum(VehicleDataField.class, name, null));
        }

        Iterable parsedIterable = parsedFields;
        Collection selectedFields = new ArrayList();

        for(Iterator fieldIterator = parsedIterable.iterator(); fieldIterator.hasNext(); ) {
            Object element = fieldIterator.next();
            VehicleDataField field = (VehicleDataField)element;
            // Drops the nulls from the parse step, so names that did not parse never reach the
            // result.
            if(Objects.nonNull(field)) {
                selectedFields.add(element);
            }
        }

        // The LinkedHashSet removes duplicate fields and keeps them in the order they were read
        // from the stored set.
        Set result = new LinkedHashSet(selectedFields);
        return result;
    }

    public final long getEventSequenceIdentifier() {
        String key = this.resources.getString(R.string.preference_event_sequence_identifier_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026_sequence_identifier_key)");
        // Returns 0 when no sequence identifier has been stored.
        return this.getLongPref(key, 0L);
    }

    public final void setEventSequenceIdentifier(long identifier) {
        String key = this.resources.getString(R.string.preference_event_sequence_identifier_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026_sequence_identifier_key)");
        this.putLongPref(key, identifier);
    }

    private final boolean getBooleanPref(String key, boolean defaultValue) {
        // The platform getBoolean throws ClassCastException if this key holds a value of another
        // type.
        return this.sharedPrefs.getBoolean(key, defaultValue);
    }

    private final void putBooleanPref(String key, boolean value) {
        SharedPreferences.Editor edit = this.sharedPrefs.edit();
        edit.putBoolean(key, value);
        // commit() writes synchronously before returning, so a read made right after this call
        // sees the new value.
        edit.commit();
    }

    private final int getIntPref(String key, int defaultValue) {
        int result;
        try {
            // Ints are stored as text and parsed here; a non-numeric string, or a key holding
            // another type, is caught and gives defaultValue, e.g. "abc" reads as the default.
            result = Integer.parseInt(this.sharedPrefs.getString(key, String.valueOf(defaultValue)));
        } catch (Exception ignored) {
            result = defaultValue;
        }

        return result;
    }

    private final void putIntPref(String key, int value) {
        SharedPreferences.Editor edit = this.sharedPrefs.edit();
        String stringValue = String.valueOf(value);
        // Writes the decimal text form that getIntPref parses.
        edit.putString(key, stringValue);
        edit.commit();
    }

    private final long getLongPref(String key, long defaultValue) {
        // Longs are stored in their own type, unlike ints, so they do not go through string
        // parsing.
        return this.sharedPrefs.getLong(key, defaultValue);
    }

    private final void putLongPref(String key, long value) {
        SharedPreferences.Editor edit = this.sharedPrefs.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    private final String getStringPref(String key, String defaultValue) {
        String value = this.sharedPrefs.getString(key, defaultValue);
        // The result is non-null only while defaultValue is non-null; every caller here passes a
        // non-null default.
        Intrinsics.checkExpressionValueIsNotNull(value, "sharedPrefs.getString(key, defaultValue)");
        return value;
    }

    private final void putStringPref(String key, String value) {
        SharedPreferences.Editor edit = this.sharedPrefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public final void setFontStyle(String fontStyleName) {
        Intrinsics.checkParameterIsNotNull(fontStyleName, "fontStyleName");
        String prefKey = this.resources.getString(R.string.preference_font_style_key);
        Intrinsics.checkExpressionValueIsNotNull(prefKey, "res.getString(R.string.preference_font_style_key)");
        this.putStringPref(prefKey, fontStyleName);
    }

    public final void setThemeName(String themeName) {
        Intrinsics.checkParameterIsNotNull(themeName, "themeName");
        String key = this.resources.getString(R.string.preference_theme_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.preference_theme_key)");
        this.putStringPref(key, themeName);
    }

    public final void setHttpProtocol(boolean value) {
        String key = this.resources.getString(R.string.preference_use_http_protocol_key);
        Intrinsics.checkExpressionValueIsNotNull(key, "res.getString(R.string.p\u2026ce_use_http_protocol_key)");
        this.putBooleanPref(key, value);
    }

    public final void setVehicleAssetId(long assetId) {
        String vehicleAssetIdKey = this.resources.getString(R.string.key_prefs_vehicle_asset_id);
        Intrinsics.checkExpressionValueIsNotNull(vehicleAssetIdKey, "res.getString(R.string.key_prefs_vehicle_asset_id)");
        this.putLongPref(vehicleAssetIdKey, assetId);
    }

    public final void setPersonalUseWarningShown(IUserSession userSession, boolean value) {
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        String keyPrefix = this.resources.getString(R.string.preference_show_personal_use_warning_dialog);
        // The session id is added to the resource prefix, so each session has its own flag:
        // session "7" uses the key prefix+"7".
        String key = keyPrefix + userSession.getSessionId();
        this.putBooleanPref(key, value);
    }

    public final boolean isPersonalUseWarningShown(IUserSession userSession) {
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        String keyPrefix = this.resources.getString(R.string.preference_show_personal_use_warning_dialog);
        String key = keyPrefix + userSession.getSessionId();
        // A session whose flag was never written reads true.
        return this.getBooleanPref(key, true);
    }

    // The names other callers use for the settings above

    public final long getSolnoniaAccountId() {
        return this.getAccountId();
    }

    public final void setSolnoniaAccountId(long accountId) {
        this.setAccountId(accountId);
    }

    public final boolean isSignUpEnabled() {
        return this.isSupportFreeRegistration();
    }

    // Service start/stop toasts are shown in debug mode
    public final boolean isServiceToastsEnabled() {
        return this.isDebugMode();
    }

    public final boolean shouldShowServiceToasts() {
        return this.isServiceToastsEnabled();
    }

    public final boolean isVbusEnabled() {
        return this.isVbusPreviouslyStarted();
    }

    public final void setVbusEnabled(boolean value) {
        this.setVbusPreviouslyStarted(value);
    }

    public final String getScheme() {
        return this.getHttpProtocol();
    }

    /**
     * The server port typed in the communications settings (its EditTextPreference keeps it as
     * text), or null when none was typed: the server setting's own port applies then.
     */
    public final String getServerPort() {
        // Unlike the other string getters, this one passes null as the default, so an unset port
        // returns null.
        return this.sharedPrefs.getString(this.resources.getString(R.string.preference_server_port_key), null);
    }

    public final boolean isAutoNightMode() {
        return this.isDayNightModeAuto();
    }

    // The font style is applied over the theme
    public final int getStyleOverlayResId() {
        return this.getFontStyle();
    }

    public final Long getVehicleId() {
        return this.getVehicleAssetId();
    }

    public final boolean shouldShowPersonalUseWarning(IUserSession userSession) {
        // Reads the same per-session flag that setPersonalUseWarningShown and setPcWarningPending
        // write.
        return this.isPersonalUseWarningShown(userSession);
    }

    public final void setPcWarningPending(IUserSession userSession, boolean value) {
        this.setPersonalUseWarningShown(userSession, value);
    }

    public final void setFontStyleName(String fontStyleName) {
        this.setFontStyle(fontStyleName);
    }

    // The id open malfunctions are kept under: the selected vehicle asset (null when none)
    public final Long getCurrentUserId() {
        // Gives the same value as getVehicleAssetId, including null when no positive id is stored.
        return this.getVehicleAssetId();
    }

    public final Long getUserServerId() {
        return this.getCurrentUserId();
    }

    // Whether the lock screen may be dismissed; off unless set
    public final boolean isLockScreenDismissible() {
        // The default comes from a bool resource and applies while the key has never been written.
        return this.getBooleanPref(this.resources.getString(R.string.preference_lock_screen_dismissible_key),
                this.resources.getBoolean(R.bool.preference_lock_screen_dismissible));
    }

    // Kept per session, like the personal use warning flag
    public final void setSessionActive(IUserSession userSession, boolean value) {
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        // Uses the same prefix plus session id pattern as the personal use warning, so each
        // session's flag is stored separately.
        this.putBooleanPref(this.resources.getString(R.string.preference_session_active) + userSession.getSessionId(), value);
    }
}
