/*
 * Shows one expandable card per day of driver logs, newest day first, and lets the user select
 * days and email them. onAttach builds the day list once and makes sure a headless PDF fragment is
 * attached. onCreateView wires that list into a DriverLogAdapter. Each onResume refreshes
 * violations, dailies and DVIRs, listens for HOS algorithm changes and starts a 60-second handler
 * tick that rolls the list forward when the local date changes. Emailing goes through the PDF
 * fragment when any selected day lacks a PDF, and confirm dialogs report back through
 * onActivityResult using the request codes in the companion object.
 */
package com.solnonia.drivertraq.driverlog

import android.app.Activity
import com.solnonia.drivertraq.driverlog.DriverLogAdapter.DriverLogVM as DriverLogViewModel
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import common.assets.isDvirAsset
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ActionDialog
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.OnHosAlgChangeListener
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DvirManager
import com.solnonia.vtlib.util.HosHistoryUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Duration
import org.joda.time.Interval
import org.joda.time.LocalDate
import java.util.ArrayList
import java.util.HashMap

/**
 * As the Handler.Callback, this fragment receives refreshHandler's messages in handleMessage, and
 * as the other listeners it receives adapter, PDF and HOS-algorithm callbacks.
 */
class DriverLogsCardFragment : BaseFragment(), Handler.Callback, DriverLogAdapter.Listener, PdfDriverTraqFragment.Listener, OnHosAlgChangeListener {

    private lateinit var selectedLogCountTV: TextView
    private lateinit var sendMultipleLogEmailBT: Button
    private lateinit var selectedLogClearBT: Button
    private lateinit var driverLogAdapter: DriverLogAdapter
    private lateinit var driverLogList: List<DriverLogViewModel>
    /**
     * With retainInstance set, onAttach runs again after the activity is recreated while the
     * fields survive, so this flag keeps the list and the injected managers from being rebuilt.
     */
    private var initialized: Boolean = false
    private lateinit var recyclerView: RecyclerView
    /**
     * Holds the single DVIR load in flight; loadDvirs disposes it before starting another, so only
     * the newest load updates the adapter.
     */
    private var pendingSubscription: Disposable? = null
    private lateinit var driverDailyUtil: DailyLogManager
    private lateinit var dvirUtil: DvirManager
    private lateinit var devicePrefs: AppPreferences
    private var pdfFragment: PdfDriverTraqFragment? = null
    /**
     * Handler(Callback) binds to the looper of the thread that constructs the fragment, and every
     * message is routed to handleMessage.
     */
    private val refreshHandler: Handler = Handler(this)

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        retainInstance = true

        if (!initialized) {
            devicePrefs = appComponent.devicePrefs
            driverDailyUtil = appComponent.driverDailyUtil
            dvirUtil = appComponent.dvirUtil
            initialized = true
            driverLogList = buildLogList()
            // Expands the newest day, which is at index 0. This needs buildLogList to return at
            // least one entry, or the index access throws.
            driverLogList[0].setExpand(true)
        }

        // Reuses the PDF fragment under this tag. The null-safe check is also true when no such
        // fragment exists, so a missing or untargeted fragment is replaced by a new one.
        pdfFragment = fragmentManager.findFragmentByTag("pdfDriverTraqFragment") as PdfDriverTraqFragment?
        if (pdfFragment?.targetFragment == null) {
            pdfFragment = PdfDriverTraqFragment.newInstance(PdfDriverTraqFragment.GenerationType.MISSING_PDF)
            pdfFragment?.onAppComponentReady(this)
            fragmentManager.beginTransaction().add(pdfFragment, "pdfDriverTraqFragment").commit()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.drivertraq_driver_logs_card_fragment, container, false)

        val selectAllBT = rootView.findViewById<Button>(R.id.checkAllCertifiedLogsBT)
        selectAllBT.setOnClickListener({ view -> onCheckAllCertifiedClicked() })

        selectedLogClearBT = rootView.findViewById<Button>(R.id.selectedLogClearBT)
        selectedLogClearBT.setOnClickListener({ view -> clearSelection() })

