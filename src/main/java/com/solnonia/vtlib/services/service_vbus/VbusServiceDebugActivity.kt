/*
 * Shows a debug screen with two tables of vehicle-bus readings: one for the latest data and one
 * for the latest data whose event carried a set flag. onCreate inflates both tables, and
 * createFieldRows and addFieldRow fill each with one labelled row per VbusData key. The maps they
 * build are kept in lastDataRows and completeDataRows. Each VbusDataFlagEvent goes through onEvent
 * to populateRows, which formats the values and passes each one to setFieldValue to write its row.
 * The code picks a table by comparing a container's id with completeFieldContainer.id, so the two
 * containers need different ids.
 */
package com.solnonia.vtlib.services.service_vbus

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.solnonia.hvat.main_activity.MainActivity
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer
import com.solnonia.vtlib.R
import com.solnonia.vtlib.events.VbusDataFlagEvent
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.util.DailyLogCalculator
import com.solnonia.vtlib.util.VtActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import java.util.HashMap
import java.util.Locale

class VbusServiceDebugActivity : VtActivity() {
    /**
     * Joda pattern used for every time shown here, in 24-hour form, e.g. "14:05:09".
     */
    private val timeFormat = "HH:mm:ss"

    private lateinit var fieldsContainer: ViewGroup
    private lateinit var completeFieldContainer: ViewGroup

    /**
     * Maps each VbusData key, plus the literal "GPS_SOURCE", to its row view; populateRows reads
     * them with !! so every key written in createFieldRows must exist.
     */
    private lateinit var lastDataRows: HashMap<String, View>
    private lateinit var completeDataRows: HashMap<String, View>

    private lateinit var lastDataReceivedView: TextView
    private lateinit var lastCompleteDataReceivedView: TextView

    private lateinit var devicePrefs: AppPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        // Touches outside the window do not close the screen; the positive button is the way out.
        setFinishOnTouchOutside(false)

        devicePrefs = appComponent.devicePrefs

        theme.applyStyle(devicePrefs.getFontStyle(), true)

        val style = devicePrefs.getThemeResId()
        // Inflating through a ContextThemeWrapper applies the theme chosen in preferences to this
        // layout.
        val inflater = LayoutInflater.from(ContextThemeWrapper(this, style))
        val view = inflater.inflate(R.layout.activity_vbus_service_debug, null)
        setContentView(view)

        val positive = findViewById<Button>(R.id.positive)
        lastDataReceivedView = findViewById(R.id.lastDataReceived)
        lastCompleteDataReceivedView = findViewById(R.id.lastCompleteDataReceived)
        fieldsContainer = findViewById(R.id.fieldContainer)
        completeFieldContainer = findViewById(R.id.completeFieldContainer)

        positive.setOnClickListener { finish() }

        // Replaced by createFieldRows just below; completeDataRows is only ever assigned there.
        lastDataRows = HashMap()

