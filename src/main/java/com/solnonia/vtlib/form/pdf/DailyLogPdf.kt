/*
 * Builds a driver's daily log PDF by filling Android views and handing each one to a shared
 * PdfPaginator: first a header with the status grid image and exceptions, then one row per history
 * record between a column header and footer, then the shipping and signature sections, and DVIR
 * pages last. generate sets that order, and writePdf runs only after every section has been added.
 * The regulation mode comes from the application asset and changes many columns: AOBRD drops
 * ELD-only fields, shows notes, and prints per-record distance instead of odometer readings.
 */
package com.solnonia.vtlib.form.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solnonia.format.TimeUtils
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHos
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.HosException
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.model.impl.RecordStatus
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.util.DailyLogCalculator
import com.solnonia.vtlib.util.DeviceSessionHelper
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.FileUtils
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder
import java.io.FileNotFoundException
import java.util.Locale

/**
 * historyList must not be empty, because writeHeader reads its last element without a check. dvirs
 * may be null, which only skips the DVIR pages.
 */
class DailyLogPdf(context: Context, private val daily: IDriverDaily, private val dvirs: List<Dvir>?, private val historyList: List<IDriverHos>) : FormReportBase(context) {

    /**
     * Falls back to ELD when the application has no asset or the asset has no mode. Every
     * comparison below uses identity (===) against the enum constants.
     */
    private val regulationMode = VtApplication.getInstance(context).asset?.regulationMode ?: RegulationMode.ELD

    /**
     * One paginator is shared by every section and by dvirSection, so all content goes into a
     * single document in the order it is added.
     */
    private val pdfWriter = PdfPaginator(context, null)

    // create dvir pdf and inject our pdfWriter
    private val dvirSection = DvirReportBuilder(context, daily, dvirs, pdfWriter)

    @Throws(FileNotFoundException::class)
    override fun generate() {
        // The call order here is the order of sections in the PDF.
        writeHeader()
        writeHistoryList()
        writeShippingAndMileage()
        writeDvirs()

        // Must be the last call, after all content is added
        pdfWriter.writePdf(FileUtils.getDotFileName(daily))
    }

    @Throws(FileNotFoundException::class)
    private fun writeDvirs() {
        // With no DVIRs nothing is written. Otherwise the DVIR report begins on a fresh page.
        if (dvirs != null && dvirs.isNotEmpty()) {
            pdfWriter.startNewPage()
            // The attachment setting is applied before generate so that it takes effect for this
            // run.
            dvirSection.setSkipAttachment(true)
            dvirSection.generate()
        }
    }

