/*
 * Turns the live vehicle-bus data stream of one connection into hours-of-service side effects:
 * automatic power, driving, on-duty and intermediate events, engine-sync malfunctions, VIN
 * warnings and throttled local saves. The constructor reads thresholds from account and user
 * preferences, subscribes to the stream through startVbusSubscriptions, and registers a local
 * broadcast receiver and two preference listeners that keep those values and timers current. Each
 * data item passes through one RxJava chain that restarts watchdog timers and waits for GPS. It
 * then fans out to the VIN, power and speed handlers before a sampled save. Several timers (no
 * data, stationary, sync timeout, GPS wait, on-duty intervals) share the instance's mutable state,
 * and dispose must be called to unregister everything, end the timers and disconnect the device.
 */
package com.solnonia.vtlib.services.service_vbus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.google.firebase.crash.FirebaseCrash
import com.solnonia.hos_integration.util.IntegrationPointsPublisher
import com.solnonia.model.IAsset
import com.solnonia.model.IDriverHistory
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.GpsSource
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.model.impl.RegulationMode
import com.solnonia.model.impl.RestState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.activities.OneMinuteConfirmOnDutyActivityDialog
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.app.SessionManager
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.event.DriverHistoryManager
import com.solnonia.vtlib.event.auto.AutoOnDutyEvent
import com.solnonia.vtlib.event.auto.DrivingEvent
import com.solnonia.vtlib.event.auto.IntermediateEvent
import com.solnonia.vtlib.event.auto.PowerOffEvent
import com.solnonia.vtlib.event.auto.PowerOnEvent
import com.solnonia.vtlib.events.malfunction.MalfunctionEvent
import com.solnonia.vtlib.events.ConnectionStatusEvent
import com.solnonia.vtlib.events.FlagEvent
import com.solnonia.vtlib.events.VbusDataChangedEvent
import com.solnonia.vtlib.exception.ReportException
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener
import com.solnonia.vtlib.model.impl.ConnectionStatus
import com.solnonia.vtlib.model.impl.EldMalfunction
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.AssetProvider
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable
import com.solnonia.vtlib.provider.adapters.MalfunctionTable
import com.solnonia.vtlib.provider.adapters.VbusDataDao
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.util.AppUtil
import com.solnonia.vtlib.util.AssetRepository
import com.solnonia.vtlib.util.DialogActivity
import com.solnonia.vtlib.util.HosAccountProperties
import com.solnonia.vtlib.util.VbusErrorDialogActivity
import com.solnonia.vtlib.util.VinValidator
import com.solnonia.vtlib.vbus.connection.AbstractVbusDeviceManager
import com.solnonia.vtlib.vbus.connection.VbusConnection
import com.solnonia.vtlib.vbus.utils.NotLoggedInDialogActivity
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Handles various processing related to mobile device to engine vbus connections.
 */
