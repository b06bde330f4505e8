package com.solnonia.vtlib.model

import com.solnonia.model.impl.Cargo
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.Cycle
import com.solnonia.model.impl.HosException
import com.solnonia.model.impl.LockScreenStyle
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.vtlib.model.impl.EmailSender
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime
import java.util.EnumSet

/**
 * Typed access to per-user settings, as UserPreferenceUtil keeps them. Listeners added here
 * implement OnUserPreferenceChangeListener, whose callback receives a String per change.
 * The last members give the same settings under the names that callers use.
 */
interface IUserPreferenceUtil {
    val username: String
    val userServerId: Long
    fun clearCache()
    var aobrdSpeedThreshold: Int
    val applicationUpdateInterval: Int
    var attachedTrailerAssetIds: List<Long>
    val isAutoLoadTrackingOn: Boolean
    /** Logout offers to record off duty first (the logout dialog's box). */
    val isOffDutyOnLogoutEnabled: Boolean
    /** Whether the HOS calculation keeps the dailies' sign dates (Canada saves changed ones again). */
    val isSignatureTrackingEnabled: Boolean
    var cargo: Cargo
    val carrier: String
    val carrierUsDotNumber: String
    val cdlNumber: String
    val cdlIssuingState: String
    var country: Country
    var cycle: Cycle
    var cycleCan: Cycle
    var cycleUsa: Cycle
    val showDeleteEquipment: Boolean
    val canSetAobrdSpeedThreshold: Boolean
    val dataDate: DateTime
    var discardInvalidFacts: Boolean
    var debugCommandAlkon: Boolean
    val deviceType: String
    var driverSignature: String
    var emailSender: EmailSender
    var isEditDrivingTimeEnabled: Boolean
    val isExemptDriver: Boolean
    var gpsDesiredAccuracy: Int
    var gpsLockTimeout: Int
    var gpsUpdateInterval: Int
    var useGridViewEditing: Boolean
    var gridViewEditIncrementMin: Int
    val homeTerminalAddress: String
    var homeTerminalCity: String
    var homeTerminalState: String
    var homeTerminalStreet: String
    var homeTerminalTimeZone: DateTimeZone
    var homeTerminalZip: String
    var hosExceptions: EnumSet<HosException>
    val includeAccelerationData: Boolean
    val includeBatteryLevelData: Boolean
    val includeGeocodedLocationData: Boolean
    var keepScreenOn: Boolean
    var logUncaughtExceptions: Boolean
    var lockScreenStyle: LockScreenStyle
    var isLockScreenDisabled: Boolean
    var mechanicSignature: String
    var isOffRoad: Boolean
    var isPersonalConveyance: Boolean
    var pdfReceiverEmail: String
    val useDataDateCurrentDay: Boolean
    val serverControlsSettings: Boolean
    fun setServerPasswordChanged(serverPasswordChange: Boolean)
    var serverPort: Int
    var shipmentDocsManifest: String
    var shippingDocsShipperCommodity: String
    val showAlertsActivity: Boolean
    val showAssetsActivity: Boolean
    val showCameraActivity: Boolean
    val showCommandAlkonActivity: Boolean
    val isShowDebug: Boolean
    val showDriverLogs: Boolean
    var isShowAllEvents: Boolean
    val showInspActivity: Boolean
    val showJobSiteActivity: Boolean
    var showLocationActivity: Boolean
    val showMapActivity: Boolean
    val showPanicActivity: Boolean
    val showPersonalConveyance: Boolean
    var shouldPerformIntrastateCheck: Boolean
    val showWorkOrderActivity: Boolean
    val showYardMoves: Boolean
    val showManageEquipment: Boolean
    val stayAwake: Boolean
    var startTimeOfDay: LocalTime
    var isTollRoad: Boolean
    var isTrackingOn: Boolean
    var odometerUnits: OdometerUnits
    var use34HourRestart: Boolean
    var isYardMoves: Boolean
    var vbusUpdateInterval: Int
    val isVbusDataSyncEnabled: Boolean
    var workOrderDisplayAllUsers: Boolean
    var workOrderDisplayClosed: Boolean
    var vehicleAssetId: Long
    var trailerAssetId: Long
    var canUseOffDutyDeferral: Boolean
    fun addChangeListener(userPrefChangeListener: OnUserPreferenceChangeListener)
    fun removeChangeListener(userPrefChangeListener: OnUserPreferenceChangeListener)
    // the same settings under the names that callers use

