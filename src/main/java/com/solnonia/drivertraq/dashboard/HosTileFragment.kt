/*
 * Runs a dashboard tile that shows the current driver's hours-of-service state: name, remarks,
 * trailer names, a time-remaining clock colored by urgency, a duty-status spinner, break start and
 * end buttons, and action buttons configured by account properties. updateDashboard is the central
 * refresh. It runs from onResume, from a 60-second Handler message, from content observer changes
 * on the user, logged-in-user and account-property URIs, and from onHosAlgChanged. Break time is
 * redrawn either by a one-second Handler message or by a one-second RxJava interval, depending on
 * isBreakRuleApplicable. Dialogs opened here target this fragment and report back through
 * onActivityResult by request code or through the history dialog listener methods. onResume
 * registers the timers, listener and observers, and onPause removes them, so the two must stay
 * paired.
 */
package com.solnonia.drivertraq.dashboard

import android.app.Activity
import android.app.Dialog
import android.content.ContentResolver
import android.content.Intent
import android.database.ContentObserver
import android.graphics.PorterDuff
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.solnonia.enummap.HosExceptionRules
import com.solnonia.format.TimeUtils
import com.solnonia.drivertraq.dialogs.AddExceptionDialog
import com.solnonia.drivertraq.dialogs.AddRemarkDialog
import com.solnonia.drivertraq.dialogs.ChooseDriverDialog
import com.solnonia.drivertraq.dialogs.GainTimeDialog
import com.solnonia.drivertraq.dialogs.HistoryChangeDialog
import com.solnonia.drivertraq.dialogs.HosRecapDialog
import com.solnonia.drivertraq.dialogs.ShippingDocsDialog
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog
import com.solnonia.drivertraq.dialogs.TimeRemainingClocksDialog
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.driver_documents.DriverDocumentListActivity
import com.solnonia.drivertraq.driver_options.DriverOptionActivity
import com.solnonia.drivertraq.driver_options.DriverOptionsFragment
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity
import com.solnonia.drivertraq.elddatatransfer.TransferDataDialog
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity
import com.solnonia.drivertraq.logreview.RoadsideInspectionStartActivity
import com.solnonia.drivertraq.ui.HistoryAdapter
import com.solnonia.drivertraq.certify.RapidClickGuard
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHistory
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.authentication.StartMainActivity
import com.solnonia.vtlib.events.VbusDataEvent as VbusDataChangedEvent
import com.solnonia.vtlib.dialogs.ActionDialog
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.event2.BeginAsphaltBreak
import com.solnonia.vtlib.event2.BeginHazMatBreak
import com.solnonia.vtlib.event2.EndAsphaltBreak
import com.solnonia.vtlib.event2.EndHazMatBreak
import com.solnonia.vtlib.event.manual.BreakTimeEvent
import com.solnonia.vtlib.event.manual.OnDutyNoteEvent
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.OnHosAlgChangeListener
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AppUtil
import com.solnonia.vtlib.util.AssetRepository
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.HosHistoryUtils
import com.solnonia.vtlib.util.MenuConfig
import com.solnonia.vtlib.util.SnackbarNotifier
import com.solnonia.vtlib.util.UserPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Serves as its own Handler callback, click listener, spinner listener, history dialog listener
 * and HOS-algorithm listener, so those callbacks all land in this one instance and share its
 * fields.
 */
