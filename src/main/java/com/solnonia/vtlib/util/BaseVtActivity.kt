/*
 * Gives each screen that extends it the app's dependency component, session state and the current
 * foreground user session, all fetched once in onCreate. The session-backed properties read
 * through userSession on every access, so they work only after onCreate has run. Subclasses do
 * their own setup in onAppComponentReady, which runs once every field has been filled.
 */
package com.solnonia.vtlib.util

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.solnonia.vtlib.app.SessionManager
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.di.AppComponent
import com.solnonia.vtlib.model.IHosAlgUpdateManager
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.IUserSession
import android.content.Context

abstract class BaseVtActivity : AppCompatActivity() {

    lateinit var appComponent: AppComponent
        private set
    lateinit var appState: SessionManager
    lateinit var appContext: Context
    lateinit var userSession: IUserSession
        private set

    val userPreferenceUtil: IUserPreferenceUtil
        get() = userSession.preferenceUtil

    /** The name the activities read the session's preferences under. */
    val userPrefs: IUserPreferenceUtil
        get() = userPreferenceUtil

    /**
     * Reads refreshMillis from the session's preference util; driverId returns this same value.
     */
    val preferenceLong: Long
        get() = userPreferenceUtil.refreshMillis

    /** The signed-in driver's id (the preference key the driver's records are stored under). */
    val driverId: Long
        get() = preferenceLong

    val hosAlgUpdateManager: IHosAlgUpdateManager
        get() = userSession.hosAlgUpdateManager

    val hosAlgorithm: IHosAlgorithm
         get() = userSession.hosAlgorithm

    lateinit var appUtils: DeviceSessionHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appComponent = (application as VtApplication).appComponent
        appState = appComponent.applicationState
        appContext = applicationContext
        // Throws NullPointerException when there is no foreground session, so onAppComponentReady
        // never runs.
        userSession = appState.foregroundSession!!
        onAppComponentReady(appComponent)
    }

    /**
     * Runs last in onCreate, so overrides can use every field set above; the default does nothing.
     */
    protected open fun onAppComponentReady(applicationComponent: AppComponent) {
    }
}
