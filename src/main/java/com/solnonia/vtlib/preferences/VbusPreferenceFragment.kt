/*
 * Builds the vehicle bus settings screen from XML and binds its speed threshold and save interval
 * lists to the session's user data store. onCreate must run before super.onCreate: it gathers
 * account properties, the device preferences store, the user preference object and the asset's
 * regulation mode from the application component, and onCreatePreferences then reads all of them.
 * The debug button is enabled from a device flag. A shared preference listener re-checks that
 * flag, and it is registered only between onResume and onPause. Two button entries open
 * activities, and in ELD mode the threshold entry is removed from the screen.
 */
package com.solnonia.vtlib.preferences

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v14.preference.PreferenceFragment
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.util.Log
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.impl.UserPreferenceUtil
import com.solnonia.vtlib.services.service_vbus.VbusServiceDebugActivity
import com.solnonia.vtlib.util.HosAccountProperties

/**
 * Implements the shared preference listener itself so the debug button can follow changes to the
 * started flag.
 */
class VbusPreferenceFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Filled from the component's getClock() and used only for the account-wide AOBRD speed
     * threshold.
     */
    private lateinit var accountPropertyUtil: HosAccountProperties

    private lateinit var userPrefs: IUserPreferenceUtil
    private lateinit var devicePrefs: AppPreferences
    private lateinit var regulationMode: RegulationMode
    private var debugPreference: Preference? = null
    private var speedThresholdPreference: ListPreference? = null
    private var saveIntervalPreference: ListPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val appComp = VtApplication.instance.appComponent
        accountPropertyUtil = appComp.getClock()
        devicePrefs = appComp.getPreferencesStore();
        userPrefs = appComp.getAppConfig().session!!.getPreferenceUtil()
        // A missing asset or a null mode falls back to AOBRD, so the threshold entry is kept and
        // shown.
        regulationMode = appComp.getAppConfig().asset?.regulationMode ?: RegulationMode.AOBRD
        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_vbus, rootKey)

        val prefs = (userPrefs as UserPreferenceUtil).prefsDataStore

        debugPreference = findPreference(this.getString(R.string.preference_vbus_service_debug_btn))
        // The button is disabled until the device store reports the vehicle bus service as started
        // before.
        debugPreference?.setEnabled(devicePrefs.isVbusPreviouslyStarted())

        speedThresholdPreference = findPreference(this.getString(R.string.preference_vbus_speed_threshold_aobrd_key)) as? ListPreference
        // The threshold can be edited only by a user who may set it. Otherwise it shows the account value
        // from accountPropertyUtil.
        speedThresholdPreference?.setEnabled(userPrefs.canSetAobrdSpeedThreshold)
        // Only this entry is bound to the user data store, and it is bound before its value is
        // set.
        speedThresholdPreference?.preferenceDataStore = prefs
        // If the user may set the threshold and it is 25, the list shows "25". Otherwise it shows
        // the account value.
        speedThresholdPreference?.value = (if (userPrefs.canSetAobrdSpeedThreshold)
            userPrefs.aobrdSpeedThreshold
        else
            accountPropertyUtil.vbusSpeedThresholdAobrd).toString()

        // When canSetAobrdSpeedThreshold is false, nothing is written to userPrefs, yet true is still returned.
        speedThresholdPreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {
            _, o ->
            if (userPrefs.canSetAobrdSpeedThreshold)
                userPrefs.aobrdSpeedThreshold = (o as String).toInt()
            updateSpeedThresholdSummary()
            true
        }

        // Called once at build time. In ELD mode this call removes the entry whose listener was
        // just set.
        updateSpeedThresholdSummary()

        saveIntervalPreference = findPreference(this.getString(R.string.preference_vbus_save_interval_key)) as? ListPreference
        // Bound to the user store just like the threshold entry, and before its value is set.
        saveIntervalPreference?.preferenceDataStore = prefs
        saveIntervalPreference?.value = userPrefs.vbusUpdateInterval.toString()

        saveIntervalPreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {
            _, o ->
            userPrefs.vbusUpdateInterval = (o as String).toInt()
            updateSaveIntervalSummary()
            true
        }

        updateSaveIntervalSummary()

        // The debug entry must be present in the inflated XML, because the result of
        // findPreference is used without a null check.
        findPreference(this.getString(R.string.preference_vbus_service_debug_btn)).onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val intent = Intent(activity, VbusServiceDebugActivity::class.java)
            startActivity(intent)
            true
        }

        findPreference(this.getString(R.string.preference_vbus_review_connectivity_key)).onPreferenceClickListener = Preference.OnPreferenceClickListener {
            startActivity(Intent(activity, VbusConnectivityReviewActivity::class.java))
            true
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairs with the unregister in onPause, so flag changes are handled only while the screen
        // is in the foreground.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPref: SharedPreferences, key: String) {
        // Only the started flag is acted on. Changes to any other key are just logged under TAG.
        if (key == getString(R.string.preference_vbus_previously_started_key)) {
            debugPreference?.setEnabled(devicePrefs.isVbusPreviouslyStarted())
        } else {
            Log.w(TAG, "Unknown preference (need to add): " + key)
        }
    }

    private fun updateSaveIntervalSummary() {
        val saveInt = userPrefs.vbusUpdateInterval
        if (saveIntervalPreference != null) {
            val summary: String
            // Examples: 30 gives "30" with the seconds text, 60 gives 1 with the singular minute
            // text, 300 gives 5 with the plural text, and 90 gives 1 with the plural text.
            if (saveInt < 60) {
                val formatStr = getString(R.string.vbus_interval_seconds_summary)
                summary = String.format(formatStr, saveInt)
            } else if (saveInt == 60) {
                val formatStr = getString(R.string.vbus_interval_minute_summary)
                summary = String.format(formatStr, saveInt / 60)
            } else {
                val formatStr = getString(R.string.vbus_interval_minutes_summary)
                summary = String.format(formatStr, saveInt / 60)
            }
            saveIntervalPreference!!.summary = summary
        }
    }

    private fun updateSpeedThresholdSummary() {
        // The speed threshold setting only applies outside ELD mode
        if (RegulationMode.ELD == regulationMode)
            // Removes the entry from the root screen each time this runs in ELD mode, and no
            // summary is built.
            preferenceScreen.removePreference(speedThresholdPreference)
        else {
            val units = userPrefs.odometerUnits
            val threshold = if (userPrefs.canSetAobrdSpeedThreshold)
                userPrefs.aobrdSpeedThreshold
            else
                accountPropertyUtil.vbusSpeedThresholdAobrd
            val summaryFormat = getString(R.string.speed_threshold_summary)
            // Uses the same choice of source as the value shown at build time. The format gets the
            // threshold number and the label of the user's odometer units.
            speedThresholdPreference?.summary = String.format(summaryFormat, threshold, units.label)
        }
    }

    /**
     * Holds the log tag, built from the class's simple name.
     */
    companion object {
        @JvmStatic
        private val TAG = VbusPreferenceFragment::class.java.simpleName
    }
}