    private fun writeHeader() {
        // These header rows are removed from the layout in AOBRD mode.
        val viewIdsToRemoveForAobrd = intArrayOf(R.id.eldManufacturerWrapper, R.id.eldIdWrapper, R.id.dataDiagnosticIndicatorsWrapper, R.id.eldMalfunctionIndicatorsWrapper, R.id.engineHrsWrapper)

        val dateFormat = appContext.resources.getString(R.string.ri_date_format)
        val timeZone = session.preferenceUtil.timeZone
        // The offset shown for an off-duty day is the one in force at the day's start in the
        // preferred time zone; any other day uses the current moment. The two can differ across a
        // daylight-saving change.
        val currentTimeDateTime = if (daily.isOffDuty) daily.startDateTime.toDateTime(timeZone) else DateTime.now()

        val engineHoursText = StringBuilder()
        // Each segment is a pair of durations converted to hours. For example, 9000 s and 12600 s
        // print as "2.5 - 3.5", one segment per line.
        DailyLogCalculator.INSTANCE.buildEngineHoursSegments(session, daily).forEach {
            val startEngine = it[0].standardSeconds / 3600.toDouble()
            val endEngine = it[1].standardSeconds / 3600.toDouble()
            if (engineHoursText.isNotEmpty()) engineHoursText.append("\n")
            engineHoursText.append(String.format(Locale.getDefault(), "%,.1f - %,.1f", startEngine, endEngine))
        }

        val odometerUnits = userPreferenceUtil.odometerUnits
        val odometerText = StringBuilder()
        var milesDrivenToday = 0L
        // Each group adds its distance, in display units, to milesDrivenToday. Each segment is
        // stored in kilometres, then converted and rounded. In AOBRD mode readings of 1200 and
        // 1350 print as "150"; otherwise they print as "1,200 - 1,350".
        DailyLogCalculator.INSTANCE.buildOdometerSegments(session, daily).forEach {
            val segments = it.segments
            milesDrivenToday = DailyLogCalculator.INSTANCE.computeOdometerDistance(segments, odometerUnits) + milesDrivenToday
            for (segment in segments) {
                val odometerStart = Math.round(DeviceSessionHelper.convertOdometer(segment[0], OdometerUnits.KILOMETERS, odometerUnits))
                val odometerEnd = Math.round(DeviceSessionHelper.convertOdometer(segment[1], OdometerUnits.KILOMETERS, odometerUnits))

                if (odometerText.isNotEmpty()) odometerText.append("\n")

                if (regulationMode === RegulationMode.AOBRD) {
                    odometerText.append(String.format(Locale.getDefault(), "%,d", odometerEnd - odometerStart))
                } else {
                    odometerText.append(String.format(Locale.getDefault(), "%,d - %,d", odometerStart, odometerEnd))
                }
            }
        }

        // Throws IndexOutOfBoundsException when historyList is empty.
        val lastHistory = historyList[historyList.size - 1]

        val isUndefinedRecordsPresent = appComponent.networkUtil.hasDiagUnidentified(daily)
        val headerView = inflater.inflate(R.layout.hos_pdf_daily_log_header_layout, null)

        val headerGroup = headerView as ViewGroup

        val eldId = appUtils.eldIdentifier
        val eldMfg = appUtils.eldProvider

        val dailyLogHeaderWrapper = headerGroup.findViewById<ViewGroup>(R.id.dailyLogHeaderWrapper)

        // Fields come from the daily, the session preferences, or lastHistory. The diagnostic and
        // malfunction flags reflect only the last history record, not the whole day.
        with(dailyLogHeaderWrapper) {
            findViewById<TextView>(R.id.carrierTv).text = daily.signatureName
            findViewById<TextView>(R.id.coDriverIdTv).text = TextUtils.join(", ", DailyLogManager.getHosStrings(session, daily))
            findViewById<TextView>(R.id.coDriverNameTv).text = daily.originator
            findViewById<TextView>(R.id.currentLocationTv).text = DeviceSessionHelper.reverseGeocodeAddress
            findViewById<TextView>(R.id.dataDiagnosticIndicatorsTv).text = if (lastHistory.isDataDiagnosticIndicator) "Yes" else "No"
            findViewById<TextView>(R.id.driverIdTv).text = daily.signature
            findViewById<TextView>(R.id.driverLicenseNumberTv).text = session.preferenceUtil.cdlNumber
            findViewById<TextView>(R.id.driverLicenseStateTv).text = session.preferenceUtil.cdlIssuingState
            findViewById<TextView>(R.id.driverNameTv).text = daily.ruleSet
            findViewById<TextView>(R.id.eldIdTv).text = eldId
            findViewById<TextView>(R.id.eldMalfunctionIndicatorsTv).text = if (lastHistory.isMalfunctionIndicator) "Yes" else "No"
            findViewById<TextView>(R.id.eldManufacturerTv).text = eldMfg
            findViewById<TextView>(R.id.exemptDriverStatusTv).text = if (session.preferenceUtil.isExemptDriver) "Yes" else "No"
            findViewById<TextView>(R.id.homeTerminalAddressTv).text = daily.labelText
            findViewById<TextView>(R.id.mainOfficeAddressTv).text = daily.restartCycle
            findViewById<TextView>(R.id.milesTodayTv).text = String.format(Locale.getDefault(), "%,d %s", milesDrivenToday, odometerUnits.label)
            findViewById<TextView>(R.id.periodStartingTimeTv).text = daily.startTime.toString("HHmmss")
            findViewById<TextView>(R.id.printDisplayDateTv).text = DateTime.now().toString(dateFormat)
            findViewById<TextView>(R.id.recordDateTv).text = daily.localDate.toString(dateFormat)
            findViewById<TextView>(R.id.shippingIdTv).text = daily.vehicleId
            findViewById<TextView>(R.id.startEndEngineHoursTv).text = engineHoursText.toString()
            findViewById<TextView>(R.id.startEndOdometerTv).text = odometerText.toString()
            findViewById<TextView>(R.id.timeZoneTv).text = timeZone.toString()
            findViewById<TextView>(R.id.timeZoneOffsetTv).text = currentTimeDateTime.toString("ZZ")
            findViewById<TextView>(R.id.trailerIdTv).text = TextUtils.join(", ", daily.notes)
            findViewById<TextView>(R.id.unidentifiedDriverRecordsTv).text = if (isUndefinedRecordsPresent) "Yes" else "No"
            findViewById<TextView>(R.id.usDotNumberTv).text = daily.carrierName
            findViewById<TextView>(R.id.vehicleIdTv).text = TextUtils.join(", ", daily.remarkList)
            findViewById<TextView>(R.id.vehicleVinTv).text = TextUtils.join(", ", DailyLogManager.getVins(session, daily))
        }

        // In AOBRD mode the ELD-only rows are removed from the wrapper. The odometer label becomes
        // a miles-driven label that includes the unit.
        if (regulationMode === RegulationMode.AOBRD) {
            viewIdsToRemoveForAobrd.forEach { dailyLogHeaderWrapper.removeView(dailyLogHeaderWrapper.findViewById(it)) }
            dailyLogHeaderWrapper.findViewById<TextView>(R.id.startEndOdometerLabelTv).text = String.format(Locale.getDefault(),
                    appContext.getString(R.string.pdf_daily_log_header_miles_driven), odometerUnits.label)
        }

        // The grid is rendered off-screen and embedded as a bitmap rather than as a live view.
        headerGroup.findViewById<ImageView>(R.id.statusGridIv).setImageBitmap(createGridChart(daily))

        // The legend stays hidden unless buildDrawHistoryLegend returns non-null text.
        val puYmLegendTv = headerGroup.findViewById<TextView>(R.id.puYmLegendTv)
        puYmLegendTv.visibility = View.GONE
        appComponent.dateUtil.buildDrawHistoryLegend(historyList)?.let {
            puYmLegendTv.visibility = View.VISIBLE
            puYmLegendTv.text = it
        }

        // Exceptions are laid out inside the header group before the whole header is handed to the
        // paginator.
        addExceptions(headerGroup)

        pdfWriter.addToPage(headerGroup)
    }

