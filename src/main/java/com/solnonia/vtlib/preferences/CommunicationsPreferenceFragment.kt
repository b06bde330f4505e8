/*
 * Shows the communications settings screen and fills the server and port summaries from two
 * preference sources. onCreate fetches both sources before calling super.onCreate, because the
 * support PreferenceFragment calls onCreatePreferences from its onCreate, and the summary updates
 * there read these fields.
 */
package com.solnonia.vtlib.preferences

import android.content.Context
import android.os.Bundle
import android.support.v14.preference.PreferenceFragment
import android.support.v7.preference.Preference
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.IUserPreferenceUtil

class CommunicationsPreferenceFragment : PreferenceFragment() {

    private lateinit var appContext: Context
    private lateinit var userPrefs: IUserPreferenceUtil
    private lateinit var vtPrefs: UserPreferenceStore

    override fun onCreate(savedInstanceState: Bundle?) {
        appContext = activity!!.applicationContext

        VtApplication.instance.appComponent.also {
            // Throws if the session is null, so this screen needs an active session.
            userPrefs = it.appConfig.session!!.preferenceUtil
            vtPrefs = it.vtPrefs
        }

        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_communications, rootKey)

        // Store the edited port in the user preferences
        findPreference(getString(R.string.preference_server_port_key))?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            val port = (newValue as String).toIntOrNull() ?: return@OnPreferenceChangeListener false
            // Reached only when the text parses as an Int; input such as "abc" returns false
            // above, which rejects the change and keeps the old port.
            userPrefs.serverPort = port
            updatePortSummary()
            // Returning true lets the preference save the new text as well.
            true
        }

        updateServerSummary()
        updatePortSummary()
    }

    private fun updatePortSummary() {
        val key = getString(R.string.preference_server_port_key)
        val pref = userPrefs.serverPort
        val prefActual = findPreference(key)
        // Puts the stored port number into the summary template.
        prefActual?.setSummary(String.format(getString(R.string.server_port_summary), pref))
    }

    private fun updateServerSummary() {
        val key = getString(R.string.preference_server_key)
        val prefVal = vtPrefs.getServerName(appContext)
        val prefActual = findPreference(key)
        prefActual?.setSummary(prefVal)
    }
}
