/*
 * Drives a RecyclerView of daily driver-log cards, binding each DriverLogVM's log, inspections and
 * violations into an expandable card with certify, edit, recap and inspection actions. The adapter
 * owns the list and two headless fragments found by tag: a PDF generator whose callbacks email a
 * DVIR, and a certify helper retargeted to a card's date before each certification. Each view
 * holder keeps the model it was last bound to. Its click handlers read that model to choose
 * between dialogs, activities and the uncertify prompt. setRecyclerView must be called before any
 * card header is clicked, because expanding a card scrolls that view.
 */
package com.solnonia.drivertraq.driverlog

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import com.solnonia.format.TimeUtils
import com.solnonia.drivertraq.certify.CertifyLogFragment
import com.solnonia.drivertraq.certify.RapidClickGuard
import com.solnonia.drivertraq.dialogs.DailyRecapDialog
import com.solnonia.drivertraq.dialogs.DriverLogFormDialog
import com.solnonia.drivertraq.dialogs.HistorySuggestionsDialog
import com.solnonia.drivertraq.dialogs.MilesDrivenByStateDialog
import com.solnonia.drivertraq.dialogs.ShipmentsDialog
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.drivertraq.viewlog.ViewLogActivity
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ErrorDialog
import com.solnonia.vtlib.form.model.DvirStatus
import com.solnonia.vtlib.form.pdf.DvirPdfFragment
import com.solnonia.vtlib.form.perform.PerformDvirActivity
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.util.DailyLogCalculator
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DvirManager
import com.solnonia.vtlib.util.HosHistoryUtils
import com.solnonia.vtlib.util.UnitConverter
import com.solnonia.vtlib.util.ViolationCirclesBuilder

import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

class DriverLogAdapter(driverDailyLogs: List<DriverLogVM>, private val activity: Activity, private val userSession: IUserSession, private val listener: Listener, private val dvirUtil: DvirManager, private val editable: Boolean) : RecyclerView.Adapter<DriverLogAdapter.DriverLogViewHolder>(), DvirPdfFragment.PdfListener {

    /**
     * Collapse animation length in milliseconds. Expanding a card is not animated.
     */
    private val animationDuration = 200
    /**
     * Backing list, replaced wholesale by setLogs or the logs setter. Positions index straight
     * into it.
     */
    private var driverLogs: List<DriverLogVM> = driverDailyLogs
    /**
     * Headless fragment that builds a DVIR PDF. It is assigned in initFragments, and this adapter
     * registers as its listener.
     */
    private var pdfDvirFragment: DvirPdfFragment? = null
    /**
     * Headless certify helper. Its edit date is overwritten with a card's date right before each
     * certifyLog call.
     */
    private var certifyHelper: CertifyLogFragment? = null
    /**
     * Lateinit target for smooth scrolling after an expand. Reading it before setRecyclerView
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView

    /**
     * Mutable view over the backing list via a cast. Setting it swaps the list the same way
     * setLogs does.
     */
    var logs: MutableList<DriverLogVM>
        get() = driverLogs as MutableList<DriverLogVM>
        set(value) { driverLogs = value }

    /**
     * Runs once per adapter, so the fragments exist before any holder can trigger certification or
     * PDF generation.
     */
    init {
        initFragments()
    }

    /**
     * Selection only grows here. An off-duty log that DailyLogManager reports as not certifiable
     * is marked selected, and no log is ever deselected. Returns this for chaining.
     */
    fun selectInvalidLogs(): DriverLogAdapter {
        driverLogs.forEach { logVm ->
            val isInvalidLog =
                    logVm.driverDaily.isOffDuty &&
                            !DailyLogManager.isCertifiable(userSession.hosAlgorithm, logVm.driverDaily)

            if (isInvalidLog && !logVm.selected) {
                logVm.selected = true
            }
        }
        return this
    }

    fun getItem(position: Int): DriverLogVM {
        return driverLogs[position]
    }

    /**
     * Replaces the list without any change notification, so the RecyclerView shows the new logs
     * only after the caller notifies the adapter.
     */
    fun setLogs(driverDailyLogs: List<DriverLogVM>): DriverLogAdapter {
        driverLogs = driverDailyLogs
        return this
    }

