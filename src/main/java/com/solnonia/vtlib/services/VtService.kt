/*
 * A foreground service that keeps location tracking and four driver-log cores alive and holds a
 * partial wake lock while they run. onCreate injects the cores, registers a preference listener
 * and a battery receiver, shows an ongoing notification and then starts whatever the preferences
 * enable. Tracking follows two inputs: the tracking preference and a counter of override requests
 * carried by start intents. The auto-drive preference starts or stops the other four cores
 * together. onDestroy undoes each registration and stops every core.
 */
package com.solnonia.vtlib.services

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.support.v4.app.NotificationCompat

import com.solnonia.vtlib.R
import com.solnonia.vtlib.activities.NoLocationPermissionActivityDialog
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.authentication.StartMainActivity
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener
import com.solnonia.vtlib.permission.Permission
import com.solnonia.vtlib.permission.PermissionManager
import com.solnonia.vtlib.services.driverstatus.DriverStatusService
import com.solnonia.vtlib.services.gps.EldPositionService
import com.solnonia.vtlib.services.location.LocationTrackingService
import com.solnonia.vtlib.services.service_malfunction.MalfunctionService
import com.solnonia.vtlib.services.service_violation.DriverViolationService
import com.solnonia.vtlib.util.IconUtil
import javax.inject.Inject

class VtService : Service(){

  @Inject
  lateinit var trackingCore: LocationTrackingService

  @Inject
  lateinit var positionCore: EldPositionService

  @Inject
  lateinit var driverStatusCore: DriverStatusService

  @Inject
  lateinit var malfunctionCore: MalfunctionService

  @Inject
  lateinit var driverViolationCore: DriverViolationService

  @Inject
  lateinit var userPrefs: IUserPreferenceUtil

  lateinit var workerThread: HandlerThread

  /**
   * Each start intent whose override extra is true adds one, and each whose extra is false
   * subtracts one. The count is not clamped, so it can go below zero; updateTrackingState treats
   * any value at or below zero as no requests.
   */
  private var activeRequests: Int = 0
  private var wakeLock: PowerManager.WakeLock? = null

  /**
   * Set first in onDestroy, so a preference callback that arrives during teardown does nothing.
   */
  private var destroyed: Boolean = false
  private val binder = LocalBinder()
  /**
   * A fraction from 0 to 1. It stays NaN until a broadcast carries a usable level and scale.
   */
  var batteryLevel: Double = java.lang.Double.NaN
    private set

  private val preferenceListener = object: OnUserPreferenceChangeListener {
    override fun onPreferenceChanged(key: String) {
      if (destroyed) return

      if (key == getString(R.string.preference_tracking_on_key)) {
        updateTrackingState()
      } else if (key == getString(R.string.preference_show_driverlogs_key)) {
        // This reads the current auto-drive value rather than the key that changed, so all four
        // cores always move together.
        if (userPrefs.isAutoDrive) {
          driverStatusCore.start()
          driverViolationCore.start()
          positionCore.start()
          malfunctionCore.start()
        } else {
          driverStatusCore.stop()
          driverViolationCore.stop()
          positionCore.stop()
          malfunctionCore.stop()
        }
      }
    }

  }

