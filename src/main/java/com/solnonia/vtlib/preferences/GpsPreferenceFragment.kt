/*
 * Builds the GPS settings screen and keeps its accuracy, lock timeout and update interval entries
 * in step with the session's user preference object. onCreate must run first: it takes that object
 * from the application state before super.onCreate, which is where the support PreferenceFragment
 * calls onCreatePreferences. That method points the preference manager at the object's data store,
 * inflates the XML and fills each entry it finds from the object. It then wires change listeners
 * that write parsed values back and refresh summaries. The summary helpers read the stored value
 * rather than the listener argument, so each one runs after the write.
 */
package com.solnonia.vtlib.preferences

import android.content.Intent
import android.os.Bundle
import android.support.v14.preference.PreferenceFragment
import android.support.v14.preference.SwitchPreference
import android.support.v4.content.ContextCompat
import android.support.v7.preference.EditTextPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.impl.UserPreferenceUtil
import com.solnonia.vtlib.services.VtService

class GpsPreferenceFragment : PreferenceFragment(){
    /**
     * Assigned in onCreate before super.onCreate, so it is ready when onCreatePreferences and the
     * listeners read it.
     */
    private lateinit var userPrefs: IUserPreferenceUtil

    /**
     * Stays null when the inflated XML has no entry for the key or the entry has another type,
     * because of the as? casts; every use goes through ?. or a null check.
     */
    private var accuracyPreference : EditTextPreference? = null

    private var lockTimeoutPreference: ListPreference? = null

    private var updateIntervalPreference: ListPreference? = null

    private var trackingOnPreference: SwitchPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The application state must already hold a session, or the !! on the next line throws.
        val appConfig = VtApplication.getAppState(activity).session
        userPrefs = appConfig!!.getPreferenceUtil()
        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Preferences on this screen are stored through the user's data store
        val prefs = preferenceManager
        // The cast needs the concrete UserPreferenceUtil. It is set before
        // setPreferencesFromResource so the entries inflated next are bound to this store.
        prefs.preferenceDataStore = (userPrefs as UserPreferenceUtil).prefsDataStore

        setPreferencesFromResource(R.xml.preferences_gps, rootKey)
        accuracyPreference = findPreference(this.getString(R.string.preference_gps_desired_accuracy_key)) as? EditTextPreference
        accuracyPreference?.text = userPrefs.gpsDesiredAccuracy.toString()
        // Text such as "25" is stored as 25. Text that is not an Int, such as "2.5" or "", makes
        // the listener return false, so the edit is rejected and neither the stored value nor the
        // summary changes.
        accuracyPreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {
            _, o ->
            userPrefs.gpsDesiredAccuracy = (o as String).toIntOrNull() ?: return@OnPreferenceChangeListener false
            updateAccuracySummary()
            true
        }

        lockTimeoutPreference = findPreference(this.getString(R.string.preference_gps_lock_timeout_key)) as? ListPreference
        // The stored Int is turned into a string so it can match one of the list's entry values.
        lockTimeoutPreference?.setValue(userPrefs.gpsLockTimeout.toString())
        // The chosen entry value is parsed as an Int and written back before the summary is
        // rebuilt.
        lockTimeoutPreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {
            _, o ->
            userPrefs.gpsLockTimeout = (o as String).toInt()
            updateLockTimeoutSummary()
            true
        }

        updateIntervalPreference = findPreference(this.getString(R.string.preference_gps_update_interval_key)) as? ListPreference
        updateIntervalPreference?.value = userPrefs.gpsUpdateInterval.toString()
        updateIntervalPreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {
            _, o ->
            userPrefs.gpsUpdateInterval = (o as String).toInt()
            updateUpdateIntervalSummary()
            true
        }

        trackingOnPreference = findPreference(this.getString(R.string.preference_tracking_on_key)) as? SwitchPreference
        // The switch is not filled from the user object here, so its shown state comes from the
        // data store.
        trackingOnPreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {
            _, o ->
            userPrefs.isTrackingOn = o as Boolean
            // The switch value is written first. The service is started only when isTrackingOn is
            // true.
            if (userPrefs.isTrackingOn) {
                // Uses ContextCompat so the service starts as a foreground service on platforms
                // that require it.
                ContextCompat.startForegroundService(activity, Intent(activity, VtService::class.java))
            }
            true
        }

        // Runs after every entry is looked up, so the summaries and the enabled state apply to the
        // entries just found.
        updateDependentPreferences()
    }

    private fun updateDependentPreferences() {
        updateAccuracySummary()
        updateLockTimeoutSummary()
        updateUpdateIntervalSummary()

        // Locked settings cannot be changed here
        if (userPrefs.serverControlsSettings) {
            findPreference(this.getString(R.string.preference_gps_update_interval_key))?.isEnabled = false
            findPreference(this.getString(R.string.preference_tracking_on_key))?.isEnabled = false
            // This entry is not kept in a field, so it is looked up by key only to disable it.
            findPreference(this.getString(R.string.preference_autoload_tracking_on_key))?.isEnabled = false
        }
    }

    private fun updateAccuracySummary() {
        // Does nothing when the accuracy entry was not found in the XML.
        if (accuracyPreference != null) {
            val formatStr = getString(R.string.gps_accuracy_summary)
            accuracyPreference?.summary = String.format(formatStr, userPrefs.gpsDesiredAccuracy)
        }

    }

    private fun updateLockTimeoutSummary() {
        if (lockTimeoutPreference != null) {
            val formatStr = getString(R.string.gps_lock_timeout_summary)
            val summary = String.format(formatStr, userPrefs.gpsLockTimeout)
            lockTimeoutPreference?.summary = summary
        }
    }

    private fun updateUpdateIntervalSummary() {
        if (updateIntervalPreference != null) {
            val summary: String
            // Whole minutes are shown in minutes: 120 gives 2 with the minute text, 90 gives 90
            // with the seconds text, and 0 also takes the minute branch with 0.
            if (userPrefs.gpsUpdateInterval % 60 == 0) {
                val formatStr = getString(R.string.gps_update_interval_minute_summary)
                summary = String.format(formatStr, userPrefs.gpsUpdateInterval / 60)
            } else {
                val formatStr = getString(R.string.gps_update_interval_seconds_summary)
                summary = String.format(formatStr, userPrefs.gpsUpdateInterval)
            }
            updateIntervalPreference?.summary = summary
        }
    }
}