    /**
     * Clears the selection flag on every model. Bound checkboxes change only when their holders
     * are rebound.
     */
    fun deselectAll(): DriverLogAdapter {
        for (driverLogViewModel in driverLogs) {
            driverLogViewModel.selected = false
        }

        return this
    }

    /**
     * Looks up each headless fragment by tag and creates it only when missing, so a recreated
     * activity reuses the existing instance instead of adding a duplicate.
     */
    private fun initFragments() {
        val fm = activity.fragmentManager

        var f: DvirPdfFragment? = fm.findFragmentByTag("pdfDvirFragment") as DvirPdfFragment?

        if (f == null) {
            f = DvirPdfFragment.newInstance()

            fm.beginTransaction()
                .add(f, "pdfDvirFragment")
                .commit()
        }

        pdfDvirFragment = f
        // Re-registers the listener even on a reused fragment, so PDF results reach this adapter
        // and not a discarded one.
        pdfDvirFragment?.setListener(this)

        var h: CertifyLogFragment? =
                fm.findFragmentByTag("CertifyLogFragmentHelper") as CertifyLogFragment?

        if (h == null) {
            // The helper's initial date is today's log date as computed by the HOS algorithm. Card
            // clicks later call setEditDate with the card's own date.
            val hosAlgorithm = userSession.hosAlgorithm
            val logDate = hosAlgorithm.getLocalDate(DateTime.now())
            h = CertifyLogFragment.newInstance(logDate)

            fm.beginTransaction()
                .add(h, "CertifyLogFragmentHelper")
                .commit()
        }

        certifyHelper = h
    }

    override fun getItemCount(): Int {
        return driverLogs.size
    }

    override fun onBindViewHolder(holder: DriverLogViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DriverLogViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.drivertraq_driver_logs_card, parent, false)
        // One layout serves every position, so viewType is ignored.
        return DriverLogViewHolder(view)
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * PDF generation finished, which happens after the inspection menu's email item started
     * generation for a DVIR without attachments. The DVIR is then emailed.
     */
    override fun onSuccess(certifiedDvir: Dvir) {
        dvirUtil.emailDvir(certifiedDvir, userSession)
    }

    /**
     * A failed PDF generation is ignored, so nothing is emailed.
     */
    override fun onError(failedCertifyDvir: Dvir) {}

    /**
     * Per-log UI state kept across holder recycling. expanded and selected live here, not in the
     * views, so a rebound holder restores them.
     */
    class DriverLogVM(var driverDaily: IDriverDaily) {

        var expanded: Boolean = false
        var selected: Boolean = false
        /**
         * Inspections listed in the expanded card. Empty shows the no-inspections text.
         */
        var dvirs: List<Dvir> = ArrayList()
        /**
         * Drives the violation circles. When empty, the header shows the default violation text
         * instead.
         */
        var violations: List<IDriverViolation> = ArrayList()

        val logDate: LocalDate
            get() = driverDaily.localDate

        val isSelected: Boolean
            get() = selected

        fun setExpand(expand: Boolean) {
            expanded = expand
        }
    }

