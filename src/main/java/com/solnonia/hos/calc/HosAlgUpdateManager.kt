/*
 * Keeps a driver's hours-of-service algorithm current and alerts the driver to new rule violations
 * and warnings. The constructor loads the driver's histories into a map keyed by creation millis,
 * picks a start time from the cached dailies and builds the first algorithm. The change callbacks
 * and recalculateFrom update that map or the daily cache, then rebuild the algorithm from the
 * earliest changed time. Rebuilds and reset run one at a time on a single-thread executor, which
 * replaces the volatile hosAlg and posts it to listeners on the main thread. reset recalculates in
 * place, saves the daily whose date moved, and alerts on the first new violation or else the first
 * new warning.
 */
package com.solnonia.hos.calc

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.util.Log
import android.util.LongSparseArray
import com.solnonia.format.TimeUtils
import com.solnonia.hos_integration.util.IntegrationPointsPublisher
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHistory
import com.solnonia.model.IDriverWarning
import com.solnonia.model.impl.DrivingRuleType
import com.solnonia.model.impl.ModelChanges
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.IDriverDailyCache
import com.solnonia.vtlib.model.IHosAlgUpdateManager
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.OnHosAlgChangeListener
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.DriverCalcTable
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher
import com.solnonia.vtlib.services.service_violation.DriverViolationActivityDialog
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceSessionHelper
import org.joda.time.DateTime
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.TreeSet
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