    /** The signed-in user's server id. */
    val refreshMillis: Long get() = userServerId
    val factOwnerId: Long get() = userServerId
    /** The signed-in user's name (email), which callers also send as the sender and record note. */
    val serverUrl: String get() = username

    /** The driver-log (HOS) screens are on: logs, histories, calcs and assets sync for drivers. */
    val isAutoDrive: Boolean get() = showDriverLogs
    val isShowDriverLogs: Boolean get() = showDriverLogs
    /** Inspections (DVIR) are on. */
    val isTeamDriver: Boolean get() = showInspActivity
    /** Work orders are on. */
    val isReportEnabled: Boolean get() = showWorkOrderActivity
    /** Job sites are on. */
    val isDefaultDutyOff: Boolean get() = showJobSiteActivity
    /** Vehicle-bus data is synced. */
    val isUseMetric: Boolean get() = isVbusDataSyncEnabled
    /** The asset, map and alert screens, which need the assets. */
    val isPersonalUse: Boolean get() = showAssetsActivity
    val isShowFuel: Boolean get() = showMapActivity
    val isPassengerMode: Boolean get() = showAlertsActivity
    val isPersonalUseEnabled: Boolean get() = isPersonalConveyance
    val isIncludeGeocodedLocationData: Boolean get() = includeGeocodedLocationData
    val isIncludeBatteryLevelData: Boolean get() = includeBatteryLevelData
    val isIncludeAccelerationData: Boolean get() = includeAccelerationData
    val isGpsOn: Boolean get() = isExemptDriver
    val isYardMovesEnabled: Boolean get() = isYardMoves
    val isIntrastateSwitchEnabled: Boolean get() = shouldPerformIntrastateCheck
    val isExempt: Boolean get() = isExemptDriver
    /** The driver's stored signature image (base64), which the log screens and PDFs read. */
    val eldVersion: String get() = driverSignature

    val userId: Long get() = userServerId
    /** The trailers attached to the current vehicle. */
    var favoriteIds: List<Long>
        get() = attachedTrailerAssetIds
        set(value) { attachedTrailerAssetIds = value }
    /** The current vehicle's and trailer's asset ids. */
    val sessionTimeout: Long get() = vehicleAssetId
    var lastSyncMillis: Long
        get() = trailerAssetId
        set(value) { trailerAssetId = value }
    val serverId: Long get() = userServerId
    /** Canadian off-duty deferral in use: the daily off-duty rule follows it. */
    val isAutoLogout: Boolean get() = canUseOffDutyDeferral
    /** Seconds between refreshes. */
    val maxDriveMinutes: Int get() = applicationUpdateInterval
    /** Shipping documents: the manifest number and the shipper/commodity. */
    val companyName: String get() = shipmentDocsManifest
    val companyAddress: String get() = shippingDocsShipperCommodity
    var language: String
        get() = shipmentDocsManifest
        set(value) { shipmentDocsManifest = value }
    var phoneExtension: String
        get() = shippingDocsShipperCommodity
        set(value) { shippingDocsShipperCommodity = value }
    /** Where log and DVIR reports are emailed, comma separated; the user's own address is copied. */
    val defaultSignature: String get() = pdfReceiverEmail
    val ccEmail: String get() = username
    /** The current vehicle. */
    val assetId: Long get() = vehicleAssetId
    val vehicleId: Long get() = vehicleAssetId
    val carrierName: String get() = carrier
    /** The start of the driver's 24-hour period. */
    val timeOfDay: LocalTime get() = startTimeOfDay
    val distanceUnit: OdometerUnits get() = odometerUnits
    /** The user's own speed threshold, used instead of the account's when set. */
    val isLockScreenSpeedCustom: Boolean get() = canSetAobrdSpeedThreshold
    val lockScreenSpeed: Int get() = aobrdSpeedThreshold
    /** Vehicle selection is offered on its own when the driver's tracking autoloads. */
    val isAutoSwitch: Boolean get() = isAutoLoadTrackingOn
    /** The driving rule (cycle). */
    val primaryCycle: Cycle get() = cycle
    val startOfDayTime: LocalTime get() = startTimeOfDay
    /** Yard moves and personal conveyance in progress. */
    val isAutoSync: Boolean get() = isYardMoves
    val isSyncEnabled: Boolean get() = isPersonalConveyance
    /** Personal conveyance and yard moves offered to the driver. */
    val isBackupEnabled: Boolean get() = showPersonalConveyance
    val isTripRecording: Boolean get() = showYardMoves
    val isPersonalFlag: Boolean get() = showPersonalConveyance
    val isYardFlag: Boolean get() = showYardMoves
    /** AOBRD speed threshold set by the user. */
    val isExemptLog: Boolean get() = canSetAobrdSpeedThreshold
    val version: Int get() = aobrdSpeedThreshold
    val isDarkMode: Boolean get() = keepScreenOn
    val isEldEnabled: Boolean get() = showCommandAlkonActivity
    val isVibrateEnabled: Boolean get() = isLockScreenDisabled
    val isFirstRun: Boolean get() = useDataDateCurrentDay
    val lastUpdate: DateTime get() = dataDate
    val isDefaultLog: Boolean get() = showManageEquipment
    val isEditableAuto: Boolean get() = isEditDrivingTimeEnabled
    /** Location tracking is on. */
    val isVerbose: Boolean get() = isTrackingOn
    /** Exceptions are logged to the crash log. */
    val isSoundEnabled: Boolean get() = logUncaughtExceptions
    /** The device type that location facts record. */
    val notes: String get() = deviceType