    /**
     * Inner class so its handlers can reach the adapter's activity, session, listener, fragments
     * and recyclerView.
     */
    inner class DriverLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val addInspectionBtn: Button = itemView.findViewById(R.id.addInspectionBT)
        private val cardHeader: View = itemView.findViewById(R.id.cardHeader)
        private val carrierDotNumberTV: TextView = itemView.findViewById(R.id.editLogCarrierDotNumberTV)
        private val carrierIdTV: TextView = itemView.findViewById(R.id.editLogCarrierIdTV)
        private val certifyBtn: Button = itemView.findViewById(R.id.certifyBT)
        private val cycleTV: TextView = itemView.findViewById(R.id.cycleTV)
        private val distanceTV: TextView = itemView.findViewById(R.id.distanceTV)
        private val driverTV: TextView = itemView.findViewById(R.id.editLogDriverTV)
        private val editDriverLogBtn: Button = itemView.findViewById(R.id.editDriverLogFormBtn)
        private val editMilesBtn: Button = itemView.findViewById(R.id.editMilesDrivenBtn)
        private val editShipmentsBtn: Button = itemView.findViewById(R.id.editShipmentsBtn)
        private val expandableContent: View = itemView.findViewById(R.id.expandableContent)
        private val gridView: GridView = itemView.findViewById(R.id.gridView)
        private val inspectionListView: ViewGroup =
                itemView.findViewById(R.id.linear_inspectionListView)
        private val logDateTV: TextView = itemView.findViewById(R.id.logDateTV)
        private val noInspectionsTV: TextView = itemView.findViewById(R.id.noInspections)
        private val odometerBeginTV: TextView = itemView.findViewById(R.id.editLogOdometerBeginTV)
        private val odometerEndTV: TextView = itemView.findViewById(R.id.editLogOdometerEndTV)
        private val recapBtn: Button = itemView.findViewById(R.id.recapBT)
        private val selectCheckBox: CheckBox = itemView.findViewById(R.id.selectLogCB)
        private val shipperCommodityTV: TextView =
                itemView.findViewById(R.id.editLogShippingDocsShipperCommodityTV)
        private val shippingManifestTV: TextView =
                itemView.findViewById(R.id.editLogShippingDocsManifestTV)
        private val startHourTV: TextView = itemView.findViewById(R.id.startHourTV)
        private val trailerIdTV: TextView = itemView.findViewById(R.id.editLogTrailerIdTV)
        private val truckIdTV: TextView = itemView.findViewById(R.id.editLogTruckIdTV)
        private val violationTV: TextView = itemView.findViewById(R.id.tvViolation)
        private val violationsWrapper: LinearLayout = itemView.findViewById(R.id.llViolationsWrapper)

        /**
         * One renderer per holder, reused for every log bound to it.
         */
        private val violationsRenderer = ViolationCirclesBuilder()
        /**
         * Set in bind. Every click handler reads whichever model was bound last, so handlers
         * installed once in init still act on the current log after recycling.
         */
        private lateinit var driverLogVM: DriverLogVM

