/*
 * Reads and writes per-account settings stored as rows in AccountPropertyAdapter, finding each row
 * by a name taken from string resources. Every getter resolves its resource key and then calls
 * getBooleanProperty or getStringProperty, which fall back to a default given by that getter when
 * the row or its value is absent. Stored text is then turned into an Int, a Duration, an enum set,
 * a list or a menu layout. Setters go through setStringProperty, which marks a changed row DIRTY
 * before saving it. Nothing is cached: each access queries the adapter again, so changed rows show
 * up on the next read, and the last members return the same values under other names.
 */
package com.solnonia.vtlib.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.text.TextUtils
import android.util.Log

import com.google.gson.JsonArray
import com.google.gson.JsonParser

import com.solnonia.model.impl.HosException
import com.solnonia.model.impl.RestState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.model.impl.AccountProperty
import com.solnonia.vtlib.model.impl.EditReason
import com.solnonia.vtlib.provider.adapters.AccountPropertyAdapter
import com.solnonia.vtlib.services.service_vbus.EldDeviceType
import com.solnonia.vtlib.services.service_vbus.EldDeviceType as VbusDevice

import java.util.ArrayList
import java.util.EnumSet

import org.joda.time.Duration
import org.json.JSONObject

class HosAccountProperties(context: Context, private val dbHelper: AccountPropertyAdapter) {

    private val tag = HosAccountProperties::class.java.simpleName

    /**
     * Only the application context is kept; the resource lookups and the per-device key in
     * getEldRegistrationId both use it.
     */
    private val appContext: Context = context.applicationContext
    private val resources = appContext.resources

    /**
     * Uses Boolean.parseBoolean, so only "true" in any letter case gives true, and any other
     * stored text gives false even where the default is true. The default applies only when the
     * row or its value is null.
     */
    private fun getBooleanProperty(name: String, defaultValue: Boolean): Boolean {
        var value = defaultValue
        val prop = dbHelper.findByName(name)
        if (prop != null && prop.value != null) {
            value = java.lang.Boolean.parseBoolean(prop.value)
        }
        return value
    }

    /**
     * Returns stored text as is, including an empty string; the default is used only when no row
     * exists or its value is null.
     */
    private fun getStringProperty(name: String, defaultValue: String): String {
        var value = defaultValue
        val prop = dbHelper.findByName(name)
        if (prop != null && prop.value != null) {
            value = prop.value!!
        }
        return value
    }

    /**
     * Only an existing row whose value differs is changed, marked DIRTY and saved. When no row has
     * this name, or the value is equal, nothing is written and the row's state is left as it was.
     */
    private fun setStringProperty(name: String, value: String) {
        val prop = dbHelper.findByName(name)
        if (prop != null && prop.value != value) {
            prop.value = value
            prop.setRestState(RestState.DIRTY)
            dbHelper.update(prop)
        }
    }

    val isDriverManageEquipmentAllowed: Boolean
        get() {
            val name = resources.getString(R.string.account_prop_hos_allow_driver_manage_equipment)
            return getBooleanProperty(name, false)
        }

    fun isRegulationModeSpecifiable(): Boolean {
        val name = resources.getString(R.string.account_prop_hos_allow_specify_regulation_mode)
        return getBooleanProperty(name, false)
    }

    /**
     * The stored text, or the resource default, goes through toInt(), which throws
     * NumberFormatException on text that is not a whole number.
     */
    val vbusSpeedThresholdAobrd: Int
        get() {
            val name = resources.getString(R.string.preference_vbus_speed_threshold_aobrd_key)
            val default = resources.getString(R.string.preference_vbus_speed_threshold_aobrd_default)
            return getStringProperty(name, default).toInt()
        }

    val isCarrierInformationEditable: Boolean
        get() {
            val name = resources.getString(R.string.account_prop_hos_carrier_information_edit)
            return getBooleanProperty(name, false)
        }

    /**
     * The getter gives "" when no row exists; the setter writes only when a row for this name
     * already exists.
     */
    var carrier: String
        get() {
            val name = resources.getString(R.string.account_prop_hos_carrier)
            return getStringProperty(name, "")
        }
        set(carrier) {
            val name = resources.getString(R.string.account_prop_hos_carrier)
            setStringProperty(name, carrier)
        }

    var carrierUsDotNumber: String
        get() {
            val name = resources.getString(R.string.account_prop_hos_carrier_dotnumber)
            return getStringProperty(name, "")
        }
        set(carrierUsDotNumber) {
            val name = resources.getString(R.string.account_prop_hos_carrier_dotnumber)
            setStringProperty(name, carrierUsDotNumber)
        }

    val isDisplayStreetAddress: Boolean
        get() {
            val name = resources.getString(R.string.account_prop_hos_display_street_address)
            return getBooleanProperty(name, false)
        }

