/*
 * Generates daily driver-log PDFs for a list of dates inside a retained fragment and reports each
 * result to a Listener. newInstance stores the GenerationType in the arguments, onAttach pulls the
 * helpers from appComponent, and onActivityCreated prepares the progress dialog, so
 * startGeneration can only run after both. startGeneration launches one GenerateTask per date.
 * Each task gathers that day's daily, its filtered history, an optional certify event and the
 * DVIRs, then renders a PDF on a worker thread. On the main thread each task counts down the
 * shared pendingCount, and the last one to finish sets isDone and dismisses the dialog.
 */
package com.solnonia.vtlib.form.pdf

import android.app.Activity
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHos
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.authentication.account.AccountHelper
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.dialogs.ErrorDialog
import com.solnonia.vtlib.dialogs.ProgressDialogFragment
import com.solnonia.vtlib.event.manual.CertifyEvent
import com.solnonia.vtlib.event2.CrossedStateLine
import com.solnonia.vtlib.events.VbusDataEvent
import com.solnonia.vtlib.exception.VtlibException
import com.solnonia.vtlib.model.impl.DriverHos
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.util.AssetRepository
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.HosHistoryUtils
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate
import java.io.FileNotFoundException
import java.io.IOException

class PdfDriverTraqFragment : BaseFragment() {

    /**
     * Callbacks run on the main thread from onPostExecute; onGenerated is called here only with -1
     * as pdfType, plus the path and the date that task processed.
     */
    interface Listener {
        fun onGenerated(pdfType: Int, path: String, date: LocalDate)
        fun onError(msg: String)
    }

    /**
     * Only changes the text of the progress message chosen in onActivityCreated.
     */
    enum class GenerationType {
        CERTIFYING_LOG, MISSING_PDF
    }

    private var listener: Listener? = null

    private var attachedActivity: Activity? = null

    private lateinit var accountGeneral: AccountHelper
    private lateinit var pdfUtil: PdfSender
    private lateinit var driverDailyUtil: DailyLogManager
    private lateinit var equipmentUtil: AssetRepository
    /**
     * Number of tasks whose result has not yet been delivered; startGeneration sets it and
     * deliverResult decrements it on the main thread.
     */
    private var pendingCount: Int = 0
    /**
     * Set once the last result has been delivered, so onResume can dismiss the dialog when the
     * fragment is resumed after that point.
     */
    var isDone = false
        private set
    /**
     * Holds every task started, so cancelTasks can reach them.
     */
    private val asyncTasks = ArrayList<AsyncTask<*, *, *>>()
    private var progressDialog: ProgressDialogFragment? = null

    /**
     * One day's entry for the XML serializer: the daily, its history list and the chart as a
     * base64 string.
     */
    data class PdfDriverDailyLogsModel(val driverDaily: IDriverDaily, val historyList: List<IDriverHos>, val chart: String)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        var message = getString(R.string.generating_certified_log_pdf)
        /**
         * The cast requires the argument that newInstance puts in; a fragment built any other way
         * fails here.
         */
        val type = arguments.getSerializable(generationTypeKey) as GenerationType

        if (type == GenerationType.MISSING_PDF) {
            message = getString(R.string.generating_missing_pdf)
        }