        init {
            // Toggles the model's flag first, then fills the expanded fields via updateSummary.
            // This way the content is populated before it becomes visible.
            cardHeader.setOnClickListener {
                driverLogVM.expanded = !driverLogVM.expanded
                updateSummary()

                // Scrolling is posted briefly so the newly visible content is laid out first.
                // smoothScrollBy with itemView.top then moves the card's top to the list's top.
                val msDelay = 2L
                val handler = Handler()

                if (driverLogVM.expanded) {
                    // Fresh layout params undo the zero height left by a previous collapse
                    // animation.
                    expandableContent.layoutParams =
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    expandableContent.visibility = View.VISIBLE

                    handler.postDelayed({
                        recyclerView.smoothScrollBy(0, itemView.top)
                    }, msDelay)
                } else {
                    // Collapsing animates from the current measured height to 0. ExpandAnimation
                    // hides the view once the height reaches 0.
                    val a = ExpandAnimation(expandableContent.height, 0)
                    a.duration = animationDuration.toLong()
                    a.interpolator = LinearInterpolator()

                    expandableContent.startAnimation(a)
                }
            }

            gridView.setOnClickListener {
                val intent = Intent(activity, ViewLogActivity::class.java)
                intent.putExtra(ViewLogActivity.viewDateKey, driverLogVM.logDate)
                activity.startActivity(intent)
            }

            selectCheckBox.setOnClickListener {
                // Same test as selectInvalidLogs: an off-duty log that is not certifiable.
                val isInvalidLog = driverLogVM.driverDaily.isOffDuty && !DailyLogManager.isCertifiable(userSession.hosAlgorithm, driverLogVM.driverDaily)

                // For any other log, ticking the box acts as a certify click and the box stays
                // unchecked. Only the off-duty, non-certifiable case toggles selection and
                // notifies the listener.
                if (!isInvalidLog) {
                    certifyBtn.callOnClick()
                    selectCheckBox.isChecked = false
                } else {
                    driverLogVM.selected = !driverLogVM.selected
                    selectCheckBox.isChecked = driverLogVM.selected
                    listener.onLogChanged(driverLogVM)
                }
            }

            // INVISIBLE rather than GONE, so the button keeps its layout space in read-only mode.
            addInspectionBtn.visibility = if (editable) View.VISIBLE else View.INVISIBLE
            addInspectionBtn.setOnClickListener {
                // Adding an inspection opens the form picker only when the log is not off duty.
                // Otherwise the driver is asked to uncertify first. The edit buttons below follow
                // the same gate.
                if (!driverLogVM.driverDaily.isOffDuty) {
                    val i = Intent(activity, SelectDvirFormActivity::class.java)
                    i.putExtra(SelectDvirFormActivity.editDateArgName, driverLogVM.logDate)
                    i.putExtra(SelectDvirFormActivity.forceCloseArgName, true)
                    activity.startActivity(i)
                } else {
                    showUncertifyConfirm()
                }
            }

            editDriverLogBtn.setOnClickListener {
                if (!driverLogVM.driverDaily.isOffDuty) {
                    DriverLogFormDialog.newInstance(driverLogVM.logDate)
                        .show(activity.fragmentManager, "LogFormDialog")
                } else {
                    showUncertifyConfirm()
                }
            }

            editShipmentsBtn.setOnClickListener {
                if (!driverLogVM.driverDaily.isOffDuty) {
                    ShipmentsDialog.newInstance(driverLogVM.logDate)
                        .show(activity.fragmentManager, "ShipmentChangeDialog")
                } else {
                    showUncertifyConfirm()
                }
            }

            editMilesBtn.setOnClickListener {
                if (!driverLogVM.driverDaily.isOffDuty) {
                    MilesDrivenByStateDialog.newInstance(driverLogVM.logDate)
                        .show(activity.fragmentManager, "MdtbsChangeDialog")
                } else {
                    showUncertifyConfirm()
                }
            }

            recapBtn.setOnClickListener {
                DailyRecapDialog
                    .newInstance(driverLogVM.logDate)
                    .show(activity.fragmentManager, "DailyRecapDialog")
            }

            certifyBtn.setOnClickListener {
                // A stale session may not certify, so an error dialog is shown and nothing else
                // runs.
                if (userSession.isStale) {
                    ErrorDialog
                        .newInstance(activity.getString(R.string.error_log_certification_only_authenticated_drivers))
                        .show(activity.fragmentManager, "UnidentifiedDriverError")
                } else {
                    val isInvalidLog = driverLogVM.driverDaily.isOffDuty &&
                            !DailyLogManager.isCertifiable(
                                userSession.hosAlgorithm,
                                driverLogVM.driverDaily
                            )

                    if (!isInvalidLog) {
                        // Looks for pending history change requests for this daily as of now
                        // before certifying.
                        val hasChangeRequestInRange = HosHistoryUtils.instance.hasChangeRequestInRange(
                            userSession.hosAlgorithm,
                            DateTime.now(),
                            driverLogVM.driverDaily
                        )

                        if (hasChangeRequestInRange) {
                            val fi = HistorySuggestionsDialog.newInstance()
                            fi.setDismissListener(object :
                                    HistorySuggestionsDialog.DismissListener {
                                override fun onDismissed(dialogInterface: DialogInterface?, changesApplied: Boolean) {
                                    // Certification proceeds only if the dialog closed without
                                    // applying changes. Applied changes end the flow without
                                    // certifying.
                                    if (!changesApplied) {
                                        certifyHelper?.setEditDate(driverLogVM.logDate)
                                        certifyHelper?.certifyLog()
                                    }
                                }
                            })

                            fi.show(activity.fragmentManager, HistorySuggestionsDialog::class.java.simpleName)
                            // Shown alongside the suggestions dialog to prompt the driver to
                            // accept the edits.
                            Toast.makeText(activity, R.string.dl_accept_edits, Toast.LENGTH_LONG).show()
                        } else {
                            certifyHelper?.setEditDate(driverLogVM.logDate)
                            certifyHelper?.certifyLog()
                        }

                    } else {
                        // An off-duty log that is not certifiable cannot be certified again, so
                        // the driver gets the uncertify confirmation instead.
                        showUncertifyConfirm()
                    }
                }
            }
        }

        private fun showUncertifyConfirm() {
            UncertifyLogDialog.newInstance(driverLogVM.driverDaily.localDate)
                .show(activity.fragmentManager, "ConfirmUncertifyDialog")
        }

