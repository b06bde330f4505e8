/*
 * Holds one user's preferences in private backing fields, filled from a DbPreferenceStore whose
 * keys are Android string resources and whose defaults come from resources or from
 * HosAccountProperties. Construction runs loadPreferences once, and clearCache runs it again to
 * refresh every cached field from the store. Most getters return a cached field; setters update
 * the field and then write the same value through to the store using the typed read/write helpers
 * at the bottom. A few values skip the cache and read the store on every access, and change
 * listeners are registered directly on the store rather than on this object.
 */
package com.solnonia.vtlib.model.impl

import android.content.res.Resources
import android.text.TextUtils
import com.solnonia.model.impl.Cargo
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.Cycle
import com.solnonia.model.impl.HosException
import com.solnonia.model.impl.LockScreenStyle
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener
import com.solnonia.vtlib.preferences.DbPreferenceStore
import com.solnonia.vtlib.util.EnumParser
import com.solnonia.vtlib.util.HosAccountProperties
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime
import java.util.EnumSet

/**
 * Utility for getting/setting user preferences.
 * Values are cached in memory and persisted through [DbPreferenceStore].
 */
class UserPreferenceUtil(
    private val res: Resources,
    private val acctPropUtils: HosAccountProperties,
    val prefsDataStore: DbPreferenceStore,
    override val username: String
) : IUserPreferenceUtil {

    /**
     * Read from the store once, during construction; loadPreferences does not touch it, so
     * clearCache never refreshes it.
     */
    override val userServerId: Long = prefsDataStore.getUserId()

    /**
     * The initializer only gives the field a value before the init block runs; loadPreferences
     * then replaces it with the stored value, or with this same account default when nothing is
     * stored.
     */
    private var aobrdSpeedThresholdBk: Int = acctPropUtils.vbusSpeedThresholdAobrd
    /**
     * Reassigned in loadPreferences only when a stored string exists. When the key is absent, a
     * clearCache call keeps whatever list was cached before.
     */
    private var attachedTrailerAssetIdsBk: List<Long> = emptyList()
    private var cdlNumberBk: String = ""

    private var applicationDataRetentionDaysBk: Int = 0
    private var applicationUpdateIntervalBk: Int = 0
    private var autoLoadTrackingOnBk: Boolean = false
    private var canSetAobrdSpeedThresholdBk: Boolean = false
    private var canUseOffDutyDeferralBk: Boolean = false
    /**
     * This and the other lateinit fields are first assigned in loadPreferences. Reading one
     * earlier would throw UninitializedPropertyAccessException, which the init block prevents by
     * loading before any getter can run.
     */
    private lateinit var cargoBk: Cargo
    private lateinit var carrierBk: String
    private lateinit var carrierUsDotNumberBk: String
    private lateinit var cdlIssuingStateBk: String
    private lateinit var countryBk: Country
    private lateinit var cycleCanBk: Cycle
    private lateinit var cycleUsaBk: Cycle
    /**
     * Nullable only by declaration; loadPreferences always assigns a DateTime here, and the
     * dataDate getter rebuilds a fresh instance from it.
     */
    private var dataDateBk: DateTime? = null
    private var debugCommandAlkonBk: Boolean = false
    private lateinit var deviceTypeBk: String
    private var discardInvalidFactsBk: Boolean = false
    private lateinit var driverSignatureBk: String
    private var editDrivingTimeEnabledBk: Boolean = false
    private lateinit var emailSenderBk: EmailSender
    private lateinit var exceptionRemarksBk: String
    private var exemptDriverBk: Boolean = false
    private var gpsDesiredAccuracyBk: Int = 0
    private var gpsLockTimeoutBk: Int = 0
    private var gpsUpdateIntervalBk: Int = 0
    private var gridViewEditIncrementMinBK: Int = 0
    private lateinit var homeTerminalCityBk: String
    private lateinit var homeTerminalStateBk: String
    private lateinit var homeTerminalStreetBk: String
    /**
     * Built by DateTimeZone.forID from the stored zone ID. Only the homeTerminalTimeZone setter
     * pushes it into Joda's process-wide default; loading it does not.
     */
    private lateinit var homeTerminalTimeZoneBk: DateTimeZone
    private lateinit var homeTerminalZipBk: String
    /**
     * Holds whatever EnumSet instance was last loaded or assigned, so mutating the set returned by
     * hosExceptions changes the cache without writing anything to the store.
     */
    private lateinit var hosExceptionsBk: EnumSet<HosException>
    private var includeAccelerationDataBk: Boolean = false
    private var includeBatteryLevelDataBk: Boolean = false
    private var includeGeocodedLocationDataBk: Boolean = false
    private var includeWirelessNetworkDataBk: Boolean = false
    private var keepScreenOnBk: Boolean = false
    /**
     * Loaded with -1 when the key is absent, unlike the 0 used here before loading.
     */
    private var lastSelectedTrailerFromServerIdBk: Long = 0
    private var lastSelectedVehicleFormServerIdB: Long = 0
    private var lockScreenDisabledBk: Boolean = false
    private lateinit var lockScreenStyleBk: LockScreenStyle
    private var logUncaughtExceptionsBk: Boolean = false
    private lateinit var mainOfficeCityBk: String
    private lateinit var mainOfficePhoneBk: String
    private lateinit var mainOfficeStateBk: String
    private lateinit var mainOfficeStreetBk: String
    private lateinit var mainOfficeZipBk: String
    private lateinit var mechanicSignatureBk: String
    private lateinit var odometerUnitsBk: OdometerUnits
    private var offRoadBk: Boolean = false
    private lateinit var pdfReceiverEmailBk: String
    private var personalConveyanceBk: Boolean = false
    /**
     * Always taken from the resource string in loadPreferences and never read from the store, so
     * it has no stored value to fall back from.
     */
    private lateinit var serverBk: String
    private var serverControlsSettingsBk: Boolean = false
    private var serverPasswordChangeBk: Boolean = false
    private var serverPortBk: Int = 0
    private lateinit var shipmentDocsManifestBk: String
    private lateinit var shippingDocsShipperCommodityBk: String
    private var shouldPerformIntrastateCheckBk: Boolean = false
    private var showAlertsActivityBk: Boolean = false
    private var showAllEventsBk: Boolean = false
    private var showAssetsActivityBk: Boolean = false
    private var showCameraActivityBk: Boolean = false
    private var showCommandAlkonActivityBk: Boolean = false
    private var showDebuggingFeaturesBk: Boolean = false
    private var showDeleteEquipmentBk: Boolean = false
    private var showDriverLogsBk: Boolean = false
    private var showInspActivityBk: Boolean = false
    private var showJobSiteActivityBk: Boolean = false
    private var showLocationActivityBk: Boolean = false
    private var showManageEquipmentBk: Boolean = false
    private var showMapActivityBk: Boolean = false
    private var showMileageActivityBk: Boolean = false
    private var showPanicActivityBk: Boolean = false
    private var showPersonalConveyanceBk: Boolean = false
    private var showWorkOrderActivityBk: Boolean = false
    private var showYardMovesBk: Boolean = false
    private lateinit var startTimeOfDayBk: LocalTime
    private var stayAwakeBk: Boolean = false
    private var tollRoadBk: Boolean = false
    private var trackingOnBk: Boolean = false
    private var trailerAssetIdBk: Long = 0
    private var use34HourRestartBk: Boolean = false
    private var useDataDateCurrentDayBk: Boolean = false
    private var useGridViewEditingBk: Boolean = false
    private var vbusDataSyncEnabledBk: Boolean = false
    private var vbusUpdateIntervalBk: Int = 0
    private var vehicleAssetIdBk: Long = 0
    private var workOrderDisplayAllDaysBk: Boolean = false
    private var workOrderDisplayAllUsersBk: Boolean = false
    private var workOrderDisplayClosedBk: Boolean = false
    private var yardMovesBk: Boolean = false

    /**
     * Kotlin runs property initializers and init blocks in source order. This block must stay
     * below the field declarations, or their initial values (emptyList, 0, false) would overwrite
     * what loadPreferences just loaded.
     */
    init {
        loadPreferences()
    }

    /**
     * Reloads all cached values from the preference store.
     */
    override fun clearCache() {
        loadPreferences()
    }

    /**
     * Loads every preference from the store, falling back to its default value.
     */
    private fun loadPreferences() {
        // Integer preferences stored with writeInt are read back with readInt. The same key must
        // always use the int type in both directions.
        aobrdSpeedThresholdBk = readInt(R.string.key_prefs_aobrd_speed_threshold, acctPropUtils.vbusSpeedThresholdAobrd)
        // This value is stored as a string and parsed here. A stored value that is not a decimal
        // integer, or a null from the store, makes Integer.parseInt throw NumberFormatException
        // out of loadPreferences, and so out of the constructor or clearCache.
        applicationDataRetentionDaysBk =
            Integer.parseInt(readString(R.string.preference_application_data_retention_days_key, res.getString(R.string.preference_application_data_retention_days)))
        applicationUpdateIntervalBk = Integer.parseInt(readString(R.string.preference_application_update_interval_key, res.getString(R.string.preference_application_update_interval)))
        // A null default means an absent key yields null, which leaves the cached list untouched.
        val attachedTrailerAssetIdsTemp = readString(R.string.key_prefs_attached_trailer_ids, null)
        if (attachedTrailerAssetIdsTemp != null) {
            // The stored form is comma-joined. Only pieces made entirely of digits are kept, so
            // "12,abc,7" becomes [12, 7], "" splits into [""] and becomes an empty list, and "-5"
            // is dropped. A digit run too long for a Long would still make toLong throw
            // NumberFormatException.
            attachedTrailerAssetIdsBk = attachedTrailerAssetIdsTemp
                .split(",")
                .filter { it.matches("^[0-9]+$".toRegex()) }
                .map { it.toLong() }
        }
        // Boolean preferences fall back to a bool resource, so each default can be changed without
        // touching this code.
        autoLoadTrackingOnBk = readBoolean(R.string.preference_autoload_tracking_on_key, res.getBoolean(R.bool.preference_autoload_tracking_on))
        // Enum preferences are persisted by constant name, as the cargo setter writes cargo.name.
        // EnumParser.parseEnum turns the stored name back into a constant and is also given
        // Cargo.PROPERTY. The same pattern repeats for country, both cycles, email sender, lock
        // screen style and odometer units.
        cargoBk = EnumParser.parseEnum(Cargo::class.java, readString(R.string.key_prefs_cargo, res.getString(R.string.key_prefs_cargo_default)), Cargo.PROPERTY)
        // The default comes from the account properties. A null from the store is turned into "",
        // so the non-null lateinit String field can hold it.
        carrierBk = readString(R.string.key_prefs_carrier, acctPropUtils.carrier) ?: ""
        carrierUsDotNumberBk = readString(R.string.key_prefs_carrier_us_dot_number, acctPropUtils.carrierUsDotNumber) ?: ""
        cdlNumberBk = (readString(R.string.key_prefs_cdl_number, res.getString(R.string.empty_string)) ?: "")
        cdlIssuingStateBk = readString(R.string.key_prefs_cdl_issuing_state, res.getString(R.string.empty_string)) ?: ""
        canSetAobrdSpeedThresholdBk = readBoolean(R.string.key_prefs_can_set_aobrd_speed_threshold, false)
        // Unlike the neighbouring flags, this one defaults to true when nothing is stored.
        canUseOffDutyDeferralBk = readBoolean(R.string.key_prefs_can_use_off_duty_deferral, true)
        countryBk = EnumParser.parseEnum(Country::class.java, readString(R.string.key_prefs_country, res.getString(R.string.key_prefs_country_default)), Country.USA)
        cycleCanBk = EnumParser.parseEnum(Cycle::class.java, readString(R.string.key_prefs_cycle_ca, res.getString(R.string.key_prefs_cycle_ca_default)), Cycle.Can70hr7daysSouth)
        cycleUsaBk = EnumParser.parseEnum(Cycle::class.java, readString(R.string.key_prefs_cycle_usa, res.getString(R.string.key_prefs_cycle_usa_default)), Cycle.US70hr8days)
        useDataDateCurrentDayBk = readBoolean(R.string.preference_data_use_current_day_key, res.getBoolean(R.bool.preference_data_date_use_current_day))
        // When the current-day flag is set, the cached date is today at 00:00:00.000 in Joda's
        // default zone. Otherwise it comes from the stored milliseconds: an absent key gives 0L,
        // the epoch instant 1970-01-01T00:00Z shown in the default zone.
        dataDateBk = if (useDataDateCurrentDayBk) DateTime.now().withTime(0, 0, 0, 0) else DateTime(readLong(R.string.preference_data_date_key, 0L))
        deviceTypeBk = readString(R.string.preference_device_type_key, res.getString(R.string.preference_device_type)) ?: ""
        debugCommandAlkonBk = readBoolean(R.string.preference_debug_command_alkon_key, res.getBoolean(R.bool.preference_debug_command_alkon))
        discardInvalidFactsBk = readBoolean(R.string.preference_discard_invalid_facts_key, res.getBoolean(R.bool.preference_discard_invalid_facts))
        driverSignatureBk = readString(R.string.key_prefs_driver_signature, "") ?: ""
        // The default is the name string of SERVER, so an absent key parses to the same constant
        // as the fallback argument.
        emailSenderBk = EnumParser.parseEnum(EmailSender::class.java, readString(R.string.key_prefs_email_sender, EmailSender.SERVER.name), EmailSender.SERVER)
        editDrivingTimeEnabledBk = readBoolean(R.string.preference_enable_edit_driving_time_key, res.getBoolean(R.bool.preference_enable_edit_driving_time))
        exceptionRemarksBk = readString(R.string.key_prefs_hos_exception_remarks, "") ?: ""
        exemptDriverBk = readBoolean(R.string.key_prefs_exempt_driver, false)
        gpsDesiredAccuracyBk = Integer.parseInt(readString(R.string.preference_gps_desired_accuracy_key, res.getString(R.string.preference_gps_desired_accuracy)))
        gpsLockTimeoutBk = Integer.parseInt(readString(R.string.preference_gps_lock_timeout_key, res.getString(R.string.preference_gps_lock_timeout)))
        // Only this parse is guarded. If the stored value is not numeric, the resource default is
        // parsed instead, and that resource must itself be a valid integer or the catch block
        // throws.
        try {
            gpsUpdateIntervalBk = Integer.parseInt(readString(R.string.preference_gps_update_interval_key, res.getString(R.string.preference_gps_update_interval)))
        } catch (e: NumberFormatException) {
            // Fall back to the default when the stored value is not a number
            gpsUpdateIntervalBk = Integer.parseInt(res.getString(R.string.preference_gps_update_interval))
        }

        useGridViewEditingBk = readBoolean(R.string.preference_use_gridview_editing_key, res.getBoolean(R.bool.preference_use_gridview_editing))
        gridViewEditIncrementMinBK = readInt(R.string.preference_gridview_edit_increment_min_key, res.getInteger(R.integer.preference_gridview_edit_increment_min))
        // Exceptions are stored as one string written by HosException.joinSet and read back here
        // with HosException.parseSet, so both sides must agree on the format.
        hosExceptionsBk = HosException.parseSet(readString(R.string.key_prefs_hos_exceptions, res.getString(R.string.key_prefs_exceptions_default)))
        homeTerminalCityBk = readString(R.string.key_prefs_home_terminal_city, "") ?: ""
        homeTerminalStateBk = readString(R.string.key_prefs_home_terminal_state, "") ?: ""
        homeTerminalStreetBk = readString(R.string.key_prefs_home_terminal_street, "") ?: ""
        homeTerminalZipBk = readString(R.string.key_prefs_home_terminal_zipcode, "") ?: ""

        // Both a stored null and a stored empty string end up as the resource default zone ID. The
        // default resource must name a zone Joda recognizes, since forID throws
        // IllegalArgumentException for an unknown ID.
        var timeZone: String? = readString(R.string.key_prefs_home_terminal_timezone, res.getString(R.string.key_prefs_home_terminal_timezone_default)) ?: ""
        if (TextUtils.isEmpty(timeZone)) timeZone = res.getString(R.string.key_prefs_home_terminal_timezone_default)
        // The setter stores the zone with toString(), which gives the zone ID, so the value
        // round-trips through forID here.
        homeTerminalTimeZoneBk = DateTimeZone.forID(timeZone)

        includeAccelerationDataBk = readBoolean(R.string.preference_include_acceleration_data_key, res.getBoolean(R.bool.preference_include_acceleration_data))
        includeBatteryLevelDataBk = readBoolean(R.string.preference_include_battery_level_data_key, res.getBoolean(R.bool.preference_include_battery_level_data))
        includeGeocodedLocationDataBk = readBoolean(R.string.preference_include_geocoded_location_data_key, res.getBoolean(R.bool.preference_include_geocoded_location_data))
        includeWirelessNetworkDataBk = readBoolean(R.string.preference_include_wireless_network_data_key, res.getBoolean(R.bool.preference_include_wireless_network_data))
        keepScreenOnBk = readBoolean(R.string.preference_keep_screen_on_key, res.getBoolean(R.bool.preference_keep_screen_on))
        // Absent keys give -1 for both last-selected IDs. The vehicle and trailer asset IDs
        // further down use the same default.
        lastSelectedTrailerFromServerIdBk = readLong(R.string.key_prefs_trailer_form_server_id, -1)
        lastSelectedVehicleFormServerIdB = readLong(R.string.key_prefs_vehicle_form_server_id, -1)
        lockScreenStyleBk =
            EnumParser.parseEnum(LockScreenStyle::class.java, readString(R.string.preference_lock_screen_style_key, res.getString(R.string.preference_lock_screen_style)), LockScreenStyle.CLOCKS)
        logUncaughtExceptionsBk = readBoolean(R.string.preference_debug_log_uncaught_exceptions_key, res.getBoolean(R.bool.preference_debug_log_uncaught_exceptions))
        lockScreenDisabledBk = readBoolean(R.string.preference_disable_lock_screen_key, res.getBoolean(R.bool.preference_disable_lock_screen))
        mainOfficeCityBk = readString(R.string.key_prefs_main_office_city, acctPropUtils.mainOfficeCity) ?: ""
        mainOfficePhoneBk = readString(R.string.key_prefs_main_office_phone, acctPropUtils.mainOfficePhone) ?: ""
        mainOfficeStateBk = readString(R.string.key_prefs_main_office_state, acctPropUtils.mainOfficeState) ?: ""
        mainOfficeStreetBk = readString(R.string.key_prefs_main_office_street, acctPropUtils.mainOfficeStreet) ?: ""
        mainOfficeZipBk = readString(R.string.key_prefs_main_office_zipcode, acctPropUtils.mainOfficeZip) ?: ""
        mechanicSignatureBk = readString(R.string.key_prefs_mechanic_signature, "") ?: ""
        odometerUnitsBk = EnumParser.parseEnum(OdometerUnits::class.java, readString(R.string.preference_unit_of_distance_key, res.getString(R.string.preference_unit_of_distance)), OdometerUnits.MILES)
        offRoadBk = readBoolean(R.string.key_prefs_off_road, false)
        pdfReceiverEmailBk = readString(R.string.key_prefs_pdf_receiver_email, res.getString(R.string.empty_string)) ?: ""
        personalConveyanceBk = readBoolean(R.string.key_prefs_personal_use, false)
        shipmentDocsManifestBk = readString(R.string.key_prefs_shipping_docs_manifest, "") ?: ""
        shippingDocsShipperCommodityBk = readString(R.string.key_prefs_shipping_docs_shipper_commodity, "") ?: ""
        // This is refreshed from resources on every load, so it cannot be changed at runtime
        // through this class.
        serverBk = res.getString(R.string.preference_server)

        showCameraActivityBk = readBoolean(R.string.preference_show_camera_key, res.getBoolean(R.bool.preference_show_camera_activity))
        serverControlsSettingsBk = readBoolean(R.string.preference_server_controls_settings_key, res.getBoolean(R.bool.preference_server_controls_settings))
        serverPasswordChangeBk = readBoolean(R.string.preference_server_password_changed_key, res.getBoolean(R.bool.preference_server_password_changed))
        serverPortBk = readInt(R.string.preference_server_port_key, res.getInteger(R.integer.preference_server_port))
        showAlertsActivityBk = readBoolean(R.string.preference_show_alerts_key, res.getBoolean(R.bool.preference_show_alert_activity))
        showAssetsActivityBk = readBoolean(R.string.preference_show_assets_key, res.getBoolean(R.bool.preference_show_asset_activity))
        showCommandAlkonActivityBk = readBoolean(R.string.preference_show_command_alkon_key, res.getBoolean(R.bool.preference_show_command_alkon_activity))
        showDebuggingFeaturesBk = readBoolean(R.string.preference_show_debugging_features_key, res.getBoolean(R.bool.preference_show_debugging_features))
        showDriverLogsBk = readBoolean(R.string.preference_show_driverlogs_key, res.getBoolean(R.bool.preference_show_driverlogs_activity))
        showAllEventsBk = readBoolean(R.string.preference_show_all_events_key, res.getBoolean(R.bool.preference_show_all_events))
        showInspActivityBk = readBoolean(R.string.preference_show_insp_key, res.getBoolean(R.bool.preference_show_insp_activity))
        showJobSiteActivityBk = readBoolean(R.string.preference_show_jobsite_key, res.getBoolean(R.bool.preference_show_jobsite_activity))
        showLocationActivityBk = readBoolean(R.string.preference_show_location_key, res.getBoolean(R.bool.preference_show_location_activity))
        showMapActivityBk = readBoolean(R.string.preference_show_map_key, res.getBoolean(R.bool.preference_show_map_activity))
        showMileageActivityBk = readBoolean(R.string.preference_show_mileage_key, res.getBoolean(R.bool.preference_show_mileage_activity))
        showPanicActivityBk = readBoolean(R.string.preference_show_panic_key, res.getBoolean(R.bool.preference_show_panic_activity))
        showPersonalConveyanceBk = readBoolean(R.string.preference_show_personal_conveyance_key, res.getBoolean(R.bool.preference_show_personal_conveyance))
        shouldPerformIntrastateCheckBk = readBoolean(R.string.preference_should_perform_intrastate_check_key, res.getBoolean(R.bool.preference_should_perform_intrastate_check))
        showWorkOrderActivityBk = readBoolean(R.string.preference_show_workorder_key, res.getBoolean(R.bool.preference_show_workorder_activity))
        showYardMovesBk = readBoolean(R.string.preference_show_yard_moves_key, res.getBoolean(R.bool.preference_show_yard_moves))
        showDeleteEquipmentBk = readBoolean(R.string.preference_delete_equipment_key, res.getBoolean(R.bool.preference_delete_equipment))
        // The default comes from the account properties, so an account setting applies until a
        // value is stored under this key.
        showManageEquipmentBk = readBoolean(R.string.preference_manage_equipment_key, acctPropUtils.isDriverManageEquipmentAllowed)
        stayAwakeBk = readBoolean(R.string.preference_stay_awake_key, res.getBoolean(R.bool.preference_stay_awake))
        // The default is LocalTime.MIDNIGHT.toString(), "00:00:00.000", which parses back to
        // midnight. The setter writes toString() in the same ISO form, and a stored string that is
        // not a valid time makes LocalTime.parse throw IllegalArgumentException.
        startTimeOfDayBk = LocalTime.parse(readString(R.string.key_prefs_start_time_of_day, LocalTime.MIDNIGHT.toString()))
        trackingOnBk = readBoolean(R.string.preference_tracking_on_key, res.getBoolean(R.bool.preference_tracking_on))
        tollRoadBk = readBoolean(R.string.key_prefs_toll_road, false)
        trailerAssetIdBk = readLong(R.string.key_prefs_trailer_asset_id, -1)
        use34HourRestartBk = readBoolean(R.string.preference_use_34hour_restart_key, res.getBoolean(R.bool.preference_use_34hour_restart))
        // Stored as a string like the GPS values and parsed unguarded, so a non-numeric value
        // throws NumberFormatException out of the load.
        vbusUpdateIntervalBk = Integer.parseInt(readString(R.string.preference_vbus_save_interval_key, res.getString(R.string.preference_vbus_save_interval)))
        vbusDataSyncEnabledBk = readBoolean(R.string.preference_vbus_data_sync_enabled_key, res.getBoolean(R.bool.preference_vbus_data_sync_enabled))
        vehicleAssetIdBk = readLong(R.string.key_prefs_vehicle_asset_id, -1)
        workOrderDisplayAllDaysBk = readBoolean(R.string.preference_workorder_display_all_days_key, res.getBoolean(R.bool.preference_workorder_display_all_days))
        workOrderDisplayAllUsersBk = readBoolean(R.string.preference_workorder_display_all_users_key, res.getBoolean(R.bool.preference_workorder_display_all_users))
        workOrderDisplayClosedBk = readBoolean(R.string.preference_workorder_display_closed_key, res.getBoolean(R.bool.preference_workorder_display_closed_workorders))
        yardMovesBk = readBoolean(R.string.key_prefs_yard_moves, false)
    }

    /**
     * Setters in this class follow the same order: update the cached field first, then write
     * through to the store under the same key that loadPreferences reads. That keeps the next
     * clearCache from reverting the change.
     */
    override var aobrdSpeedThreshold: Int
        get() = aobrdSpeedThresholdBk
        set(aobrdSpeedThreshold) {
            aobrdSpeedThresholdBk = aobrdSpeedThreshold
            writeInt(R.string.key_prefs_aobrd_speed_threshold, aobrdSpeedThresholdBk)
        }

    /**
     * Read-only here: the value only changes when loadPreferences runs again.
     */
    override val applicationUpdateInterval: Int
        get() = applicationUpdateIntervalBk

    /**
     * Written comma-joined so loadPreferences can split it back. For example, [12, 7] is stored as
     * "12,7", and an empty list is stored as "", which reloads as an empty list.
     */
    override var attachedTrailerAssetIds: List<Long>
        get() = attachedTrailerAssetIdsBk
        set(trailerAssetIds) {
            attachedTrailerAssetIdsBk = trailerAssetIds
            writeString(R.string.key_prefs_attached_trailer_ids, TextUtils.join(",", attachedTrailerAssetIdsBk))
        }

    override val isAutoLoadTrackingOn: Boolean
        get() = autoLoadTrackingOnBk

    /**
     * This is not cached: the store is queried on every access, so the getter reflects a new
     * stored value without clearCache.
     */
    override val isOffDutyOnLogoutEnabled: Boolean
        get() = readBoolean(R.string.preference_off_duty_on_logout_key, res.getBoolean(R.bool.preference_off_duty_on_logout))

    /**
     * Read directly from the store on each access, like isOffDutyOnLogoutEnabled.
     */
    override val isSignatureTrackingEnabled: Boolean
        get() = readBoolean(R.string.preference_signature_tracking_enabled_key, res.getBoolean(R.bool.preference_signature_tracking_enabled))

    /**
     * The setter writes the constant name, which is the form parseEnum reads back during loading.
     */
    override var cargo: Cargo
        get() = cargoBk
        set(cargo) {
            cargoBk = cargo
            writeString(R.string.key_prefs_cargo, cargo.name)
        }

    override val carrier: String
        get() = carrierBk

    override val carrierUsDotNumber: String
        get() = carrierUsDotNumberBk

    override val cdlNumber: String
        get() = cdlNumberBk

    override val cdlIssuingState: String
        get() = cdlIssuingStateBk

    override var country: Country
        get() = countryBk
        set(country) {
            countryBk = country
            writeString(R.string.key_prefs_country, country.name)
        }

    // The active cycle depends on the selected country
    override var cycle: Cycle
        get() = if (countryBk == Country.USA) cycleUsa else cycleCan
        set(cycle) {
            // Writes go through the cycleUsa/cycleCan setters, so the chosen cycle is also
            // persisted under its own key.
            if (countryBk == Country.USA)
                cycleUsa = cycle
            else
                cycleCan = cycle
        }

    override var cycleCan: Cycle
        get() = cycleCanBk
        set(cycleCan) {
            cycleCanBk = cycleCan
            writeString(R.string.key_prefs_cycle_ca, cycleCan.name)
        }

    override var cycleUsa: Cycle
        get() = cycleUsaBk
        set(cycleUsa) {
            cycleUsaBk = cycleUsa
            writeString(R.string.key_prefs_cycle_usa, cycleUsa.name)
        }

    override val showDeleteEquipment: Boolean
        get() = showDeleteEquipmentBk

    override val canSetAobrdSpeedThreshold: Boolean
        get() = canSetAobrdSpeedThresholdBk

    /**
     * When the current-day flag is on, this is computed on every call, so a read after midnight
     * returns the new day. Otherwise a new DateTime is built from the cached instant, so callers
     * never receive the cached object itself.
     */
    override val dataDate: DateTime
        get() = if (useDataDateCurrentDayBk) DateTime.now().withTime(0, 0, 0, 0) else DateTime(dataDateBk)

    override var discardInvalidFacts: Boolean
        get() = discardInvalidFactsBk
        set(discardInvalidFacts) {
            discardInvalidFactsBk = discardInvalidFacts
            writeBoolean(R.string.preference_discard_invalid_facts_key, discardInvalidFacts)
        }

    override var debugCommandAlkon: Boolean
        get() = debugCommandAlkonBk
        set(debugCommandAlkon) {
            debugCommandAlkonBk = debugCommandAlkon
            writeBoolean(R.string.preference_debug_command_alkon_key, debugCommandAlkon)
        }

    override val deviceType: String
        get() = deviceTypeBk

    /**
     * Signatures are kept as plain strings under their own keys; the mechanic signature uses the
     * same pattern.
     */
    override var driverSignature: String
        get() = driverSignatureBk
        set(driverSignature) {
            driverSignatureBk = driverSignature
            writeString(R.string.key_prefs_driver_signature, driverSignature)
        }

    override var emailSender: EmailSender
        get() = emailSenderBk
        set(emailSender) {
            emailSenderBk = emailSender
            writeString(R.string.key_prefs_email_sender, emailSenderBk.name)
        }

    override var isEditDrivingTimeEnabled: Boolean
        get() = editDrivingTimeEnabledBk
        set(editDrivingTimeEnabled) {
            editDrivingTimeEnabledBk = editDrivingTimeEnabled
            writeBoolean(R.string.preference_enable_edit_driving_time_key, editDrivingTimeEnabled)
        }

    override val isExemptDriver: Boolean
        get() = exemptDriverBk

    /**
     * Written as a string, not with writeInt, because loadPreferences reads this key with
     * readString and Integer.parseInt. The stored type must match that read.
     */
    override var gpsDesiredAccuracy: Int
        get() = gpsDesiredAccuracyBk
        set(gpsDesiredAccuracy) {
            gpsDesiredAccuracyBk = gpsDesiredAccuracy
            writeString(R.string.preference_gps_desired_accuracy_key, gpsDesiredAccuracy.toString())
        }

    /**
     * Stored as a string for the same reason as gpsDesiredAccuracy.
     */
    override var gpsLockTimeout: Int
        get() = gpsLockTimeoutBk
        set(gpsLockTimeout) {
            gpsLockTimeoutBk = gpsLockTimeout
            writeString(R.string.preference_gps_lock_timeout_key, gpsLockTimeout.toString())
        }

    /**
     * Written in the string form the guarded parse in loadPreferences expects.
     */
    override var gpsUpdateInterval: Int
        get() = gpsUpdateIntervalBk
        set(gpsUpdateInterval) {
            gpsUpdateIntervalBk = gpsUpdateInterval
            writeString(R.string.preference_gps_update_interval_key, gpsUpdateInterval.toString())
        }

    override var useGridViewEditing: Boolean
        get() = useGridViewEditingBk
        set(useGridViewEditing) {
            useGridViewEditingBk = useGridViewEditing
            writeBoolean(R.string.preference_use_gridview_editing_key, useGridViewEditing)
        }

    /**
     * This uses writeInt to match the readInt in loadPreferences, unlike the GPS intervals stored
     * as strings.
     */
    override var gridViewEditIncrementMin: Int
        get() = gridViewEditIncrementMinBK
        set(gridViewEditIncrementMin) {
            gridViewEditIncrementMinBK = gridViewEditIncrementMin
            writeInt(R.string.preference_gridview_edit_increment_min_key, gridViewEditIncrementMin)
        }

    /**
     * The four parts are joined with single spaces, and only the ends are trimmed. For example,
     * street "A", city "", state "B" and zip "C" give "A  B C", with a double space left where the
     * city is empty.
     */
    override val homeTerminalAddress: String
        get() = ("$homeTerminalStreet $homeTerminalCity $homeTerminalState $homeTerminalZip").trim()

    override var homeTerminalCity: String
        get() = homeTerminalCityBk
        set(homeTerminalCity) {
            homeTerminalCityBk = homeTerminalCity
            writeString(R.string.key_prefs_home_terminal_city, homeTerminalCity)
        }

    override var homeTerminalState: String
        get() = homeTerminalStateBk
        set(homeTerminalState) {
            homeTerminalStateBk = homeTerminalState
            writeString(R.string.key_prefs_home_terminal_state, homeTerminalState)
        }

    override var homeTerminalStreet: String
        get() = homeTerminalStreetBk
        set(homeTerminalStreet) {
            homeTerminalStreetBk = homeTerminalStreet
            writeString(R.string.key_prefs_home_terminal_street, homeTerminalStreet)
        }

    /**
     * Besides persisting the zone ID, the setter makes this zone Joda's process-wide default. That
     * changes DateTime.now() in dataDate and any other default-zone time code in the process.
     */
    override var homeTerminalTimeZone: DateTimeZone
        get() = homeTerminalTimeZoneBk
        set(homeTerminalTimeZone) {
            homeTerminalTimeZoneBk = homeTerminalTimeZone
            writeString(R.string.key_prefs_home_terminal_timezone, homeTerminalTimeZone.toString())
            DateTimeZone.setDefault(homeTerminalTimeZone)
        }

    override var homeTerminalZip: String
        get() = homeTerminalZipBk
        set(homeTerminalZip) {
            homeTerminalZipBk = homeTerminalZip
            writeString(R.string.key_prefs_home_terminal_zipcode, homeTerminalZip)
        }

    /**
     * The given set instance is cached as is and serialized with HosException.joinSet, so later
     * changes to the caller's set are not persisted.
     */
    override var hosExceptions: EnumSet<HosException>
        get() = hosExceptionsBk
        set(hosExceptions) {
            hosExceptionsBk = hosExceptions
            writeString(R.string.key_prefs_hos_exceptions, HosException.joinSet(hosExceptions))
        }

    override val includeAccelerationData: Boolean
        get() = includeAccelerationDataBk

    override val includeBatteryLevelData: Boolean
        get() = includeBatteryLevelDataBk

    override val includeGeocodedLocationData: Boolean
        get() = includeGeocodedLocationDataBk

    override var keepScreenOn: Boolean
        get() = keepScreenOnBk
        set(keepScreenOn) {
            keepScreenOnBk = keepScreenOn
            writeBoolean(R.string.preference_keep_screen_on_key, keepScreenOn)
        }

    override var logUncaughtExceptions: Boolean
        get() = logUncaughtExceptionsBk
        set(logUncaughtExceptions) {
            logUncaughtExceptionsBk = logUncaughtExceptions
            writeBoolean(R.string.preference_debug_log_uncaught_exceptions_key, logUncaughtExceptions)
        }

    /**
     * Stored by constant name, matching the parseEnum read in loadPreferences.
     */
    override var lockScreenStyle: LockScreenStyle
        get() = lockScreenStyleBk
        set(lockScreenStyle) {
            lockScreenStyleBk = lockScreenStyle
            writeString(R.string.preference_lock_screen_style_key, lockScreenStyle.name)
        }

    override var isLockScreenDisabled: Boolean
        get() = lockScreenDisabledBk
        set(lockScreenDisabled) {
            lockScreenDisabledBk = lockScreenDisabled
            writeBoolean(R.string.preference_disable_lock_screen_key, lockScreenDisabled)
        }

    override var mechanicSignature: String
        get() = mechanicSignatureBk
        set(mechanicSignature) {
            mechanicSignatureBk = mechanicSignature
            writeString(R.string.key_prefs_mechanic_signature, mechanicSignature)
        }

    override var isOffRoad: Boolean
        get() = offRoadBk
        set(offRoad) {
            offRoadBk = offRoad
            writeBoolean(R.string.key_prefs_off_road, offRoad)
        }

    override var isPersonalConveyance: Boolean
        get() = personalConveyanceBk
        set(personalConveyance) {
            personalConveyanceBk = personalConveyance
            writeBoolean(R.string.key_prefs_personal_use, personalConveyance)
        }

    override var pdfReceiverEmail: String
        get() = pdfReceiverEmailBk
        set(pdfReceiverEmail) {
            pdfReceiverEmailBk = pdfReceiverEmail
            writeString(R.string.key_prefs_pdf_receiver_email, pdfReceiverEmail)
        }

    override val useDataDateCurrentDay: Boolean
        get() = useDataDateCurrentDayBk

    override val serverControlsSettings: Boolean
        get() = serverControlsSettingsBk

    /**
     * The only way to change this flag here is this method; it caches the value and persists it
     * like a property setter.
     */
    override fun setServerPasswordChanged(serverPasswordChange: Boolean) {
        serverPasswordChangeBk = serverPasswordChange
        writeBoolean(R.string.preference_server_password_changed_key, serverPasswordChange)
    }

    /**
     * This uses writeInt, matching the readInt with the integer resource default in
     * loadPreferences.
     */
    override var serverPort: Int
        get() = serverPortBk
        set(serverPort) {
            serverPortBk = serverPort
            writeInt(R.string.preference_server_port_key, serverPort)
        }

    override var shipmentDocsManifest: String
        get() = shipmentDocsManifestBk
        set(shipmentDocsManifest) {
            shipmentDocsManifestBk = shipmentDocsManifest
            writeString(R.string.key_prefs_shipping_docs_manifest, shipmentDocsManifest)
        }

    override var shippingDocsShipperCommodity: String
        get() = shippingDocsShipperCommodityBk
        set(shippingDocsShipperCommodity) {
            shippingDocsShipperCommodityBk = shippingDocsShipperCommodity
            writeString(R.string.key_prefs_shipping_docs_shipper_commodity, shippingDocsShipperCommodity)
        }

    override val showAlertsActivity: Boolean
        get() = showAlertsActivityBk

    override val showAssetsActivity: Boolean
        get() = showAssetsActivityBk

    override val showCameraActivity: Boolean
        get() = showCameraActivityBk

    override val showCommandAlkonActivity: Boolean
        get() = showCommandAlkonActivityBk

    override val isShowDebug: Boolean
        get() = showDebuggingFeaturesBk

    override val showDriverLogs: Boolean
        get() = showDriverLogsBk

    override var isShowAllEvents: Boolean
        get() = showAllEventsBk
        set(showAllEvents) {
            showAllEventsBk = showAllEvents
            writeBoolean(R.string.preference_show_all_events_key, showAllEvents)
        }

    override val showInspActivity: Boolean
        get() = showInspActivityBk

    override val showJobSiteActivity: Boolean
        get() = showJobSiteActivityBk

    override var showLocationActivity: Boolean
        get() = showLocationActivityBk
        set(showLocationActivity) {
            showLocationActivityBk = showLocationActivity
            writeBoolean(R.string.preference_show_location_key, showLocationActivity)
        }

    override val showMapActivity: Boolean
        get() = showMapActivityBk

    override val showPanicActivity: Boolean
        get() = showPanicActivityBk

    override val showPersonalConveyance: Boolean
        get() = showPersonalConveyanceBk

    override var shouldPerformIntrastateCheck: Boolean
        get() = shouldPerformIntrastateCheckBk
        set(shouldPerformIntrastateCheck) {
            shouldPerformIntrastateCheckBk = shouldPerformIntrastateCheck
            writeBoolean(R.string.preference_should_perform_intrastate_check_key, shouldPerformIntrastateCheck)
        }

    override val showWorkOrderActivity: Boolean
        get() = showWorkOrderActivityBk

    override val showYardMoves: Boolean
        get() = showYardMovesBk

    override val showManageEquipment: Boolean
        get() = showManageEquipmentBk

    override val stayAwake: Boolean
        get() = stayAwakeBk

    /**
     * The value is persisted with toString(), which LocalTime.parse in loadPreferences reads back.
     */
    override var startTimeOfDay: LocalTime
        get() = startTimeOfDayBk
        set(startTimeOfDay) {
            startTimeOfDayBk = startTimeOfDay
            writeString(R.string.key_prefs_start_time_of_day, startTimeOfDay.toString())
        }

    override var isTollRoad: Boolean
        get() = tollRoadBk
        set(tollRoad) {
            tollRoadBk = tollRoad
            writeBoolean(R.string.key_prefs_toll_road, tollRoad)
        }

    override var isTrackingOn: Boolean
        get() = trackingOnBk
        set(trackingOn) {
            trackingOnBk = trackingOn
            writeBoolean(R.string.preference_tracking_on_key, trackingOn)
        }

    /**
     * Stored under the unit-of-distance key by constant name; absent values load with the resource
     * default string and OdometerUnits.MILES handed to parseEnum.
     */
    override var odometerUnits: OdometerUnits
        get() = odometerUnitsBk
        set(odometerUnits) {
            odometerUnitsBk = odometerUnits
            writeString(R.string.preference_unit_of_distance_key, odometerUnits.name)
        }

    override var use34HourRestart: Boolean
        get() = use34HourRestartBk
        set(use34HourRestart) {
            use34HourRestartBk = use34HourRestart
            writeBoolean(R.string.preference_use_34hour_restart_key, use34HourRestart)
        }

    override var isYardMoves: Boolean
        get() = yardMovesBk
        set(yardMoves) {
            yardMovesBk = yardMoves
            writeBoolean(R.string.key_prefs_yard_moves, yardMoves)
        }

    /**
     * Stored as a string to match the readString plus Integer.parseInt in loadPreferences.
     */
    override var vbusUpdateInterval: Int
        get() = vbusUpdateIntervalBk
        set(vbusUpdateInterval) {
            vbusUpdateIntervalBk = vbusUpdateInterval
            writeString(R.string.preference_vbus_save_interval_key, vbusUpdateInterval.toString())
        }

    override val isVbusDataSyncEnabled: Boolean
        get() = vbusDataSyncEnabledBk

    override var workOrderDisplayAllUsers: Boolean
        get() = workOrderDisplayAllUsersBk
        set(workOrderDisplayAllUsers) {
            workOrderDisplayAllUsersBk = workOrderDisplayAllUsers
            writeBoolean(R.string.preference_workorder_display_all_users_key, workOrderDisplayAllUsers)
        }

    override var workOrderDisplayClosed: Boolean
        get() = workOrderDisplayClosedBk
        set(workOrderDisplayClosed) {
            workOrderDisplayClosedBk = workOrderDisplayClosed
            writeBoolean(R.string.preference_workorder_display_closed_key, workOrderDisplayClosed)
        }

    /**
     * Long IDs use writeLong and readLong on the same key, with -1 loaded when nothing is stored.
     */
    override var vehicleAssetId: Long
        get() = vehicleAssetIdBk
        set(vehicleAssetId) {
            vehicleAssetIdBk = vehicleAssetId
            writeLong(R.string.key_prefs_vehicle_asset_id, vehicleAssetId)
        }

    override var trailerAssetId: Long
        get() = trailerAssetIdBk
        set(trailerAssetId) {
            trailerAssetIdBk = trailerAssetId
            writeLong(R.string.key_prefs_trailer_asset_id, trailerAssetId)
        }

    override var canUseOffDutyDeferral: Boolean
        get() = canUseOffDutyDeferralBk
        set(canUseOffDutyDeferral) {
            canUseOffDutyDeferralBk = canUseOffDutyDeferral
            writeBoolean(R.string.key_prefs_can_use_off_duty_deferral, canUseOffDutyDeferral)
        }

    /**
     * Each helper resolves the resource ID to its key string on every call, then delegates to the
     * store. A key must always be written and read with the same typed helper, or the stored type
     * will not match the read.
     */
    private fun readBoolean(id: Int, defaultVal: Boolean): Boolean {
        val key = res.getString(id)
        return prefsDataStore.getBoolean(key, defaultVal)
    }

    private fun writeBoolean(id: Int, prefValue: Boolean) {
        val key = res.getString(id)
        prefsDataStore.putBoolean(key, prefValue)
    }

    private fun readInt(id: Int, defaultVal: Int): Int {
        val key = res.getString(id)
        return prefsDataStore.getInt(key, defaultVal)
    }

    private fun writeInt(id: Int, prefValue: Int) {
        val key = res.getString(id)
        prefsDataStore.putInt(key, prefValue)
    }

    /**
     * Despite its name, prefValue here is the default returned when the key is absent.
     */
    private fun readLong(id: Int, prefValue: Long): Long {
        val key = res.getString(id)
        return prefsDataStore.getLong(key, prefValue)
    }

    private fun writeLong(id: Int, prefValue: Long) {
        val key = res.getString(id)
        prefsDataStore.putLong(key, prefValue)
    }

    /**
     * A nullable default lets callers detect an absent key, as the trailer ID list does. Callers
     * that need a String map null to "" with the elvis operator.
     */
    private fun readString(id: Int, defaultVal: String?): String? {
        val key = res.getString(id)
        return prefsDataStore.getString(key, defaultVal)
    }

    /**
     * Only non-null strings can be written. Callers convert numbers and enums to strings before
     * calling, and loadPreferences parses them back.
     */
    private fun writeString(id: Int, prefValue: String) {
        val key = res.getString(id)
        prefsDataStore.putString(key, prefValue)
    }

    /**
     * Listeners are kept by the store, not by this object, so they stay registered for as long as
     * the store keeps them and must be removed through removeChangeListener.
     */
    override fun addChangeListener(userPrefChangeListener: OnUserPreferenceChangeListener) {
        prefsDataStore.addListener(userPrefChangeListener)
    }

    /**
     * This delegates removal to the same store that holds the registrations.
     */
    override fun removeChangeListener(userPrefChangeListener: OnUserPreferenceChangeListener) {
        prefsDataStore.removeListener(userPrefChangeListener)
    }
}
