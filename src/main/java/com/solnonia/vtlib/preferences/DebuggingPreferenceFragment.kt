/*
 * Shows the debugging settings screen and connects each entry to the app's user, device and
 * account state. onCreate takes its collaborators from the application component.
 * onCreatePreferences then inflates the XML and binds click actions, the switches and the speed
 * threshold list. The switches and the list go through the user preference data store and copy
 * each change into the user preference object. A few other keys are plain SharedPreferences
 * entries, handled by onSharedPreferenceChanged only while the fragment is resumed. The debug log
 * actions take the crash logger's file and pass it to a viewer or an email.
 */
package com.solnonia.vtlib.preferences

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.v14.preference.PreferenceFragment
import android.support.v14.preference.SwitchPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.util.Log
import android.widget.Toast
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.authentication.account.AccountHelper
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.crashreports.VTUncaughtExceptionHandler
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.impl.UserPreferenceUtil
import com.solnonia.vtlib.services.service_malfunction.MalfunctionReviewActivity
import com.solnonia.vtlib.util.EmailUtils
import com.solnonia.vtlib.util.FileUtils
import com.solnonia.vtlib.util.HosAccountProperties
import org.joda.time.Duration
import java.net.URLConnection

/**
 * Also acts as the SharedPreferences listener, so it can forward the keys not bound to the data
 * store to the device preferences.
 */
class DebuggingPreferenceFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var appContext: Context
    private lateinit var accountGeneral: AccountHelper
    private lateinit var acctPropUtil: HosAccountProperties
    private lateinit var devicePrefs: AppPreferences
    private lateinit var emailUtil: EmailUtils
    private lateinit var userPrefs: IUserPreferenceUtil

    override fun onCreate(savedInstanceState: Bundle?) {
        appContext = activity.baseContext
        val appComp = VtApplication.instance.appComponent
        accountGeneral = appComp.accountGeneral
        acctPropUtil = appComp.accountPropertyUtil
        devicePrefs = appComp.devicePrefs
        emailUtil = appComp.emailUtil
        // The !! throws if there is no active session, so this screen needs a logged-in session
        // before it is created.
        userPrefs = appComp.appConfig.session!!.preferenceUtil
        // The fields are assigned before this call because super.onCreate runs
        // onCreatePreferences, and bindPreferences reads userPrefs, accountGeneral and
        // acctPropUtil; calling super first would touch uninitialized lateinit fields.
        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        setPreferencesFromResource(R.xml.preferences_debugging, s)
        bindPreferences()
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause keeps the listener active only while the
        // fragment is resumed.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    private fun bindPreferences() {

        // Debugging features are enabled only when the user may see debugging.
        findPreference(getString(R.string.preference_debugging_features_key))?.isEnabled =
                userPrefs.isShowDebug

        // Each click handler returns true to mark the click as handled.
        findPreference(getString(R.string.preference_debug_view_debug_log))?.setOnPreferenceClickListener {
            openDebugLogFile(); true
        }

        findPreference(getString(R.string.preference_debug_email_debug_log))?.setOnPreferenceClickListener {
            sendDebugLogByEmail(); true
        }

        findPreference(getString(R.string.preference_malfunction_review_key))?.setOnPreferenceClickListener {
            startActivity(Intent(appContext, MalfunctionReviewActivity::class.java)); true
        }

        //Review data usage
        findPreference(getString(R.string.preference_debug_review_data_usage_key))?.setOnPreferenceClickListener {
            startActivity(Intent(appContext, DataUsageReviewActivity::class.java)); true
        }

        findPreference(getString(R.string.preference_unidentified_driver_password_key)).apply {

            val activeUnidentifiedDriverAccount = accountGeneral.findActiveAccount()
            // The title is replaced only when an active account exists, with its name filling the
            // format string; otherwise the title from the XML stays.
            activeUnidentifiedDriverAccount?.let {
                val summaryFormat = getString(R.string.copy_unid_password_format)
                title = summaryFormat.format(it.name)
            }

            setOnPreferenceClickListener {
                // The active account is looked up again at click time, so the copied password
                // belongs to whichever account is active then, not when the screen was bound.
                val udPassword = accountGeneral.getPassword(accountGeneral.findActiveAccount())
                val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The first argument is only the clip's description label; the password string is
                // the copied text.
                clipboard.primaryClip = ClipData.newPlainText("UnidentifiedDriverPassword", udPassword)
                Toast.makeText(
                        appContext, getString(R.string.password_copied_to_clipboard),
                        Toast.LENGTH_LONG).show()
                true
            }
        }

        // The switches below read and write their values through the user preference data store
        val prefsDataStore = (userPrefs as UserPreferenceUtil).prefsDataStore

        val prefNameAlkonPkg = R.string.preference_debug_command_alkon_key
        (findPreference(getString(prefNameAlkonPkg)) as? SwitchPreference)?.apply {
            preferenceDataStore = prefsDataStore
            // The initial checked state comes from userPrefs, and the listener writes the toggle
            // back to it; returning true lets the switch accept and store the new state.
            isChecked = userPrefs.debugCommandAlkon
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                userPrefs.debugCommandAlkon = newValue as Boolean
                true
            }
        }

        val prefNameDisableCrashReportingPkg = R.string.preference_debug_log_uncaught_exceptions_key
        (findPreference(getString(prefNameDisableCrashReportingPkg)) as? SwitchPreference)?.apply {
            preferenceDataStore = prefsDataStore
            isChecked = userPrefs.logUncaughtExceptions
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                userPrefs.logUncaughtExceptions = newValue as Boolean
                // newValue is smart-cast to Boolean by the line above, and the handler is
                // installed or removed right away instead of at the next start.
                if (newValue) {
                    VTUncaughtExceptionHandler.install(activity)
                } else {
                    VTUncaughtExceptionHandler.uninstall()
                }
                true
            }
        }

        val prefNameOutOfServicePkg = R.string.preference_discard_invalid_facts_key
        (findPreference(getString(prefNameOutOfServicePkg)) as? SwitchPreference)?.apply {
            preferenceDataStore = prefsDataStore
            isChecked = userPrefs.discardInvalidFacts
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                userPrefs.discardInvalidFacts = newValue as Boolean
                true
            }
        }

        //enable edit driving time preference//
        val prefNameEnableEditDriveTimePkg = R.string.preference_enable_edit_driving_time_key
        (findPreference(getString(prefNameEnableEditDriveTimePkg)) as? SwitchPreference)?.apply {
            preferenceDataStore = prefsDataStore
            isChecked = userPrefs.isEditDrivingTimeEnabled
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                userPrefs.isEditDrivingTimeEnabled = newValue as Boolean
                true
            }
        }

        val prefNameDisableLockScreenPkg = R.string.preference_disable_lock_screen_key
        (findPreference(getString(prefNameDisableLockScreenPkg)) as? SwitchPreference)?.apply {
            preferenceDataStore = prefsDataStore
            isChecked = userPrefs.isLockScreenDisabled
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                userPrefs.isLockScreenDisabled = newValue as Boolean
                true
            }
        }

        val prefNameDisplayMapPkg = R.string.preference_show_location_key
        (findPreference(getString(prefNameDisplayMapPkg)) as? SwitchPreference)?.apply {
            preferenceDataStore = prefsDataStore
            isChecked = userPrefs.showLocationActivity
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                userPrefs.showLocationActivity = newValue as Boolean
                true
            }
        }

        val prefNameVbusSpeedThresholdAobrdPkg = R.string.preference_vbus_speed_threshold_aobrd_key
        (findPreference(getString(prefNameVbusSpeedThresholdAobrdPkg)) as? ListPreference)?.apply {
            // The list can only be edited by a user who may set the threshold. Otherwise it shows the account's
            // threshold read-only.
            isEnabled = userPrefs.canSetAobrdSpeedThreshold
            preferenceDataStore = prefsDataStore
            // ListPreference values are strings, so a stored threshold of 5 becomes "5", which
            // must equal one of the list's entry values to appear selected.
            value = if (userPrefs.canSetAobrdSpeedThreshold) userPrefs.aobrdSpeedThreshold.toString()
            else acctPropUtil.vbusSpeedThresholdAobrd.toString()
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                if (userPrefs.canSetAobrdSpeedThreshold) userPrefs.aobrdSpeedThreshold = (newValue as String).toInt()
                // The summary is rebuilt from userPrefs, which was just updated, so it already
                // shows the new threshold.
                updateSpeedSummary(); true
            }
        }
        // Sets the initial summary, because the listener only runs after a change.
        updateSpeedSummary()
    }

    private fun openDebugLogFile() {

        // When there is no log file, the action silently does nothing.
        CrashLogger.getLogFile()?.let {

            val fileUri = FileUtils.getFileUri(appContext, it)
            // The MIME type is guessed from the URI's file extension, for example ".txt" gives
            // "text/plain"; an unknown extension yields null.
            val mimeType = URLConnection.guessContentTypeFromName(fileUri.toString())

            val intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK is needed because the intent is started from a non-activity context, and
            // the read grant lets the receiving app open the file URI.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.setDataAndType(fileUri, mimeType)

            try {
                appContext.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                        appContext, getString(R.string.error_no_handler_for_file_type),
                        Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun sendDebugLogByEmail() {

        CrashLogger.getLogFile()?.let {
            val fileUris = ArrayList<Uri>()
            fileUris.add(FileUtils.getFileUri(appContext, it))
            // Sends the log file as the only attachment, using the email MIME type from
            // EmailUtils.
            emailUtil.sendEmail(null, null, "Debug Log", "Debug Log", EmailUtils.emailMimeType, fileUris)
        }
    }

    override fun onSharedPreferenceChanged(sharedPref: SharedPreferences, key: String) {
        // Each branch compares the key with a resource string, and the stored value is read again
        // with the resource default used if the key is absent.
        when (key) {
            getString(R.string.preference_is_debug_mode_key) -> {
                val debugMode = sharedPref.getBoolean(
                        key, resources.getBoolean(R.bool.preference_is_debug_mode)
                )
                // Copies the debug mode flag into the device preferences, where the rest of the
                // app reads it.
                devicePrefs.setDebugMode(debugMode)
            }

            getString(R.string.preference_debug_vehicle_stationary_timeout_secs_key) -> {
                val secs = sharedPref.getString(
                        key, getString(R.string.preference_debug_vehicle_stationary_timeout_secs)
                )
                // The value is stored as a string, so "30" becomes a 30-second Duration; a
                // non-numeric string makes toLong throw NumberFormatException.
                val stationaryTimeout = Duration.standardSeconds(secs.toLong())
                devicePrefs.debugVehicleStationaryTimeout = stationaryTimeout
            }

            getString(R.string.preference_debug_intermediate_event_frequency_min_key) -> {
                val intermediateTimeout = sharedPref.getString(
                        key, getString(R.string.preference_debug_intermediate_event_frequency_min)
                )
                // Minutes are used here, so "5" becomes a Duration of 300 seconds.
                val intermediateFrequency = Duration.standardMinutes(intermediateTimeout.toLong())
                devicePrefs.debugIntermediateEventFrequency = intermediateFrequency
            }
            getString(R.string.preference_use_http_protocol_key) -> {
                val useHttpProtocol = sharedPref.getBoolean(
                        key,
                        resources.getBoolean(
                                R.bool.preference_use_http_protocol
                        )
                )
                // Copies the HTTP protocol flag into the device preferences.
                devicePrefs.setHttpProtocol(useHttpProtocol)
            }
            else -> Log.e(TAG, "Unknown parameter (need to add): $key")
        }
    }

    private fun updateSpeedSummary() {
        val prefNameVbusSpeedThresholdAobrdPkg = R.string.preference_vbus_speed_threshold_aobrd_key
        val speedPrefs = findPreference(getString(prefNameVbusSpeedThresholdAobrdPkg))
        val odometerUnits = userPrefs.odometerUnits
        // Uses the same rule as the list binding: the user's own threshold when it may be set,
        // otherwise the account's. With 5 and units labeled "mph", the format gets the arguments
        // (5, "mph").
        val vbusSpeedThresholdAobrd = if (userPrefs.canSetAobrdSpeedThreshold) userPrefs.aobrdSpeedThreshold
        else acctPropUtil.vbusSpeedThresholdAobrd
        val summaryFormat = getString(R.string.speed_threshold_summary)
        speedPrefs?.summary = summaryFormat.format(vbusSpeedThresholdAobrd, odometerUnits.label)
    }

    companion object {
        /**
         * Log tag, used for the unknown key message.
         */
        private val TAG = DebuggingPreferenceFragment::class.java.simpleName
    }
}