        /**
         * Sets the model first, because every helper and handler reads driverLogVM. Expanded state
         * is restored explicitly, since a recycled holder may still show another card's state.
         */
        fun bind(driverLogVM: DriverLogVM) {
            this.driverLogVM = driverLogVM
            bindHeader()
            updateSummary()

            if (driverLogVM.expanded) {
                // Resets a height that a collapse animation may have left at 0 on this recycled
                // view.
                expandableContent.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                expandableContent.visibility = View.VISIBLE
            } else {
                expandableContent.visibility = View.GONE
            }
        }

        private fun bindHeader() {
            val is24Hour = DateFormat.is24HourFormat(activity)
            val colorPrimaryId = TypedValue()
            // Resolves the theme's primary-dark color to a packed ARGB value in data.
            activity.theme.resolveAttribute(R.attr.colorPrimaryDark, colorPrimaryId, true)
            val color = colorPrimaryId.data

            val log = driverLogVM.driverDaily

            // Off-duty logs get a lighter shade of the primary color
            val backgroundColor = if (log.isOffDuty) {
                val hsv = FloatArray(3)
                Color.colorToHSV(color, hsv)
                // Moves brightness 20% of the way toward full. For example, 0.5 becomes 1 - 0.8 *
                // 0.5 = 0.6, 0.2 becomes 0.36, and 1.0 stays 1.0.
                hsv[2] = 1f - .8f * (1f - hsv[2])
                Color.HSVToColor(hsv)
            } else {
                color
            }

            cardHeader.setBackgroundColor(backgroundColor)

            val date = driverLogVM.logDate
            // The title begins with the weekday, month and day, followed by a trailing space so a
            // time range can be appended.
            var title = date.toString("EEEE MMM dd ")
            val startTime = log.startTime

            // A log starting at midnight shows only the date. Otherwise the range runs from the
            // start time to one minute before the same time on the next day.
            if (!startTime.isEqual(LocalTime.MIDNIGHT)) {
                val dateTimeFormatter = DateTimeFormat.forPattern(
                    if (is24Hour) "HH:mm" else "ha"
                )
                val startTimeStr = dateTimeFormatter.print(startTime)
                // For a 06:00 start in 12-hour mode, startTimeStr is "6AM". The end is the next
                // day at 05:59, printed with "h:mma" as "5:59AM" after the short weekday and date.
                val startDate = date.plusDays(1).toDateTime(startTime)
                val endDate = startDate.minusMinutes(1)
                val endDateFormat =
                        DateTimeFormat.forPattern("EEE MMM dd " + if (is24Hour) "HH:mm" else "h:mma")
                val endDateStr = endDateFormat.print(endDate)
                title = "$title$startTimeStr to $endDateStr"
            }

            // An off-duty log that is still certifiable is flagged for recertification in its
            // title.
            if (log.isOffDuty && DailyLogManager.isCertifiable(userSession.hosAlgorithm, log)) {
                title += " (" + activity.getString(R.string.recertify) + ")"
            }

            logDateTV.text = title

            selectCheckBox.isChecked = driverLogVM.selected

            // A log that is not off duty can never stay selected. Every bind of such a log clears
            // its flag and reports it to the listener.
            if (!driverLogVM.driverDaily.isOffDuty) {
                selectCheckBox.isChecked = false
                driverLogVM.selected = false
                listener.onLogChanged(driverLogVM)
            }

            updateCertifyButton()

            // Cleared first so a recycled holder drops old text. The default text appears only
            // when there are no violations.
            violationTV.text = ""

            if (driverLogVM.violations.isEmpty()) {
                violationTV.text =
                        activity.resources.getString(R.string.dl_violation_default)
            }

            violationsRenderer.buildViolationCircles(driverLogVM.violations, violationsWrapper)
        }

        private fun updateCertifyButton() {
            val log = driverLogVM.driverDaily
            // Logs that are not off duty always count as certifiable. Off-duty logs ask
            // DailyLogManager.
            val isDateCertifiable = if (!log.isOffDuty) {
                true
            } else {
                DailyLogManager.isCertifiable(userSession.hosAlgorithm, log)
            }

            certifyBtn.text = if (isDateCertifiable) {
                activity.resources.getString(R.string.dl_certify_log)
            } else {
                activity.resources.getString(R.string.dl_continue_certify_log)
            }

            // Only the top drawable is set. The zeros clear the left, right and bottom drawables.
            certifyBtn.setCompoundDrawablesWithIntrinsicBounds(
                0,
                if (isDateCertifiable) R.drawable.ic_clipboard_check_white_24dp else R.drawable.driver_log_uncertify,
                0, 0
            )
        }