class HosAlgUpdateManager(
    context: Context,
    private val userSession: IUserSession,
    private val integrationPointsPublisher: IntegrationPointsPublisher,
    private val appUtils: DeviceSessionHelper,
    private val driverDailyUtil: DailyLogManager,
    private val dailyCache: IDriverDailyCache,
    private val driverStatusSender: DriverStatusPublisher,
    vtDevicePrefs: AppPreferences,
    driverHistoryDbHelper: DriverHistoryTable,
    driverCalcDbHelper: DriverCalcTable
) : IHosAlgUpdateManager {

    private val logTag = HosAlgUpdateManager::class.java.simpleName

    /**
     * The dialog path and the notification path share this id, so showing a dialog cancels the
     * previous alert notification, and each new notification replaces the last one.
     */
    private val notificationId = 123
    private val ruleIcons = HashMap<DrivingRuleType, Int>()
    /**
     * A single thread runs every rebuild and every reset in submission order, so a reset never
     * overlaps a rebuild and sees whichever algorithm was last installed.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A copy-on-write set lets the main thread iterate while other threads add or remove
     * listeners, and it ignores a listener added twice.
     */
    private val listeners = CopyOnWriteArraySet<OnHosAlgChangeListener>()
    /**
     * Keyed by the createdMillis of the last history entry, not by driver, it holds warnings
     * already shown for that entry so they are not shown again.
     */
    private val warningsByDriver = LongSparseArray<Set<IDriverWarning>>()
    private val appContext: Context
    private val driverId: Long
    private val hosCalcHolder: HosCalcUpdater
    /**
     * Keyed by createdMillis, so a later history with the same key replaces the earlier one; it is
     * a synchronized map, and iterating its values needs the explicit lock used below.
     */
    private val historiesById: MutableMap<Long, IDriverHistory>
    private val hosAlgCalculator: HosAlgorithmProvider
    /**
     * Read once from userSession.isDirty during construction and never refreshed, so it gates
     * reset for the lifetime of this manager.
     */
    private val driverLoggedIn: Boolean
    @Volatile
    lateinit var hosAlg: IHosAlgorithm

    override fun getHosAlgorithm(): IHosAlgorithm = hosAlg

    init {
        // Every rule the calculation reports, the Canadian ones too, has the alert's icon.
        for (ruleType in DrivingRuleType.values()) {
            ruleIcons[ruleType] = R.drawable.driver_rule_warning
        }

        this.appContext = context.applicationContext
        this.driverId = userSession.preferenceUtil.userServerId
        this.hosCalcHolder = HosCalcUpdater(driverCalcDbHelper, userSession)

        val dailies = dailyCache.dailies
        val historyList = driverHistoryDbHelper.getAllForUser(driverId)
        this.historiesById = Collections.synchronizedMap(HashMap())

        for (history in historyList) {
            historiesById[history.createdMillis] = history
        }

        // Start the calculation at the earliest day among the cached dailies
        var time = TimeUtils.instance.maxTime
        for (daily in dailies.filter { !it.isOffDuty }) {
            time = TimeUtils.instance.earlierOf(time, daily.toStartOfDay())
        }

        this.driverLoggedIn = userSession.isDirty
        this.hosAlgCalculator = HosAlgorithmProvider(
            driverCalcDbHelper,
            dailyCache,
            driverDailyUtil,
            userSession,
            vtDevicePrefs
        )

        val country = userSession.preferenceUtil.country
        hosAlg = hosAlgCalculator.createAlgorithm(country, historyList, time)
    }

    override fun addChangeListener(listener: OnHosAlgChangeListener) {
        listeners.add(listener)
    }

    override fun removeChangeListener(listener: OnHosAlgChangeListener) {
        listeners.remove(listener)
    }

    /**
     * The listeners receive the algorithm passed in here, even if a later rebuild has replaced
     * hosAlg before the posted block runs.
     */
    private fun notifyHosAlgChanged(algorithm: IHosAlgorithm) {
        Handler(Looper.getMainLooper()).post {
            for (listener in listeners) {
                listener.onHosAlgChanged(algorithm)
            }
        }
    }

    private fun recalculateHosAlg(histories: List<IDriverHistory>, time: DateTime) {
        executor.submit(Runnable {
            // The event type of the last entry is read before the swap so it can be compared with
            // the rebuilt algorithm's; driver status is published only when that type changed.
            val type = hosAlg.lastHos.eventType
            this@HosAlgUpdateManager.hosAlg = hosAlgCalculator.createAlgorithm(userSession.preferenceUtil.country, histories, time)
            notifyHosAlgChanged(hosAlg)

            if (type != hosAlg.lastHos.eventType) {
                driverStatusSender.publishDriverStatus(setOf(userSession), true)
            }
        })
    }

    override fun reset() {
        executor.submit(Runnable {
            // Nothing is recalculated or alerted for a stale session, or when the session was not
            // dirty at construction.
            if (!userSession.isStale && driverLoggedIn) {
                notifyViolationsAndWarnings()
                driverStatusSender.publishDriverStatus(setOf(userSession), false)
            }
        })
    }

    private fun notifyViolationsAndWarnings() {
        val hos = hosAlg.lastHos

        // A last entry at epoch zero means there is nothing to evaluate, so no recalculation,
        // daily save or alert happens.
        if (hos.eventTime != DateTime(0L)) {
            val time = hosAlg.currentTime
            val time1 = hosAlg.getDailyAt(time).date

            // An empty set is stored on first sight of this entry, so the copy below always has a
            // collection to start from.
            if (warningsByDriver.get(hos.createdMillis) == null) {
                warningsByDriver.put(hos.createdMillis, TreeSet())
            }

            val collection = warningsByDriver.get(hos.createdMillis)
            val arrayList = ArrayList<IDriverWarning>(collection)
            // This is the calc before recalculate; hos stays the same object, so reading hos.calc
            // again afterwards gives the other side of the comparison.
            val calc = hos.calc
            hosAlg.recalculate(time)
            hosCalcHolder.updateFromChange(hosAlg.hosList, time)
            val daily = hosAlg.getDailyAt(time)
            val time2 = daily.date

            // The daily is saved when its date goes from null to a value or changes to a different
            // instant; an unchanged date causes no save.
            if (time1 == null) {
                if (time2 != null) {
                    driverDailyUtil.saveDaily(userSession, daily)
                }
            } else if (!time1.isEqual(time2)) {
                driverDailyUtil.saveDaily(userSession, daily)
            }

            // Only violations and warnings that are new since the previous calculation are reported
            val newCalc = hos.calc
            val violationSet = TreeSet(newCalc.violations)
            val warningSet = TreeSet(newCalc.warnings)

            if (calc != null) {
                violationSet.removeAll(calc.violations)
                warningSet.removeAll(calc.warnings)
            }

            // Warnings already recorded for this entry are dropped as well, so a warning that
            // persists across recalculations is shown once.
            warningSet.removeAll(arrayList)

            // Only the first violation in the set's ordering is shown, but the whole set goes to
            // the integration publisher; returning here means this pass's warnings are neither
            // shown nor recorded.
            if (violationSet.size > 0) {
                val violation = violationSet.first()
                showViolationAlert(appContext, violation.title, violation.message, violation.drivingRuleType)
                integrationPointsPublisher.sendDriverViolationUpdate(userSession, violationSet)
                return
            }

            if (warningSet.size > 0) {
                arrayList.addAll(warningSet)
                // The stored set becomes the old warnings plus the new ones, so the next reset
                // filters all of them out.
                warningsByDriver.put(hos.createdMillis, TreeSet(arrayList))
                val warning = warningSet.first()
                showViolationAlert(appContext, warning.title, warning.message, warning.drivingRuleType)
                integrationPointsPublisher.sendDriverWarningUpdate(userSession, warningSet)
            }
        }
    }

    override fun onHistoryChanged(historyChanges: ModelChanges<IDriverHistory>) {
        // A change set with no changes does not trigger a rebuild.
        if (historyChanges.hasChanges()) {
            var time = TimeUtils.instance.maxTime
            val list = ArrayList<IDriverHistory>()

            synchronized(historiesById) {
                for (history in historyChanges.createList) {
                    // Only histories for this driver count; the others neither change the map nor
                    // move the start time.
                    if (history.sequenceId == driverId) {
                        // Created histories with a null timestamp are kept and the others are
                        // removed; updated ones are removed once startTime is set and kept
                        // otherwise.
                        if (history.timestamp == null) {
                            historiesById[history.createdMillis] = history
                        } else {
                            historiesById.remove(history.createdMillis)
                        }

                        time = TimeUtils.instance.earlierOf(time, history.eventTime)
                    }
                }

                for (history in historyChanges.updateList) {
                    if (history.sequenceId == driverId) {
                        if (history.startTime != null) {
                            historiesById.remove(history.createdMillis)
                        } else {
                            historiesById[history.createdMillis] = history
                        }

                        time = TimeUtils.instance.earlierOf(time, history.eventTime)
                    }
                }

                for (history in historyChanges.deleteList) {
                    if (history.sequenceId == driverId) {
                        historiesById.remove(history.createdMillis)
                        time = TimeUtils.instance.earlierOf(time, history.eventTime)
                    }
                }

                // Copying the values under the lock gives the background rebuild a snapshot that
                // later changes to the map cannot alter; if no history matched this driver, time
                // stays at the maximum.
                list.addAll(historiesById.values)
            }

            recalculateHosAlg(list, time)
        }
    }

    override fun onDailyChanged(dailyChanges: ModelChanges<IDriverDaily>) {
        if (dailyChanges.hasChanges()) {
            var time = TimeUtils.instance.maxTime

            // The dailies are updated under the cache's lock: created and updated ones are put
            // into the cache, deleted ones are handed to setPendingDailies, and the earliest start
            // of day among all three lists becomes the rebuild time.
            synchronized(dailyCache) {
                val createIterator = dailyChanges.createList.iterator()

                var daily: IDriverDaily?

                while (createIterator.hasNext()) {
                    daily = createIterator.next()
                    time = TimeUtils.instance.earlierOf(time, daily.toStartOfDay())
                }

                dailyCache.putDailies(dailyChanges.createList)
                val updateIterator = dailyChanges.updateList.iterator()

                while (updateIterator.hasNext()) {
                    daily = updateIterator.next()
                    time = TimeUtils.instance.earlierOf(time, daily.toStartOfDay())
                }

                dailyCache.putDailies(dailyChanges.updateList)
                val deleteIterator = dailyChanges.deleteList.iterator()

                while (deleteIterator.hasNext()) {
                    daily = deleteIterator.next()
                    time = TimeUtils.instance.earlierOf(time, daily.toStartOfDay())
                }

                dailyCache.setPendingDailies(dailyChanges.deleteList)
            }

            val list = ArrayList<IDriverHistory>()

            synchronized(historiesById) {
                list.addAll(historiesById.values)
            }

            recalculateHosAlg(list, time)
        }
    }

    /**
     * Rebuilds from the caller's time with a snapshot of the current histories, with no change to
     * the map or the cache.
     */
    override fun recalculateFrom(firstChangeTs: DateTime) {
        val list = ArrayList<IDriverHistory>()

        synchronized(historiesById) {
            list.addAll(historiesById.values)
        }

        recalculateHosAlg(list, firstChangeTs)
    }

    private fun showViolationAlert(context: Context, title: String, message: String, type: DrivingRuleType) {
        // An invalid session gets no dialog, notification or sound.
        if (userSession.isValid) {
            showViolationDialog(context, title, message, type)
            postViolationNotification(context, title, message, type)

            if (!appUtils.isSleeperMode(userSession)) {
                val mediaPlayer = MediaPlayer()
                try {
                    // Each player releases itself on completion, on error or on IOException, so a
                    // player is not kept after its sound ends.
                    mediaPlayer.setOnCompletionListener { it.release() }
                    mediaPlayer.setOnErrorListener { mp, _, _ ->
                        mp.release()
                        true
                    }
                    mediaPlayer.setDataSource(
                        context,
                        Uri.parse("android.resource://" + context.packageName + "/" + R.raw.hos_warning_sound)
                    )
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
                    mediaPlayer.prepare()
                    mediaPlayer.start()
                } catch (e: IOException) {
                    mediaPlayer.release()
                    Log.e(logTag, "Error playing sound", e)
                }

            }
        }
    }

    private fun showViolationDialog(context: Context, title: String, message: String, type: DrivingRuleType) {
        // The string is the platform's notification service name; a null service throws instead of
        // continuing without one.
        val systemService = context.getSystemService("notification")?.let {
            it as NotificationManager
        } ?: throw TypeCastException("null cannot be cast to non-null type android.app.NotificationManager")

        systemService.cancel(notificationId)
        val intent = Intent(context, DriverViolationActivityDialog::class.java)
        intent.putExtra(DriverViolationActivityDialog.getRuleTitleKey(), title)
        intent.putExtra(DriverViolationActivityDialog.getMessageKey(), message)
        intent.putExtra(DriverViolationActivityDialog.getRuleImageKey(), ruleIcons[type])
        // The new-task flag is needed because the context here is the application context rather
        // than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun postViolationNotification(context: Context, title: String, message: String, type: DrivingRuleType) {
        var notification = NotificationCompat.Builder(context, VtApplication.serviceChannelId)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(ruleIcons[type]!!)
            .setAutoCancel(true)

        val intent = Intent(context, MainActivityDrawer::class.java)
        intent.putExtra("ALERT_NOTIFICATION_CLICKED", true)
        intent.putExtra(DriverViolationActivityDialog.getRuleTitleKey(), title)
        intent.putExtra(DriverViolationActivityDialog.getMessageKey(), message)
        intent.putExtra(DriverViolationActivityDialog.getRuleImageKey(), ruleIcons[type])

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so tapping the notification opens the most recent alert's title and message.
        notification.setContentIntent(PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        NotificationManagerCompat.from(context).notify(notificationId, notification.build())
    }
}