    private fun createGridChart(daily: IDriverDaily): Bitmap {
        // The grid sits in a container 1000 px wide, and the grid itself is 300 px tall. Without
        // an explicit measure and layout the off-screen views would have no size to capture.
        val layout = LinearLayout(appContext).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val gv = GridView(appContext).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300)
            setDaily(daily)
                    .setSingleDay()
                    .setDpScaling(false)
                    .useFixedColors()
                    .hideLabels()
                    .invalidate()
        }
        layout.addView(gv)

        layout.isDrawingCacheEnabled = true

        // The width is forced to 1000 px and the height is unspecified, so WRAP_CONTENT resolves
        // to the grid's height.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        layout.measure(widthSpec, heightSpec)

        layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
        layout.buildDrawingCache(true)

        return PdfSender.captureBitmap(layout)
    }

    private fun writeHistoryList() {
        // The header and footer are detached from the inflated group so each can be handed to the
        // paginator on its own, before and after the rows.
        val historyGroup = inflater.inflate(R.layout.hos_pdf_daily_log_history_list, null) as ViewGroup

        val header = historyGroup.findViewById<View>(R.id.historyListHeader)
        val footer = historyGroup.findViewById<View>(R.id.historyListFooter)
        val odometerLabel = historyGroup.findViewById<TextView>(R.id.historyOdometerLabelTv)
        historyGroup.removeView(header)
        historyGroup.removeView(footer)

        // In AOBRD mode the note column replaces the engine-hours and origin columns, the footer
        // is hidden, and the odometer label shows the unit.
        if (regulationMode === RegulationMode.AOBRD) {
            with(header) {
                findViewById<View>(R.id.historyNoteHeaderTv).visibility = View.VISIBLE
                findViewById<View>(R.id.historyEngineHrsHeaderTv).visibility = View.GONE
                findViewById<View>(R.id.historyEngineHrsHeaderBorder).visibility = View.GONE
                findViewById<View>(R.id.historyOriginHeaderTv).visibility = View.GONE
            }
            footer.visibility = View.GONE

            val odometerLabelFormat = appContext.getString(R.string.pdf_daily_log_miles_driven)
            odometerLabel.text = String.format(Locale.getDefault(), odometerLabelFormat, userPreferenceUtil.odometerUnits.label)
        }

        // Write column headers
        pdfWriter.addToPage(header)

        // The window starts at daily.endTime and lasts one day. Each row's start and end are
        // clipped into it.
        val dayStartDateTime = daily.endTime
        val dayEndDateTime = dayStartDateTime.plusDays(1)

        // A 65-minute span prints as "01h 05m".
        val durationFormatter = PeriodFormatterBuilder().minimumPrintedDigits(2).appendHours().appendSuffix("h ")
                .printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSuffix("m").toFormatter()

        // prevOdometerKm and prevVehicle carry state between rows for AOBRD distances. -1 marks
        // that no vehicle has been seen.
        var prevOdometerKm = 0.0
        var prevVehicle = -1L

        for (index in 0 until historyList.size) {
            val driverHos = historyList[index]

            // In AOBRD mode only active AOBRD records are listed.
            if (driverHos.regulationMode === RegulationMode.AOBRD && driverHos.recordStatus !== RecordStatus.Active) {
                continue
            }

            // A driving record that starts before the window is dropped when the record right
            // after it is Inter or InterRP.
            val bothIntermediateItems = driverHos.eventTime.isBefore(dayStartDateTime) && driverHos.eventType === EventType.Driving &&
                    index + 1 < historyList.size &&
                    (historyList[index + 1].eventType === EventType.Inter || historyList[index + 1].eventType === EventType.InterRP)

            if (bothIntermediateItems) {
                continue
            }

            val row = inflater.inflate(R.layout.hos_pdf_driver_history_row, null)

            val holder = HistoryRowHolder(row)
            row.tag = holder

            // The row's time span is the record's span clipped to the window.
            val startDateTime = TimeUtils.INSTANCE.laterOf(dayStartDateTime, driverHos.eventTime)
            val endDateTime = TimeUtils.INSTANCE.earlierOf(dayEndDateTime, driverHos.nextReset)

            // In-violation records whose event type code is not 6 show blank engine hours and
            // odometer.
            val isIgnorableEvent = driverHos.isInViolation && driverHos.eventType.type != 6

            // After conversion the value is in the user's units, not necessarily kilometres.
            var odometerKm = DeviceSessionHelper.convertOdometer(driverHos.odometer, OdometerUnits.KILOMETERS, userPreferenceUtil.odometerUnits)

            val odometerMiles: Double
            // AOBRD distance is the change from the previous listed row of the same vehicle. For
            // vehicle 7, readings of 1000, 1040 and 1040 show 0, 40, then 1040. In the last case
            // the reading did not change, so the raw value is shown and prev is kept.
            if (regulationMode === RegulationMode.AOBRD) {
                val vehicle = driverHos.vehicleId
                // A missing vehicle or a change of vehicle resets the baseline, so that vehicle's
                // next row shows 0.
                if (vehicle == null) {
                    prevVehicle = -1L
                    prevOdometerKm = 0.0
                } else if (vehicle != prevVehicle) {
                    prevVehicle = vehicle
                    prevOdometerKm = 0.0
                }

                if (odometerKm != prevOdometerKm && driverHos.odometer != 0.0) {
                    odometerMiles = if (prevOdometerKm != 0.0) odometerKm - prevOdometerKm else 0.0
                } else {
                    odometerMiles = odometerKm
                    odometerKm = prevOdometerKm
                }
            } else {
                // Outside AOBRD the converted reading itself is shown, and the baseline stays
                // unchanged.
                odometerMiles = odometerKm
                odometerKm = prevOdometerKm
            }

            // Printed with no decimals, so 8100 s (2.25 h) shows as "2".
            val engineHours = driverHos.engineHours.standardSeconds / 3600.toDouble()

            // A record with zero remaining duty shows no duration. Any other record shows its
            // clipped span.
            val durationString = if (driverHos.remainingDuty.isEqual(Duration.ZERO)) {
                ""
            } else {
                with(Duration(startDateTime, endDateTime).toPeriod()) { durationFormatter.print(this) }
            }

            // In ELD mode a non-active record gets "/status" after its label. ELD records that are
            // edited or non-active also get a coloured asterisk as HTML markup, which
            // Html.fromHtml renders.
            val eventType = with(driverHos.eventType) {
                val eventStrId = DeviceSessionHelper.getStringResourceByName(appContext, this.labelKey, label)
                if (RegulationMode.ELD === regulationMode) {
                    val status = if (driverHos.recordStatus === RecordStatus.Active)
                        ""
                    else {
                        "/" + driverHos.recordStatus.label
                    }
                    (if (driverHos.regulationMode === RegulationMode.ELD && (driverHos.isEdited || status.isNotEmpty())) "<font color='#0000EE'>*</font>" else "") + eventStrId + status
                } else {
                    eventStrId
                }
            }

            with(holder) {
                durationTv.text = durationString
                engineHoursTv.text = if (isIgnorableEvent) "" else String.format(Locale.getDefault(), "%.0f", engineHours)
                engineHoursTv.visibility = if (regulationMode === RegulationMode.AOBRD) View.GONE else View.VISIBLE
                engineHoursBorder.visibility = if (regulationMode === RegulationMode.AOBRD) View.GONE else View.VISIBLE
                eventTypeTv.text = Html.fromHtml(eventType)
                locationTv.text = driverHos.location
                noteTv.text = driverHos.note
                noteTv.visibility = if (regulationMode === RegulationMode.AOBRD) View.VISIBLE else View.GONE
                odometerKmTv.text = if (isIgnorableEvent) "" else String.format(Locale.getDefault(), "%.0f", odometerMiles)
                originTv.text = driverHos.recordOrigin.name
                originTv.visibility = if (regulationMode === RegulationMode.AOBRD) View.GONE else View.VISIBLE
                eventTimeTv.text = TimeUtils.INSTANCE.formatTime(startDateTime, DateFormat.is24HourFormat(appContext))
            }

            // Rows are added in historyList order after the column header.
            pdfWriter.addToPage(row)

            // This stored value is the baseline for the next row's AOBRD distance.
            prevOdometerKm = odometerKm
        }

        // Write column footers
        pdfWriter.addToPage(footer)
    }

    /**
     * Both sections follow the history footer on the page.
     */
    private fun writeShippingAndMileage() {
        pdfWriter.addToPage(createShippingDocsSection())
        pdfWriter.addToPage(createMilesDrivenSection())
    }

    private fun createShippingDocsSection(): View {
        val v = inflater.inflate(R.layout.hos_pdf_dl_shipping_docs_header, null)

        val shippingDocsNumberTv = v.findViewById<TextView>(R.id.shippingDocsNumberTv)
        val shippingCommodityTv = v.findViewById<TextView>(R.id.shippingCommodityTv)
        val fromTv = v.findViewById<TextView>(R.id.fromTv)
        val toTv = v.findViewById<TextView>(R.id.toTv)

        var fromLocation = ""
        var toLocation = ""
        // From is the first record's location and To is the last record's location, or empty when
        // it is null.
        if (historyList.isNotEmpty()) {
            fromLocation = historyList[0].location
            toLocation = historyList[historyList.size - 1].location ?: ""
        }

        shippingDocsNumberTv.text = daily.vehicleId
        shippingCommodityTv.text = daily.endLocation
        fromTv.text = fromLocation
        toTv.text = toLocation

        return v
    }

    private fun createMilesDrivenSection(): View {
        val v = inflater.inflate(R.layout.hos_pdf_dl_miles_driven_today, null)

        val nameReportedTv = v.findViewById<TextView>(R.id.nameReportedTv)
        val carrierNameTv = v.findViewById<TextView>(R.id.carrierNameTv)
        val mainCarrierAddressTv = v.findViewById<TextView>(R.id.mainCarrierAddressTv)
        val driverSignatureIv = v.findViewById<ImageView>(R.id.driverSignatureIv)

        nameReportedTv.text = daily.ruleSet
        carrierNameTv.text = daily.signatureName
        mainCarrierAddressTv.text = daily.restartCycle

        val signaturePath = session.preferenceUtil.driverSignature
        // The stored signature is base64 text decoded into the image.
        driverSignatureIv.setImageBitmap(DeviceSessionHelper.decodeBase64ToBitmap(signaturePath))

        return v
    }

    private fun addExceptions(view: ViewGroup) {
        // USA drivers get withoutCanExceptions. Every other country gets withoutUsaExceptions.
        val exceptions = if (session.preferenceUtil.country == Country.USA) {
            HosException.withoutCanExceptions(daily.exceptions)
        } else {
            HosException.withoutUsaExceptions(daily.exceptions)
        }

        val layExceptions = view.findViewById<LinearLayout>(R.id.llExceptions)
        val exceptionLabel = view.findViewById<TextView>(R.id.tvExceptionLbl)
        val tvnoexceptionfound = view.findViewById<TextView>(R.id.tvException)

        // The "no exceptions" text stays visible until at least one exception is placed.
        layExceptions.removeAllViews()
        tvnoexceptionfound.visibility = View.VISIBLE

        var exceptionRow = LinearLayout(appContext)
        exceptionRow.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        exceptionRow.orientation = LinearLayout.HORIZONTAL
        // The wrap limit is the screen width minus the label width. measure(0, 0) asks for
        // unconstrained sizes.
        val pagewidth = appContext.resources.displayMetrics.widthPixels
        exceptionLabel.measure(0, 0)
        val pagewidthMargin = pagewidth - exceptionLabel.measuredWidth
        var baseRowlen = 0
        var first = true
        // Greedy wrapping: each exception adds its width plus the 5 px margin, and commas add
        // theirs. When the total reaches the limit minus 30, the current row is committed and the
        // exception starts a new row. With a threshold of 570, a row at 500 plus an 80 px
        // exception gives 585, so that exception starts a new row counted at 80. A comma added
        // before the break stays at the end of the earlier row.
        for (hosException in exceptions) {
            val hosexception = TextView(appContext)
            if (!first) {
                val comma = TextView(appContext)
                comma.setTextSize(TypedValue.COMPLEX_UNIT_PX, appContext.resources.getDimensionPixelSize(R.dimen.pdfTextSize_Small).toFloat())
                comma.setTypeface(Typeface.SERIF)
                comma.text = ","
                comma.measure(0, 0)
                baseRowlen += comma.measuredWidth
                exceptionRow.addView(comma)
            }

            hosexception.text = DeviceSessionHelper.getStringResourceByName(appContext, hosException.summaryKey, hosException.summary)

            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(5, 0, 0, 0)
            hosexception.layoutParams = params
            hosexception.gravity = Gravity.CENTER
            hosexception.setTextColor(ContextCompat.getColor(appContext, R.color.Blue))
            hosexception.setTextSize(TypedValue.COMPLEX_UNIT_PX, appContext.resources.getDimensionPixelSize(R.dimen.pdfTextSize_Small).toFloat())
            hosexception.setTypeface(Typeface.SERIF)
            hosexception.measure(0, 0)
            baseRowlen = hosexception.measuredWidth + 5 + baseRowlen
            if (baseRowlen >= pagewidthMargin - 30) {
                layExceptions.addView(exceptionRow)
                baseRowlen = 0

                exceptionRow = LinearLayout(appContext)
                exceptionRow.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                exceptionRow.orientation = LinearLayout.HORIZONTAL
                exceptionRow.addView(hosexception)

                baseRowlen += hosexception.measuredWidth
            } else {
                exceptionRow.addView(hosexception)
            }
            tvnoexceptionfound.visibility = View.GONE
            first = false
        }

        // The last row is always added, even when it is empty because there were no exceptions.
        layExceptions.addView(exceptionRow)
    }

    // Holds the views of one history row
    private inner class HistoryRowHolder(row: View) {
        val durationTv: TextView = row.findViewById(R.id.historyDurationTv)
        val engineHoursTv: TextView = row.findViewById(R.id.historyEngineHoursTv)
        val eventTypeTv: TextView = row.findViewById(R.id.historyEventType)
        val locationTv: TextView = row.findViewById(R.id.historyLocationTv)
        val noteTv: TextView = row.findViewById(R.id.historyNoteTv)
        val odometerKmTv: TextView = row.findViewById(R.id.historyOdometerKmTv)
        val originTv: TextView = row.findViewById(R.id.historyOriginTv)
        val eventTimeTv: TextView = row.findViewById(R.id.historyEventTimeTv)
        val engineHoursBorder: View = row.findViewById(R.id.historyEngineHoursBorder)
    }
}