        /**
         * Collapsed cards skip all detail binding. Details are filled on bind or on expand, only
         * while expanded.
         */
        private fun updateSummary() {
            val log = driverLogVM.driverDaily

            if (driverLogVM.expanded) {
                val cycle = log.resolveCycle(userSession.hosAlgorithm.country)
                cycleTV.text = cycle.label
                // The start-hour label is built from the log's endTime, formatted with a resource
                // pattern and inserted into a resource template.
                val startHour = log.endTime
                val startHourString = activity.resources.getString(R.string.dl_start_hour_default)
                val timeFormat = activity.resources.getString(R.string.dl_start_hour_format)
                val startTimeStr = String.format(startHourString, startHour.toString(timeFormat))
                startHourTV.text = startTimeStr
                // Hands the daily to the grid and forces a redraw, so a recycled grid does not
                // show the previous log.
                gridView.setDaily(log).invalidate()
                bindDetails()
                bindInspections()
            }
        }

        private fun bindDetails() {
            val hosAlgorithm = userSession.hosAlgorithm
            val date = driverLogVM.logDate
            // Details come from the daily the HOS algorithm returns for this date, not from the
            // model's driverDaily.
            val log = hosAlgorithm.getDailyForDate(date)
            driverTV.text = log.ruleSet
            val units = userSession.preferenceUtil.odometerUnits

            // Assumes at least one segment, each with a non-empty view. An empty list or view
            // makes these index reads throw.
            val segments = DailyLogCalculator.INSTANCE.buildOdometerSegments(userSession, log)
            val targetSegment = segments[segments.size - 1]
            // The begin reading is the first value of the last segment's first pair. The end
            // reading is the second value of its last pair.
            val startVal = targetSegment.segmentsView[0][0]
            val endVal = targetSegment.segmentsView[targetSegment.segmentsView.size - 1][1]

            val beginKm = DailyLogCalculator.INSTANCE.currentOdometer(activity, startVal)
            val endKm = DailyLogCalculator.INSTANCE.currentOdometer(activity, endVal)

            // Readings are converted from kilometers to the preferred units and rounded to a Long,
            // so a converted 1234.5 displays as 1235.
            val begin = Math.round(UnitConverter.convert(beginKm, OdometerUnits.KILOMETERS, units))
            val end = Math.round(UnitConverter.convert(endKm, OdometerUnits.KILOMETERS, units))
            // Unlike begin and end, the distance sums every segment, not only the last one.
            val distance = segments.map {
                DailyLogCalculator.INSTANCE.computeOdometerDistance(it.segments, units)
            }.sum()

            odometerBeginTV.text = begin.toString()
            odometerEndTV.text = end.toString()
            val distString = String.format("%s %s", distance, units.label)
            distanceTV.text = distString
            truckIdTV.text = log.remarks
            val trailerNames = log.notes
            val locString: String

            if (trailerNames.isEmpty()) {
                locString = activity.resources.getString(R.string.none)
            } else {
                // Trailer names are joined with commas, so ["A", "B"] shows as "A, B". An empty
                // list shows the localized "none" string.
                locString = TextUtils.join(", ", trailerNames.toTypedArray())
            }

            trailerIdTV.text = locString
            carrierIdTV.text = log.signatureName
            carrierDotNumberTV.text = log.carrierName
            shippingManifestTV.text = log.vehicleId
            shipperCommodityTV.text = log.endLocation
        }

