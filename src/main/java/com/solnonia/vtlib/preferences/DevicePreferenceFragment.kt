/*
 * Builds the device settings screen and keeps its summaries in step with stored values. onCreate
 * pulls the dependencies from the application component before the base class builds the screen.
 * onCreatePreferences binds the distance-unit and keep-screen-on controls to the user preference
 * store and fills the list entries in code. It then writes each summary. While the fragment is
 * resumed, a content observer and a shared-preference listener refresh summaries or reapply the
 * theme and font style. Both are registered in onResume and removed in onPause.
 */
package com.solnonia.vtlib.preferences

import android.content.ContentResolver
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v14.preference.PreferenceFragment
import android.support.v14.preference.SwitchPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.util.Log

import com.solnonia.model.impl.OdometerUnits
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.UserPreferenceUtil
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AppUtil
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.EnumParser
import com.solnonia.vtlib.util.HosAccountProperties

/**
 * Preference fragment for the device settings.
 */
class DevicePreferenceFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var resolver: ContentResolver
    private lateinit var accountPropertyUtil: HosAccountProperties
    private lateinit var driverDailyUtil: DailyLogManager
    private lateinit var syncHelper: SyncRequestManager
    private lateinit var userSession: IUserSession
    private lateinit var userPrefs: IUserPreferenceUtil
    private lateinit var devicePrefs: AppPreferences

    /**
     * Watches only the account property URI. The one-argument onChange forwards a null uri, which
     * never equals CONTENT_URI, so that path refreshes nothing.
     */
    private val contentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            this.onChange(selfChange, null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (VtContract.AccountProperty2.CONTENT_URI == uri) {
                updateFrequencySummary()
            }
        }
    }

    companion object Companion {
        private val tag = DevicePreferenceFragment::class.java.simpleName
    }

    /**
     * The dependencies are assigned before super.onCreate because the support PreferenceFragment
     * calls onCreatePreferences from its onCreate, and that method already reads userPrefs,
     * syncHelper and devicePrefs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val appComponent = VtApplication.instance.appComponent

        accountPropertyUtil = appComponent.accountPropertyUtil
        devicePrefs = appComponent.devicePrefs
        driverDailyUtil = appComponent.driverDailyUtil
        resolver = appComponent.contentResolver
        syncHelper = appComponent.syncHelper
        // Throws if no session exists, so this screen can only open for a signed-in user.
        userSession = appComponent.appConfig.session!!
        userPrefs = userSession.preferenceUtil

        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_device, rootKey)

        // The cast requires the concrete UserPreferenceUtil. Both bound controls read and write
        // through its data store, not the screen's SharedPreferences, so the shared-preference
        // listener does not see them.
        val dataStore = (userPrefs as UserPreferenceUtil).prefsDataStore

        // Unit of distance
        val unitOfDistanceKey = getString(R.string.preference_unit_of_distance_key)
        val unitOfDistance = findPreference(unitOfDistanceKey) as? ListPreference
        // The stored value is the enum constant's name, matching the entry values that
        // populateDistanceUnits sets later in this method.
        unitOfDistance?.setValue(userPrefs.odometerUnits.toString())
        unitOfDistance?.setPreferenceDataStore(dataStore)
        unitOfDistance?.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                // The new value is parsed by name into OdometerUnits, with MILES supplied as the
                // default. The change is then synced, today's daily log is updated and the summary
                // is rewritten. Returning true lets the preference keep the new value.
                userPrefs.odometerUnits = EnumParser.parseEnum(OdometerUnits::class.java,
                        newValue as String, OdometerUnits.MILES)
                syncHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, userSession)
                driverDailyUtil.updateTodaysDaily(userSession)
                updateUnitSummary()
                return true
            }
        })

        // Keep screen on
        val keepScreenOnKey = getString(R.string.preference_keep_screen_on_key)
        val keepScreenOn = findPreference(keepScreenOnKey) as? SwitchPreference
        // The this? calls keep a missing switch from throwing.
        with(keepScreenOn) {
            this?.setChecked(userPrefs.keepScreenOn)
            this?.setPreferenceDataStore(dataStore)
        }

        keepScreenOn?.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                // After the change is stored and synced, the screen-on flag is applied to the
                // hosting activity at once.
                userPrefs.keepScreenOn = newValue as Boolean
                syncHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, userSession)
                AppUtil.instance.setKeepScreenOn(activity, userPrefs)
                return true
            }
        })


        // The order matters. The two restore calls read entryValues that the populate calls set
        // just before them.
        populateThemeEntries()
        populateFontStyleEntries()
        populateDistanceUnits()
        updateFrequencySummary()
        restoreThemeSelection()
        restoreFontStyleSelection()
        updateUnitSummary()
        updateVbusIntervalSummary()
    }

    /**
     * Entries show each unit's fullName and entry values hold its enum name, at the same index.
     */
    private fun populateDistanceUnits() {
        val listPref = findPreference(getString(R.string.preference_unit_of_distance_key)) as? ListPreference
        listPref?.apply {
            val values = OdometerUnits.values()
            val displayValues = arrayOfNulls<CharSequence>(values.size)
            val enumValues = arrayOfNulls<CharSequence>(values.size)

            for (i in 0..values.size - 1) {
                displayValues[i] = values[i].fullName
                enumValues[i] = values[i].name
            }

            setEntries(displayValues)
            setEntryValues(enumValues)
        }
    }

    /**
     * Entry values become the resource entry names of the styles in R.array.color_themes. The
     * recycle call frees the TypedArray once the names are copied.
     */
    private fun populateThemeEntries() {
        val listPref = findPreference(getString(R.string.preference_theme_key)) as? ListPreference
        val themeNamesArray = resources.obtainTypedArray(R.array.color_themes)
        val themeNames = arrayOfNulls<CharSequence>(themeNamesArray.length())

        for (i in 0..themeNamesArray.length() - 1) {
            val resId = themeNamesArray.getResourceId(i, 0)
            val name = resources.getResourceEntryName(resId)
            themeNames[i] = name
        }

        themeNamesArray.recycle()

        listPref?.setEntryValues(themeNames)
    }

    private fun populateFontStyleEntries() {
        val fontStyleEntries = resources.getStringArray(R.array.font_style_values)

        val fontStyleKeyDisplayPrefKey = getString(R.string.preference_font_style_key)
        val fontStyleKeyDisplayPref = findPreference(fontStyleKeyDisplayPrefKey) as? ListPreference

        // Only the size bits of screenLayout are kept, so they can be compared with the
        // SCREENLAYOUT_SIZE constants.
        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

        val fontStyleIds = ArrayList<Int>()

        with(fontStyleIds) {
            add(R.style.FontStyleSmall)
            add(R.style.FontStyleNormal)
            add(R.style.FontStyleLarge)

            // The huge font style is not offered on small and normal screens
            if (screenSize != Configuration.SCREENLAYOUT_SIZE_NORMAL &&
                screenSize != Configuration.SCREENLAYOUT_SIZE_SMALL)
                add(R.style.FontStyleHuge)
        }

        // There are three slots on small and normal screens and four otherwise. The labels are
        // read from font_style_values by the same index, so that array needs at least as many
        // items as styles offered.
        val fontStyleNames = arrayOfNulls<CharSequence>(fontStyleIds.size)
        val fontStyleEntryVals = arrayOfNulls<CharSequence>(fontStyleIds.size)

        if (fontStyleKeyDisplayPref != null) {
            for (i in 0..fontStyleIds.size - 1) {
                val id = fontStyleIds[i]
                fontStyleNames[i] = resources.getResourceEntryName(id)
                fontStyleEntryVals[i] = fontStyleEntries[i]
            }

            // Entries show the labels from font_style_values. Entry values store the style's
            // resource entry name, such as the name of FontStyleNormal.
            fontStyleKeyDisplayPref.setEntries(fontStyleEntryVals)
            fontStyleKeyDisplayPref.setEntryValues(fontStyleNames)
        }
    }

    override fun onResume() {
        super.onResume()

        // The false argument means changes to URIs below CONTENT_URI do not notify the observer.
        resolver.registerContentObserver(VtContract.AccountProperty2.CONTENT_URI,
                false, contentObserver)

        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        resolver.unregisterContentObserver(contentObserver)
        // This pairs with onResume, so neither callback reaches a paused fragment.
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    private fun updateFrequencySummary() {
        val pref = findPreference(getString(R.string.account_prop_hos_driverstatus_updatefrequency))
        val freq = accountPropertyUtil.driverStatusUpdateFrequency
        val formatString: String
        val summary: String?

        if (freq > 60) {
            formatString = getString(R.string.driver_status_update_frequency_plural_summary)
            summary = String.format(formatString, freq / 60)
        } else {
            formatString = getString(R.string.driver_status_update_frequency_summary)
            summary = String.format(formatString, freq / 60)
        }

        pref?.setSummary(summary)
    }

    private fun updateUnitSummary() {
        val units = userPrefs.odometerUnits
        val currentUnitSummary = getString(R.string.unit_of_distance_summary)
        val summary = String.format(currentUnitSummary, units.fullName)
        val unitPref = findPreference(getString(R.string.preference_unit_of_distance_key))
        unitPref?.setSummary(summary)
    }

    private fun updateVbusIntervalSummary() {
        val vbusIntervalKey = findPreference(getString(R.string.preference_vbus_save_interval_key)) as? ListPreference
        val intervalValue = userPrefs.vbusUpdateInterval

        val summary: String?

        if (intervalValue < 60) {
            val template = getString(R.string.vbus_interval_seconds_summary)
            summary = String.format(template, intervalValue)
        } else if (intervalValue == 60) {
            val template = getString(R.string.vbus_interval_minute_summary)
            summary = String.format(template, intervalValue / 60)
        } else {
            val template = getString(R.string.vbus_interval_minutes_summary)
            summary = String.format(template, intervalValue / 60)
        }

        vbusIntervalKey?.setSummary(summary)
    }

    /**
     * If a value has not been set yet, we need to get the default value set by resources manually.
     */
    private fun restoreThemeSelection() {
        val listPref = findPreference(getString(R.string.preference_theme_key)) as? ListPreference
        listPref?.apply {
            // ListPreference.entry is null when the value is unset or matches none of the entry
            // values. The default scheme's entry name is then located among the values that
            // populateThemeEntries set, and the entry label at that same index becomes the
            // summary.
            if (entry == null) {
                val defaultName = resources.getResourceEntryName(devicePrefs.getDefaultColorScheme())
                val defaultIndex = entryValues.indexOf(defaultName)
                setValueIndex(defaultIndex)
                val defaultValue = entries[defaultIndex]
                setSummary(defaultValue)
            } else {
                setSummary(entry)
            }
        }
    }

    /**
     * If a value has not been set yet, we need to get the default value set by resources manually.
     */
    private fun restoreFontStyleSelection() {
        val listPref = findPreference(getString(R.string.preference_font_style_key)) as? ListPreference
        listPref?.apply {
            if (entry == null) {
                // Index 1 is FontStyleNormal, the second style added in populateFontStyleEntries,
                // so it serves as the default.
                setValueIndex(1)
                val defaultValue = entries[1]
                setSummary(defaultValue)
            } else {
                setSummary(entry)
            }
        }
    }

    /**
     * Only keys written to the screen's SharedPreferences reach this method. Any key not handled
     * below is just logged.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String) {
        if (key == getString(R.string.account_prop_hos_driverstatus_updatefrequency)) {
            updateFrequencySummary()
        } else if (key == getString(R.string.preference_theme_key)) {
            val defaultThemeId = devicePrefs.getDefaultColorScheme()
            // Falls back to the default scheme's entry name if the key holds no string. Then the
            // theme is saved, the summary is refreshed, and the hosting activity restarts so the
            // new theme takes effect.
            val value = prefs.getString(key, resources.getResourceEntryName(defaultThemeId))
            devicePrefs.setThemeName(value as String)
            restoreThemeSelection()
            // The cast throws unless this fragment is hosted by AppPreferencesActivity.
            val act = activity as AppPreferencesActivity
            act.restart()
        } else if (key == getString(R.string.preference_font_style_key)) {
            val defaultFontStyleId = R.style.FontStyleNormal
            // Falls back to FontStyleNormal's entry name, the same default that
            // restoreFontStyleSelection picks by index. The activity then reapplies its theme
            // instead of restarting.
            val fontStyleName = prefs.getString(key, resources.getResourceEntryName(defaultFontStyleId))
            devicePrefs.setFontStyleName(fontStyleName as String)
            restoreFontStyleSelection()
            val act = activity as AppPreferencesActivity
            act.applyTheme()
        } else {
            Log.e(tag, "Unknown parameter (need to add): " + key)
        }
    }
}