internal class VbusProcessing(
    private val assetDbHelper: AssetProvider,
    private val connStatusDbHelper: DeviceManagerConnectionTable,
    private val devicePrefs: AppPreferences,
    private val eldMalfunctionDbHelper: MalfunctionTable,
    private val integrationPointsPublisher: IntegrationPointsPublisher,
    private val syncHelper: SyncRequestManager,
    private val userSession: IUserSession,
    private val vbusDataDbHelper: VbusDataDao,
    private val vbusManager: VbusConnection
) {

    private val logTag = VbusProcessing::class.java.simpleName

    /** If the default speed threshold is used, we must use kilometers */
    private val defaultSpeed = 5.0 // mph, multiplied by 1.609344 to get km/h

    /** True while still waiting for a GPS position, for at most the first minute */
    private var gpsAcquired = true

    /**
     * The one data source for the whole class: the main processing chain and each on-duty timer
     * subscribe to it separately, so samples in startOnDutyTimer see the same items as the save
     * chain.
     */
    private val vbusDataStream: Observable<VbusData>

    private val accountPropertyUtil: HosAccountProperties
    private val applicationState: SessionManager
    private val appContext: Context
    private val selectedVehicle: IAsset
    private var odometerUnits: OdometerUnits
    private val gpsSource: GpsSource

    /**
     * Taken from the connected vehicle's createdMillis; it is written as driverId on saved vbus
     * records and as the vehicle asset id on sync malfunctions, and is the key for the malfunction
     * lookups.
     */
    private val driverId: Long
    private val vin: String

    /**
     * Compared nowhere directly; it is handed to speedFilter at construction and pushed into it
     * again through setLastValue whenever a preference changes it.
     */
    private var speedThreshold: Double
    private val stopDuration: Duration
    private val speedFilter: StallCounter
    private val speedFilterWindow: Int
    /**
     * Fed with rpm values, not speed, by handlePowerStateInstance; its threshold is the account's
     * rpm power threshold.
     */
    private val secondSpeedFilter: StallCounter
    private var saveInterval: Duration
    /**
     * Gates every insert in saveVbusDataInstance; when false, no vbus data is stored or synced at
     * all.
     */
    private var dataSyncEnabled: Boolean
    private val audibleWarning = AudibleWarning()
    private val vbusReceiver: BroadcastReceiver

    private val userPrefListener: OnUserPreferenceChangeListener
    private val sharedPrefListener: SharedPreferences.OnSharedPreferenceChangeListener
    private val defaultPrefs: SharedPreferences

    /**
     * Holds the newest auto-recorded driving or on-duty history so isDriving and goOnDutyAuto see
     * it before the HOS algorithm's lastHos catches up; volatile because timer callbacks write and
     * read it off the subscribing thread.
     */
    private @Volatile var lastDriverHistory: IDriverHistory? = null

    /**
     * Latched result of the speed filter; it only changes when the filter reports a zero or flat
     * streak, so in-between readings keep the previous state.
     */
    @Volatile private var speedAboveThreshold = false

    @Volatile private var moving = false

    /**
     * Set first in dispose so data items still in flight stop scheduling new sync timeouts.
     */
    @Volatile private var disposed = false

    /**
     * Last known engine power state; a change from the previous reading is what triggers a PowerOn
     * or PowerOff event.
     */
    private var powerOn = false

    /**
     * Last valid VIN already checked, so a mismatch warning is shown once per distinct VIN rather
     * than on every data item.
     */
    private var lastVin: String? = null

    /**
     * Reset by the device manager's connect request and set again by the first data item that
     * passes the GPS wait, which is when the "Connected to" status message is written.
     */
    private var connected = false

    private var dataSubscription: Disposable? = null

    private var stoppedTimerSubscription: Disposable? = null

    private var onDutyTimerSubscription: Disposable? = null

    private var syncTimeoutSubscription: Disposable? = null

    private var gpsTimeoutSubscription: Disposable? = null

    private var noVbusDataSubscription: Disposable? = null



    init {

        CrashLogger.logMessage(logTag, "VbusProcessing() objectId=" + toString())

        accountPropertyUtil = VtApplication.instance.appComponent.accountPropertyUtil
        applicationState = VtApplication.instance.appComponent.applicationState

        appContext = VtApplication.instance.appComponent.applicationContext
        selectedVehicle = applicationState.asset!!
        val util = userSession.preferenceUtil

        odometerUnits = util.odometerUnits
        gpsSource = selectedVehicle.gpsSource
        driverId = vbusManager.selectedVehicle.createdMillis
        vin = vbusManager.selectedVehicle.vin

        // AOBRD vehicles take the exempt-log value or the account's AOBRD threshold scaled by the
        // unit factor; every other mode uses 5.0 mph × 1.609344 = 8.04672 km/h regardless of the
        // chosen units.
        speedThreshold = if (selectedVehicle.regulationMode == RegulationMode.AOBRD) {
            val exemptLogAobrdSpeedThresholdKm =
                if (util.isExemptLog) util.version
                else accountPropertyUtil.vbusSpeedThresholdAobrd
            exemptLogAobrdSpeedThresholdKm * AppUtil.instance.getUnitConversionFactor(odometerUnits)
        } else {
            defaultSpeed * 1.609344
        }

        stopDuration = accountPropertyUtil.engineSyncDuration

        speedFilter = StallCounter(speedThreshold, vbusManager.connectionType)

        saveInterval = Duration.standardSeconds(util.vbusUpdateInterval.toLong())

        // The sync switch is read from isUseMetric on the preference utility, the same property
        // the preference listener rereads.
        dataSyncEnabled = util.isUseMetric

        speedFilterWindow = accountPropertyUtil.getRpmPowerThreshold()
        secondSpeedFilter = StallCounter(speedFilterWindow.toDouble(), vbusManager.connectionType)

        vbusDataStream = vbusManager.dataObservable

        // Subscribes before the receiver and listeners below exist; the chain only touches them
        // indirectly, so data may already flow during the rest of construction.
        startVbusSubscriptions()

        // Lets other components stop the five-minute no-data timer or the stationary/on-duty chain
        // through local broadcasts, for example when the driver answers the confirm dialog.
        vbusReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                Log.i(logTag, "stopOnDutyTimeoutChainSubscription: " + DateTime.now().toString("hh:mm:ss"))
                if ("STOP_NO_VBUS_DATA_CHAIN_SUBSCRIPTION" == intent.action) {
                    cancelNoVbusDataTimer()
                } else if ("STOP_ON_DUTY_CHAIN_SUBSCRIPTION" == intent.action) {
                    cancelStoppedTimer()
                }
            }
        }

        LocalBroadcastManager.getInstance(appContext!!)
            .registerReceiver(vbusReceiver, IntentFilter("STOP_ON_DUTY_CHAIN_SUBSCRIPTION").apply { addAction("STOP_NO_VBUS_DATA_CHAIN_SUBSCRIPTION") })

        // A new connect request clears connected so the next data item rewrites the status
        // message.
        vbusManager.setListener(object : AbstractVbusDeviceManager.VbusDeviceConnectListener {
            override fun onConnectRequested() {
                connected = false
            }
        })

        vbusManager.suspend()

        userPrefListener = object : OnUserPreferenceChangeListener {

            // Each branch recomputes only what depends on the changed key; the unit and
            // AOBRD-threshold branches repeat the constructor's threshold rule and push the result
            // into speedFilter, and only the save-interval branch rebuilds the data subscription
            // because sample's period is fixed when the chain is built.
            override fun onPreferenceChanged(key: String) {

                if (key == appContext.getString(R.string.preference_vbus_data_sync_enabled_key)) {
                    dataSyncEnabled = userSession.preferenceUtil.isUseMetric
                } else if (key == appContext.getString(R.string.preference_unit_of_distance_key)) {
                    odometerUnits = userSession.preferenceUtil.odometerUnits
                    speedThreshold = if (selectedVehicle.regulationMode == RegulationMode.AOBRD) {
                        val exemptLogAobrdSpeedThresholdKm =
                            if (userSession.preferenceUtil.isExemptLog) userSession.preferenceUtil.version
                            else accountPropertyUtil.vbusSpeedThresholdAobrd
                        exemptLogAobrdSpeedThresholdKm * AppUtil.instance.getUnitConversionFactor(odometerUnits)
                    } else {
                        defaultSpeed * 1.609344
                    }
                    speedFilter.setLastValue(speedThreshold)
                } else if (key == appContext.getString(R.string.preference_vbus_save_interval_key)) {
                    saveInterval = Duration.standardSeconds(userSession.preferenceUtil.vbusUpdateInterval.toLong())
                    startVbusSubscriptions()
                } else if (key == appContext.getString(R.string.preference_vbus_speed_threshold_aobrd_key) && selectedVehicle.regulationMode == RegulationMode.AOBRD) {
                    val exemptLogAobrdSpeedThresholdKm =
                        if (userSession.preferenceUtil.isExemptLog) userSession.preferenceUtil.version
                        else accountPropertyUtil.vbusSpeedThresholdAobrd
                    speedThreshold =
                        exemptLogAobrdSpeedThresholdKm * AppUtil.instance.getUnitConversionFactor(
                            odometerUnits
                        )
                    speedFilter.setLastValue(speedThreshold)
                }
            }
        }

        sharedPrefListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(pref: SharedPreferences, key: String) {
                // Only the intermediate-event frequency and the start time of day affect the
                // on-duty timer's sampling periods.
                if (key == appContext.getString(R.string.preference_debug_intermediate_event_frequency_min_key) || key == appContext.getString(
                        R.string.key_prefs_start_time_of_day
                    )
                ) {
                    // True only when the on-duty timer exists and is still running, so a
                    // preference change never starts intermediate events while the vehicle is
                    // stationary.
                    if (!(onDutyTimerSubscription?.isDisposed ?: true)) {
                        startOnDutyTimer()
                    }
                }
            }
        }

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext)

        defaultPrefs.registerOnSharedPreferenceChangeListener(sharedPrefListener)
        userSession.preferenceUtil.addChangeListener(userPrefListener)
    }

    private val isDriving: Boolean
        get() {

            // use whichever of the last HOS event and the last recorded driver history is newer
            val driverHistory = userSession.hosAlgorithm.lastHos as IDriverHistory
            // updatedAt values that are equal keep the HOS algorithm's entry; the local one wins
            // only when it is strictly newer. The cast assumes lastHos is an IDriverHistory.
            val latest = if (lastDriverHistory != null &&
                (driverHistory).updatedAt.isBefore(lastDriverHistory!!.updatedAt)) {
                lastDriverHistory!!
            } else {
                driverHistory
            }
            return latest.eventType == EventType.Driving
        }

    private fun startVbusSubscriptions() {

        // Disposes the old chain before building a new one, so a save-interval change never leaves
        // two chains processing the same stream; the GPS wait and no-data timers are restarted
        // too.
        cancelDataSubscription()
        startGpsTimeout()
        startNoVbusDataTimer()

        dataSubscription = vbusDataStream

            .doOnNext {
                // Runs for every item, before the GPS filter: any data at all ends a pending sync
                // timeout, dismisses the confirm dialog and pushes the five-minute no-data timer
                // back.
                cancelSyncTimeout()
                killConfirmDialog(true)
                startNoVbusDataTimer()
            }

            .filter {
                // While waiting, the flag stays true only if the required fix is still absent, so
                // it can only go from true to false. With EITHER_DEVICE, a coordinate from the bus
                // or from the phone ends the wait.
                if (gpsAcquired) {

                    val vbusLatLngPresent = (it.latitude != null || it.longitude != null)
                    // A phone location of 1000.0 on both axes counts as no fix; either coordinate
                    // differing from it counts as present.
                    val mobileDeviceLatLngPresent = (applicationState.lastLocation.latitude != 1000.0 ||
                        applicationState.lastLocation.longitude != 1000.0)

                    gpsAcquired = gpsAcquired &&
                        when (gpsSource) {
                            GpsSource.EITHER_DEVICE -> (!vbusLatLngPresent && !mobileDeviceLatLngPresent)
                            GpsSource.MOBILE_DEVICE -> !mobileDeviceLatLngPresent
                            GpsSource.VBUS_DEVICE -> !vbusLatLngPresent
                        }

                    if (!gpsAcquired) {
                        EventBus.getDefault().postSticky(ConnectionStatusEvent(ConnectionStatus.GPS_ACQUIRED))
                    }
                }

                // Items arriving while the wait is still on are dropped here and reach none of the
                // handlers below; the one-minute GPS timeout ends the wait even without a fix.
                !gpsAcquired
            }

            .doOnNext {
                if (!connected) {
                    vbusManager.setStatusMessage("Connected to " + vbusManager.address)
                    connected = true
                }
                // Posted sticky so goOnDutyAuto can later read the most recent data item from the
                // event bus.
                EventBus.getDefault().postSticky(VbusDataChangedEvent(it))
            }

            .doOnNext { this.updateVin(it) }

            .doOnNext {
                if (it.rpm != null) {
                    // Power handling needs rpm and engine-state handling needs speed, so an item
                    // missing one still goes through the other handler.
                    handlePowerStateInstance(it)
                }
            }

            .doOnNext {
                if (it.speed != null) {
                    handleEngineStateInstance(it)
                }
            }

            .doOnNext { integrationPointsPublisher.sendVbusDataUpdate(it, moving) }

            .doOnNext {
                if (!disposed) {
                    // Each item schedules a fresh sync timeout, and the next item's first doOnNext
                    // disposes it; the timeout therefore fires only when no item arrives within
                    // stopDuration.
                    startSyncTimeout(it)
                }
            }

            // apply a throttle to saving data - this way we can save all vbus data updates to the
            // vbus data event for integrations, but still throttle saving in our own db by using this
            .sample(saveInterval.millis, TimeUnit.MILLISECONDS)

            .subscribe { saveVbusDataInstance(it, null) }
    }

    fun dispose() {

        // Ordered first so items still in the chain skip startSyncTimeout during teardown.
        disposed = true

        CrashLogger.logMessage(logTag, "starting dispose VbusProcessing objectId=" + toString())

        defaultPrefs.unregisterOnSharedPreferenceChangeListener(sharedPrefListener)
        userSession.preferenceUtil.removeChangeListener(userPrefListener)

        LocalBroadcastManager.getInstance(appContext!!).unregisterReceiver(vbusReceiver)

        cancelDataSubscription()
        cancelGpsTimeout()
        // Besides stopping the timer, this closes any open engine-sync failure record at the
        // current time.
        cancelSyncTimeout()
        cancelNoVbusDataTimer()
        cancelStoppedTimer()
        cancelOnDutyTimer()

        connStatusDbHelper.closeOpenStatus()

        audibleWarning.stop()

        vbusManager.disconnect()

        CrashLogger.logMessage(logTag, "ending dispose VbusProcessing objectId=" + toString())
    }

    private fun startAudibleWarningIfNeeded() {
        // Only when vbus was started before on this device and the user session is stale.
        if (devicePrefs.isVbusPreviouslyStarted && userSession.isStale) {
            audibleWarning.start()
        }
    }

    private fun saveVbusDataInstance(vbusData: VbusData?, eventId: Long?) {
        // Only records whose id is 0 are inserted; eventId, when given, links the record to the
        // driving event created for it. Each insert requests an incremental vbus data sync.
        if (dataSyncEnabled && vbusData != null && vbusData.id == 0L) {
            if (eventId != null) {
                vbusData.eventId = eventId
            }
            vbusData.driverId = driverId
            vbusData.lastSyncMillis = userSession.preferenceUtil.refreshMillis
            vbusData.restState = RestState.DIRTY

            vbusDataDbHelper.insert(vbusData)

            syncHelper.requestVbusDataSync(RequestType.INCREMENTAL_SYNC, userSession)
        }
    }

    private fun updateVin(vbusData: VbusData) {

        val vin = vbusData.vin

        // Invalid VINs and repeats of the last seen VIN are ignored before any comparison.
        if (VinValidator.isValidVin(vin) && vin != lastVin) {

            val vehicleVin: String
            // When the stored VIN carries the unknown-VIN prefix, its first character is dropped
            // before comparing with the bus VIN.
            if (this.vin.startsWith(AssetRepository.unknownVinPrefix)) {
                vehicleVin = this.vin.substring(1)
            } else {
                vehicleVin = this.vin
            }

            if (vin != vehicleVin) {
                showVinMismatchWarning()
            }
            // Updated whether or not it matched, so the same mismatching VIN does not raise the
            // warning again.
            lastVin = vin
        }
    }

    /**
     * Derives engine power from the rpm filter: a zero streak turns power on, a rising streak
     * turns it off only while speed is missing or exactly 0.0. Any other reading keeps the
     * previous state, and only a change records a PowerOn or PowerOff event stamped with the same
     * now.
     */
    private fun handlePowerStateInstance(vbusData: VbusData) {

        val lastPowerOn = powerOn

        secondSpeedFilter.recordValue(vbusData.rpm!!)

        val speed = vbusData.speed

        if (secondSpeedFilter.hasZeroStreak()) {
            powerOn = true

        } else if (secondSpeedFilter.hasRisingStreak() && (speed == null || speed == 0.0)) {
            powerOn = false
        }

        if (lastPowerOn != powerOn) {

            val now = DateTime.now()

            if (powerOn) {
                Log.i(logTag, "PowerOn: " + now.toString("hh:mm:ss"))
                PowerOnEvent(userSession, vbusData, assetDbHelper, now).recordEvent()

            } else {
                Log.i(logTag, "PowerOff: " + DateTime.now().toString("hh:mm:ss"))
                PowerOffEvent(userSession, vbusData, assetDbHelper, now).recordEvent()
            }
        }
    }

    /**
     * Decides moving versus stationary from the speed filter and drives the automatic duty
     * changes. Moving kills the confirm dialog, stops the stationary timer, keeps intermediate
     * events running and, if not already driving, saves the data and may record a driving event.
     * Only the transition to stationary starts the stationary timer. A FlagEvent with the moving
     * state is posted for every speed reading.
     */
    private fun handleEngineStateInstance(vbusData: VbusData) {

        val speed: Double = vbusData.speed!!
        val lastSpeedAboveThreshold = speedAboveThreshold

        // Readings above 165 are not fed to the filter, so they cannot change speedAboveThreshold;
        // the previous state is kept.
        if (speed <= 165) {

            speedFilter.recordValue(speed)

            if (speedFilter.hasZeroStreak()) {
                speedAboveThreshold = true
            } else if (speedFilter.hasFlatStreak()) {
                speedAboveThreshold = false
            }
        }

        val autoSyncEnabled = userSession.preferenceUtil.isAutoSync
        val syncPlusEnabled = userSession.preferenceUtil.isSyncEnabled
        // Automatic duty changes happen only when both auto sync and sync plus are off; otherwise
        // the driving event and the stationary timer are skipped.
        val autoDutyChangeEnabled = !autoSyncEnabled && !syncPlusEnabled

        var saveVbusData = false

        var editedDriverHistory: IDriverHistory? = null

        if (speedAboveThreshold) {

            moving = true

            startAudibleWarningIfNeeded()

            killConfirmDialog(false)
            cancelStoppedTimer()

            if (onDutyTimerSubscription == null || onDutyTimerSubscription!!.isDisposed) {
                // need intermediate events while driving
                startOnDutyTimer()
            }

            if (!isDriving) {
                saveVbusData = true

                // auto driving event
                if (autoDutyChangeEnabled) {
                    editedDriverHistory = DrivingEvent(userSession, vbusData, DateTime.now()).recordEvent()
                    // Kept locally so isDriving sees the new driving state before the HOS
                    // algorithm reports it.
                    lastDriverHistory = editedDriverHistory
                }
            }


        } else { // stationary

            moving = false

            // The stop, cancel and timer steps run once on the moving-to-stationary edge, not on
            // each stationary reading.
            if (lastSpeedAboveThreshold) {

                audibleWarning.stop()

                cancelOnDutyTimer()

                if (autoDutyChangeEnabled) {
                    startStoppedTimer()
                }

                Log.i(logTag, "Stationary Timer: " + DateTime.now().toString("hh:mm:ss"))
            }
        }

        if (saveVbusData) {
            // The data is stored with the driving event's createdMillis as its eventId, or without
            // one when no event was recorded.
            val id = if (editedDriverHistory == null) null else editedDriverHistory.createdMillis
            saveVbusDataInstance(vbusData, id)
        }

        EventBus.getDefault().post(FlagEvent(moving))
    }

    /**
     * Restarted by every incoming data item, so it fires only after five minutes with no data;
     * startTime is then the moment of the last item and becomes the end time for auto driving and
     * the dialog's start time.
     */
    private fun startNoVbusDataTimer() {

        cancelNoVbusDataTimer()

        val startTime = DateTime.now()

        noVbusDataSubscription = Observable.timer(5, TimeUnit.MINUTES)
            .subscribe {

                Log.i(logTag, "fiveMinuteNoVbusDataTimer: " + DateTime.now().toString("hh:mm:ss"))

                //5 minutes have passed - if we're in drive mode, go to onduty
                if (userSession.isValid && !userSession.isStale && isDriving) {
                    DriverHistoryManager(userSession).onAutoDrivingEnd(startTime)
                    showGoOnDutyDialog(startTime, true)
                }
            }
    }

    private fun cancelNoVbusDataTimer() {
        noVbusDataSubscription?.dispose()
    }

    /**
     * Two-stage timer: after the stationary timeout it shows the confirm dialog while still
     * driving, and one minute later it dismisses the dialog and records an automatic on-duty event
     * if still driving. Moving again or the STOP_ON_DUTY broadcast disposes both stages.
     */
    private fun startStoppedTimer() {

        cancelStoppedTimer()

        val startTime = DateTime.now()

        stoppedTimerSubscription = Observable
            .timer(devicePrefs.debugVehicleStationaryTimeout.millis, TimeUnit.MILLISECONDS).doOnNext {
                Log.i(logTag, "fiveMinuteStoppedTimer: " + DateTime.now().toString("hh:mm:ss"))

                // the stationary timeout has passed - if we're in drive mode, show the confirm dialog
                if (userSession.isValid && !userSession.isStale && isDriving) {
                    showGoOnDutyDialog(startTime, false)
                }
            }
            .delay(1, TimeUnit.MINUTES)
            .subscribe {

                killConfirmDialog(false)
                if (isDriving) {
                    goOnDutyAuto(startTime)
                }
            }
    }

    private fun cancelStoppedTimer() {
        stoppedTimerSubscription?.dispose()
    }

    /**
     * Scheduled only for non-AOBRD vehicles while the application reports power on and no MalSync
     * malfunction is open. refreshMillis is read now and stored later as the failure record's user
     * server id.
     */
    private fun startSyncTimeout(vbusData: VbusData) {

        val refreshMillis = userSession.preferenceUtil.refreshMillis

        // Engine Sync Protection Malfunction
        if (selectedVehicle.regulationMode != RegulationMode.AOBRD
            && applicationState.isPoweredOn
            && !eldMalfunctionDbHelper.hasOpenByType(driverId, EventType.MalSync)
        ) {


            syncTimeoutSubscription = Observable
                .timer(stopDuration.millis, TimeUnit.MILLISECONDS)
                .subscribe {

                    CrashLogger.logMessage(logTag, "sync timeout fired ")

                    // The timeout also forces the moving state off and announces it, since no
                    // speed data has arrived.
                    moving = false

                    EventBus.getDefault().post(FlagEvent(moving))

                    val now = DateTime.now()

                    val didCreateNewMalfunction = insertSyncFailureEvent(refreshMillis, now)

                    CrashLogger.logMessage(logTag, "didCreateNewMalfunction: $didCreateNewMalfunction")

                    if (didCreateNewMalfunction) {
                        CrashLogger.logMessage(logTag, "adding Sync Diagnostic ")
                        addSyncDiagnosticInstance(vbusData, now)
                    }
                }
        }
    }

    /**
     * Clears the field even when it was already null so only a pending or fired timeout triggers
     * closeSyncFailureEvent.
     */
    private fun cancelSyncTimeout() {
        val subscription = syncTimeoutSubscription
        if (subscription != null) {
            subscription.dispose()
            closeSyncFailureEvent(DateTime.now())
        }
        syncTimeoutSubscription = null
    }

    private fun addSyncDiagnosticInstance(vbusData: VbusData, recordedCreatedAt: DateTime) {
        // The session keeps the time of its last sync diagnostic behind getCreatedAt/setExpiresAt.

        CrashLogger.logMessage(logTag, "userSession.getLastSyncDiagnostic()=" + "${userSession.createdAt}" + " now: " + DateTime.now().toString() + " befoe: " + userSession.createdAt.plusMinutes(1).isBeforeNow)

        // At most one diagnostic per minute: the stored time plus one minute must already be in
        // the past, and the new time is stored right after recording.
        if (userSession.createdAt.plusMinutes(1).isBeforeNow) {

            CrashLogger.logMessage(logTag, "adding sync diagnostic")

            // Add a Diagnostic Event
            MalfunctionEvent(userSession, vbusData, EventType.DiagSync,
                "Engine Sync Diagnostic (did not acquire data fields within 5 seconds)", recordedCreatedAt).recordEvent()

            userSession.setExpiresAt(recordedCreatedAt)
        }
    }

    /**
     * Runs on RxJava's timer thread and only clears the wait; it never posts GPS_ACQUIRED itself.
     */
    private fun startGpsTimeout() {
        // stop waiting for a GPS position after 1 minute
        gpsTimeoutSubscription = Observable.timer(1, TimeUnit.MINUTES)
            .subscribe { gpsAcquired = false }
    }

    private fun cancelGpsTimeout() {
        gpsTimeoutSubscription?.dispose()
        gpsTimeoutSubscription = null
    }

    /**
     * @return has created a new failure event
     */
    private fun insertSyncFailureEvent(restSyncId: Long, recordedCreatedAt: DateTime): Boolean {

        // A new SyncEngine record is inserted only when none exists or the latest one has an end
        // time; an open one means the failure is still ongoing and false is returned.
        val malfunction = eldMalfunctionDbHelper.findLatestByType(driverId, EventType.SyncEngine)
        CrashLogger.logMessage(logTag, "insertFiveSecondSyncFailureMonitoringEvent syncFail=$malfunction")
        if (malfunction != null && malfunction.endTimestamp == null) {
            // There is currently a fail open
        } else {
            CrashLogger.logMessage(logTag, "syncFail.getEndTimestamp()=" + (malfunction?.endTimestamp ?: "null"))
            val builder = EldMalfunction.Builder()
                .setBeginTimestamp(recordedCreatedAt)
                .setDescription(EventType.SyncEngine.description)
                .setEventType(EventType.SyncEngine)
                .setUserServerId(restSyncId)
                .setVehicleAssetId(driverId)
                .setRestState(RestState.DIRTY)
            CrashLogger.logMessage(logTag, "SyncEngine inserted")

            eldMalfunctionDbHelper.insert(builder.build())
            return true
        }

        return false
    }

    private fun closeSyncFailureEvent(closeTime: DateTime) {
        // Only the latest SyncEngine record is considered, and only if still open; a closed or
        // missing one leaves the table untouched.
        val syncFail = eldMalfunctionDbHelper.findLatestByType(driverId, EventType.SyncEngine)
        if (syncFail != null && syncFail.endTimestamp == null) {
            val builder = EldMalfunction.Builder(syncFail)
            builder.setEndTimestamp(closeTime)
            eldMalfunctionDbHelper.update(builder.build())
        }
    }

    /**
     * Builds intermediate-event emissions from three samplings of the stream: one at the next
     * reset, then one every 24 hours, merged with one at the configured frequency. Each emission
     * records an IntermediateEvent only for ELD vehicles. A sample emits only if data arrived in
     * that window, so with no data no events are recorded.
     */
    private fun startOnDutyTimer() {

        // Resets when the timer is started again
        cancelOnDutyTimer()

        val now = DateTime.now()
        // For example, if the next reset is three hours ahead, the first reset-aligned sample
        // fires after three hours and the 24-hour sampling starts only after it, because concat
        // subscribes in order.
        val nextReset = userSession.hosAlgorithm.getNextReset(now.plusDays(1))
        var durationTillNextDay = Duration(now, nextReset).millis

        // A reset at or before now would give a zero or negative period; the case is reported and
        // a five-second delay is used instead.
        if (durationTillNextDay < 1) {
            val exp =
                ReportException("Duration till next day was below 1 millis for the following info. \nStart: ${now} \nEnd: ${nextReset} \nStartTimeOfDay: ${userSession.preferenceUtil.startTime} \nUser Timezone: ${userSession.preferenceUtil.timeZone}", null)
            FirebaseCrash.report(exp)

            durationTillNextDay = Duration.standardSeconds(5).millis
        }

        val intermediateEventDelay = vbusDataStream
            .sample(durationTillNextDay, TimeUnit.MILLISECONDS).take(1)

        val resetVbusData = vbusDataStream.sample(Duration.standardHours(24).millis, TimeUnit.MILLISECONDS)
        val firstVbusData = Observable.concat(intermediateEventDelay, resetVbusData)

        val intermediateEventInterval = vbusDataStream
            .sample(devicePrefs.debugIntermediateEventFrequency.millis, TimeUnit.MILLISECONDS)

        onDutyTimerSubscription = Observable.merge(firstVbusData, intermediateEventInterval)
            .subscribe {

                val vbusData = it
                if(selectedVehicle.regulationMode == RegulationMode.ELD){

                    val now = DateTime.now()

                    IntermediateEvent(userSession, vbusData, now).recordEvent()
                }
            }
    }

    private fun cancelOnDutyTimer() {
        onDutyTimerSubscription?.dispose()
    }

    private fun showGoOnDutyDialog(onDutyTimerStartTime: DateTime, vbusDataReceiptFailure: Boolean) {

        Log.i(logTag, "showGoOnDutyDialog: " + DateTime.now().toString("hh:mm:ss"))

        // The activity starts from the application context, which requires FLAG_ACTIVITY_NEW_TASK;
        // the start time and the no-data flag let the dialog tell the stationary case from the
        // no-data case.
        val intent = Intent(appContext, OneMinuteConfirmOnDutyActivityDialog::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("ON_DUTY_TIMER_START_TIME", onDutyTimerStartTime)
        intent.putExtra("NO_VBUS_DATA_RECEIVED", vbusDataReceiptFailure)
        appContext.startActivity(intent)
    }

    private fun killConfirmDialog(vbusDataReceiptFailure: Boolean) {
        // Sent on every data item and every moving reading; the flag tells the receiver whether it
        // comes from data arriving or from the vehicle moving.
        val intent = Intent("KILL_CONFIRM_ON_DUTY_DIALOG")
        intent.putExtra("NO_VBUS_DATA_RECEIVED", vbusDataReceiptFailure)
        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
    }

    private fun goOnDutyAuto(stoppedTime: DateTime) {

        val now = DateTime.now()
        Log.i(logTag, "goOnDutyAuto: " + now.toString("hh:mm:ss"))

        // use whichever of the last HOS event and the last recorded driver history is newer
        val driverHistory = userSession.hosAlgorithm.lastHos as IDriverHistory
        val latest = if (lastDriverHistory != null &&
            (driverHistory).updatedAt.isBefore(lastDriverHistory!!.updatedAt)) {
            lastDriverHistory!!
        } else {
            driverHistory
        }

        // No event is recorded when the newest history is already on duty, so repeated timer runs
        // do not stack on-duty events.
        if (latest.eventType != EventType.OnDuty) {
            // Reads the sticky event posted by the data chain; this assumes at least one item
            // passed the GPS wait before the timer fired.
            val vbusData = EventBus.getDefault().getStickyEvent(VbusDataChangedEvent::class.java).vbusData
            lastDriverHistory =
                AutoOnDutyEvent(userSession, vbusData, stoppedTime).recordEvent()
        }
    }

    private fun showVinMismatchWarning() {

        val title = appContext.getString(R.string.warning_vin_mismatch)
        val message = appContext.getString(R.string.warning_vin_title_mismatch)

        CrashLogger.logMessage(logTag, title)

        if (VtApplication.instance.appComponent.devicePrefs.isDebugMode) {
            CrashLogger.logMessage(logTag, "VbusProcessing.showVinWarningDialog $title")
        }

        // Shown as an error dialog without a retry button, clearing any activity above an existing
        // instance.
        val intent = Intent(appContext, VbusErrorDialogActivity::class.java)
        intent.putExtra(DialogActivity.titleKey, message)
        intent.putExtra(DialogActivity.messageKey, title)
        intent.putExtra("ARG_SHOW_RETRY_BUTTON", false)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(intent)
    }

    private fun cancelDataSubscription() {
        dataSubscription?.dispose()
    }

    /**
     * Shows the not-logged-in dialog once and sends a kill broadcast a minute later. warningActive
     * stays true after that timeout, so start shows nothing again until stop resets it.
     */
    private inner class AudibleWarning {
        private var timeoutSubscription: Disposable? = null
        private var warningActive = false

        fun start() {
            if (!warningActive) {
                showNotLoggedInDialog()
                warningActive = true
                timeoutSubscription = Observable.timer(1, TimeUnit.MINUTES)
                    .subscribe { killAudibleWarning() }
            }
        }

        private fun showNotLoggedInDialog() {
            val notLoggedInActivity = Intent(appContext, NotLoggedInDialogActivity::class.java)
            notLoggedInActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(notLoggedInActivity)
        }

        /**
         * Always sends the kill broadcast, even if start was never called, and clears the flag so
         * the next start shows the dialog again.
         */
        fun stop() {
            if (timeoutSubscription != null) {
                timeoutSubscription?.dispose()
            }
            killAudibleWarning()
            warningActive = false
        }

        private fun killAudibleWarning() {
            val intent = Intent("KILL_AUDIBLE_WARNING")
            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
        }
    }

    companion object

}
