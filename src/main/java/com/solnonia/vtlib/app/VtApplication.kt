/*
 * Sets up the application: a static self reference, the Dagger AppComponent, and companion helpers
 * that return the component and SessionManager from any Context. Construction records the instance
 * and posts sticky default events, so subscribers that register later start from a disconnected
 * status and empty vehicle data. onCreate loads region boundaries, creates notification channels
 * on Android O and above, then installs LeakCanary and builds the component, but only outside the
 * LeakCanary analyzer process. refWatcher and appComponent are lateinit, so reading them in the
 * analyzer process or before onCreate throws UninitializedPropertyAccessException.
 */
package com.solnonia.vtlib.app

import android.annotation.TargetApi
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v7.app.AppCompatDelegate
import android.util.Log
import com.vividsolutions.jts.io.ParseException
import com.google.firebase.crash.FirebaseCrash
import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher
import com.solnonia.ifta.IftaStateLocator
import com.solnonia.vtlib.R
import com.solnonia.vtlib.di.AppComponent
import com.solnonia.vtlib.di.DaggerAppComponent
import com.solnonia.vtlib.events.ConnectionStatusEvent
import com.solnonia.vtlib.events.VbusDataEvent
import com.solnonia.vtlib.model.impl.ConnectionStatus
import com.solnonia.vtlib.model.impl.VbusData
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class VtApplication : Application() {

    companion object {
        /**
         * These ids must match the channels created in createNotificationChannels for
         * notifications on Android O and above.
         */
        const val serviceChannelId = "vt_service_channel"
        private var alertChannelId = "vt_alert_channel"
        /**
         * Assigned in the instance initializer, so it exists before onCreate runs, while
         * appComponent does not until onCreate.
         */
        lateinit var instance: VtApplication
        fun getServiceChannelId() = serviceChannelId
        fun getAlertChannelId() = alertChannelId
        /**
         * Casts the application context, so this throws ClassCastException if the manifest names a
         * different Application class.
         */
        fun getAppState(context: Context): SessionManager {
            return context.applicationContext.let { it as VtApplication }.appComponent.applicationState
        }
        /**
         * Unlike get, this casts the given context itself, so callers must pass the application
         * context and not an activity.
         */
        fun getRefWatcher(appContext: Context): RefWatcher {
            return (appContext as VtApplication).refWatcher
        }

        /**
         * Other names under which callers reach this companion; each is the companion itself.
         */
        @JvmField val companion: Companion = this
        @JvmField val Holder: Companion = this
        @JvmField val ComponentHolder: Companion = this
        @JvmField val INSTANCE: Companion = this
        @JvmField val sessionManagerProvider: Companion = this

        /**
         * Returns the static instance and ignores contexts, while get resolves through whatever
         * context it is given.
         */
        fun getContext(): VtApplication = instance
        fun get(context: Context): VtApplication = context.applicationContext as VtApplication
        fun getAppComponent(): AppComponent = instance.appComponent
        fun getAppComponent(context: Context): AppComponent = get(context).appComponent
        /**
         * getSessionManager, getInstance and from all return the same object as getAppState.
         */
        fun getSessionManager(context: Context): SessionManager = getAppState(context)
        fun getInstance(context: Context): SessionManager = getAppState(context)
        fun from(context: Context): SessionManager = getAppState(context)

        /**
         * Runs when the VtApplication class is initialized, which happens before any instance
         * exists, so the night-mode default is set before any activity starts.
         */
        init {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO)
        }
    }

    private lateinit var refWatcher: RefWatcher

    /** This application's session manager, for callers that hold the application object. */
    fun getSessionManager(): SessionManager = getAppState(this)
    lateinit var appComponent: AppComponent
        private set

    init {
        instance = this

        // EventBus keeps the latest sticky event of each type, and sticky subscribers receive it
        // when they register.
        EventBus.getDefault().postSticky(VbusDataEvent(VbusData()))
        EventBus.getDefault().postSticky(ConnectionStatusEvent(ConnectionStatus.DISCONNECTED))
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        // The runtime check does the actual guarding. @TargetApi only silences lint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

            // This runs on every launch with the same ids, so each call re-registers the existing
            // channels instead of adding new ones.
            val savedChannel = NotificationChannel(getServiceChannelId(), "Services", NotificationManager.IMPORTANCE_HIGH)
            savedChannel.description = "Notifications for running services."
            notificationManager.createNotificationChannel(savedChannel)

            val alertChannel = NotificationChannel(getAlertChannelId(), "Alerts", NotificationManager.IMPORTANCE_DEFAULT)
            alertChannel.description = "Notifications for driving alerts."
            alertChannel.setShowBadge(true)
            alertChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(alertChannel)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Boundaries load before the analyzer-process check, so they are loaded in every process.
        loadBoundaries()
        createNotificationChannels()
        // LeakCanary analyzes heap dumps in its own process, and that process skips both the
        // watcher and the dependency graph.
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            refWatcher = LeakCanary.install(this as Application)

            appComponent = DaggerAppComponent.builder()
                    .setApplication(this)
                    .build()
        }
    }

    private fun loadBoundaries() {
        try {
            // Both loads share one try, so if the USA resource fails, the Canada load never runs.
            IftaStateLocator.loadRegions(resources.openRawResource(R.raw.usa), 56)
            IftaStateLocator.loadRegions(resources.openRawResource(R.raw.can), 13)
        } catch (e: IOException) {
            // Failures are only reported and logged, and startup continues with whatever regions
            // were already loaded.
            FirebaseCrash.report(e)
            Log.e(javaClass.simpleName, "Error parsing WKB stream.", e)
        } catch (e: ParseException) {
            FirebaseCrash.report(e)
            Log.e(javaClass.simpleName, "Error parsing WKB stream.", e)
        }
    }
}