    val isDriverEditingEnabled: Boolean
        get() {
            val name = resources.getString(R.string.account_prop_hos_driver_editing_enabled)
            // Editing is on unless a row says otherwise: a missing row gives true and a stored
            // "false" gives false.
            return getBooleanProperty(name, true)
        }

    val driverStatusUpdateFrequency: Int get() {
        val name = resources.getString(R.string.account_prop_hos_driverstatus_updatefrequency)
        val default = resources.getString(R.string.account_prop_hos_driverstatus_updatefrequency_default)
        return getStringProperty(name, default).toInt()
    }

    val eldIdentifier: String
        get() {
            val default = resources.getString(R.string.account_prop_hos_eld_identifier_default)
            val name = resources.getString(R.string.account_prop_hos_eld_identifier)
            return getStringProperty(name, default)
        }

    val eldProvider: String
        get() {
            val default = resources.getString(R.string.account_prop_hos_eld_provider_default)
            val name = resources.getString(R.string.account_prop_hos_eld_provider)
            return getStringProperty(name, default)
        }

    val engineSyncDuration: Duration
        get() {
            val engineSyncDurationIntervalName = resources.getString(R.string.preference_hos_enginesync_duration_key)
            // The stored value counts whole seconds, so the default "20" gives a 20-second
            // Duration and a stored "45" gives 45,000 ms.
            return Duration.standardSeconds(getStringProperty(engineSyncDurationIntervalName, "20").toLong())
        }

    // Every exception that is not listed in the account property
    val hiddenExceptions: EnumSet<HosException>
        get() {
            val name = resources.getString(R.string.account_prop_hos_ui_driver_hidden_exceptions)
            val value = getStringProperty(name, "")
            // Splits on "|" and parses each piece as a HosException name, dropping pieces for
            // which parseEnum returns null. The result is every constant not in that list, so a
            // stored list with no parsable name hides all of them. getAllowedExceptions takes the
            // complement, which is exactly the parsed names.
            val list = value.split("|")
                    .map { s -> EnumParser.parseEnum(HosException::class.java, s, null) }
                    .filterNotNull()
            val excluded = EnumSet.noneOf(HosException::class.java)
            excluded.addAll(HosException.values().filter { !list.contains(it) })
            return excluded
        }

    val isBorderCrossingRemarksHidden: Boolean
        get() {
            val name = resources.getString(R.string.account_prop_hos_hide_border_crossing_remarks)
            return getBooleanProperty(name, false)
        }

    val editReasons: List<EditReason>
        get() {
            val reasonsAccountPropertyName = resources.getString(R.string.account_prop_hos_driverhistory_editreasons)
            // Reads the row directly rather than through getStringProperty, because
            // parseEditReasons handles a missing row itself.
            val acctProp = dbHelper.findByName(reasonsAccountPropertyName)
            return parseEditReasons(acctProp)
        }

    val isBreakCountupTimerEnabled: Boolean
        get() {
            val keyBreakCountupTimerEnabled = resources.getString(R.string.account_prop_hos_break_countup_timer_key)
            return getBooleanProperty(keyBreakCountupTimerEnabled, false)
        }

    val lockscreenDuration: Duration
        get() {
            val lockscreenDurationKey = resources.getString(R.string.preference_hos_lockscreen_duration_key)
            return Duration.standardSeconds(getStringProperty(lockscreenDurationKey, "10").toLong())
        }

    val logDays: Int
        get() {
            var logDays: Int
            try {
                val logDaysName = resources.getString(R.string.account_prop_hos_log_days)
                // A missing row parses "0". Examples: "7" gives 7, "30" is capped to 14, and "x"
                // is logged and gives 0. A negative number passes through Math.min unchanged.
                logDays = getStringProperty(logDaysName, "0").toInt()
            } catch (e: NumberFormatException) {
                CrashLogger.logMessage(tag, "LogDays Account Property Exception: $e")
                logDays = 0
            }

            val LOG_DAYS_MAX = 14
            return Math.min(logDays, LOG_DAYS_MAX)
        }

    val mainOfficeAddress: String
        get() = (mainOfficeStreet + " " + mainOfficeCity + " " + mainOfficeState + " " + mainOfficeZip).trim { it <= ' ' }

    var mainOfficeCity: String
        get() {
            val name = resources.getString(R.string.account_prop_hos_mainoffice_city)
            return getStringProperty(name, "")
        }
        set(mainOfficeCity) {
            val name = resources.getString(R.string.account_prop_hos_mainoffice_city)
            setStringProperty(name, mainOfficeCity)
        }

    var mainOfficePhone: String
        get() {
            val name = resources.getString(R.string.account_prop_hos_mainoffice_phone)
            return getStringProperty(name, "")
        }
        set(mainOfficePhone) {
            val name = resources.getString(R.string.account_prop_hos_mainoffice_phone)
            setStringProperty(name, mainOfficePhone)
        }

