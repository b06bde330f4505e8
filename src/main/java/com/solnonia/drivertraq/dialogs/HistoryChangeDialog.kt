/*
 * Lets a driver either create a new duty-status event on a chosen log day or edit, deactivate or
 * reactivate an existing one, inside an AlertDialog built by a fragment. The companion factories
 * pack the mode, date, event type and record id into arguments, and onCreateDialog reads them,
 * loads the daily, and fills the shared fields from live vehicle and GPS data (create) or from the
 * stored record (modify). The arrow buttons, the time picker callback and a once-a-minute handler
 * tick all move the shared timestamp inside the log day, and updateDisplay redraws the time and
 * duration after each move. The OK handler attached in onStart runs saveChanges, which validates
 * and then records new events or replaces the record. Outcomes go to the first listener found
 * among the listener field, the target fragment and the activity. The lateinit fields are only set
 * in onCreateDialog, so the click handlers, onStart and updateDisplay depend on it having run
 * first.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import com.solnonia.enummap.HosExceptionRules
import com.solnonia.format.TimeUtils
import com.solnonia.format2.DisplayFormat
import com.solnonia.drivertraq.certify.EventTypeAdapter
import com.solnonia.ifta.IftaStateLocator
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHistory
import com.solnonia.model.IDriverHos
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.GpsSource
import com.solnonia.model.impl.OdometerSource
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.model.impl.RecordOrigin
import com.solnonia.model.impl.RecordStatus
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ActionDialog
import com.solnonia.vtlib.dialogs.ErrorDialog
import com.solnonia.vtlib.event.DriverHistoryManager
import com.solnonia.vtlib.event.manual.ClearPersonalUseEvent
import com.solnonia.vtlib.event.manual.ClearYardMovesEvent
import com.solnonia.vtlib.eld.event.DutyStatusEvent
import com.solnonia.vtlib.event.manual.PersonalUseEvent
import com.solnonia.vtlib.event.manual.YardMovesEvent
import com.solnonia.vtlib.events.VbusDataEvent as VbusChangedEvent
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.util.DailyLogCalculator
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.HosHistoryUtils
import com.solnonia.vtlib.util.UnitConverter as OdometerConverter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.joda.time.Period
import org.joda.time.format.PeriodFormatterBuilder
import java.util.Locale

/**
 * Acts as its own listener for the picked time, for both spinners and for both check boxes, so
 * each of those callbacks lands in a method of this class.
 */