        // Both containers must already be assigned, because createFieldRows reads
        // completeFieldContainer.id to choose the map.
        createFieldRows(fieldsContainer)
        createFieldRows(completeFieldContainer)
    }

    override fun onStart() {
        super.onStart()

        // Leaves the debug screen for the main screen when the bus was not started before and at
        // least one user session exists.
        if (!devicePrefs.isVbusPreviouslyStarted() && !appState.userSessions.isEmpty()) {
            openMainScreen()
        }
    }

    private fun openMainScreen() {
        val intent: Intent
        if (userPreferenceUtil.isAutoDrive) {
            intent = Intent(this, MainActivityDrawer::class.java)
        } else {
            intent = Intent(this, MainActivity::class.java)
        }

        // Assigning flags replaces any flags the intent already had with NEW_TASK alone.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        // Finishing keeps this screen out of the back stack behind the main screen.
        finish()
    }

    override fun setLockScreenDisplayed(isShowing: Boolean) {

    }

    private fun createFieldRows(container: ViewGroup) {
        // Clearing first means a second call rebuilds the rows instead of adding copies.
        container.removeAllViews()
        // The pairs are evaluated in order, so the rows appear in the container in this listed
        // order.
        val dataRows = hashMapOf(
                VbusData.VBUS_MANAGER to addFieldRow(container, "Manager"),
                VbusData.VBUS_FIRMWARE_VERSION to addFieldRow(container, "Firmware Version"),
                VbusData.VBUS_VIN to addFieldRow(container, "VIN"),
                VbusData.VBUS_ODOMETER_KM to addFieldRow(container, "Odometer (km)"),
                VbusData.VBUS_ODOMETER_KM_TIMESTAMP to addFieldRow(container, "Odometer Timestamp"),
                VbusData.VBUS_ENG_TOTAL_HOURS to addFieldRow(container, "Engine Hours"),
                VbusData.VBUS_ENG_TOTAL_HOURS_TIMESTAMP to addFieldRow(container, "Engine Hours Timestamp"),
                VbusData.VBUS_VEHICLE_SPEED_KPH to addFieldRow(container, "Speed (km/h)"),
                VbusData.VBUS_VEHICLE_SPEED_KPH_TIMESTAMP to addFieldRow(container, "Speed Timestamp"),
                VbusData.VBUS_ENG_RPM to addFieldRow(container, "RPM"),
                VbusData.VBUS_ENG_RPM_TIMESTAMP to addFieldRow(container, "RPM Timestamp"),
                VbusData.VBUS_LATITUDE to addFieldRow(container, "Latitude"),
                VbusData.VBUS_LONGITUDE to addFieldRow(container, "Longitude"),
                "GPS_SOURCE" to addFieldRow(container, "Gps Source")
        )

        // Any container whose id does not match completeFieldContainer.id gets its rows stored as
        // the last-data rows.
        if (container.id == completeFieldContainer.id)
            completeDataRows = dataRows
        else
            lastDataRows = dataRows
    }

    private fun addFieldRow(container: ViewGroup, fieldDescription: String): View {
        val inflater = LayoutInflater.from(this@VbusServiceDebugActivity)
        // attachToRoot is false so the row takes the container's layout params but is added only
        // by the addView below; the cast fails if the template root is not a LinearLayout.
        val view = inflater.inflate(
                R.layout.workorder_field_template, container, false) as LinearLayout

        val fieldName = view.findViewById<TextView>(R.id.fieldName)

        fieldName.text = fieldDescription + ":"

        container.addView(view)

        return view
    }

    private fun populateRows(container: ViewGroup, vbusData: VbusData) {
        val dataRows: Map<String, View>

        if (container.id == completeFieldContainer.id)
            dataRows = completeDataRows
        else
            dataRows = lastDataRows

        // The raw odometer is passed through DailyLogCalculator before display; a null reading
        // stays null because of let.
        val odometerKm: Double? = vbusData.odometerKm?.let { DailyLogCalculator.INSTANCE.currentOdometer(this, it) }
        // Shows km with a miles conversion, e.g. 100.0 km gives "100.0 (62.1 mi)".
        val odometerValue = if(odometerKm == null) null else String.format(Locale.US, "%.1f", odometerKm) + String.format(Locale.US, " (%.1f mi)", odometerKm * 0.621371192)
        // The timestamp is read only when the value exists, and !! throws if the value is present
        // without its timestamp; the same holds for speed, engine hours and RPM.
        val odometerTime = if(odometerKm == null) null else vbusData.odometerKmTimestamp!!.toString(timeFormat)

        val speedKph = vbusData.vehicleSpeedKph
        // For example, 80 km/h gives "80.0 (49.7 mph)".
        val speed = if(speedKph == null) null else String.format(Locale.US, "%.1f", speedKph) + String.format(Locale.US, " (%.1f mph)", speedKph * 0.621371192)
        val speedTime = if(speedKph == null) null else vbusData.vehicleSpeedKphTimestamp!!.toString(timeFormat)

        val engineHours: Double? = vbusData.engineTotalHours
        val engineHoursValue = if(engineHours == null) null else String.format(Locale.US,"%.1f", engineHours)
        val engineHoursTime = if(engineHours == null) null else vbusData.engineTotalHoursTimestamp!!.toString(timeFormat)

        val rpm: Double? = vbusData.engineRpm
        // No decimals, so 1234.6 rpm shows as "1235".
        val rpmValue = if(rpm == null) null else String.format(Locale.US, "%.0f", rpm)
        val rpmTime = if(rpm == null) null else vbusData.engineRpmTimestamp!!.toString(timeFormat)

        val addressResolver = appState.currentLocation
        val gpsSource = addressResolver.getGpsFix().getGpsSource()

        // Both coordinates are shown only when their magnitude is at most 180, to two decimals,
        // e.g. 45.678 gives "45.68"; otherwise the row gets null.
        val latitude = if(Math.abs(addressResolver.getLatitude()) <= 180) String.format(Locale.US, "%.2f", addressResolver.getLatitude()) else null
        val longitude = if(Math.abs(addressResolver.getLongitude()) <= 180) String.format(Locale.US, "%.2f", addressResolver.getLongitude()) else null

        // The !! lookups throw if a key here is missing from the keys built in createFieldRows.
        setFieldValue(container, dataRows[VbusData.VBUS_MANAGER]!!, vbusData.manager)
        setFieldValue(container, dataRows[VbusData.VBUS_FIRMWARE_VERSION]!!, vbusData.firmwareVersion)
        setFieldValue(container, dataRows[VbusData.VBUS_VIN]!!, vbusData.vin)
        setFieldValue(container, dataRows[VbusData.VBUS_ODOMETER_KM]!!, odometerValue)
        setFieldValue(container, dataRows[VbusData.VBUS_ODOMETER_KM_TIMESTAMP]!!, odometerTime)
        setFieldValue(container, dataRows[VbusData.VBUS_ENG_TOTAL_HOURS]!!, engineHoursValue)
        setFieldValue(container, dataRows[VbusData.VBUS_ENG_TOTAL_HOURS_TIMESTAMP]!!, engineHoursTime)
        setFieldValue(container, dataRows[VbusData.VBUS_VEHICLE_SPEED_KPH]!!, speed)
        setFieldValue(container, dataRows[VbusData.VBUS_VEHICLE_SPEED_KPH_TIMESTAMP]!!, speedTime)
        setFieldValue(container, dataRows[VbusData.VBUS_ENG_RPM]!!, rpmValue)
        setFieldValue(container, dataRows[VbusData.VBUS_ENG_RPM_TIMESTAMP]!!, rpmTime)
        setFieldValue(container, dataRows[VbusData.VBUS_LATITUDE]!!, latitude)
        setFieldValue(container, dataRows[VbusData.VBUS_LONGITUDE]!!, longitude)
        setFieldValue(container, dataRows["GPS_SOURCE"]!!, gpsSource.name)
    }

    private fun setFieldValue(container: ViewGroup, view: View, value: String?) {
        // The colors are resolved again on every call.
        val redColor = ContextCompat.getColor(this, R.color.red300)
        val greenColor = ContextCompat.getColor(this, R.color.green300)

        val fieldValue = view.findViewById<TextView>(R.id.fieldValue)

        fieldValue.text = value

        // Only the last-data rows are colored by whether a value is present
        if (container.id != completeFieldContainer.id)
            // Red marks a field with no value and green a field that has one.
            view.setBackgroundColor(if (value == null) redColor else greenColor)
    }

    /**
     * Delivery on the main thread lets the handler update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VbusDataFlagEvent) {
        val vbusData = event.getVbusData()
        // This shows the device time when the event arrived, not any timestamp carried in the
        // vehicle data.
        lastDataReceivedView.text = DateTime.now().toString(timeFormat)
        populateRows(fieldsContainer, vbusData)

        // Every event refreshes the last-data table, but only events whose flag is true also
        // refresh the complete table and its time.
        if (event.getFlag()) {
            lastCompleteDataReceivedView.text = DateTime.now().toString(timeFormat)
            populateRows(completeFieldContainer, vbusData)
        }
    }
}