    var mainOfficeState: String
        get() {
            val name = resources.getString(R.string.account_prop_hos_mainoffice_state)
            return getStringProperty(name, "")
        }
        set(mainOfficeState) {
            val name = resources.getString(R.string.account_prop_hos_mainoffice_state)
            setStringProperty(name, mainOfficeState)
        }

    var mainOfficeStreet: String
        get() {
            val name = resources.getString(R.string.account_prop_hos_mainoffice_street)
            return getStringProperty(name, "")
        }
        set(mainOfficeStreet) {
            val name = resources.getString(R.string.account_prop_hos_mainoffice_street)
            setStringProperty(name, mainOfficeStreet)
        }

    var mainOfficeZip: String
        get() {
            val name = resources.getString(R.string.account_prop_hos_mainoffice_zip)
            return getStringProperty(name, "")
        }
        set(mainOfficeZip) {
            val name = resources.getString(R.string.account_prop_hos_mainoffice_zip)
            setStringProperty(name, mainOfficeZip)
        }

    val isTeamDrivingEnabled: Boolean
        get() {
            val teamDrivingEnabledCode = resources.getString(R.string.account_prop_hos_teamdriving_enable)
            return getBooleanProperty(teamDrivingEnabledCode, true)
        }

    fun getRpmPowerThreshold(): Int {
        val rpmThresholdKey = resources.getString(R.string.account_prop_hos_rpm_power_threshold_key)
        // Falls back to 300 when no row exists.
        return getStringProperty(rpmThresholdKey, "300").toInt()
    }

    fun isDvirEnabled(): Boolean {
        val dvirEnabledCode = resources.getString(R.string.account_prop_hos_ui_dvir)
        return getBooleanProperty(dvirEnabledCode, true)
    }

    fun isInspectionCheckAllShown(): Boolean {
        val inspectionCheckAllShownCode = resources.getString(R.string.account_prop_hos_inspection_checkall_show)
        return getBooleanProperty(inspectionCheckAllShownCode, false)
    }

    fun isPersonalConveyanceShown(): Boolean {
        val personalConveyanceShownCode = resources.getString(R.string.account_prop_hos_personalconveyance_show)
        return getBooleanProperty(personalConveyanceShownCode, false)
    }

    fun isDvirCameraShown(): Boolean {
        val key = resources.getString(R.string.account_prop_hos_show_dvir_camera)
        return getBooleanProperty(key, true)
    }

    fun isYardMovesShown(): Boolean {
        val yardMovesShownCode = resources.getString(R.string.account_prop_hos_yardmoves_show)
        return getBooleanProperty(yardMovesShownCode, false)
    }

    fun areDocumentsShown(): Boolean {
        val name = resources.getString(R.string.account_prop_hos_show_documents)
        return getBooleanProperty(name, true)
    }

    val supportedVbusDevices: List<VbusDevice>
        get() {
            val name = resources.getString(R.string.account_prop_hos_supported_vbus_devices)
            val value = getStringProperty(name, "")
            // Expects comma-separated enum names and drops pieces for which parseEnum returns
            // null. Order and duplicates are kept, and a missing row gives "", which splits into a
            // single empty piece.
            return value.split(",")
                    .map { s -> EnumParser.parseEnum(VbusDevice::class.java, s, null) }
                    .filterNotNull()
        }

    /**
     * Expects a JSON array of objects, each with a "reason" string and "default" and "enable"
     * booleans. For example, [{"reason":"Wrong status","default":true,"enable":true}] gives one
     * EditReason("Wrong status", true, true). A null or empty value gives an empty list, and the
     * list keeps the array's order.
     */
    private fun parseEditReasons(property: AccountProperty?): List<EditReason> {
        val editReasons = ArrayList<EditReason>()
        if (property != null && !TextUtils.isEmpty(property.value)) {
            val parser = JsonParser()
            val array = parser.parse(property.value) as JsonArray
            for (i in 0 until array.size()) {
                val editReasonJsonObject = array.get(i).asJsonObject
                val reason = editReasonJsonObject.get("reason").asString
                val def = editReasonJsonObject.get("default").asBoolean
                val enable = editReasonJsonObject.get("enable").asBoolean
                editReasons.add(EditReason(reason, def, enable))
            }
        }
        return editReasons
    }

    fun getEldRegistrationId(vbusDevice: EldDeviceType): String {
        val idDefault = resources.getString(R.string.account_prop_hos_eld_registration_id_default)
        // Each device type supplies its own key through getAcctPropName, and all types share the
        // same default id.
        val key = vbusDevice.getAcctPropName(appContext)
        return getStringProperty(key, idDefault)
    }