        sendMultipleLogEmailBT = rootView.findViewById<Button>(R.id.multipleLogEmailBTN)
        sendMultipleLogEmailBT.setOnClickListener({ view -> sendSelectedLogs() })

        val layoutManager = LinearLayoutManager(activity)
        // The adapter receives the same list object as driverLogList, so changes made through
        // driverLogAdapter.logs are seen by both.
        driverLogAdapter = DriverLogAdapter(driverLogList, activity, userSession, this, dvirUtil, accountPropertyUtil.isEditable)
        recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = driverLogAdapter
        driverLogAdapter.setRecyclerView(recyclerView)

        selectedLogCountTV = rootView.findViewById<TextView>(R.id.selectedLogTV)
        // Must run after selectedLogCountTV and both buttons are assigned, because it writes to
        // all three.
        updateSelectionButtons()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Order matters: the list is resized first so that attachViolations, refreshDailies and
        // loadDvirs work on the current set of days. sendEmptyMessage then runs handleMessage once
        // at once, and handleMessage keeps rescheduling itself.
        rebuildLogs()
        attachViolations(hosAlgorithm.hosList)
        refreshDailies()
        loadDvirs()
        hosAlgUpdateManager.addChangeListener(this)
        refreshHandler.sendEmptyMessage(refreshMessage)
    }

    override fun onPause() {
        super.onPause()
        hosAlgUpdateManager.removeChangeListener(this)
        // Removing all messages stops the self-rescheduling tick, so no list updates happen while
        // the fragment is paused.
        refreshHandler.removeCallbacksAndMessages(null)
    }

    /**
     * requestCertifyLogs comes from the dialog in onCheckAllCertifiedClicked and requestDeleteDvir
     * from the dialog in onDvirRemoved; any other code is passed to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        if (requestCode == requestCertifyLogs) {
            if (resultCode == Activity.RESULT_OK) {
                refreshLogs()
            }
        } else if (requestCode == requestDeleteDvir) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads the DVIR under the same key that onDvirRemoved put in the dialog's args.
                // After the delete, the DVIRs of every day are reloaded.
                val dvir = data.getSerializableExtra(argDvirToDelete) as Dvir
                dvirUtil.deleteDvir(dvir, userSession)
                loadDvirs()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }

    }

    /**
     * Runs after the user confirms the select-certified dialog. It applies the adapter's
     * selectInvalidLogs, redraws, and syncs the count and buttons.
     */
    private fun refreshLogs() {
        driverLogAdapter.selectInvalidLogs()
        driverLogAdapter.notifyDataSetChanged()
        updateSelectionButtons()
    }

    /**
     * Counts the logs whose daily reports isOffDuty. onCheckAllCertifiedClicked uses a zero result
     * to show the "no certified logs" dialog instead of the confirmation.
     */
    private fun countCertifiedLogs(): Int {
        var counter = 0
        driverLogAdapter.logs.forEach {
            counter = if (it.driverDaily.isOffDuty) counter + 1 else counter
        }
        return counter
    }

    private fun rebuildLogs() {
        val driverDaily = hosAlgorithm.getDailyAt(DateTime.now())
        // For example, if getMaxDays gives 8 and retentionDays is 14, maxDays is 14. A list that
        // already has 14 items is then left as it is.
        val maxDays = Math.max(DailyLogManager.getMaxDays(driverDaily, userPreferences.country), accountPropertyUtil.retentionDays)

        // The list is rebuilt only when the computed day count differs from the adapter's
        // itemCount.
        if (maxDays != driverLogAdapter.itemCount) {
            driverLogAdapter.logs = buildLogList()
            driverLogAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Returns true when the list was changed in structure. It returns false when the newest card
     * already matches today's log date, or when the adapter is empty.
     */
    private fun advanceLogsByDay(): Boolean {
        if (driverLogAdapter.itemCount > 0) {
            val mostRecentDriverLog = driverLogAdapter.logs[0]
            val curLogDate = hosAlgorithm.getLocalDate(DateTime.now())
            val dateDifference = Days.daysBetween(mostRecentDriverLog.logDate, curLogDate).days
            when {
                // Locked on the same list that loadDvirs iterates on the io thread, so the remove
                // and insert cannot interleave with that loop.
                dateDifference == 1 -> synchronized(driverLogAdapter.logs) {
                    // A one-day advance keeps the count fixed: with 14 cards, the oldest at index
                    // 13 is removed and the new day is inserted at index 0.
                    val position = driverLogAdapter.itemCount - 1
                    driverLogAdapter.logs.removeAt(position)
                    driverLogAdapter.notifyItemRemoved(position)

                    val newLog = createLogViewModel(curLogDate)
                    driverLogAdapter.logs.add(0, newLog)
                    driverLogAdapter.notifyItemInserted(0)
                    return true
                }
                // Catches any other nonzero gap, for example three days forward after the device
                // slept, or minus one if the clock went back. Building a new adapter also drops
                // the selection and expansion state of the old view models.
                Math.abs(dateDifference) >= 1 -> {
                    // Date moved by more than one day: rebuild the list and the adapter
                    driverLogList = buildLogList()
                    driverLogAdapter = DriverLogAdapter(driverLogList, activity, userSession, this, dvirUtil, accountPropertyUtil.isEditable)
                    recyclerView.adapter = driverLogAdapter
                    driverLogAdapter.setRecyclerView(recyclerView)
                    return true
                }
            }
        }

        return false
    }

    /**
     * The view model wraps the daily that the HOS algorithm reports for that local date.
     */
    private fun createLogViewModel(logDate: LocalDate): DriverLogViewModel {
        val driverDaily = hosAlgorithm.getDailyForDate(logDate)
        return DriverLogViewModel(driverDaily)
    }

    /**
     * With nothing selected, a dialog is shown instead of emailing. Otherwise emailLogs decides
     * whether PDFs must be generated first.
     */
    private fun sendSelectedLogs() {
        val selectedDdaiLogs = selectedDailies

        if (selectedDdaiLogs.isNotEmpty()) {
            emailLogs(selectedDdaiLogs)
        } else {
            val noLogsSelectedDialog = ActionDialog.newInstance(getString(R.string.error_no_logs_selected_title), getString(R.string.error_no_logs_selected_to_send),
                    getString(R.string.ok), null)
            noLogsSelectedDialog.show(activity.fragmentManager, "NoSelectedLogs")
        }
    }

    private fun emailLogs(selectedDdaiLogs: List<IDriverDaily>) {
        // Only dailies whose PDF is missing are queued for PDF generation. If none qualify, the
        // selection is emailed at once. Otherwise emailing waits for onGenerated.
        val datesToGen = selectedDdaiLogs.filter { !DailyLogManager.hasPdf(it) }.map { it.localDate }

        if (datesToGen.isEmpty()) {
            driverDailyUtil.emailDailyLogs(userPreferences, selectedDdaiLogs)
        } else {
            pdfFragment?.startGeneration(datesToGen)
        }
    }

    private fun attachViolations(hosList: List<IDriverHos>) {

        // The last adapter item is the oldest day, so maxViolationDate is the start of the
        // interval and minViolationDate, the newest day's end plus one day, is its end.
        val maxViolationDaily = hosAlgorithm.getDailyForDate(driverLogAdapter.getItem(driverLogAdapter.itemCount - 1).logDate)
        val minViolationDaily = hosAlgorithm.getDailyForDate(driverLogAdapter.getItem(0).logDate)

        val maxViolationDate = maxViolationDaily.endTime
        val minViolationDate = minViolationDaily.endTime.plusDays(1)
        val violations: List<IDriverViolation> = HosHistoryUtils.instance.collectViolations(hosList, Interval(maxViolationDate, minViolationDate))
        val dateViolationList: HashMap<LocalDate, ArrayList<IDriverViolation>> = HashMap<LocalDate, ArrayList<IDriverViolation>>()

        violations.forEach { violation ->
            val occurredAt = violation.occurredAt
            // Each violation is filed under the local date of the next reset after it occurred,
            // and it appears on the card whose logDate equals that date.
            val violationDate = hosAlgorithm.getNextReset(occurredAt).toLocalDate()

            var logViolations = dateViolationList[violationDate]
            if (logViolations == null) {
                logViolations = ArrayList()
                dateViolationList[violationDate] = logViolations
            }

            logViolations.add(violation)
        }

        // Every card is given a list, empty when no violation matched, so violations attached on
        // an earlier pass are replaced.
        driverLogAdapter.logs.forEach { driverLog ->
            val violations = dateViolationList[driverLog.logDate] ?: ArrayList<IDriverViolation>()
            driverLog.violations = violations
        }

        driverLogAdapter.notifyDataSetChanged()
    }

    /**
     * Runs the repository and DVIR lookups on an io thread, writes the results into the view
     * models there, then redraws on the main thread. The redraw happens on error too, so earlier
     * assignments still show.
     */
    private fun loadDvirs() {
        pendingSubscription?.dispose()
        pendingSubscription = Observable
                .fromCallable {
                    synchronized(driverLogAdapter.logs, {
                        driverLogAdapter.logs.forEach { driverLog ->
                            val driverDaily = hosAlgorithm.getDailyForDate(driverLog.logDate)

                            val assetRepo = appComponent.assetRepository
                            val vehicle = assetRepo.getVehicleAsset(driverDaily)
                            val assetIds = ArrayList<Long>()
                            if (vehicle != null) {
                                // The asset IDs passed to the DVIR query are the createdMillis
                                // values of the vehicle and of the attached trailers that pass
                                // isDvirAsset.
                                assetIds.add(vehicle.createdMillis)
                            }

                            assetIds.addAll(
                                    assetRepo.getAttachedTrailers(driverDaily)
                                            .filter { isDvirAsset(it) }
                                            .map { trailer -> trailer.createdMillis }
                            )

                            // The query window runs from the daily's endTime to one day later.
                            val dailyStartTime = driverDaily.endTime
                            val dailyEndTime = dailyStartTime.plusDays(1)
                            driverLog.dvirs = dvirUtil.getDvirsByAssetIds(assetIds, userServerId, dailyStartTime, dailyEndTime)
                        }
                    })
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { driverLogAdapter.notifyDataSetChanged() },
                        { error ->
                            Log.e(DriverLogsCardFragment.tag, "Error setting DVIRs to driver logs", error)
                            driverLogAdapter.notifyDataSetChanged()
                        }
                )
    }

    /**
     * When logs are counted, the choice goes through a ConfirmDialog targeted at this fragment. A
     * confirmation arrives in onActivityResult as requestCertifyLogs and leads to refreshLogs.
     */
    fun onCheckAllCertifiedClicked() {
        if (countCertifiedLogs() == 0) {
            val noCertifiedLogsDialog = ActionDialog.newInstance(getString(R.string.error_no_certified_logs_title), getString(R.string.error_no_certified_logs_message),
                    getString(R.string.ok), null)
            noCertifiedLogsDialog.show(activity.fragmentManager, "NoSelectedLogs")
        } else {
            val confirmationDialog = ConfirmDialog.newInstance(getString(R.string.confirm_select_certified_logs_title),
                    getString(R.string.confirm_select_certified_logs_message), null)
            confirmationDialog.setTargetFragment(this, requestCertifyLogs)
            confirmationDialog.show(activity.fragmentManager, "SelectAllCertifiedLogs")
        }
    }

    private fun clearSelection() {
        driverLogAdapter.deselectAll()
        driverLogAdapter.notifyDataSetChanged()
        updateSelectionButtons()
    }

    /**
     * Each access to selectedDailies filters the whole list again, so the count and the enabled
     * state always reflect the current isSelected flags.
     */
    private fun updateSelectionButtons() {
        selectedLogCountTV.text = selectedDailies.size.toString()
        if (selectedDailies.isNotEmpty()) {
            selectedLogClearBT.isEnabled = true
            sendMultipleLogEmailBT.isEnabled = true
            selectedLogClearBT.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reset_icon, 0, 0)
            sendMultipleLogEmailBT.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.driver_log_email, 0, 0)
        } else {
            selectedLogClearBT.isEnabled = false
            sendMultipleLogEmailBT.isEnabled = false
            selectedLogClearBT.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reset_icon_blur, 0, 0)
            sendMultipleLogEmailBT.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.driver_log_email_blur, 0, 0)
        }
    }

    /**
     * Replaces each card's daily with a fresh one for the same date, so the view models pick up
     * changes in the HOS algorithm's data.
     */
    private fun refreshDailies() {
        driverLogAdapter.logs.forEach { driverLog ->
            driverLog.driverDaily = hosAlgorithm.getDailyForDate(driverLog.logDate)
        }
    }

    /**
     * Computed on every read in list order, newest first; it is empty when nothing is selected.
     */
    private val selectedDailies: List<IDriverDaily>
        get() = driverLogAdapter.logs.filter { it.isSelected }.map { it.driverDaily }

    private fun buildLogList(): MutableList<DriverLogViewModel> {
        val viewModelList = ArrayList<DriverLogViewModel>()
        val logDate = hosAlgorithm.getLocalDate(DateTime.now())
        val driverDaily = hosAlgorithm.getDailyForDate(logDate)
        // Debug mode can only raise the count, to at least the retention-days resource value.
        var maxDays = Math.max(DailyLogManager.getMaxDays(driverDaily, userPreferences.country), accountPropertyUtil.retentionDays)
        if (devicePrefs.isDebugMode) {
            maxDays = Math.max(maxDays, resources.getInteger(R.integer.driver_daily_data_retention_days))
        }
        // The range yields maxDays dates counting back from today. With maxDays 3 these are today,
        // yesterday and the day before. A value of zero or less gives an empty list.
        for (i in 0..maxDays - 1) {
            val date = logDate.minusDays(i)
            viewModelList.add(createLogViewModel(date))
        }
        return viewModelList
    }

    /**
     * Nothing is deleted here. The DVIR goes into the dialog's args, and the deletion happens in
     * onActivityResult after confirmation.
     */
    override fun onDvirRemoved(dvir: Dvir) {
        val args = Bundle()
        args.putSerializable(argDvirToDelete, dvir)
        val confirmationDialog = ConfirmDialog.newInstance(resources.getString(R.string.delete_dvir),
                resources.getString(R.string.warning_confirm_delete_dvir), args)
        confirmationDialog.setTargetFragment(this, requestDeleteDvir)
        confirmationDialog.show(activity.fragmentManager, "ConfirmDeleteInspectionDialog")
    }

    /**
     * On each tick the list either shifts by a day or is simply redrawn. The tick then reschedules
     * itself after refreshDelay. Returning true marks the message as handled.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (!advanceLogsByDay()) {
            driverLogAdapter.notifyDataSetChanged()
        }

        refreshHandler.sendEmptyMessageDelayed(refreshMessage, refreshDelay.millis)
        return true
    }

    /**
     * Uses the new algorithm's HOS list for violations, then refreshes dailies and DVIRs for the
     * same cards.
     */
    override fun onHosAlgChanged(hosAlg: IHosAlgorithm) {
        attachViolations(hosAlg.hosList)
        refreshDailies()
        loadDvirs()
        driverLogAdapter.notifyDataSetChanged()
    }

    override fun onLogChanged(driverLogVM: DriverLogViewModel) {
        updateSelectionButtons()
    }

    override fun onError(errorMessage: String) {
    }

    /**
     * Emails only once the PDF fragment reports isDone. It emails the selection current at that
     * moment, not the list that started the generation.
     */
    override fun onGenerated(count: Int, pdfToken: String, editDate: LocalDate) {
        pdfFragment?.let {
            if (it.isDone) driverDailyUtil.emailDailyLogs(userPreferences, selectedDailies)
        }
    }

    companion object {
        /**
         * Setting retainInstance here as well as in onAttach keeps the instance across
         * configuration changes from the start.
         */
        fun newInstance(): DriverLogsCardFragment {
            val driverLogsCardFragment = DriverLogsCardFragment()
            driverLogsCardFragment.retainInstance = true
            return driverLogsCardFragment
        }

        private val refreshMessage = 0
        private val tag = DriverLogsCardFragment::class.java.simpleName
        private var argDvirToDelete = "ARG_DVIR_TO_DELETE"
        private var requestDeleteDvir = 1
        private var requestCertifyLogs = 2
        /**
         * The interval between handleMessage ticks, which also bounds how late the list notices a
         * new day.
         */
        private val refreshDelay = Duration.standardSeconds(60)
    }
}