        private fun bindInspections() {
            val log = driverLogVM.driverDaily

            if (driverLogVM.dvirs.isNotEmpty()) {
                noInspectionsTV.visibility = View.GONE
            } else {
                noInspectionsTV.visibility = View.VISIBLE
            }

            // Rows from a previously bound log are removed before this log's inspections are
            // inflated.
            inspectionListView.removeAllViews()
            val context = itemView.context
            val inflater = LayoutInflater.from(context)
            val size = driverLogVM.dvirs.size

            for (i in 0 until size) {
                val dvir = driverLogVM.dvirs[i]

                // Inflated without attaching, then added explicitly, so the row takes the list's
                // layout params.
                val row = inflater.inflate(
                    R.layout.drivertraq_driver_log_inspection_list_row_overflow,
                    inspectionListView,
                    false
                )

                inspectionListView.addView(row)

                val tvType = row.findViewById<TextView>(R.id.inspectionListType)
                val tvTime = row.findViewById<TextView>(R.id.inspectionListTime)
                val tvStatus = row.findViewById<TextView>(R.id.inspectionListStatus)
                val overflowButton = row.findViewById<ImageButton>(R.id.inspectionOverflowMenuBtn)

                tvType.text = dvir.inspectionType.getLabel(context)
                val is24Hour = DateFormat.is24HourFormat(activity)
                tvTime.text = TimeUtils.INSTANCE.formatTimeWithSeconds(dvir.startTime, is24Hour)
                tvStatus.text = dvir.status.getLabel(context)

                // The popup is built fresh on each click, so the enabled states below reflect the
                // log and DVIR at that moment.
                overflowButton.setOnClickListener { v ->
                    val popup = PopupMenu(activity.applicationContext, v)
                    popup.menuInflater.inflate(
                        R.menu.inspection_overflow_menu,
                        popup.menu
                    )

                    popup.setOnMenuItemClickListener { item ->
                        if (!RapidClickGuard.INSTANCE.isRapidClick()) {
                            when (item.itemId) {
                                R.id.view -> {
                                    val intent = Intent(activity, PerformDvirActivity::class.java)
                                    intent.putExtra("dvirId", dvir.id)
                                    activity.startActivity(intent)
                                }

                                R.id.email -> {
                                    // A DVIR with attachments is emailed at once. Otherwise a PDF
                                    // is generated first, and emailing follows in onSuccess.
                                    if (dvirUtil.hasAttachments(dvir, userSession)) {
                                        dvirUtil.emailDvir(dvir, userSession)
                                    } else {
                                        pdfDvirFragment?.setDvir(dvir)?.startGeneration()
                                    }
                                }

                                R.id.remove -> {
                                    listener.onDvirRemoved(dvir)
                                }
                            }
                        }

                        true
                    }

                    val removeMenuItem = popup.menu.findItem(R.id.remove)
                    // Removal is allowed only on a log that is not off duty and for an inspection
                    // that is not certified. Emailing is allowed only once the inspection is
                    // certified.
                    removeMenuItem.isEnabled =
                            !log.isOffDuty && dvir.status != DvirStatus.CERTIFIED
                    val emailMenuItem = popup.menu.findItem(R.id.email)
                    emailMenuItem.isEnabled = dvir.status == DvirStatus.CERTIFIED
                    popup.show()
                }

                // Shades odd rows (indexes 1, 3, and so on). Even rows keep the layout's default
                // background.
                if (i % 2 != 0) {
                    row.setBackgroundResource(R.drawable.list_view_odd_row)
                }
            }
        }

        // Animates the height of the expandable content from startHeight to endHeight
        inner class ExpandAnimation(private val startHeight: Int, endHeight: Int) :
            Animation() {

            /**
             * Signed change in height: 0 minus 300 gives -300 when collapsing a 300px view.
             */
            private val heightDelta: Int = endHeight - startHeight

            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // Linear in interpolated time. Collapsing from 300, t = 0.5 gives 150 and t = 1
                // gives 0.
                val newHeight = (startHeight + heightDelta * interpolatedTime).toInt()
                expandableContent.layoutParams.height = newHeight

                // At 0 or below the content is hidden, so a finished collapse leaves it GONE.
                if (newHeight <= 0) {
                    expandableContent.visibility = View.GONE
                } else {
                    expandableContent.visibility = View.VISIBLE
                }

                expandableContent.requestLayout()

                val scrollBoundsRect = Rect()
                val withinCard = Point()
                expandableContent.getGlobalVisibleRect(scrollBoundsRect, withinCard)
            }

            /**
             * Tells the framework the animation changes layout bounds, not just drawing.
             */
            override fun willChangeBounds(): Boolean {
                return true
            }
        }
    }

    /**
     * Implemented by the host. onLogChanged fires on selection toggles and whenever a non-off-duty
     * log is bound. onDvirRemoved fires from an inspection's remove menu item.
     */
    interface Listener {
        fun onLogChanged(driverLog: DriverLogVM)
        fun onDvirRemoved(dvir: Dvir)
    }
}