open class HosTileFragment : BaseFragment(), Handler.Callback, View.OnClickListener, AdapterView.OnItemSelectedListener,
        HistoryChangeDialog.HistoryChangeDialogListener, OnHosAlgChangeListener {

    companion object {

    }

    /**
     * Anchor view for the snackbar that onHistoryChanged shows.
     */
    private lateinit var coordinatorLayout: CoordinatorLayout

    /**
     * Fetched from appComponent in onCreate and used to save, email and share daily logs; it is
     * not usable before onCreate.
     */
    private lateinit var driverDailyUtil: DailyLogManager

    /**
     * Fetched in onCreate and used to request an incremental sync after shipping documents are
     * saved.
     */
    private lateinit var syncHelper: SyncRequestManager

    private lateinit var driverNameTV: TextView
    private lateinit var timeRemainingTV: TextView
    private lateinit var timeRemainingTitle: TextView
    private lateinit var timeConstraintTV: TextView
    private lateinit var historySpinner: Spinner
    private lateinit var dutyHistoryLL: LinearLayout
    private lateinit var endBreakBtn: Button
    private lateinit var startBreakBtn: Button
    private lateinit var trailerIdTV: TextView
    private lateinit var vehicleIdTV: TextView
    private lateinit var dutyStatusIconIV: ImageView
    private lateinit var timeRemainingLL: LinearLayout

    /**
     * Holds the dashboard buttons configured for the current orientation. Its keys double as view
     * tags, which is how updateButtons finds buttons and onClick maps a clicked view back to its
     * action. It is reloaded when the AccountProperty2 URI changes.
     */
    private lateinit var hosConfiguredButtons: MenuConfig
    private lateinit var equipmentUtil: AssetRepository
    private lateinit var userUtils: UserPermissions

    @Suppress("PropertyName")
    private val TAG: String = javaClass.simpleName

    /**
     * These tags are used both to show dialogs and to look them up with findFragmentByTag, which
     * keeps a second copy of the same dialog from being stacked.
     */
    private val historyChangeDialogTag = "HistoryChangeDialog"
    private val confirmUncertifyDialogTag = "ConfirmUncertifyDialog"
    private val selectVehicleTag = "selectVehicleTag"

    /**
     * Tick rate of the Handler-driven break clock, used when the count-up rule does not apply.
     */
    private val breakRefreshInterval = Duration.standardSeconds(1)
    /**
     * Both message ids go through the same timerHandler, and handleMessage tells them apart by
     * msg.what. They must stay distinct (0 here, 1 below) so that removing one kind of message
     * leaves the other alone.
     */
    private var breakTimerUpdateMessageId: Int = 0
    /**
     * At most one count-up subscription is live, because startCountUpTimer disposes any earlier
     * one before it subscribes again.
     */
    private var countUpTimerSubscription: Disposable? = null

    /**
     * Period of the full dashboard refresh. handleMessage reposts it after every tick, so it
     * repeats until the messages are removed.
     */
    private val refreshDelay = Duration.standardSeconds(60)
    private val timerUpdateMessageId = 1

    /**
     * Spinner choices in display order: OffDuty, Sleeper, Driving (only when the session was
     * driving at onCreate), then OnDuty. WaitingAtSite is added to or removed from the adapter
     * later.
     */
    private val eventTypeValues = ArrayList<EventType>()
    /**
     * Built with no explicit Looper, so its messages run on the thread that constructs the
     * fragment and are delivered to handleMessage.
     */
    private val timerHandler = Handler(this)
    /**
     * Request codes route dialog results in onActivityResult. requestCodeAddException keeps its
     * default of 0, which differs from the fixed codes 1 through 7.
     */
    private val requestCodeAddRemarks = 1
    private val requestCodeConfirmSendLogs = 2
    private val requestCodeCreateHistory = 3
    private val requestCodeEndBreak = 4
    private val requestCodeManageTruck = 5
    private val requestCodeShippingDocs = 6
    private val requestCodeStartBreak = 7
    private var requestCodeAddException: Int = 0

    // Last spinner position set by code, so that programmatic selections don't open the history dialog.
    private var hackForSpinnerPos: Int = -1

    /**
     * True when userUtils reports the logged-in user as a driver. It gates button enabling, the
     * spinner and equipment dialogs, and replaces remarks and trailer text with "N/A".
     */
    private var enableEldFeatures: Boolean = false

    /**
     * Taken from the application context in onAttach, so it exists before onResume registers the
     * observer.
     */
    private lateinit var resolver: ContentResolver
    /**
     * Snapshot of the logged-in sessions, refreshed when the LoggedInUser URI changes.
     * showSwitchDriverDialog needs more than one entry to offer a switch.
     */
    private var userSessions: List<IUserSession> = ArrayList()

    /**
     * Created in setupHistorySpinner during onCreateView. updateHistorySpinner adds or removes
     * WaitingAtSite from it, and positions are looked up by EventType.
     */
    private lateinit var historyAdapter: HistoryAdapter

    /**
     * Branches on the changed URI: a user change re-reads the driver flag and refreshes, a login
     * change re-copies the sessions, and an account-property change reloads the configured buttons
     * and refreshes.
     */
    private val observer = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (uri == VtContract.User2.CONTENT_URI) {
                enableEldFeatures = userUtils.isDriver(userPreferences)
                updateDashboard()
            } else if (uri == VtContract.LoggedInUser.CONTENT_URI) {
                userSessions = ArrayList(appState.userSessions)
            } else if (uri == VtContract.AccountProperty2.CONTENT_URI) {
                val orientation = appContext.resources.configuration.orientation
                hosConfiguredButtons = accountPropertyUtil.getConfiguredButtons(orientation)
                updateDashboard()
            }
        }

        override fun onChange(selfChange: Boolean) {
            // Forwards a null URI, which matches none of the branches above, so a callback without
            // a URI changes nothing.
            onChange(selfChange, null)
        }
    }

    // Completed daily logs from today back over the larger of the cycle length and the configured day count.
    private val recentDailyLogs: List<IDriverDaily>
        get() {
            // Rebuilt on every read, so callers that read it several times, such as
            // confirmEmailLogs, walk the days each time.
            val recentLogs = ArrayList<IDriverDaily>()
            val currentDay = hosAlgorithm.getLogDate(DateTime.now())
            val daily = hosAlgorithm.getDailyForDate(currentDay)
            // The day count is the larger of the cycle length for the user's country and the
            // account's emailLogDays.
            val dayCount = Math.max(DailyLogManager.getCycleDays(daily, userPreferences.country),
                    accountPropertyUtil.emailLogDays)
            // The range 0..dayCount is inclusive, so it visits dayCount + 1 dates. For example, a
            // dayCount of 8 checks today and the 8 previous days, 9 dailies in all.
            for (i in 0..dayCount) {
                val date = currentDay.minusDays(i)
                val pastDaily = hosAlgorithm.getDailyForDate(date)
                // A daily is kept only when its isOffDuty flag is true.
                if (pastDaily.isOffDuty) {
                    recentLogs.add(pastDaily)
                }
            }
            return recentLogs
        }

    /**
     * Keeps this instance across configuration changes through retainInstance. The resolver comes
     * from the application context rather than the activity.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        retainInstance = true
        AppUtil.instance.enableStrictMode()
        resolver = appContext.contentResolver
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Because the instance is retained, onCreate does not run again on rotation, so this list
        // is not filled twice.
        eventTypeValues.add(EventType.OffDuty)
        eventTypeValues.add(EventType.Sleeper)

        if (userSession.isDriving) {
            eventTypeValues.add(EventType.Driving)
        }
        eventTypeValues.add(EventType.OnDuty)

        // These four helpers must be set here, before onCreateView and onResume use them.
        driverDailyUtil = appComponent.getDriverDailyUtil()
        equipmentUtil = appComponent.getEquipmentUtil()
        userUtils = appComponent.getUserUtils()
        syncHelper = appComponent.getSyncHelper()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_drivertraq_main_hos_tile, container, false)

        // The driver flag and configured buttons are read before the views are bound, because
        // setupHistorySpinner and the later refreshes depend on them.
        enableEldFeatures = userUtils.isDriver(userPreferences)

        val orientation = appContext.resources.configuration.orientation
        hosConfiguredButtons = accountPropertyUtil.getConfiguredButtons(orientation)

        userSessions = ArrayList(appState.userSessions)
        coordinatorLayout = view.findViewById(R.id.snackbarPosition)
        driverNameTV = view.findViewById(R.id.driverNameTV)
        timeRemainingLL = view.findViewById(R.id.timeRemainingELL)
        historySpinner = view.findViewById(R.id.dutyHistorySp)
        trailerIdTV = view.findViewById(R.id.trailerIdTV)
        timeRemainingTV = view.findViewById(R.id.timeRemainingTV)
        timeRemainingTitle = view.findViewById(R.id.timeRemainingTitle)
        timeConstraintTV = view.findViewById(R.id.timeConstraintTV)
        vehicleIdTV = view.findViewById(R.id.truckIdTV)
        val driverImageIV = view.findViewById<ImageView>(R.id.driverImageIV2)
        val driverImageIV3 = view.findViewById<ImageView>(R.id.driverImageIV3)
        dutyHistoryLL = view.findViewById(R.id.dutyHistoryLL)
        dutyStatusIconIV = view.findViewById(R.id.dutyStatusIconIV)
        endBreakBtn = view.findViewById(R.id.endBreakBtn)
        startBreakBtn = view.findViewById(R.id.startBreakBtn)
        // Setup duty history spinner.
        setupHistorySpinner()

        // Configure listeners.
        dutyHistoryLL.setOnClickListener(this)
        timeRemainingLL.setOnClickListener(this)
        endBreakBtn.setOnClickListener(this)
        startBreakBtn.setOnClickListener(this)

        // These four views all lead to the equipment-switch branch of onClick.
        vehicleIdTV.setOnClickListener(this)
        trailerIdTV.setOnClickListener(this)
        driverImageIV.setOnClickListener(this)
        driverImageIV3.setOnClickListener(this)

        return view
    }

    /**
     * Starts the timers, subscribes to HOS changes and registers the observer for three URIs. It
     * then refreshes right away so the tile does not wait for the first 60-second tick, and
     * finally checks whether equipment must be selected.
     */
    override fun onResume() {
        super.onResume()
        startTimers()
        hosAlgUpdateManager.addChangeListener(this)

        resolver.registerContentObserver(VtContract.User2.CONTENT_URI, false, observer)
        resolver.registerContentObserver(VtContract.LoggedInUser.CONTENT_URI, false, observer)
        resolver.registerContentObserver(VtContract.AccountProperty2.CONTENT_URI, false, observer)
        updateDashboard()
        showSwitchEquipmentIfNeeded()
    }

    /**
     * Undoes onResume: clears all handler messages, disposes the count-up timer, and removes the
     * listener and observer.
     */
    override fun onPause() {
        super.onPause()
        stopTimers()
        hosAlgUpdateManager.removeChangeListener(this)
        resolver.unregisterContentObserver(observer)
    }

    /**
     * For each configured button, looks it up by its key as a view tag, then sets its label, click
     * handling, enabled state and visibility. A key whose view is missing from the layout is
     * skipped.
     */
    private fun updateButtons() {

        // Searches the whole activity content view, not only this fragment's view, so tagged
        // buttons anywhere on screen are found.
        val dashboard = activity.findViewById<View>(android.R.id.content)
        for ((key, value) in hosConfiguredButtons.mainDashboardButtons.allButtons) {
            val button = dashboard.findViewWithTag<Button>(key)

            if (button != null) {
                val type = value.type

                button.text = value.getLabel(appContext)
                button.setOnClickListener(this)
                // A button is enabled only when its own rule allows it and the user is a driver.
                button.isEnabled = isHosButtonEnabled(type) && enableEldFeatures
                configureHosButton(type, button)
            }
        }

        dutyHistoryLL.isEnabled = enableEldFeatures
        timeRemainingLL.isEnabled = enableEldFeatures
        endBreakBtn.isEnabled = enableEldFeatures
        historySpinner.isEnabled = enableEldFeatures

        // When the user is not a driver, the break clock is left untouched and starting a break is
        // disabled.
        if (enableEldFeatures) {
            val now = DateTime.now()
            updateBreakClock(now)
        } else {
            startBreakBtn.isEnabled = false
        }

    }

    /**
     * Adjusts the visibility or label of a dashboard button according to its action.
     */
    private fun configureHosButton(type: MenuConfig.MenuAction?, button: Button) {

        // A null type leaves the button as configured. DOCUMENT and DVIR are hidden unless the
        // account enables them, and in AOBRD mode DATA_TRANSFER is relabeled to emailing logs,
        // which matches the confirmEmailLogs branch in onClick.
        type?.let {
            when (type) {
                MenuConfig.MenuAction.DOCUMENT -> {
                    button.visibility = if (accountPropertyUtil
                            .areDocumentsShown()) View.VISIBLE else View.GONE
                }

                MenuConfig.MenuAction.DVIR -> {
                    button.visibility = if (accountPropertyUtil
                            .isDvirEnabled()) View.VISIBLE else View.GONE
                }
                MenuConfig.MenuAction.DATA_TRANSFER -> {
                    if (RegulationMode.AOBRD == appState.currentVehicle?.regulationMode) {
                        button.setText(R.string.ri_email_logs_btn)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * A null type disables the button. Logging on or switching a co-driver requires team driving
     * on the account, and every other action is allowed here.
     */
    private fun isHosButtonEnabled(type: MenuConfig.MenuAction?): Boolean {
        if (type == null) {
            return false
        }

        when (type) {
            MenuConfig.MenuAction.LOGON_CODRIVER, MenuConfig.MenuAction.SWITCH_CODRIVER -> return accountPropertyUtil.isTeamDrivingEnabled
            else -> return true
        }
    }

    /**
     * Removes any pending refresh before posting a new one, so only one 60-second refresh chain
     * runs.
     */
    private fun startTimers() {
        timerHandler.removeMessages(timerUpdateMessageId)
        timerHandler.sendEmptyMessageDelayed(timerUpdateMessageId, refreshDelay.millis)

        val type = hosAlgorithm.currentHistory.eventType
        // When the driver is on a break-exempt status, the break timer starts. Otherwise the
        // count-up clock runs only under the USA count-up rule while OffDuty or Sleeper.
        if (HosHistoryUtils.instance.isBreakExempt(hosAlgorithm)) {
            startBreakTimer()
        } else if (isBreakRuleApplicable &&
                (type == EventType.OffDuty || type == EventType.Sleeper)) {
            startCountUpTimer()
        }
    }

    private fun stopTimers() {
        // A null token clears every pending message on this handler, including both the refresh
        // and break message ids.
        timerHandler.removeCallbacksAndMessages(null)
        cancelCountUpTimer()
    }

    /**
     * Under the count-up rule the Rx interval redraws the clocks. Otherwise a one-second Handler
     * message calls updateBreakDisplay.
     */
    private fun startBreakTimer() {

        if (isBreakRuleApplicable) {
            // update break timer (count-up)
            startCountUpTimer()
        } else {
            timerHandler.removeMessages(breakTimerUpdateMessageId)
            timerHandler.sendEmptyMessageDelayed(breakTimerUpdateMessageId, breakRefreshInterval.millis)
        }
    }

    private fun stopBreakTimer() {
        timerHandler.removeMessages(breakTimerUpdateMessageId)
        cancelCountUpTimer()
    }

    /**
     * Each tick reposts itself before doing its work, so the chain keeps going until stopTimers or
     * stopBreakTimer removes it. Returning false marks the message as not fully handled.
     */
    override fun handleMessage(msg: Message): Boolean {

        if (msg.what == timerUpdateMessageId) {
            timerHandler.sendEmptyMessageDelayed(timerUpdateMessageId, refreshDelay.millis)
            updateDashboard()
        } else if (msg.what == breakTimerUpdateMessageId) {
            timerHandler.sendEmptyMessageDelayed(breakTimerUpdateMessageId, breakRefreshInterval.millis)
            updateBreakDisplay()
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        val now = DateTime.now()
        // The current daily is read once and shared by the exception checks and the shipping-docs
        // branch.
        val daily = hosAlgorithm.currentDaily(now)

        if (requestCode == requestCodeAddException) {

            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(activity, getString(R.string.alert_exception_saved),
                        Toast.LENGTH_LONG).show()
            }

        } else if (requestCode == requestCodeAddRemarks) {

            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(activity, getString(R.string.alert_remark_added),
                        Toast.LENGTH_LONG).show()
            }

        } else if (requestCode == requestCodeConfirmSendLogs) {

            if (resultCode == Activity.RESULT_OK) {
                // The list is gathered again at confirmation time, so it can differ from the count
                // shown in the warning if logs changed while the dialog was open.
                driverDailyUtil.emailDailyLogs(userPreferences, recentDailyLogs)
            }

        } else if (requestCode == requestCodeEndBreak) {

            if (resultCode == Activity.RESULT_OK) {

                // Confirming the end of a break ends an asphalt or HazMat break, depending on the
                // day's exceptions. Otherwise it asks for an On Duty history change.
                if (HosExceptionRules.INSTANCE.hasAsphalt30MinBreakException(daily)) {

                    val vbusData = EventBus.getDefault().getStickyEvent(VbusDataChangedEvent::class.java).vbusData
                    EndAsphaltBreak(userSession, vbusData, DateTime.now()).save()

                } else if (HosExceptionRules.INSTANCE.hasHazMatAttendanceBreak(daily)) {

                    val vbusData = EventBus.getDefault().getStickyEvent(VbusDataChangedEvent::class.java).vbusData
                    EndHazMatBreak(userSession, vbusData, DateTime.now()).save()

                } else {
                    // May show the uncertify dialog instead of the history change, if today's log
                    // is flagged.
                    showHistoryChangeDialogOrUncertify(EventType.OnDuty)
                }
            }

        } else if (requestCode == requestCodeManageTruck) {

            // Only the manage result opens EquipmentActivity; other results from the equipment
            // dialog are ignored here.
            if (resultCode == SwitchEquipmentDialog.RESULT_MANAGE) {
                startActivity(Intent(activity, EquipmentActivity::class.java))
            }

        } else if (requestCode == requestCodeShippingDocs) {

            if (resultCode == Activity.RESULT_OK) {

                // The manifest number and shipper commodity are stored in preferences and also
                // written to today's daily as place and labelText. The daily is then saved,
                // synced, and copied to every other session.
                val manifestNo = data!!.getStringExtra(DriverOptionsFragment.DRIVER_MANIFEST_NO)
                val shipperCommodity = data.getStringExtra(DriverOptionsFragment.DRIVER_SHIPPER_COMMODITY)

                userPreferences.shipmentDocsManifest = manifestNo
                userPreferences.shippingDocsShipperCommodity = shipperCommodity

                daily.place = manifestNo
                daily.labelText = shipperCommodity

                driverDailyUtil.saveDaily(userSession, daily)

                syncHelper.requestAllSync(RequestType.INCREMENTAL_SYNC, userSession)

                // Co-driver sessions receive the same shipping details for the current daily.
                for (session in userSession.otherSessions) {
                    driverDailyUtil.shareShippingInfo(session, daily)
                }

                Toast.makeText(activity, getString(R.string.alert_shipping_docs_saved),
                        Toast.LENGTH_LONG).show()
            }

        } else if (requestCode == requestCodeStartBreak) {

            if (resultCode == Activity.RESULT_OK) {

                // One vehicle-bus snapshot is read and used for every event saved in this branch.
                val vbusData = EventBus.getDefault().getStickyEvent(VbusDataChangedEvent::class.java).vbusData

                // When the day has the asphalt 30-minute break exception, an On Duty event is saved before the break's
                // beginning remark, but only if not already On Duty.
                if (HosExceptionRules.INSTANCE.hasAsphalt30MinBreakException(daily)) {

                    if (hosAlgorithm.currentHistory.eventType != EventType.OnDuty) {
                        OnDutyNoteEvent(userSession, vbusData,
                                "Switch Driver to OnDuty ND", DateTime.now()).save()
                    }
                    BeginAsphaltBreak(userSession, vbusData, DateTime.now()).save()

                } else if (HosExceptionRules.INSTANCE.hasHazMatAttendanceBreak(daily)) {

                    if (hosAlgorithm.currentHistory.eventType != EventType.OnDuty) {
                        OnDutyNoteEvent(userSession, vbusData,
                                "Switch Driver to OnDuty ND", DateTime.now()).save()
                    }
                    BeginHazMatBreak(userSession, vbusData, DateTime.now()).save()

                } else {
                    // With neither exception, only a plain break event is saved, with no On Duty
                    // note.
                    BreakTimeEvent(userSession, vbusData, DateTime.now()).save()

                }

                Toast.makeText(activity, getString(R.string.alert_break_time_started),
                        Toast.LENGTH_LONG).show()
            }

        } else {
            // Request codes not listed above go to the base class.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Reads the current daily and state, fills the header texts, then updates the clock, spinner,
     * break clock and buttons in that order. updateButtons runs updateBreakClock a second time
     * when the user is a driver.
     */
    private fun updateDashboard() {

        val now = DateTime.now()
        val daily = hosAlgorithm.currentDaily(now)
        val user = userUtils.getUserName(userServerId)
        val remarks = if (enableEldFeatures) daily.remarks else "N/A"
        // Trailer names are comma-joined. For example, trailers T1 and T2 show as "T1, T2", and an
        // empty list shows the "none" string.
        val vehicleNames = if (!enableEldFeatures) {
            "N/A"
        }
        else if (daily.attachedTrailerNames.isEmpty()) {
            appContext.resources.getString(R.string.none)
        }
        else {
            TextUtils.join(", ", daily.attachedTrailerNames.toTypedArray())
        }

        // vehicleIdTV shows the remarks and trailerIdTV shows the trailer names.
        vehicleIdTV.text = remarks
        trailerIdTV.text = vehicleNames
        driverNameTV.text = user

        val currentState = hosAlgorithm.currentHistory.eventType
        // The shown state can differ from the recorded one; see resolveDisplayedEventType.
        val displayedState = resolveDisplayedEventType(currentState)

        updateTimeRemaining(now, daily, displayedState)
        updateHistorySpinner(daily, displayedState)
        updateBreakClock(now)
        updateButtons()
    }

    private fun resolveDisplayedEventType(currentState: EventType): EventType {

        /*
         * This will represent the current state unless your in violation then it returns OffDuty, or
         * during a break when in a shift then it returns OnDuty.
         */
        val isInViolation = hosAlgorithm.currentHos.isInViolation
        val isInShift = hosAlgorithm.currentHos.isShiftActive

        // Violation is checked first, so a driver who is both in violation and in an active shift
        // is shown as OffDuty.
        if (isInViolation) {

            return EventType.OffDuty

        } else if (isInShift) {

            return EventType.OnDuty

        } else {

            return currentState
        }
    }


    /**
     * Takes the smallest of four remaining spans, labels it by the first span it equals, then
     * picks a color and background. Below 1 hour it is red, below 3 hours amber, and below
     * maxDuration green. For example, 45 minutes is red, 2 hours is amber, and 5 hours is green.
     */
    private fun updateTimeRemaining(now: DateTime, daily: IDriverDaily, displayedState: EventType) {

        val warningThresholds = arrayOf(Duration.standardHours(1), Duration.standardHours(3), TimeUtils.INSTANCE.maxDuration)
        val warningColors = intArrayOf(R.color.time_remaining_material_red, R.color.time_remaining_material_amber, R.color.time_remaining_material_green)
        val warningBkgs = intArrayOf(R.drawable.stateful_time_remaining_red, R.drawable.stateful_time_remaining_amber, R.drawable.stateful_time_remaining_green)

        var driveToBreakRemaining = TimeUtils.INSTANCE.maxDuration

        // Without an available drive limit, this span stays at maxDuration, so it cannot be
        // strictly smaller than the others.
        if (HosExceptionRules.INSTANCE.isDriveLimitAvailable(hosAlgorithm.country, daily)) {
            driveToBreakRemaining = hosAlgorithm.getDriveWindow(now).left
        }

        val shiftDriveRemaining = hosAlgorithm.getOnDutySpan(now, daily).left
        val shiftDutyRemaining = hosAlgorithm.getCycleSpan(now, daily).left
        val cycleDutyRemaining = hosAlgorithm.getDriveSpan(now, daily).left

        var timeRemaining = TimeUtils.INSTANCE.minDuration(driveToBreakRemaining, shiftDriveRemaining,
                shiftDutyRemaining, cycleDutyRemaining)

        var timeRemainingType: String
        // Ties take the earlier label. If the drive window and the on-duty span both have 2 hours
        // left, the break label is shown.
        if (timeRemaining.isEqual(driveToBreakRemaining)) {
            timeRemainingType = getString(R.string.on_duty_time_til_break)
        } else if (timeRemaining.isEqual(shiftDriveRemaining)) {
            timeRemainingType = getString(R.string.drive_time_in_shift)
        } else if (timeRemaining.isEqual(shiftDutyRemaining)) {
            timeRemainingType = getString(R.string.duty_time_in_shift)
        } else {
            timeRemainingType = getString(R.string.duty_time_in_cycle)
        }

        var timeRemainingColor = R.color.time_remaining_material_green
        var timeRemainingBkg = R.drawable.stateful_time_remaining_green
        val is168hourRule = HosExceptionRules.INSTANCE.hasCycleReset168HourRule(daily)
        val currentHos = hosAlgorithm.currentHos

        // override displayed time remaining if these exceptions are desired
        var timeConstraintVisibility: Int
        // The 168-hour cycle-reset rule forces the clock to zero while keeping the default green
        // color and showing the label.
        if (is168hourRule) {
            timeRemaining = Duration.ZERO
            timeConstraintVisibility = View.VISIBLE

        } else if (displayedState.isPersonalOrYard ||
                displayedState === EventType.Sleeper ||
                displayedState === EventType.WaitingAtSite ||
                HosHistoryUtils.instance.isHazMatBreakRemark(currentHos as IDriverHistory) ||
                HosHistoryUtils.instance.isAsphaltBreakRemark(currentHos as IDriverHistory)) {

            timeRemainingColor = R.color.time_remaining_material_stopped
            timeRemainingBkg = R.drawable.stateful_time_remaining_gray

            timeRemaining = Duration.ZERO
            timeConstraintVisibility = View.INVISIBLE

        } else {

            timeConstraintVisibility = View.VISIBLE

            // Thresholds are checked from smallest to largest, and the first one longer than the
            // remaining time picks the color. A value not shorter than maxDuration keeps the
            // default green.
            for (i in 0..(warningThresholds.size - 1)) {
                if (timeRemaining.isShorterThan(warningThresholds[i])) {
                    timeRemainingBkg = warningBkgs[i]
                    timeRemainingColor = warningColors[i]
                    break
                }
            }
        }

        // override time remaining if on break
        val isOnBreak = HosHistoryUtils.instance.isBreakExempt(hosAlgorithm)
        // A break changes only the label and its visibility. The time and color chosen above stay
        // as they are.
        if (isOnBreak) {
            timeConstraintVisibility = View.VISIBLE
            timeRemainingType = getString(R.string.on_break)
        }

        // Check to show clocks
        if (isBreakRuleApplicable && (displayedState === EventType.OffDuty || displayedState === EventType.Sleeper)) {
            timeConstraintTV.visibility = View.INVISIBLE
            timeConstraintTV.clearAnimation()
            showTimeRemainingFor(displayedState, now)
        } else {
            timeRemainingTV.text = TimeUtils.INSTANCE.formatDuration(timeRemaining)
            timeConstraintTV.text = timeRemainingType
            timeConstraintTV.visibility = timeConstraintVisibility
            timeConstraintTV.clearAnimation()

            timeRemainingLL.setBackgroundResource(timeRemainingBkg)
        }

        val timeRemainingColorInt = ContextCompat.getColor(appContext, timeRemainingColor)

        // The stopped color gets its own duty-status tint. Every other state tints the icon with
        // the clock's color.
        if (timeRemainingColor == R.color.time_remaining_material_stopped) {
            dutyStatusIconIV.setColorFilter(ContextCompat.getColor(appContext,
                    R.color.duty_status_stopped),
                    PorterDuff.Mode.MULTIPLY)
        } else {
            dutyStatusIconIV.setColorFilter(timeRemainingColorInt, PorterDuff.Mode.MULTIPLY)
        }
    }

    private fun updateBreakDisplay() {
        // The time is truncated to the minute before the break clock is redrawn and the remaining
        // break is checked.
        val now = TimeUtils.INSTANCE.truncateToMinute(DateTime.now())

        updateBreakClock(now)

        // Once no break time is left or the driver is no longer on break, stop
        // updating the break timer and show notification.
        if (!hosAlgorithm.calcBreakTime(now).left.isLongerThan(Duration.ZERO)
                || !HosHistoryUtils.instance.isBreakExempt(hosAlgorithm)) {
            stopBreakTimer()
            showBreakOverNotification()
        }
    }

    private fun showBreakOverNotification() {

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Uses the application's service channel and the default notification sound.
        val mBuilder = NotificationCompat.Builder(activity, VtApplication.serviceChannelId)
                .setSmallIcon(R.drawable.vt_alert)
                .setContentTitle(getString(R.string.alert_break_over_title))
                .setContentText(getString(R.string.alert_break_over_message))
                .setSound(soundUri)

        val mNotificationManager = NotificationManagerCompat.from(activity)
        // A fixed notification id of 0 means a later break-over notice replaces the earlier one
        // instead of stacking.
        mNotificationManager.notify(0, mBuilder.build())
    }

    /**
     * Under the count-up rule it shows break time used; otherwise it shows break time left. The
     * start button is shown by default, and the end button is swapped in only while on break. When
     * not on break, the time text is left unchanged.
     */
    private fun updateBreakClock(now: DateTime) {
        val breakDuration = if (isBreakRuleApplicable) {
            hosAlgorithm.calcBreakTime(now).used
        } else {
            hosAlgorithm.calcBreakTime(now).left
        }

        val likelyOnDutyEventType = hosAlgorithm.currentHistory.eventType

        startBreakBtn.visibility = View.VISIBLE
        endBreakBtn.visibility = View.GONE

        val isOnBreak = HosHistoryUtils.instance.isBreakExempt(hosAlgorithm)

        if (isOnBreak) {

            timeRemainingTV.text = TimeUtils.INSTANCE.formatHoursMinutesSeconds(breakDuration, true)
            endBreakBtn.visibility = View.VISIBLE
            startBreakBtn.visibility = View.GONE

        } else {

            // A break can be started only from a status other than OffDuty, Sleeper or
            // WaitingAtSite.
            startBreakBtn.isEnabled = likelyOnDutyEventType != EventType.OffDuty && likelyOnDutyEventType != EventType.Sleeper && likelyOnDutyEventType != EventType.WaitingAtSite
        }
    }

    override fun onClick(v: View) {

        // Returns early only when the guard reports a rapid click and the fragment is resumed.
        if (RapidClickGuard.INSTANCE.isRapidClick() && isResumed) {
            return
        }

        // A tagged view is resolved to its configured menu item. Untagged views, or tags with no
        // item, fall through to the id checks below.
        val item = if (v.tag != null) hosConfiguredButtons.mainDashboardButtons.getItem(v.tag as String) else null

        if (item != null && item.type != null) {

            val now = DateTime.now()
            // The current log date is used by the actions that first check whether the day is
            // editable.
            val currentDay = hosAlgorithm.getLogDate(now)

            when (item.type) {
                MenuConfig.MenuAction.DATA_TRANSFER -> {
                    if (RegulationMode.AOBRD == appState.currentVehicle?.regulationMode) {
                        confirmEmailLogs()
                    } else {
                        val newDialog = TransferDataDialog.newInstance()
                        newDialog.show(activity.fragmentManager, "TransferDataDialog")
                    }
                }
                MenuConfig.MenuAction.DOCUMENT -> startActivity(Intent(activity,
                        DriverDocumentListActivity::class.java))

                MenuConfig.MenuAction.DVIR -> onDvirClicked()

                MenuConfig.MenuAction.EXCEPTION -> {
                    // isDayEditable shows the uncertify dialog itself when it returns false, so
                    // nothing more is needed on that path.
                    if (isDayEditable(currentDay)) {
                        val exceptionDialog = AddExceptionDialog.newInstance(getString(R.string.add_exception),
                                currentDay)
                        exceptionDialog.setTargetFragment(this, requestCodeAddException)
                        exceptionDialog.show(activity.fragmentManager, "AddException")
                    }
                }
                MenuConfig.MenuAction.GAIN_TIME -> {
                    val gainTimeDialog = GainTimeDialog.newInstance()
                    gainTimeDialog.show(activity.fragmentManager, "GainTime")
                }

                MenuConfig.MenuAction.LOGS -> {
                    // Opens logs only when hosted by the drawer activity; other hosts ignore the
                    // action.
                    if (activity is MainActivityDrawer) {
                        (activity as MainActivityDrawer).openLogs()
                    }
                }

                MenuConfig.MenuAction.LOGON_CODRIVER -> {
                    val loginActivity = Intent(activity, StartMainActivity::class.java)
                    val addAccountBundle = Bundle()
                    // Starts the login screen with an is_add_account flag set to true.
                    addAccountBundle.putBoolean("is_add_account", true)
                    loginActivity.putExtras(addAccountBundle)
                    startActivity(loginActivity)
                }

                MenuConfig.MenuAction.OPTIONS -> startActivity(Intent(activity,
                        DriverOptionActivity::class.java))

                MenuConfig.MenuAction.RECAP -> {
                    val recapDialog = HosRecapDialog.newInstance()
                    recapDialog.show(activity.fragmentManager, "HosRecapDialog")
                }

                MenuConfig.MenuAction.REMARK -> {
                    if (isDayEditable(currentDay)) {
                        val addRemarkDialog = AddRemarkDialog.newInstance()
                        addRemarkDialog.setTargetFragment(this, requestCodeAddRemarks)
                        addRemarkDialog.show(activity.fragmentManager, "AddRemarks")
                    }
                }

                // Finishes the host activity.
                MenuConfig.MenuAction.RETURN_TO_HOS -> activity.finish()

                MenuConfig.MenuAction.ROADSIDE_INSPECTION -> startActivity(Intent(activity,
                        RoadsideInspectionStartActivity::class.java))

                MenuConfig.MenuAction.SHIFT_CYCLE -> showTimeRemainingClocks()

                MenuConfig.MenuAction.SHIPPING_DOCS -> {
                    if (isDayEditable(currentDay)) {
                        val enterShipmentIdDialog = ShippingDocsDialog.newInstance(
                                getString(R.string.enter_shipping_docs))
                        enterShipmentIdDialog.setTargetFragment(this, requestCodeShippingDocs)
                        enterShipmentIdDialog.show(activity.fragmentManager, "EnterShipmentID")
                    }
                }
                MenuConfig.MenuAction.SWITCH_CODRIVER -> showSwitchDriverDialog()
                MenuConfig.MenuAction.EQUIPMENT -> {
                    // Opened with a null date here, unlike the equipment views below, which pass
                    // today's date.
                    val dialog = SwitchEquipmentDialog
                            .newInstance(true, null, true, SwitchEquipmentDialog.DialogMode.SWITCH)
                    dialog.setTargetFragment(this@HosTileFragment, requestCodeManageTruck)
                    dialog.show(fragmentManager, "switchTruckDialogFragment")
                }
                null -> {}
            }

        } else if (v.id == R.id.dutyHistoryLL) {

            // When the host is not the drawer activity, the device is treated as unpaired, and the
            // spinner opens.
            var isPaired = false

            if (activity is MainActivityDrawer) {
                isPaired = (activity as MainActivityDrawer).isVbusDeviceConnected
            }

            if (!isPaired) historySpinner.performClick()

        } else if (v.id == R.id.endBreakBtn) {

            val now = DateTime.now()
            val breakSpan = hosAlgorithm.calcBreakTime(now)

            val confirmEndBreakMessage = getString(R.string.confirm_end_break_message)
            // When break time is still left, a "not complete" line is added above the
            // confirmation. With zero or less left, only the confirmation is shown.
            val message = if (breakSpan.left.isLongerThan(Duration.ZERO))
                getString(R.string.break_not_complete) + "\n" + confirmEndBreakMessage
            else
                confirmEndBreakMessage

            val dialog = ConfirmDialog.newInstance(getString(R.string.end_break),
                    message, getString(R.string.yes),
                    getString(R.string.no), null)
            // A yes answer comes back to onActivityResult with requestCodeEndBreak.
            dialog.setTargetFragment(this@HosTileFragment, requestCodeEndBreak)
            dialog.show(fragmentManager, TAG)

        } else if (v.id == R.id.startBreakBtn) {

            val dialog = ConfirmDialog.newInstance(getString(R.string.confirm_start_break_title), getString(R.string.confirm_start_break_message),
                    getString(R.string.yes),
                    getString(R.string.no), null)
            dialog.setTargetFragment(this@HosTileFragment, requestCodeStartBreak)
            dialog.show(fragmentManager, TAG)

        } else if (v.id == R.id.timeRemainingELL) {

            showTimeRemainingClocks()

        } else if (v.id == R.id.trailerIdTV || v.id == R.id.truckIdTV || v.id == R.id.driverImageIV2 || v.id == R.id.driverImageIV3) {

            // Non-drivers get no equipment dialog from these views.
            if (enableEldFeatures) {
                val now = DateTime.now()
                val daily = hosAlgorithm.currentDaily(now)
                val dialog = SwitchEquipmentDialog.newInstance(true, daily.localDate, true,
                        SwitchEquipmentDialog.DialogMode.SWITCH)
                dialog.setTargetFragment(this@HosTileFragment, requestCodeManageTruck)
                dialog.show(fragmentManager, "switchTruckDialogFragment")
            }
        }
    }

    /**
     * Warns with the number of qualifying logs, passed as the format argument, before emailing.
     * With none, it shows an error dialog instead.
     */
    private fun confirmEmailLogs() {
        if (recentDailyLogs.isNotEmpty()) {
            val warningMessage = getString(R.string.warning_email_driver_logs_message)
            val recentCertifiedLogs = String.format(warningMessage, recentDailyLogs.size)
            val emailConfirmationDialog = ConfirmDialog.newInstance(getString(R.string.warning_email_driver_logs_title), recentCertifiedLogs,
                    getString(R.string.proceed),
                    getString(R.string.cancel), null)
            emailConfirmationDialog.setTargetFragment(this@HosTileFragment, requestCodeConfirmSendLogs)
            emailConfirmationDialog.show(fragmentManager, "ConfirmationDialog")
        } else {
            ActionDialog.newInstance(getString(R.string.error_no_certified_logs_title),
                    getString(R.string.error_no_certified_logs_message),
                    null,
                    null).show(fragmentManager, tag)
        }
    }

    private fun showSwitchDriverDialog() {

        // Switching needs at least two logged-in sessions; a single session gets an explanatory
        // dialog.
        if (userSessions.size > 1) {
            val switchDriverDialog = ChooseDriverDialog.newInstance()
            switchDriverDialog.show(activity.fragmentManager, "SwitchDriver")
        } else {
            val cantSwitchDialog = ActionDialog.newInstance(getString(R.string.error_single_driver_cant_switch),
                    null, null, null)
            cantSwitchDialog.show(activity.fragmentManager, null)
        }
    }

    /**
     * Besides answering, this shows the uncertify dialog whenever the day's log is certified.
     */
    private fun isDayEditable(logDate: LocalDate): Boolean {
        val daily = hosAlgorithm.getDailyForDate(logDate)
        // A daily whose isOffDuty flag is true counts as not editable and prompts for
        // uncertifying.
        if (daily.isOffDuty) {
            val uncertifyLogDialog = UncertifyLogDialog.newInstance(logDate)
            uncertifyLogDialog.show(activity.fragmentManager, confirmUncertifyDialogTag)
            return false
        } else {
            return true
        }
    }

    /**
     * Adds WaitingAtSite at most once when oil-field operations apply or the driver is waiting at
     * a site, and removes it otherwise. It then selects the displayed state.
     */
    private fun updateHistorySpinner(daily: IDriverDaily, displayedState: EventType) {

        val hasWaitingAtShiftStart = HosExceptionRules.INSTANCE.isOilFieldOperations(daily)
        val isCurrentlyWaitingAtSite = displayedState === EventType.WaitingAtSite

        if (hasWaitingAtShiftStart || isCurrentlyWaitingAtSite) {
            if (historyAdapter.getPosition(EventType.WaitingAtSite) < 0) {
                historyAdapter.add(EventType.WaitingAtSite)
            }
        } else {
            historyAdapter.remove(EventType.WaitingAtSite)
        }

        val position = historyAdapter.getPosition(displayedState)

        // Prevent history spinner from triggering dialog if there is already an instance.
        if (activity.fragmentManager.findFragmentByTag(historyChangeDialogTag) == null) {
            // Recording the position before setSelection lets onItemSelected recognize this
            // selection as set by code.
            hackForSpinnerPos = position
            historySpinner.setSelection(position, false)
        }

        // The listener is attached after the first selection and re-set on every refresh.
        historySpinner.onItemSelectedListener = this
        historyAdapter.notifyDataSetChanged()
    }

    /**
     * Binds the adapter to eventTypeValues and to the daily for today's log date at the time the
     * view is created.
     */
    private fun setupHistorySpinner() {

        val now = DateTime.now()
        val currentDay = hosAlgorithm.getLogDate(now)
        val daily = hosAlgorithm.getDailyForDate(currentDay)
        historyAdapter = HistoryAdapter(activity,
                R.layout.driver_history_spinner_squares_row, R.id.driverStatus,
                eventTypeValues, daily)
        historyAdapter.setDropDownViewResource(R.layout.driver_history_spinner_dropdown_row)

        historySpinner.adapter = historyAdapter
        historySpinner.gravity = Gravity.CENTER
    }

    private fun onDvirClicked() {

        val now = DateTime.now()
        val daily = hosAlgorithm.currentDaily(now)

        // A flagged daily leads to the uncertify dialog instead of the DVIR form.
        if (daily.isOffDuty) {
            showUncertifyDialog()
        } else {
            startActivity(Intent(activity, SelectDvirFormActivity::class.java))
        }
    }

    private fun showTimeRemainingClocks() {
        val clockDialog = TimeRemainingClocksDialog.newInstance(false)
        clockDialog.show(activity.fragmentManager, "TimeRemainingClocks")
    }

    /**
     * Opens nothing when detached, when a history change dialog is already showing, or when the
     * uncertify dialog is showing. Otherwise a flagged daily leads to uncertify, and any other
     * daily leads to the history change dialog.
     */
    private fun showHistoryChangeDialogOrUncertify(duty: EventType) {

        if (activity != null) {

            if (activity.fragmentManager.findFragmentByTag(historyChangeDialogTag) == null) {

                if (activity.fragmentManager.findFragmentByTag(confirmUncertifyDialogTag) == null) {

                    val now = DateTime.now()
                    val currentDay = hosAlgorithm.getLogDate(now)
                    val daily = hosAlgorithm.getDailyForDate(currentDay)

                    if (daily.isOffDuty) {
                        showUncertifyDialog()
                    } else {
                        showHistoryChangeDialog(currentDay, duty)
                    }
                }
            }
        }
    }

    private fun showHistoryChangeDialog(currentDay: LocalDate, state: EventType) {

        // This fragment is the dialog's target and implements its listener, which receives
        // onHistoryChanged, onCancelled and onEventTypeSelected.
        val dialog = HistoryChangeDialog.newInstance(currentDay, state)
        dialog.setTargetFragment(this@HosTileFragment, requestCodeCreateHistory)
        dialog.show(activity.fragmentManager, historyChangeDialogTag)
    }

    private fun showUncertifyDialog() {

        val now = DateTime.now()
        // Targets the current log date, computed fresh here.
        val uncertifyLogDialog = UncertifyLogDialog.newInstance(hosAlgorithm.getLogDate(now))
        uncertifyLogDialog.show(activity.fragmentManager, confirmUncertifyDialogTag)
    }

    /**
     * Subclasses may override this. It runs from onResume and asks for equipment only for a driver
     * with auto-switch on, no selection dialog already showing, and a non-driving status.
     */
    protected open fun showSwitchEquipmentIfNeeded() {
        if (enableEldFeatures
                && userPreferences.isAutoSwitch
                && fragmentManager.findFragmentByTag(selectVehicleTag) == null) {
            if (!isDriving) {
                val driverAsset = equipmentUtil.getCoDriverAsset(userSession)

                // Runs when the co-driver asset is missing or marked deleted. In the deleted case,
                // a warning naming the asset's description is added.
                if (driverAsset == null || driverAsset.deletedDate != null) {
                    var confirmMessage: String? = null
                    if (driverAsset != null && driverAsset.deletedDate != null) {
                        confirmMessage = String.format(getString(R.string.warning_switch_equipment_due_equipment_deleted), driverAsset.description)
                    }
                    val switchEquipmentDialog = SwitchEquipmentDialog.newInstance(true, null, true, SwitchEquipmentDialog.DialogMode.SELECT, confirmMessage)
                    switchEquipmentDialog.setTargetFragment(this@HosTileFragment, requestCodeManageTruck)
                    // Not cancelable, so the driver must go through the selection.
                    switchEquipmentDialog.isCancelable = false
                    switchEquipmentDialog.show(fragmentManager, selectVehicleTag)
                }
            }
        }
    }

    private val isDriving: Boolean
        get() = hosAlgorithm.currentHistory.eventType === EventType.Driving

    /**
     * Refreshes the tile, then brings the break timers in line with the new data. It also
     * broadcasts a stop when the session was driving but the current event is no longer Driving.
     */
    override fun onHosAlgChanged(hosAlg: IHosAlgorithm) {
        updateDashboard()
        val isOnBreak = HosHistoryUtils.instance.isBreakExempt(hosAlg)

        // A Handler break timer left running after the break ended is stopped, and the clock is
        // redrawn once.
        if (timerHandler.hasMessages(breakTimerUpdateMessageId) && !isOnBreak) {
            stopBreakTimer()
            updateBreakClock(DateTime.now())
        }

        if (isOnBreak && !timerHandler.hasMessages(breakTimerUpdateMessageId)) {
            startBreakTimer()
        } else if (isBreakRuleApplicable) {
            if (hosAlg.currentHistory.eventType == EventType.OffDuty || hosAlg.currentHistory.eventType == EventType.Sleeper) {
                startCountUpTimer()
            }
        }

        if (userSession.isDriving && hosAlg.currentHistory.eventType != EventType.Driving) {
            val intent = Intent()
            intent.action = "STOP_ON_DUTY_CHAIN_SUBSCRIPTION"
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

        // The state is read from the adapter at the selected position.
        val stateSelected = historyAdapter.eventTypeAt(position)

        val hos = hosAlgorithm.currentHos

        // Opens the change dialog when the position differs from the one last set by code. While
        // in violation or in an active shift, even the same position opens it, since the shown
        // state is forced then.
        if (hackForSpinnerPos != position || hos.isInViolation || hos.isShiftActive) {
            showHistoryChangeDialogOrUncertify(stateSelected)
            hackForSpinnerPos = position
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    override fun onHistoryChanged(dialog: Dialog, history: IDriverHistory, daily: IDriverDaily) {

        val currentHistory = hosAlgorithm.currentHistory

        // Only a new entry later than the current one can trigger the prompt.
        if (currentHistory.eventTime.isBefore(history.eventTime)) {

            if (history.eventType === EventType.OffDuty) {

                val isOnBreak = HosHistoryUtils.instance.isBreakExempt(hosAlgorithm)

                // Going OffDuty while not on a break reminds the driver to log out if the shift is
                // complete.
                if (!isOnBreak) {
                    SnackbarNotifier(activity, coordinatorLayout, getString(R.string.alert_logout_if_shift_complete)).show()
                }
            }
        }
    }

    override fun onCancelled() {

        // Puts the spinner back on the displayed state, and updates the recorded position first so
        // this reset does not reopen the dialog.
        val currentState = hosAlgorithm.currentHistory.eventType
        val displayedState = resolveDisplayedEventType(currentState)
        hackForSpinnerPos = historyAdapter.getPosition(displayedState)
        historySpinner.setSelection(hackForSpinnerPos, false)
    }

    override fun onEventTypeSelected(eventType: EventType) {
        // The recorded position is set before the selection, for the same reason as in
        // onCancelled.
        hackForSpinnerPos = historyAdapter.getPosition(eventType)
        historySpinner.setSelection(hackForSpinnerPos, false)
    }

    /**
     * Draws the count-up clock for three cases: on break it shows break time used, OffDuty shows
     * shift-reset time used, and Sleeper shows time in the current event. Any other state changes
     * nothing. The background starts gray and turns green once the period is complete.
     */
    private fun showTimeRemainingFor(displayedState: EventType, now: DateTime) {

        var timeRemainingBkg = R.drawable.stateful_time_remaining_gray
        val blinkText = AnimationUtils.loadAnimation(appContext, R.anim.blink_text)
        val isOnBreak = HosHistoryUtils.instance.isBreakExempt(hosAlgorithm)

        if (isOnBreak) {

            timeRemainingTitle.setText(R.string.break_time_title)
            val breakUsedDuration = hosAlgorithm.calcBreakTime(now).used
            timeRemainingTV.text = TimeUtils.INSTANCE.formatHoursMinutesSeconds(breakUsedDuration, true)
            endBreakBtn.visibility = View.VISIBLE
            startBreakBtn.visibility = View.GONE

            val breakLeftDuration = hosAlgorithm.calcBreakTime(now).left

            // Only a negative remainder counts as complete; exactly zero left does not.
            if (breakLeftDuration.millis < 0) {
                timeConstraintTV.setText(R.string.break_completed)
                timeConstraintTV.visibility = View.VISIBLE

                // The blink starts only if none is running, so ticks every second do not restart
                // it.
                if (timeConstraintTV.animation == null) {
                    timeConstraintTV.startAnimation(blinkText)
                }

                timeRemainingBkg = R.drawable.stateful_time_remaining_green
            }

            timeRemainingLL.setBackgroundResource(timeRemainingBkg)

        } else if (displayedState === EventType.OffDuty) {
            timeRemainingTitle.setText(R.string.off_duty_time_title)
            val shiftResetSpan = hosAlgorithm.calcShiftReset(now)
            timeRemainingTV.text = TimeUtils.INSTANCE.formatHoursMinutesSeconds(shiftResetSpan.used, true)

            val offDutyLeftDuration = shiftResetSpan.left

            if (offDutyLeftDuration.millis < 0) {
                timeConstraintTV.setText(R.string.off_duty_completed)
                timeConstraintTV.visibility = View.VISIBLE

                if (timeConstraintTV.animation == null) {
                    timeConstraintTV.startAnimation(blinkText)
                }

                timeRemainingBkg = R.drawable.stateful_time_remaining_green
            }

            timeRemainingLL.setBackgroundResource(timeRemainingBkg)
        } else if (displayedState === EventType.Sleeper) {
            timeRemainingTitle.setText(R.string.sleeper_time_title)
            val sleeperDuration = hosAlgorithm.currentHistory.getDuration(now)
            timeRemainingTV.text = TimeUtils.INSTANCE.formatHoursMinutesSeconds(sleeperDuration, true)

            if (!sleeperDuration.isShorterThan(Duration.standardHours(2))) {
                // Messages start at 2 hours. For example, 3 hours in sleeper shows "2 hrs", 9
                // hours shows "8 hrs", and 1 hour 59 minutes shows no message.
                val completedHour = if (sleeperDuration.isShorterThan(Duration.standardHours(8))) "2 hrs" else "8 hrs"
                val completedMesage = String.format(Locale.getDefault(),
                        appContext.getString(R.string.sleeper_completed), completedHour)
                timeConstraintTV.text = completedMesage
                timeConstraintTV.visibility = View.VISIBLE

                if (timeConstraintTV.animation == null) {
                    timeConstraintTV.startAnimation(blinkText)
                }

                timeRemainingBkg = R.drawable.stateful_time_remaining_green
            }

            timeRemainingLL.setBackgroundResource(timeRemainingBkg)
        }
    }

    /**
     * Both conditions are required: the account enables the count-up timer and the user's country
     * is the USA.
     */
    private val isBreakRuleApplicable: Boolean
        get() = accountPropertyUtil.isBreakCountupTimerEnabled && userPreferences.country == Country.USA

    private fun startCountUpTimer() {
        cancelCountUpTimer()
        // The first tick comes after one second, and every tick redraws the clocks on the main
        // thread from the latest history.
        countUpTimerSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val currentDutyStatus = hosAlgorithm.currentHistory.eventType
                    showTimeRemainingFor(resolveDisplayedEventType(currentDutyStatus), DateTime.now())
                }
    }

    private fun cancelCountUpTimer() {
        // Clearing the field after disposing lets a later start begin with no subscription held.
        countUpTimerSubscription?.dispose()
        countUpTimerSubscription = null
    }

}