    // Falls back to the default buttons when no layout is configured or it cannot be parsed
    fun getConfiguredButtons(drawingOrientation: Int): MenuConfig {
        val key = getButtonsLayout(resources, drawingOrientation)
        val defaultValue = resources.getString(R.string.empty_string)
        val jsonString = getStringProperty(key, defaultValue)
        // Whitespace-only text counts as empty here.
        return if (TextUtils.isEmpty(jsonString.trim { it <= ' ' })) {
            MenuConfig.DEFAULT_BUTTONS
        } else try {
            val jsonObject = JSONObject(jsonString)
            val driverOptions = parseButtonContainer(jsonObject, "driverOptions")
            val mainDashboard = parseButtonContainer(jsonObject, "mainDashboard")
            MenuConfig(driverOptions, mainDashboard)
        } catch (e: Exception) {
            Log.e(tag, "Error processing JSON", e)
            MenuConfig.DEFAULT_BUTTONS
        }

    }

    /**
     * Each key of the container object is an item id that maps to an object with optional "key"
     * and "name" fields. Items are added in the JSONObject's key iteration order. An empty or
     * missing "key" gives a null action, a "key" that is not a MenuAction constant name makes
     * valueOf throw, and a missing "name" becomes "" through optString.
     */
    private fun parseButtonContainer(jsonObject: JSONObject, containerName: String): MenuConfig.Menu2 {
        val builder = MenuConfig.Menu2.MenuBuilder()
        val buttonContainer = jsonObject.optJSONObject(containerName)

        val keys = buttonContainer.keys()
        while (keys.hasNext()) {
            val id = keys.next()
            val item = buttonContainer.optJSONObject(id)
            var action: MenuConfig.MenuAction? = null
            if (!TextUtils.isEmpty(item.optString("key"))) {
                action = MenuConfig.MenuAction.valueOf(item.optString("key"))
            }
            builder.addItem(id, MenuConfig.MenuItem2(action, item.optString("name")))
        }
        return builder.build()
    }

    private fun getButtonsLayout(resources: Resources, drawingOrientation: Int): String {
        val key: String

        // Only ORIENTATION_PORTRAIT picks the portrait layout; landscape, square and undefined all
        // use the landscape key.
        if (drawingOrientation == Configuration.ORIENTATION_PORTRAIT) {
            key = resources.getString(R.string.account_prop_hos_ui_buttons_layout_portrait)
        } else {
            key = resources.getString(R.string.account_prop_hos_ui_buttons_layout_landscape)
        }
        return key
    }

    // The names the driver screens use for the properties above.

    val isEditable: Boolean
        get() = isDriverEditingEnabled

    /**
     * emailLogDays and retentionDays both return the capped logDays, so they always match.
     */
    val emailLogDays: Int
        get() = logDays

    val retentionDays: Int
        get() = logDays

    fun isEquipmentManageEnabled(): Boolean = isDriverManageEquipmentAllowed

    val isRegulationModeEditable: Boolean
        get() = isRegulationModeSpecifiable()

    /** The device models whose device type the account supports. */
    val allowedVbusDevices: List<com.solnonia.vtlib.services.service_vbus.EldDeviceType2>
        get() = com.solnonia.vtlib.services.service_vbus.EldDeviceType2.values().filter { it.vbusDevice in supportedVbusDevices }

    val isReverseGeocodeEnabled: Boolean
        get() = isDisplayStreetAddress

    /** The names the activities read these account settings under. */
    val lockScreenSpeed: Int
        get() = vbusSpeedThresholdAobrd

    /**
     * Same Duration as lockscreenDuration, with a 10-second default.
     */
    val lockScreenTimeout: Duration
        get() = lockscreenDuration

    fun isPersonalConveyanceAllowed(): Boolean = isPersonalConveyanceShown()

    fun isYardMoveAllowed(): Boolean = isYardMovesShown()

    /** The device models the account supports, under the name the device-type dialog uses. */
    val tripDao: List<com.solnonia.vtlib.services.service_vbus.EldDeviceType2>
        get() = allowedVbusDevices

    /**
     * isYardMovesSupported and isYardMoveAllowed both read the same row as isYardMovesShown.
     */
    val isYardMovesSupported: Boolean
        get() = isYardMovesShown()

    val isPersonalUseSupported: Boolean
        get() = isPersonalConveyanceShown()

    fun isAddressLookupEnabled(): Boolean = isDisplayStreetAddress

    /**
     * Reads the same per-device key as getEldRegistrationId.
     */
    fun getRegistrationId(vbusDevice: VbusDevice): String = getEldRegistrationId(vbusDevice)

    /** The exceptions the account lets drivers pick: every one but the hidden ones. */
    fun getAllowedExceptions(): EnumSet<HosException> = EnumSet.complementOf(hiddenExceptions)
}