    fun setOffline(personalConveyance: Boolean) {
        isPersonalConveyance = personalConveyance
    }

    fun setShowCycle(yardMoves: Boolean) {
        isYardMoves = yardMoves
    }

    fun setYardMovesActive(active: Boolean) {
        isYardMoves = active
    }

    fun setUsaCycle(cycle: Cycle) {
        cycleUsa = cycle
    }

    fun setStartHourOfDay(startTime: LocalTime) {
        startTimeOfDay = startTime
    }

    fun setShippingDocsManifest(manifest: String) {
        shipmentDocsManifest = manifest
    }

    fun setMechanicSignaturePath(path: String) {
        mechanicSignature = path
    }

    fun setDriverSignaturePath(path: String) {
        driverSignature = path
    }

    fun setExceptions(exceptions: EnumSet<HosException>) {
        hosExceptions = exceptions
    }

    // the names the HOS settings screen uses
    var isPerformIntrastate: Boolean
        get() = shouldPerformIntrastateCheck
        set(value) { shouldPerformIntrastateCheck = value }
    var isUseCanDeferral: Boolean
        get() = canUseOffDutyDeferral
        set(value) { canUseOffDutyDeferral = value }
    var isUse34HourReset: Boolean
        get() = use34HourRestart
        set(value) { use34HourRestart = value }
    // read-only: a setter here would have the JVM name of useGridViewEditing's setter
    val isUseGridViewEditing: Boolean
        get() = useGridViewEditing
    var pdfReportDefaultEmailAddress: String
        get() = pdfReceiverEmail
        set(value) { pdfReceiverEmail = value }
    var gridViewEditIncrement: Int
        get() = gridViewEditIncrementMin
        set(value) { gridViewEditIncrementMin = value }
    var currentCycle: Cycle
        get() = cycleUsa
        set(value) { cycleUsa = value }
    var secondaryCycle: Cycle
        get() = cycleCan
        set(value) { cycleCan = value }
    var timeZone: DateTimeZone
        get() = homeTerminalTimeZone
        set(value) { homeTerminalTimeZone = value }
    var startTime: LocalTime
        get() = startTimeOfDay
        set(value) { startTimeOfDay = value }
    var signature: String
        get() = driverSignature
        set(value) { driverSignature = value }
}