  private val batteryReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, batteryIntent: Intent) {
      // Obtain level
      val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toDouble()
      val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1).toDouble()

      // The value is reset first so a broadcast with a missing extra cannot leave an old reading
      // behind. For example, level 3 and scale 100 give 0.03, while level -1 leaves NaN.
      batteryLevel = Double.NaN
      if (level >= 0 && scale > 0) {
        batteryLevel = level / scale
      }

      // Lock/unlock the WakeLock
      if (batteryLevel <= lowBatteryThreshold) {
        // 0.03 is at or below the 0.05 threshold, so the lock is dropped. NaN fails every
        // comparison, so an unknown level takes the else branch and keeps the lock.
        releaseWakeLock()
      } else {
        acquireWakeLock()
      }
    }
  }


  override fun onBind(intent: Intent): IBinder? {
    return binder
  }

  override fun onCreate() {
    super.onCreate()

    // Injection must run before any lateinit core below is touched.
    VtApplication.instance.appComponent.serviceComponentBuilder().build().inject(this)

    trackingCore.setVtService(this)
    updateWakeLock(userPrefs.isTrackingOn)

    userPrefs.addChangeListener(preferenceListener)
    // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level soon
    // after registering. That can replace the wake-lock choice made just above.
    registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))


    if (!PermissionManager.hasPermission(this, Permission.Location)) {
      // Posting to the main looper starts the dialog after onCreate returns.
      // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
      Handler(Looper.getMainLooper()).post {
        val intent = Intent(this@VtService, NoLocationPermissionActivityDialog::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
      }
    }

    showForegroundNotification()
    startServices()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

    // START_STICKY restarts can deliver a null intent, and such an intent or one without the extra
    // leaves the counter unchanged.
    if (intent != null && intent.hasExtra(overrideKey)) {

      if (intent.getBooleanExtra(overrideKey, false)) {
        activeRequests++
      } else {
        activeRequests--
      }

      // For example, with tracking off, one true request makes the count 1 and starts tracking. A
      // later false request brings it to 0 and tears tracking down.
      updateTrackingState()
    }

    return Service.START_STICKY
  }

  override fun onDestroy() {

    destroyed = true

    stopServices()
    releaseWakeLock()
    userPrefs.removeChangeListener(preferenceListener)
    stopForeground(true)
    unregisterReceiver(batteryReceiver)
    workerThread.quit()
  }

  private fun updateWakeLock(aquireLock: Boolean) {
    if (aquireLock) {
      acquireWakeLock()
    } else {
      releaseWakeLock()
    }
  }

  private fun releaseWakeLock() {
    // Setting the field to null makes a second release a no-op. acquireWakeLock only creates a
    // lock when none is held, so repeated battery broadcasts never stack locks.
    wakeLock?.release()
    wakeLock = null
  }

  private fun acquireWakeLock() {

    if (wakeLock == null) {
      val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SolnoNia Location Service")
      wakeLock?.acquire()
    }
  }

  private fun showForegroundNotification() {
    val notificationIntent = Intent(this, StartMainActivity::class.java)
    notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 and the same
    // intent.
    val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)

    val builder = NotificationCompat.Builder(this, VtApplication.serviceChannelId)

    builder
        .setWhen(System.currentTimeMillis())
        .setContentTitle(getString(R.string.app_name))
        .setLargeIcon(IconUtil.loadLargeIcon(R.drawable.ic_logo, R.drawable.ic_stat_action_logo_white))
        .setContentText(getString(R.string.app_name) + " " + getString(R.string.service_running_format))
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .setGroup("VtService")

    startForeground(notificationId, builder.build())
  }

  private fun updateTrackingState() {
    val av = userPrefs.isTrackingOn

    // Tracking runs while the tracking setting is on or any request is outstanding; it stops only when both are
    // gone.
    if (!trackingCore.isTracking() && (av || activeRequests > 0)) {
      trackingCore.startTracking()
    } else if (trackingCore.isTracking() && activeRequests <= 0 && !av) {
      trackingCore.destroy()

      // When auto-drive is on, the driver-log cores still need the service, so only tracking ends.
      if (!userPrefs.isAutoDrive) {
        stopSelf()
      }
    }
  }

  /**
   * This calls startTracking directly from the preference and ignores the override counter, which
   * is 0 at creation.
   */
  private fun startServices() {

    if (userPrefs.isTrackingOn) {
      trackingCore.startTracking()
    }

    if (userPrefs.isAutoDrive) {
      driverStatusCore.start()
      driverViolationCore.start()
      positionCore.start()
      malfunctionCore.start()
    }
  }

  private fun stopServices() {

    driverStatusCore.stop()
    driverViolationCore.stop()
    positionCore.stop()
    malfunctionCore.stop()

    trackingCore.destroy()
  }

  /**
   * Returned from onBind, so only same-process clients can cast the IBinder and reach the core.
   */
  inner class LocalBinder : Binder() {
    /** The tracking core, so a bound screen (the GPS viewer) can take its fixes. */
    val trackingCore: LocationTrackingService
      get() = this@VtService.trackingCore
  }

  companion object {

    val overrideKey: String
    private val lowBatteryThreshold: Double
    private val notificationId: Int

    /**
     * overrideKey names the boolean start-intent extra, and 0.05 is the battery fraction at which
     * the wake lock is released.
     */
    init {
      this.overrideKey = "overrideTrackingServiceOn"
      this.lowBatteryThreshold = 0.05
      this.notificationId = 177171
    }
  }
}