        /**
         * Reuses a dialog already registered under this tag, so a recreated activity does not get
         * a second one.
         */
        progressDialog = fragmentManager.findFragmentByTag("ProgressDialog") as ProgressDialogFragment?

        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance("", message, false)
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        this.attachedActivity = activity
        // Keeps this instance across configuration changes so running tasks, the counter and the
        // listener survive; only the activity reference and helpers are reassigned.
        retainInstance = true
        accountGeneral = appComponent.accountGeneral
        driverDailyUtil = appComponent.driverDailyUtil
        equipmentUtil = appComponent.equipmentUtil
        pdfUtil = appComponent.pdfUtil
    }

    fun onAppComponentReady(listener: Listener) {
        this.listener = listener
    }

    /**
     * Requires onActivityCreated to have run, because progressDialog is dereferenced with !!. For
     * example, three dates set pendingCount to 3 and start three tasks; AsyncTask.execute runs
     * them one after another on its serial executor.
     */
    fun startGeneration(datetime: List<LocalDate>) {
        pendingCount = datetime.size
        isDone = false

        progressDialog!!.show(fragmentManager)

        for (i in 0 until pendingCount) {
            val t = GenerateTask()
            t.execute(datetime[i])
            asyncTasks.add(t)
        }
    }

    override fun onResume() {
        super.onResume()

        if (isDone) progressDialog!!.dismissIfShown()
    }

    /**
     * Called after the last delivery, so cancelling only touches tasks that have already finished.
     */
    private fun cancelTasks() {
        progressDialog!!.dismissIfShown()

        for (task in asyncTasks) {
            task.cancel(true)
        }
    }

    /**
     * Falls back to an empty chart string when the bitmap could not be captured.
     */
    private fun buildChartString(daily: IDriverDaily): String {
        val chart = buildChartBitmap(daily)

        return if (chart != null) PdfSender.bitmapToBase64(chart, false) else ""
    }

    /**
     * Renders the log grid off screen. The user's theme is applied to appContext before the views
     * are created. The container is 1000px wide, and the grid is 300px tall without dp scaling, so
     * the image size does not depend on screen density.
     */
    private fun buildChartBitmap(daily: IDriverDaily): Bitmap? {
        appContext.setTheme(appComponent.preferencesStore.themeResId)

        val layout = LinearLayout(appContext)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT)

        val grid = GridView(appContext)
        grid.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300)
        grid.setDaily(daily)
                .setSingleDay()
                .setDpScaling(false)
                .useFixedColors()
                .hideLabels()
                .invalidate()

        layout.addView(grid)
        layout.isDrawingCacheEnabled = true
        // Measure and layout must run before the drawing cache is built, or the views have no size
        // to draw into.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
        layout.buildDrawingCache(true)

        var b: Bitmap? = null
        try {
            b = PdfSender.captureBitmap(layout)
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "Chart Exception", e)
        }

        return b
    }

    /**
     * doInBackground runs generate on a worker thread; onPostExecute runs deliverResult on the
     * main thread.
     */
    private inner class GenerateTask : AsyncTask<LocalDate, Void, String?>() {

        /**
         * Starts as today and is replaced in generate by the task's own date, which deliverResult
         * then reports.
         */
        private var date: LocalDate = hosAlgorithm.getLocalDate(DateTime.now())

        override fun doInBackground(vararg dates: LocalDate): String? {
            return generate(*dates)
        }

        override fun onPostExecute(path: String?) {
            deliverResult(path)
        }

        protected fun generate(vararg dates: LocalDate): String? {
            // Only the first argument is used; startGeneration passes exactly one date per task.
            val date = dates[0]

            this.date = date

            val daily = hosAlgorithm.getDailyForDate(date)

            val start = daily.endTime
            val end = start.plusDays(1)

            val driverAsset = appState.asset

            // A missing asset is treated as AOBRD, so no certify event is added.
            val regulationMode = driverAsset?.regulationMode ?: RegulationMode.AOBRD

            // Drop remarks that were recorded for crossing a state line
            val hosHistory = HosHistoryUtils.instance.getHistoryInInterval(hosAlgorithm.hosList, start, end, regulationMode)
                    .filter { hos -> hos.eventType != EventType.Remark || !hos.note.startsWith(CrossedStateLine.prefix) }

            // Depends on a sticky VbusDataEvent having been posted earlier.
            val vbusDevice = EventBus.getDefault().getStickyEvent(VbusDataEvent::class.java).vbusData

            val retList: List<IDriverHos>
            // In ELD mode, record() is called for every day, but its event is appended only when
            // the daily is complete and record() returned an event. That event's nextReset is set
            // to its own event time.
            if (regulationMode == RegulationMode.ELD) {
                val certify = CertifyEvent(userSession, vbusDevice, date, DateTime.now())
                val certifyEvent = certify.record()

                if (daily.isComplete && certifyEvent != null) {
                    val certifyHos = DriverHos(certifyEvent)
                    certifyHos.nextReset = certifyHos.eventTime
                    retList = hosHistory + certifyHos
                } else {
                    retList = hosHistory
                }
            } else
                retList = hosHistory

                val dvirList = appComponent.dvirUtil.getDvirsForDaily(userPreferences, daily)

            // FileNotFoundException is an IOException, so both render paths are covered; any
            // failure is logged and the task returns null, which deliverResult turns into an
            // error.
            try {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    renderLegacyPdf(daily, dvirList, retList)
                } else {
                    renderPdf(daily, retList, dvirList)
                }
            } catch (e: VtlibException) {
                CrashLogger.logException(e)
                Log.e(TAG, "PDF Generation Failed", e)
            } catch (e: IOException) {
                CrashLogger.logException(e)
                Log.e(TAG, "PDF Generation Failed", e)
            }

            return null
        }

        /**
         * The count drops before the result is reported. With two dates, the first delivery leaves
         * 1, and the second reaches 0, sets isDone and dismisses the dialog; each delivery still
         * reports its own path or error.
         */
        protected fun deliverResult(path: String?) {
            pendingCount--

            if (pendingCount <= 0) {
                isDone = true
                cancelTasks()
            }

            if (path == null) {
                showError()
            } else {
                listener?.onGenerated(-1, path, date)
            }
        }

        /**
         * Uses a dialog while the fragment is resumed and a toast otherwise; the listener is told
         * in both cases.
         */
        private fun showError() {
            val errorMsg = appContext.getString(R.string.error_pdf_generation_failed)

            if (isResumed) {
                val dialog = ErrorDialog.newInstance(errorMsg)
                dialog.show(activity!!.fragmentManager, "PdfErrorDialog")
            } else {
                Toast.makeText(appContext, errorMsg, Toast.LENGTH_LONG).show()
            }

            listener?.onError(errorMsg)
        }

        /**
         * Builds a one-day model, serializes it with the inspection serializer attached to the
         * daily-log serializer, and returns whatever postPdf gives back as the path.
         */
        private fun renderPdf(daily: IDriverDaily, retList: List<IDriverHos>, dvirList: List<Dvir>?): String {
            val model = ArrayList<PdfDriverDailyLogsModel>()
            val chart = buildChartString(daily)
            model.add(PdfDriverDailyLogsModel(daily, retList, chart))
            val accountTokenId = accountGeneral.getAccountToken(userSession.account)

            val is24HourFormat = DateFormat.is24HourFormat(appContext)
            val copyright = pdfUtil.copyright

            val dtSerializer = PdfDtXmlSerializer(accountPropertyUtil, accountTokenId, copyright, driverDailyUtil, equipmentUtil, is24HourFormat, appContext, userSession)
                    .setDailyLogs(model)

            val inspectionSerializer = PdfInspXmlSerializer(appContext, userSession, equipmentUtil, dvirList, daily, accountTokenId, pdfUtil.copyright)

            val xml = dtSerializer.setInspectionSerializer(inspectionSerializer).serializeReport()
            return pdfUtil.postPdf(userSession.account, xml)


        }

        @Throws(FileNotFoundException::class)
        private fun renderLegacyPdf(daily: IDriverDaily, dvirList: List<Dvir>?, retList: List<IDriverHos>): String {
            DailyLogPdf(appContext, daily, dvirList, retList).generate()

            return ""
        }

    }

    companion object {
        private val TAG = PdfDriverTraqFragment::class.java.simpleName
        /**
         * Bundle key shared by newInstance and onActivityCreated.
         */
        private var generationTypeKey = "generationType"

        fun newInstance(genType: GenerationType): PdfDriverTraqFragment {
            val f = PdfDriverTraqFragment()

            val args = Bundle()
            args.putSerializable(generationTypeKey, genType)
            f.arguments = args

            return f
        }
    }

}