open class HistoryChangeDialog : SessionDialogFragment(), TimePickerDialog.OnTimeSetListener,
    AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    private lateinit var devicePrefs: AppPreferences
    /**
     * Created in onAttach from the session, and used to replace, deactivate or reactivate the
     * record being edited.
     */
    private lateinit var eldEventActions: DriverHistoryManager

    private lateinit var daily: IDriverDaily
    private lateinit var editDate: LocalDate
    /**
     * Only set in modify mode, so code reading it must run only when changeType is
     * MODIFY_EXITING_EVENT.
     */
    private lateinit var history: IDriverHos

    private lateinit var locationEt: EditText
    private lateinit var durationTV: TextView
    private lateinit var noteEt: EditText
    private lateinit var historySpinner: Spinner
    private lateinit var reasonsSpinner: Spinner
    private lateinit var personalUseCb: CheckBox
    private lateinit var yardMovesCb: CheckBox
    private lateinit var odometerEt: EditText
    private lateinit var odometerUnit: OdometerUnits
    private lateinit var neutralButton: Button

    private var isPersonalUse = false
    private var isYardMoves = false

    private lateinit var location: String
    private lateinit var note: String
    /**
     * Becomes true after the first text change in the location field, and from then on every edit
     * is treated as typed by the user.
     */
    private var locationLoaded = false
    private lateinit var changeType: ChangeType
    /**
     * End bound passed with timestamp to the driving-overlap check in saveChanges: the creation
     * time in create mode and the record's end timestamp in modify mode.
     */
    private var instant: DateTime = DateTime.now()
    private var isDriverEditingEnabled = true
    private var isDebuggingEnabled = false

    /**
     * NaN until onCreateDialog copies coordinates from the address resolver or the record, and
     * changed to 1001.0 when the location text is edited by hand.
     */
    private var latitude: Double = Double.NaN
    private var longitude: Double = Double.NaN

    private var eldPosReverseGeocodeSubscriber: Disposable? = null

    /**
     * Kept in kilometres; saveChanges overwrites it from the odometer field before saving.
     */
    private var odometerKm: Double = 0.0
    private var odometerSource: OdometerSource = OdometerSource.Manual
    private var gpsSource: GpsSource = GpsSource.EITHER_DEVICE

    /**
     * Base choices for the event type spinner, which populateEventTypeSpinner trims or extends per
     * call.
     */
    private val eventTypeValues = arrayOf(EventType.OffDuty, EventType.Sleeper, EventType.Driving, EventType.OnDuty)
    /**
     * Event time being edited, always kept between logStartTime and logEndTime by the arrows, and
     * pushed forward a day by onTimeSet when it falls before logStartTime.
     */
    private lateinit var timestamp: DateTime
    private lateinit var logStartTime: DateTime
    private lateinit var logEndTime: DateTime
    /**
     * True when the driver moved the time away from the live current minute, or when editing an
     * existing record; it is saved with the event and makes a note required in validateNote.
     */
    private var driverEdited = false
    private lateinit var eventType: EventType
    private lateinit var arrowLeftIb: Button
    private lateinit var arrowRightIb: Button
    private lateinit var eventTimeTV: TextView
    private lateinit var latitudeTV: TextView
    private lateinit var longitudeTV: TextView
    private var listener: HistoryChangeDialogListener? = null
    /**
     * Posts the minute tick; cancelMinuteUpdate clears every callback on it.
     */
    private val handler = Handler()

    /**
     * Gates Driving: true when the session is locked, or when modifying a record whose time is
     * before the last HOS event's time; it is false for any new event on an unlocked session.
     */
    private val isEditAllowed: Boolean
        get() {
            return userSession.isLocked || (changeType == ChangeType.MODIFY_EXITING_EVENT &&
                    history.eventTime.isBefore(hosAlgorithm.lastEvent.eventTime))
        }

    /**
     * Read once in onCreateDialog after isYardMoves is loaded: Sleeper when the daily is complete
     * and the last event is OffDuty, else OnDuty with yard moves on, else OffDuty.
     */
    private val defaultEventType: EventType
        get() = if (daily.isComplete && hosAlgorithm.lastEvent.eventType == EventType.OffDuty) EventType.Sleeper
        else if (isYardMoves) EventType.OnDuty else EventType.OffDuty

    /**
     * Names of the account's enabled edit reasons, in stored order; populateReasons adds a
     * placeholder in front.
     */
    private val reasonLabels: List<String>
        get() = accountPrefs.editReasons.filter { it.isEnabled }.map { it.name }

    // Moves the event time to the current minute while the dialog is open
    private val startTimeMinuteUpdateRunnable: () -> Unit = {
        timestamp = DateTime.now()
        updateDisplay()
        scheduleMinuteUpdate()
    }

    /**
     * Rounds timestamp to the nearest minute, then steps back to the previous quarter hour, always
     * moving at least one minute. Example: 10:37:40 becomes 10:38:00, 38 % 15 = 8, so the result
     * is 10:30; 10:45:10 becomes 10:45:00, the remainder 0 is turned into 15, so the result is
     * 10:30.
     */
    private val leftArrowClick = View.OnClickListener {
        // Stepping back leaves the current minute, so the live tick must stop or it would reset
        // the time to now.
        cancelMinuteUpdate()
        timestamp = timestamp.plusSeconds(30)
        timestamp = timestamp.minusMillis((timestamp.millis % 60000).toInt())

        var minuteModifier = timestamp.minuteOfHour % 15
        if (minuteModifier == 0) {
            minuteModifier = 15
        }

        val traversalDistance = minuteModifier
        val newTime = timestamp.minusMinutes(traversalDistance)

        // Clamps to the start of the log day, which also lets updateDisplay disable this arrow
        // once the start is reached.
        timestamp = if (newTime.isAfter(logStartTime)) {
            newTime
        } else {
            logStartTime
        }
        driverEdited = true
        updateDisplay()
        populateEventTypeSpinner(eventType)
    }

    /**
     * Rounds to the nearest minute, then advances to the next quarter hour. Example: 10:37:40
     * becomes 10:38:00, 15 - 8 = 7, so the result is 10:45; exactly 10:45:00 gives 15 - 0 = 15, so
     * the result is 11:00.
     */
    private val rightArrowClick = View.OnClickListener {
        timestamp = timestamp.plusSeconds(30)
        timestamp = timestamp.minusMillis((timestamp.millis % 60000).toInt())
        var minuteModifier = 15 - timestamp.minuteOfHour % 15
        if (minuteModifier == 0) {
            minuteModifier = 15
        }

        val traversalDistance = minuteModifier
        timestamp = timestamp.plusMinutes(traversalDistance)

        driverEdited = true
        // Three outcomes: past the log day's end it is clamped to logEndTime; at or past the
        // current minute of today it snaps to now, is marked unedited and resumes ticking; any
        // other past time stops the tick.
        if (timestamp.isAfter(logEndTime)) {
            timestamp = logEndTime
        } else if (timestamp.minuteOfDay >= DateTime.now().minuteOfDay &&
            timestamp.toLocalDate().isEqual(LocalDate.now())
        ) {
            timestamp = DateTime.now()
            driverEdited = false
            scheduleMinuteUpdate()
        } else {
            cancelMinuteUpdate()
        }

        updateDisplay()
        populateEventTypeSpinner(eventType)
    }

    /**
     * Passed through the arguments bundle as a Serializable, so the values are what newDialog and
     * onCreateDialog exchange.
     */
    private enum class ChangeType {
        CREATE_NEW_EVENT, MODIFY_EXITING_EVENT
    }

    /**
     * Implemented by a host to learn of cancellation, a saved event with its daily, or a newly
     * chosen event type.
     */
    interface HistoryChangeDialogListener {
        fun onCancelled()
        fun onHistoryChanged(history: Dialog, driveProductionEvent: IDriverHistory, changedDaily: IDriverDaily)
        fun onEventTypeSelected(eventType: EventType)
    }

    /**
     * Takes the device preferences and the debug flag before onCreateDialog reads
     * isDebuggingEnabled to show or hide the coordinate row.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        devicePrefs = appComponent.devicePrefs
        isDebuggingEnabled = devicePrefs.isDebugMode
        eldEventActions = DriverHistoryManager(userSession)
    }

    /**
     * Stops the minute tick and the pending reverse geocode so neither touches views after the
     * fragment leaves its activity.
     */
    override fun onDetach() {
        super.onDetach()
        cancelMinuteUpdate()

        eldPosReverseGeocodeSubscriber?.dispose()
    }

    /**
     * Reads the arguments, resolves the daily and the log-day bounds, binds the views, then fills
     * the fields for create or modify mode before building the AlertDialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        val inflater = activity.layoutInflater
        val layout = R.layout.dialog_drivertraq_history_change
        val inflatedView = inflater.inflate(layout, null)
        val gpsAccuracy: Double

        // An empty date argument falls back to the log date that hosAlgorithm gives for the
        // current time.
        val editDateParam = arguments.getSerializable(ARG_EDIT_DATE) as String
        editDate = if (TextUtils.isEmpty(editDateParam)) {
            hosAlgorithm.getLogDate(DateTime.now())
        } else {
            LocalDate.parse(editDateParam)
        }
        changeType = arguments.getSerializable(ARG_CHANGE_TYPE) as ChangeType
        daily = hosAlgorithm.getDailyForDate(editDate)
        odometerUnit = userPreferenceUtil.odometerUnits
        logStartTime = daily.toStartOfDay()
        // DateTime.minus(long) subtracts milliseconds, so the end is the last millisecond before
        // the next log day starts.
        logEndTime = logStartTime.plusDays(1).minus(1)

        locationEt = inflatedView.findViewById(R.id.locationET)
        noteEt = inflatedView.findViewById(R.id.noteET)
        arrowLeftIb = inflatedView.findViewById(R.id.arrow_leftIB)
        arrowLeftIb.setOnClickListener(leftArrowClick)
        arrowRightIb = inflatedView.findViewById(R.id.arrow_rightIB)
        arrowRightIb.setOnClickListener(rightArrowClick)
        durationTV = inflatedView.findViewById(R.id.editOnGridDurationHandleTV)
        eventTimeTV = inflatedView.findViewById(R.id.event_timeTV)
        eventTimeTV.setOnClickListener { showDatePicker() }
        reasonsSpinner = inflatedView.findViewById(R.id.history_change_reasonSP)
        reasonsSpinner.onItemSelectedListener = this
        historySpinner = inflatedView.findViewById(R.id.history_changeSP)
        historySpinner.onItemSelectedListener = this
        personalUseCb = inflatedView.findViewById(R.id.personalConveyanceCB)
        yardMovesCb = inflatedView.findViewById(R.id.yardMoves)
        latitudeTV = inflatedView.findViewById(R.id.latitudeET)
        longitudeTV = inflatedView.findViewById(R.id.longitudeET)
        val distSinceLastGpsFix = inflatedView.findViewById<TextView>(R.id.distSinceLastGpsFixET)
        val latlonLL = inflatedView.findViewById<LinearLayout>(R.id.latlonLL)
        latlonLL.visibility = if (isDebuggingEnabled) View.VISIBLE else View.GONE

        // Create mode takes the time, odometer and position from live data; modify mode copies
        // them from the stored record.
        if (changeType == ChangeType.CREATE_NEW_EVENT) {
            val now = LocalTime.now()
            timestamp = editDate.toDateTime(now)
            isPersonalUse = userPreferenceUtil.isPersonalConveyance
            isYardMoves = userPreferenceUtil.isYardMoves
            eventType = if (arguments.containsKey(ARG_EVENT_TYPE)) {
                arguments.getSerializable(ARG_EVENT_TYPE) as EventType
            } else {
                defaultEventType
            }
            // When the current clock time is earlier than the configured start of day, the event
            // belongs to the next calendar date. Example: with a start of 06:00 and a current time
            // of 03:00, timestamp becomes 03:00 on the day after editDate.
            if (now.isBefore(userPreferenceUtil.startTimeOfDay)) {
                timestamp = timestamp.plusDays(1)
            }

            instant = timestamp
            val odom: Double
            // With vehicle bus data seen before, the odometer comes from the sticky bus event
            // (null odometer gives 0.0), and the source is GPS for an active current vehicle, else
            // ECU; without it, the asset's stored total is used and marked Manual.
            if (devicePrefs.isVbusPreviouslyStarted) {
                val goodGpsSources = vehicleManager.currentVehicle?.isActive ?: false
                odometerSource = if (goodGpsSources) OdometerSource.GPS else OdometerSource.ECU
                val stickyEvent = EventBus.getDefault().getStickyEvent(VbusChangedEvent::class.java)
                val vbusData = stickyEvent.vbusData
                odom = vbusData.odometer ?: 0.0
            } else {
                odometerSource = OdometerSource.Manual
                odom = vehicleManager.getAssetStatus(userPreferenceUtil.vehicleAssetId)?.totalOdometerKm ?: 0.0
            }
            odometerKm = odom

            val addressResolver = vehicleManager.addressResolver
            gpsSource = addressResolver.gpsFix.source
            latitude = addressResolver.latitude
            longitude = addressResolver.longitude

            // True only for an AOBRD vehicle on an account with reverse geocoding enabled; then
            // the field starts empty and is filled by an asynchronous address lookup on the main
            // thread.
            val isApprovedLocation = vehicleManager.currentVehicle?.regulationMode ==
                    RegulationMode.AOBRD && accountPrefs.isReverseGeocodeEnabled

            if (isApprovedLocation) {
                location = ""
                eldPosReverseGeocodeSubscriber = addressResolver.lookupAddress()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        location = it
                        locationEt.setText(location)
                    }
            } else {
                // Any other case shows the coordinates text at once, passing the personal
                // conveyance preference through.
                location = addressResolver.getCoordinatesText(userPreferenceUtil.isPersonalConveyance)
            }
            gpsAccuracy = addressResolver.accuracy
            isDriverEditingEnabled = accountPrefs.isEditable

            updateDisplay()
            // Live ticking only makes sense when the event time is on today's date.
            if (timestamp.toLocalDate().isEqual(LocalDate.now())) {
                scheduleMinuteUpdate()
            }
        } else {
            val historyId = arguments.getLong(ARG_HISTORY_ID)
            // Throws if no HOS record matches the id from the arguments.
            history = hosAlgorithm.getHosById(historyId)!!

            // Modify mode starts with driverEdited true, so a note is required unless debugging is
            // on.
            instant = history.endTimestamp
            driverEdited = true
            eventType = history.eventType
            timestamp = history.eventTime
            odometerKm = history.odometer
            odometerSource = history.odometerSource
            gpsSource = history.gpsSource
            latitude = history.latitude
            longitude = history.longitude
            location = history.location
            gpsAccuracy = history.distanceLastGpsKm
            noteEt.setText(history.note)
            isPersonalUse = history.isPersonalConveyance
            isYardMoves = history.isWorkActivity
            // Auto-recorded events follow the user's auto-edit preference; all other origins
            // follow the account's editable setting.
            isDriverEditingEnabled = if (history.recordOrigin == RecordOrigin.Auto) {
                userPreferenceUtil.isEditableAuto
            } else {
                accountPrefs.isEditable
            }
        }

        // Done once for both modes; later manual location edits refresh these two views.
        latitudeTV.text = DisplayFormat.formatNumber(latitude, isPersonalUse)
        longitudeTV.text = DisplayFormat.formatNumber(longitude, isPersonalUse)

        locationEt.setText(location)
        // The text is set before the watcher is attached, so the initial value does not count as a
        // user edit.
        locationEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Detect when location is loaded from GPS reverse geocoding
                if (!locationLoaded) {
                    // The first change whose trimmed text equals the stored location is the
                    // geocode result arriving through setText, so it only marks loading done and
                    // keeps the coordinates.
                    if (location == s.toString().trim { it <= ' ' }) {
                        locationLoaded = true
                        return
                    }
                }

                // Any other change sets both coordinates to 1001.0 unless either already equals
                // 1002.0.
                if (latitude != 1002.0 && longitude != 1002.0) {
                    // User is manually entering a location name
                    longitude = 1001.0
                    latitude = longitude
                    latitudeTV.text = DisplayFormat.formatNumber(latitude, isPersonalUse)
                    longitudeTV.text = DisplayFormat.formatNumber(longitude, isPersonalUse)
                }
                locationLoaded = true
                // Once the text is touched, a late geocode result must not overwrite it, so the
                // subscription is dropped.
                eldPosReverseGeocodeSubscriber?.dispose()
            }
        })

        odometerEt = inflatedView.findViewById(R.id.odometerET)
        // The current odometer for odometerKm, converted from kilometres to the user's unit, shown
        // rounded to a whole number.
        val defaultOdometer = OdometerConverter.convert(
            DailyLogCalculator.INSTANCE.currentOdometer(appContext, odometerKm),
            OdometerUnits.KILOMETERS,
            odometerUnit
        )
        odometerEt.setText(Math.round(defaultOdometer).toString())
        odometerEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any text whose parsed value differs from the default switches the source to
                // Manual; empty or non-numeric text parses to null, which also counts as
                // different.
                if (defaultOdometer != s.toString().toDoubleOrNull()) {
                    odometerSource = OdometerSource.Manual
                }
            }
        })

        val odometerUnitTV = inflatedView.findViewById(R.id.odometerUnitTV) as TextView
        val units = odometerUnit.label
        odometerUnitTV.text = units

        // Shows the distance since the last GPS fix (the resolver's accuracy value in create mode,
        // the stored distance in modify mode) in the user's unit with one decimal, then the unit
        // label with no space.
        val distSinceLastGpsOdometer = OdometerConverter.convert(gpsAccuracy, OdometerUnits.KILOMETERS, odometerUnit)
        val distanceTotalSinceLastGpsFix = String.format(
            Locale.getDefault(),
            "%.1f%s",
            distSinceLastGpsOdometer,
            odometerUnit.label
        )
        distSinceLastGpsFix.text = distanceTotalSinceLastGpsFix
        updateDisplay()

        // Buttons get null listeners here; onStart attaches handlers to the buttons directly, so a
        // click runs validation and the dialog only closes when code calls dismiss or cancel.
        val builder = AlertDialog.Builder(
            activity,
            R.style.AppBaseTheme_Dialog_HistoryChange
        )
            .setView(inflatedView)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)

        // Both spinners are filled before their first layout, so the current event type is
        // preselected.
        populateEventTypeSpinner(eventType)
        populateReasons()

        // The boxes are checked before their listener is attached, so restoring saved state does
        // not run the exclusion logic.
        personalUseCb.isChecked = isPersonalUse
        yardMovesCb.isChecked = isYardMoves
        personalUseCb.setOnCheckedChangeListener(this)
        yardMovesCb.setOnCheckedChangeListener(this)
        updateCheckBoxVisibility()

        if (changeType == ChangeType.CREATE_NEW_EVENT) {
            val createEventTitleFormat =
                getString(R.string.create_event_title_format)
            builder.setTitle(
                String.format(
                    createEventTitleFormat,
                    TimeUtils.INSTANCE.formatDayMmDdYy(editDate)
                )
            )
        } else {
            val modifyEventTitleFormat =
                getString(R.string.modify_event_title_format)
            builder.setTitle(
                String.format(
                    modifyEventTitleFormat,
                    TimeUtils.INSTANCE.formatDayMmDdYy(editDate)
                )
            )
            // Only an existing record gets the neutral button, labelled by whether it is currently
            // active.
            builder.setNeutralButton(
                if (history.recordStatus == RecordStatus.Active) {
                    R.string.deactivate
                } else {
                    R.string.reactivate
                }, null
            )
        }

        // The right arrow's enabled state is set in updateDisplay instead, because it also depends
        // on the time.
        arrowLeftIb.isEnabled = isDriverEditingEnabled
        eventTimeTV.isEnabled = isDriverEditingEnabled
        return builder.create()
    }

    /**
     * Runs after the dialog is shown, when its buttons exist; each start reattaches the same
     * handlers.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog as AlertDialog?
        if (dialog != null) {
            // Reads the event type from the spinner at click time; Driving without isEditAllowed
            // opens an error dialog and leaves this one open.
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener {
                eventType = historySpinner.selectedItem as EventType
                if (eventType == EventType.Driving && !isEditAllowed) {
                    ActionDialog
                        .newInstance(
                            getString(R.string.error_invalid_event_title),
                            getString(R.string.duty_history_driving_invalid),
                            getString(android.R.string.ok), null
                        )
                        .show(fragmentManager, null)
                } else {
                    saveChanges()
                }
            }

            // Stored so disableFields can reach it; the handler toggles the record between active
            // and inactive and closes the dialog.
            neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL)
            neutralButton.setOnClickListener {
                if (history.recordStatus == RecordStatus.Active) {
                    deactivateEvent()
                } else {
                    activateEvent()
                }
                dialog.dismiss()
            }

            // Cancelling goes through onCancel, which reports the cancellation to the host.
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener {
                Toast.makeText(
                    activity,
                    getString(R.string.user_canceled), Toast.LENGTH_SHORT
                ).show()
                dialog.cancel()
            }
            // ELD-generated events are read-only unless debug mode is on.
            if (eventType.isEldEvent && !isDebuggingEnabled) {
                disableFields()
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        notifyCancelled()
    }

    /**
     * Every way of closing ends the minute tick.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        cancelMinuteUpdate()
    }

    /**
     * Only the event type spinner reacts; a reason choice is read from the spinner when saving.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        if (parent.id == R.id.history_changeSP) {
            val et = historySpinner.getItemAtPosition(pos) as EventType
            notifyEventTypeSelected(et)
            eventType = et
        }
    }

    /**
     * Tries the listener field, then a target fragment that implements the interface, then the
     * activity, and stops at the first found; return inside apply leaves the whole function.
     */
    private fun notifyEventTypeSelected(eventType: EventType) {
        listener?.apply {
            this.onEventTypeSelected(eventType)
            return
        }

        targetFragment?.apply {
            if (this is HistoryChangeDialogListener) {
                this.onEventTypeSelected(eventType)
                return
            }
        }

        if (activity is HistoryChangeDialogListener) {
            (activity as HistoryChangeDialogListener).onEventTypeSelected(eventType)
        }
    }

    /**
     * Reports an empty spinner choice with a long toast and changes no state.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {
        Toast.makeText(
            activity, getString(R.string.nothing_selected),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
        applyCheckBoxExclusion(compoundButton.id, checked)
    }

    /**
     * Re-enables both boxes and the spinner first, so unchecking a box removes any lock the other
     * box placed.
     */
    private fun applyCheckBoxExclusion(viewId: Int, checked: Boolean) {
        yardMovesCb.isEnabled = true
        personalUseCb.isEnabled = true
        historySpinner.isEnabled = true

        if (viewId == personalUseCb.id) {
            if (checked) {
                // Unchecking the other box fires its listener, which re-enables everything, so
                // disabling it must come after this line. The spinner is then rebuilt around
                // OffDuty for personal use, or OnDuty for yard moves.
                yardMovesCb.isChecked = false
                yardMovesCb.isEnabled = false
                populateEventTypeSpinner(EventType.OffDuty)
            }
        } else if (viewId == yardMovesCb.id) {
            if (checked) {
                personalUseCb.isChecked = false
                personalUseCb.isEnabled = false
                populateEventTypeSpinner(EventType.OnDuty)
            }
        }
    }

    /**
     * A box is shown only when the account supports the mode and the user has chosen to show it.
     */
    private fun updateCheckBoxVisibility() {
        val yardMovesSupported = accountPrefs.isYardMovesSupported
        val personalUseSupported = accountPrefs.isPersonalUseSupported
        val isYardMovesVisible = (yardMovesSupported && userPreferenceUtil.showYardMoves)
        val isPersonalUseVisible = (personalUseSupported && userPreferenceUtil.showPersonalConveyance)
        personalUseCb.visibility = if (isPersonalUseVisible) View.VISIBLE else View.GONE
        yardMovesCb.visibility = if (isYardMovesVisible) View.VISIBLE else View.GONE
    }

    /**
     * Records any personal-use or yard-move change first, then the duty-status event, all at
     * timestamp.
     */
    private fun saveNewEvent() {
        // A daily with an unidentified-driving diagnostic triggers a certification warning, which
        // does not stop the save.
        if (appComponent.dailyLogManager.hasDiagUnidentified(daily)) {
            checkLogCertification()
        }

        Toast.makeText(
            activity, getString(R.string.alert_created_new_event), Toast.LENGTH_SHORT
        ).show()

        val event = EventBus.getDefault().getStickyEvent(VbusChangedEvent::class.java)
        val vbusData = event.vbusData

        // Comparing each box with its value at creation gives four cases: a box now cleared
        // records a clear event, a box newly checked records a start event, and unchanged boxes
        // record nothing.
        if (!personalUseCb.isChecked && isPersonalUse) {
            ClearPersonalUseEvent(userSession, vbusData, timestamp).record()
        }

        if (!yardMovesCb.isChecked && isYardMoves) {
            ClearYardMovesEvent(userSession, vbusData, timestamp).record()
        }

        if (personalUseCb.isChecked && !isPersonalUse) {
            PersonalUseEvent(userSession, vbusData, timestamp, location).record()
        }

        if (yardMovesCb.isChecked && !isYardMoves) {
            YardMovesEvent(userSession, vbusData, timestamp, location).record()
        }

        // Position 0 is the placeholder label, so choosing no reason saves the placeholder's text
        // as the reason.
        val reason = reasonsSpinner.selectedItem.toString()
        val logEvent = DutyStatusEvent(
            userSession, vbusData, driverEdited, eventType, reason,
            latitude, longitude, location, note, odometerKm, odometerSource, timestamp
        )

        // The recorded history, when not null, goes to the host with the daily being edited.
        val dutyEvent = logEvent.record()
        notifyHistoryChanged(dutyEvent)
    }

    /**
     * Same lookup order as notifyEventTypeSelected: listener field, then target fragment, then
     * activity.
     */
    private fun notifyCancelled() {
        if (listener != null) {
            listener!!.onCancelled()
        } else {
            targetFragment?.apply {
                if (this is HistoryChangeDialogListener) {
                    this.onCancelled()
                    return
                }
            }

            val activity = activity
            if (activity is HistoryChangeDialogListener) {
                (activity as HistoryChangeDialogListener).onCancelled()
            }
        }
    }

    private fun notifyHistoryChanged(history: IDriverHistory?) {
        // A null history produces no notification.
        history ?: return

        if (listener != null) {
            listener!!.onHistoryChanged(dialog, history, daily)
        } else {
            targetFragment?.apply {
                if (this is HistoryChangeDialogListener) {
                    this.onHistoryChanged(dialog, history, daily)
                    return
                }
            }

            val activity = activity
            if (activity is HistoryChangeDialogListener) {
                (activity as HistoryChangeDialogListener).onHistoryChanged(dialog, history, daily)
            }
        }
    }

    private fun modifyExistingEvent() {
        // The IFTA state is looked up from the current coordinates and may be null.
        val state = IftaStateLocator.locate(latitude, longitude)
        val iftaState = state?.state

        // Starts from a copy of the existing record and overrides time, type, position, note,
        // odometer and reason; replaceHistory then stores the result.
        val builder = DriverHistory.Builder(history)
            .withEditReasonCode(reasonsSpinner.selectedItem.toString())
            .withEventTime(timestamp)
            .withEventType(eventType)
            .withIftaState(iftaState)
            .withDriverEdited(driverEdited)
            .withGpsSource(gpsSource)
            .withLatitude(latitude)
            .withLongitude(longitude)
            .withLocation(location)
            .withNote(note)
            .withOdometerKm(odometerKm)
            .withOdometerSource(odometerSource)

        eldEventActions.replaceHistory(builder.build())
        Toast.makeText(
            activity, getString(R.string.alert_modified_exiting_event), Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Uses the record loaded in onCreateDialog, so this is only reached from the modify-mode
     * neutral button.
     */
    private fun deactivateEvent() {
        eldEventActions.markInactive(history)
        Toast.makeText(
            activity, getString(R.string.alert_event_made_inactive),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun activateEvent() {
        eldEventActions.markActive(history)
        Toast.makeText(
            activity, getString(R.string.alert_event_made_active),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Runs in order: the ELD driving-overlap check, reading the location and note, note
     * validation, odometer conversion, then create or modify. Any failed check returns early and
     * leaves the dialog open for correction.
     */
    private fun saveChanges() {
        // Outside debug mode on an ELD vehicle, any non-Remark event whose span from timestamp to
        // instant is judged by isDrivingAt to fall in driving is rejected.
        if (!isDebuggingEnabled &&
            RegulationMode.ELD == vehicleManager.currentVehicle?.regulationMode &&
            eventType != EventType.Remark
        ) {
            // Checking for shortening of prior driving event
            val validShorteningEvent = HosHistoryUtils.instance
                .isDrivingAt(hosAlgorithm.hosHistory, timestamp, instant)

            if (validShorteningEvent) {
                ErrorDialog.newInstance(
                    appContext
                        .getString(R.string.error_shortening_of_prior_driving_message)
                ).show(fragmentManager, "ErrorDialog")
                return
            }
        }

        // Only a location differing from the stored one counts as an edit, which sets both
        // coordinates to 1001.0.
        val enteredLocation = locationEt.text.toString().trim { it <= ' ' }
        if (location != enteredLocation) {
            // Mark the coordinates as manually entered
            location = enteredLocation
            longitude = 1001.0
            latitude = 1001.0
        }
        note = noteEt.text.toString().trim { it <= ' ' }

        if (validateNote()) {
            return
        } else {
            // Empty or non-numeric odometer text becomes 0.0, then is converted from the display
            // unit to the asset-relative kilometre value used for saving.
            val odometer = odometerEt.text.toString().toDoubleOrNull() ?: 0.0
            odometerKm = DailyLogCalculator.INSTANCE.toAssetRelativeOdometer(
                appContext,
                odometer,
                odometerUnit
            )

            if (changeType == ChangeType.CREATE_NEW_EVENT) {
                saveNewEvent()
            } else {
                modifyExistingEvent()
            }

            // Reached only after a successful save.
            dismiss()
        }
    }

    // Shows an error and returns true when the note is missing or too short
    private fun validateNote(): Boolean {
        val hasNote = !TextUtils.isEmpty(note)
        // A note is required when the time was edited or the daily is not complete. Debug mode
        // lifts this requirement but not the length rule.
        val noteRequired = driverEdited || !daily.isComplete
        // Example: "abc" fails with the length error even in debug mode; an empty note passes
        // whenever it is not required.
        val allowedLength = !hasNote || note.length >= 4
        if ((isDebuggingEnabled || !noteRequired || hasNote) && allowedLength) {
            return false
        }
        ErrorDialog.newInstance(
            getString(
                if (TextUtils.isEmpty(note)) R.string.scd_note_error else R.string.scd_note_char_limit_error
            )
        ).show(fragmentManager, "ErrorDialog")
        return true
    }

    /**
     * Called from onStart after neutralButton is assigned, so every field that could change the
     * record, including the activate toggle, is locked.
     */
    private fun disableFields() {
        arrowLeftIb.isEnabled = false
        arrowRightIb.isEnabled = false
        eventTimeTV.isEnabled = false
        historySpinner.isEnabled = false
        locationEt.isEnabled = false
        odometerEt.isEnabled = false
        neutralButton.isEnabled = false
        personalUseCb.isEnabled = false
        yardMovesCb.isEnabled = false
    }

    /**
     * Opens a TimePickerFragment seeded with the formatted log date and the current hour and
     * minute, with this fragment set as its target under request code -1.
     */
    private fun showDatePicker() {
        val dailyDate = TimeUtils.INSTANCE.formatDayMmDdYy(editDate)
        val fragment = TimePickerFragment.newInstance(
            dailyDate,
            timestamp.hourOfDay,
            timestamp.minuteOfHour
        )
        fragment.setTargetFragment(this, -1)
        fragment.show(fragmentManager, "Date Picker")
    }

    /**
     * Refreshes the arrows' enabled state, the duration label and the time label from timestamp;
     * called after every time change.
     */
    private fun updateDisplay() {
        var maxTime = DateTime.now()
        arrowLeftIb.isEnabled = timestamp.isAfter(logStartTime) && isDriverEditingEnabled
        val maxMinutes = maxTime.minuteOfDay
        // A time at or past the current minute on today's date counts as future, which disables
        // the right arrow and shows a zero duration.
        val isFutureEvent = timestamp.minuteOfDay >= maxMinutes &&
                timestamp.toLocalDate().isEqual(LocalDate.now())

        arrowRightIb.isEnabled = (!isFutureEvent && !timestamp.isAfter(logEndTime))
                && isDriverEditingEnabled

        // The duration runs until the first history entry after timestamp: that entry's start for
        // a new event, or its end for an edit unless the end equals TimeUtils' maxTime. With no
        // entry, or with that maxTime end, it runs until now.
        val index = HosHistoryUtils.instance.firstIndexAfter(hosAlgorithm.hosHistory, timestamp, true)
        val hos = if (index >= 0) hosAlgorithm.hosHistory[index] else null

        if (hos != null) {
            if (changeType == ChangeType.CREATE_NEW_EVENT) {
                maxTime = hos.eventTime
            } else if (!hos.endTimestamp.isEqual(TimeUtils.INSTANCE.maxTime)) {
                maxTime = hos.endTimestamp
            }
        }

        // Only non-zero fields are printed, each followed by its localized unit. Example: 1 hour 5
        // minutes prints the hour and minute parts and leaves out years through days.
        val durationFormatter = PeriodFormatterBuilder()
            .appendYears().appendSuffix(" " + getString(R.string.years) + " ")
            .appendMonths().appendSuffix(" " + getString(R.string.months) + " ")
            .appendWeeks().appendSuffix(" " + getString(R.string.weeks) + " ")
            .appendDays().appendSuffix(" " + getString(R.string.days) + " ")
            .appendHours().appendSuffix(" " + getString(R.string.hours) + " ")
            .appendMinutes().appendSuffix(" " + getString(R.string.minutes) + " ")
            .printZeroNever()
            .toFormatter()
        val period = Period(timestamp, maxTime)

        val duration = if (isFutureEvent) {
            String.format("0 %s", getString(R.string.minutes))
        } else {
            durationFormatter.print(period)
        }

        durationTV.text = duration
        eventTimeTV.text = TimeUtils.INSTANCE.formatDateTimeComma(timestamp, DateFormat.is24HourFormat(appContext))
    }

    /**
     * Warns through the activity's fragment manager when logs before this daily's date are not all
     * certified; the warning has no action buttons.
     */
    private fun checkLogCertification() {
        if (!DailyLogManager.isCompliantBefore(userSession, daily.logDate)) {
            val title = getString(R.string.warning_log_certification_title)
            val message = getString(R.string.warning_log_certification)
            val dialog = ActionDialog.newInstance(title, message, null, null)
            dialog.show(activity.fragmentManager, "LogCertificationReminder")
        }
    }

    /**
     * Puts the placeholder at position 0, so the enabled reasons start at position 1.
     */
    private fun populateReasons() {
        val reasons = reasonLabels.toMutableList()

        reasons.add(0, getString(R.string.no_reason_selected))

        val reasonArrayAdapter = ArrayAdapter(
            activity,
            R.layout.lesspadding_spinner_item,
            reasons
        )

        reasonsSpinner.adapter = reasonArrayAdapter

        if (changeType == ChangeType.MODIFY_EXITING_EVENT) {
            val index = reasons.indexOf(history.locationName)
            reasonsSpinner.setSelection(index)
        }
    }

    private fun populateEventTypeSpinner(currentEventType: EventType) {
        val eventTypes = eventTypeValues.toMutableList()

        // Driving is dropped unless isEditAllowed holds. WaitingAtSite is kept while it is the
        // current type even without the oil field exception.
        if (!isEditAllowed) {
            eventTypes.remove(EventType.Driving)
        }

        // The oil field exception adds WaitingAtSite without making a duplicate.
        if (HosExceptionRules.INSTANCE.isOilFieldOperations(daily)) {
            if (!eventTypes.contains(EventType.WaitingAtSite)) {
                eventTypes.add(EventType.WaitingAtSite)
            }
        } else if (currentEventType != EventType.WaitingAtSite) {
            eventTypes.remove(EventType.WaitingAtSite)
        }

        // The current type is appended when missing (for example Driving when not allowed), so
        // indexOf below always finds it and the selection matches the current type.
        if (!eventTypes.contains(currentEventType)) {
            eventTypes.add(currentEventType)
        }

        val adapter = EventTypeAdapter(
            activity, R.layout.lesspadding_spinner_item,
            android.R.id.text1, eventTypes, daily
        )

        historySpinner.adapter = adapter
        // Replacing the adapter and selecting the current type keeps the spinner in step; editing
        // permission then decides whether it can be changed.
        val spinnerPos = eventTypes.indexOf(currentEventType)
        historySpinner.setSelection(spinnerPos)
        historySpinner.isEnabled = isDriverEditingEnabled
    }

    /**
     * Waits until the next whole minute of timestamp. Example: at 10:37:40 the delay is 20 s, so
     * the tick fires near 10:38:00 and posts the next one.
     */
    private fun scheduleMinuteUpdate() {
        val secondsToMinute = 60 - timestamp.secondOfMinute
        handler.postDelayed(startTimeMinuteUpdateRunnable, 1000L * secondsToMinute)
    }

    private fun cancelMinuteUpdate() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Receives a picked hour and minute, rebuilds timestamp on the log date, and recomputes
     * driverEdited.
     */
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        cancelMinuteUpdate()

        val currentDay = editDate.toDateTime(LocalTime.now()).withTimeAtStartOfDay()
        // Starting from midnight of editDate. Example: with logStartTime at 06:00, a pick of 03:15
        // lies before the start, so it moves to 03:15 on the following day.
        timestamp = currentDay.plusHours(hourOfDay).plusMinutes(minute)

        if (timestamp.isBefore(logStartTime)) {
            // Bump the event time to the next day
            timestamp = timestamp.plusDays(1)
        }

        // A future pick is clamped to now and resumes ticking. driverEdited is then true when the
        // chosen time is on an earlier date or at an earlier minute of today.
        if (timestamp.millis > DateTime.now().millis) {
            timestamp = DateTime.now()
            scheduleMinuteUpdate()
        }

        driverEdited = timestamp.minuteOfDay < DateTime.now().minuteOfDay ||
                !timestamp.toLocalDate().isEqual(LocalDate.now())
        updateDisplay()
    }

    companion object {
        private const val ARG_EDIT_DATE = "editDate"
        private const val ARG_HISTORY_ID = "historyId"
        private const val ARG_CHANGE_TYPE = "changeType"
        private const val ARG_EVENT_TYPE = "eventType"

        /**
         * New events pass -1 as the history id, which create mode never reads.
         */
        fun createNewEvent(editDate: LocalDate, eventType: EventType?): HistoryChangeDialog {
            return newDialog(editDate, eventType, -1, ChangeType.CREATE_NEW_EVENT)
        }

        /**
         * Same as createNewEvent.
         */
        fun newInstance(editDate: LocalDate, eventType: EventType?): HistoryChangeDialog = createNewEvent(editDate, eventType)

        /**
         * No event type is passed, because modify mode takes the type from the stored record.
         */
        fun modifyEvent(editDate: LocalDate, historyId: Long): HistoryChangeDialog {
            return newDialog(editDate, null, historyId, ChangeType.MODIFY_EXITING_EVENT)
        }

        private fun newDialog(
            editDate: LocalDate?,
            eventType: EventType?,
            driveProductionId: Long,
            changeType: ChangeType
        ): HistoryChangeDialog {
            val args = Bundle()
            args.putSerializable(ARG_CHANGE_TYPE, changeType)
            // A null date is stored as an empty string, which onCreateDialog replaces with the
            // current log date.
            args.putSerializable(ARG_EDIT_DATE, editDate?.toString() ?: "")
            if (eventType != null) {
                args.putSerializable(ARG_EVENT_TYPE, eventType)
            }
            args.putLong(ARG_HISTORY_ID, driveProductionId)
            val dialog = HistoryChangeDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
