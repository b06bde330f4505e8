/*
 * Builds an XML document of driver daily logs for a PDF report, writing through one XmlSerializer
 * into an in-memory byte buffer and returning the result as a string. A caller chains setDailyLogs
 * and, optionally, setInspectionSerializer, then calls serializeReport. That call writes the
 * header, then one driverDailyLog element per model inside driverDailyLogs, then lets the
 * inspection serializer append its own elements inside the same root. While each log is written,
 * writeDailyLog sets currentDay and dayEnd. writeDriverStatus and writeCycleReset read those
 * fields to clip events to that day, and the AOBRD odometer fields carry state from one status row
 * to the next within the log.
 */
package com.solnonia.vtlib.form.pdf

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Log
import android.util.Xml
import com.google.firebase.crash.FirebaseCrash
import com.solnonia.format.TimeUtils
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHos
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.model.impl.RecordStatus
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.exception.ReportException
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.mapping.XmlUtils
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.util.AssetRepository
import com.solnonia.vtlib.util.DailyLogCalculator
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceSessionHelper
import com.solnonia.vtlib.util.FileUtils
import com.solnonia.vtlib.util.HosAccountProperties
import com.solnonia.vtlib.util.HosDurations
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Interval
import org.joda.time.format.PeriodFormatterBuilder
import org.xmlpull.v1.XmlSerializer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Constructor arguments are held for the whole serialization; useLocalTime is passed to every
 * formatTime call, so all status times in one report use the same clock choice.
 */
class PdfDtXmlSerializer(
    private val acctPropUtils: HosAccountProperties,
    private val accountToken: String,
    private val copyright: String,
    private val driverDailyUtil: DailyLogManager,
    private val equipmentUtil: AssetRepository,
    private val useLocalTime: Boolean,
    appContext: Context,
    private val userSession: IUserSession
) {

    /**
     * Receives the encoded XML bytes from xmlSerializer; it is decoded into the returned string
     * and then closed in serializeReport's finally block.
     */
    private val outputBuffer = ByteArrayOutputStream()
    private val resources: Resources = appContext.resources
    /**
     * Shared by every write method; they can only emit tags after serializeReport has called
     * setOutput on it.
     */
    private val xmlSerializer: XmlSerializer = Xml.newSerializer()
    private val userPreferences: IUserPreferenceUtil = userSession.getPreferenceUtil()
    /**
     * Starts empty, so serializeReport without setDailyLogs still writes an empty driverDailyLogs
     * element.
     */
    private var dailyLogs: List<PdfDriverTraqFragment.PdfDriverDailyLogsModel> = arrayListOf()
    /**
     * Prints hours and minutes, each with at least two digits and zeros shown, e.g. a 90-minute
     * period becomes "01h 30m" and a zero period "00h 00m".
     */
    private val durationFormatter = PeriodFormatterBuilder()
        .printZeroAlways().minimumPrintedDigits(2)
        .appendHours().appendSuffix("h ")
        .printZeroAlways().minimumPrintedDigits(2)
        .appendMinutes().appendSuffix("m").toFormatter()
    /**
     * Read once at construction and used to resolve the cycle and the drive limits for every log.
     */
    private val country = userPreferences.country
    /**
     * Start of the day being written, taken from the daily's endTime; null until writeDailyLog
     * runs, and writeDriverStatus dereferences it with !!, so status rows may only be written from
     * inside writeDailyLog.
     */
    private var currentDay: DateTime? = null
    /**
     * Exclusive end of the day window, exactly one day after currentDay.
     */
    private var dayEnd: DateTime? = null
    private var inspectionSerializer: PdfInspXmlSerializer? = null
    /**
     * Falls back to ELD when there is no selected asset or it reports no mode; fixed for this
     * instance, so it decides the odometer format for every log and status row.
     */
    private val regulationMode: RegulationMode =
        VtApplication.getAppComponent(appContext).getSelectedAsset()?.getRegulationMode() ?: RegulationMode.ELD
    private var previousOdometer = 0.0  // Used in calculating AOBRD odometer
    private var lastHistoryKey = 0L   // Used in calculating AOBRD odometer

    /**
     * Stores the list reference and returns this so calls can be chained before serializeReport.
     */
    fun setDailyLogs(dailyLogList: List<PdfDriverTraqFragment.PdfDriverDailyLogsModel>): PdfDtXmlSerializer {
        this.dailyLogs = dailyLogList
        return this
    }

    /**
     * Optional; when never set, the report contains only the header and daily logs.
     */
    fun setInspectionSerializer(inspXmlSerializer: PdfInspXmlSerializer): PdfDtXmlSerializer {
        this.inspectionSerializer = inspXmlSerializer
        return this
    }

    /**
     * Serializes the model into XML
     */
    fun serializeReport(): String? {
        // Only IOException is caught: it is logged to logcat, CrashLogger and FirebaseCrash and
        // null is returned; runtime exceptions from the write methods propagate to the caller.
        return try {

            // setOutput must come before startDocument, and the same ENCODING is used again when
            // decoding the buffer, so the bytes written here are read back with the charset they
            // were encoded in.
            xmlSerializer.setOutput(outputBuffer, ENCODING)
            xmlSerializer.startDocument(ENCODING, false)

            // UNSET_TOKEN is null, so every element in the document is written without a
            // namespace.
            xmlSerializer.startTag(UNSET_TOKEN, "reports")
            writeHeader(accountToken)

            writeDailyLogs()

            // Inspection elements go inside the reports root after all daily logs, so they must be
            // written before endTag closes the root.
            inspectionSerializer?.writeTo(xmlSerializer, true)

            xmlSerializer.endTag(UNSET_TOKEN, "reports")
            xmlSerializer.endDocument()

            // Flushing pushes any characters still held by the serializer into the buffer; reading
            // the buffer first could return truncated XML.
            xmlSerializer.flush()
            outputBuffer.toString(ENCODING)

        } catch (e: IOException) {
            Log.e("PdfDTXmlSerializer", "Error serializing pdf logs.", e)
            CrashLogger.logException(e)
            FirebaseCrash.report(ReportException("PdfDTXmlSerializer: Error serializing pdf logs.", e))
            null
        } finally {
            FileUtils.closeQuietly(outputBuffer)
        }
    }

    /**
     * writes the form header
     */
    @Throws(IOException::class)
    private fun writeHeader(token: String) {

        XmlUtils.writeTextTag(xmlSerializer, "copyright", copyright, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "accountToken", token, UNSET_TOKEN)

        // add the logo as encoded text
        val logo = BitmapFactory.decodeResource(resources, R.drawable.ic_logo_large)
        // The decoded drawable is embedded as base64 text so the report carries its logo without a
        // separate file.
        val base64Logo = PdfSender.bitmapToBase64(logo, false)

        XmlUtils.writeTextTag(xmlSerializer, "logo", base64Logo, UNSET_TOKEN)
    }

    @Throws(IOException::class)
    private fun writeDailyLogs() {

        xmlSerializer.startTag(UNSET_TOKEN, "driverDailyLogs")

        // Logs are written in list order, each as one complete driverDailyLog element.
        for (log in dailyLogs) {
            writeDailyLog(log)
        }

        xmlSerializer.endTag(UNSET_TOKEN, "driverDailyLogs")
    }

    // <summary>
    // Generate the XML node for a daily log
    // </summary>
    @Throws(IOException::class)
    private fun writeDailyLog(log: PdfDriverTraqFragment.PdfDriverDailyLogsModel) {
        xmlSerializer.startTag(UNSET_TOKEN, "driverDailyLog")

        val daily = log.driverDaily
        currentDay = daily.endTime
        // Window is [endTime, endTime + 1 day); for example an endTime of midnight gives a window
        // covering that whole calendar day.
        dayEnd = currentDay!!.plusDays(1)
        val histories = log.historyList

        val odometerUnit = userPreferences.odometerUnits

        // Build odometerEvents string which stores pairs of sequential odometer values converted to specified unit,
        // one "start - end" pair per line (only the distance in AOBRD mode). Rounded to nearest whole unit.
        val odometerEvents = StringBuilder()
        // milesToday is summed from computeOdometerDistance per segment group, while the text
        // lines below come from each reading pair converted from kilometres and rounded
        // separately.
        val segments = DailyLogCalculator.INSTANCE.buildOdometerSegments(userSession, daily)
        var milesToday = 0L
        for (seg in segments) {
            milesToday += DailyLogCalculator.INSTANCE.computeOdometerDistance(seg.segments, odometerUnit)

            for (value in seg.segments) {
                // Math.round on a Double yields a Long; with kilometres preferred, the pair
                // [100.4, 250.6] becomes 100 and 251, written as "100 - 251" in ELD mode or as
                // "151" in AOBRD mode, with default-locale digit grouping such as "1,234".
                val odoValue1 = Math.round(DeviceSessionHelper.UnitConverter.convert(value[0], OdometerUnits.KILOMETERS, odometerUnit))
                val odoValue2 = Math.round(DeviceSessionHelper.UnitConverter.convert(value[1], OdometerUnits.KILOMETERS, odometerUnit))
                // The separator is added only between entries, so the text has no leading or
                // trailing newline and is empty when there are no segments.
                if (odometerEvents.isNotEmpty()) {
                    odometerEvents.append("\n")
                }
                if (regulationMode == RegulationMode.AOBRD) {
                    odometerEvents.append(String.format(Locale.getDefault(), "%,d", odoValue2 - odoValue1))
                } else {
                    odometerEvents.append(String.format(Locale.getDefault(), "%,d - %,d", odoValue1, odoValue2))
                }
            }
        }

        var trailer = equipmentUtil.getSessionAsset(userSession)
        var trailerNumber = trailer.vin
        // When the vin starts with AssetRepository.emptyValue, only its first character is
        // dropped.
        trailerNumber = if (trailerNumber.startsWith(AssetRepository.emptyValue)) trailerNumber.substring(1) else trailer.vin
        // The number is blanked when the session asset equals AssetRepository.trailerNone.
        trailerNumber = if (trailer != AssetRepository.trailerNone) trailerNumber else ""

        var locationBegin = ""
        var locationEnd = ""

        // From and to come from the first and last history entries; a null location or an empty
        // history list leaves them as empty strings.
        if (histories.isNotEmpty()) {
            locationBegin = histories[0].location ?: ""
            locationEnd = histories[histories.size - 1].location ?: ""
        }

        // These optional tags are omitted entirely when the value is null, whereas the tags
        // written unconditionally below appear even when empty.
        if (daily.signatureName != null) {
            XmlUtils.writeTextTag(xmlSerializer, "carrier", daily.signatureName, UNSET_TOKEN)
        }

        if (daily.carrierName != null) {
            XmlUtils.writeTextTag(xmlSerializer, "carrierDotNumber", daily.carrierName, UNSET_TOKEN)
        }

        XmlUtils.writeTextTag(xmlSerializer, "chart", log.chart, UNSET_TOKEN)

        if (daily.originator != null) {
            XmlUtils.writeTextTag(xmlSerializer, "coDriverName", daily.originator, UNSET_TOKEN)
        }

        XmlUtils.writeTextTag(xmlSerializer, "cycle", daily.resolveCycle(country).name, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "dateTime", daily.localDate.toString(), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "driverDailyId", daily.updatedMillis.toString(), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "driverEmail", daily.driverName, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "driverName", daily.ruleSet, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "driverSignature", userPreferences.eldVersion, UNSET_TOKEN)
        // An empty exceptions list produces an empty tag rather than no tag.
        val exceptions = daily.exceptions.joinToString(", ") { e -> e.summary }
        XmlUtils.writeTextTag(xmlSerializer, "exceptions", exceptions, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "startEndOdometer", odometerEvents.toString(), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "milesToday", String.format(Locale.getDefault(), "%,d %s", milesToday, odometerUnit.label), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "odometerUnit", odometerUnit.label, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "imeNo", trailerNumber, UNSET_TOKEN)
        // Both trailerId and trailersUsed are filled from the same notes list.
        XmlUtils.writeTextTag(xmlSerializer, "trailerId", TextUtils.join(", ", daily.notes), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "trailersUsed", TextUtils.join(", ", daily.notes), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "truckId", daily.remarks, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "trucksUsed", TextUtils.join(", ", daily.remarkList), UNSET_TOKEN)

        if (daily.labelText != null) {
            XmlUtils.writeTextTag(xmlSerializer, "homeAddress", daily.labelText, UNSET_TOKEN)
        }

        if (daily.restartCycle != null) {
            XmlUtils.writeTextTag(xmlSerializer, "mainAddress", daily.restartCycle, UNSET_TOKEN)
        }

        if (daily.vehicleId != null) {
            XmlUtils.writeTextTag(xmlSerializer, "manifest", daily.vehicleId, UNSET_TOKEN)
        }

        if (daily.endLocation != null) {
            XmlUtils.writeTextTag(xmlSerializer, "shipper", daily.endLocation, UNSET_TOKEN)
        }

        XmlUtils.writeTextTag(xmlSerializer, "from", locationBegin, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "to", locationEnd, UNSET_TOKEN)
        // For example a start at 06:30:00 is written as "063000".
        XmlUtils.writeTextTag(xmlSerializer, "startHourOfDay", daily.startTime.toString("HHmmss"), UNSET_TOKEN)

        // Resetting here keeps AOBRD distances of one log from being computed against the last
        // reading of the previous log.
        previousOdometer = 0.0
        lastHistoryKey = -1
        for (i in histories.indices) {
            val history = histories[i]
            // AOBRD records that are not Active are left out, while ELD records of any status are
            // written.
            if (history.regulationMode == RegulationMode.AOBRD && history.recordStatus != RecordStatus.Active) continue

            // Skip a Driving event that started before this day when it is directly followed by an Inter or InterRP event.
            if (history.eventTime.isBefore(currentDay)
                && history.eventType == EventType.Driving
                && i + 1 < histories.size
                && (histories[i + 1].eventType == EventType.Inter || histories[i + 1].eventType == EventType.InterRP)) continue

            // Each written status row may be followed by an extra cycle-reset row; see
            // writeDriverStatus.
            writeDriverStatus(history, daily)
        }

        val coDrivers = DailyLogManager.getHosStrings(userSession, daily)
        val vini = DailyLogManager.getVins(userSession, daily)

        // Build engineTime string which stores pairs of sequential engine hours converted to hours,
        // one "start - end" pair per line. Rounded to nearest tenth.
        val engineHoursEvents = StringBuilder()
        val engineSegments = DailyLogCalculator.INSTANCE.buildEngineHoursSegments(userSession, daily)
        for (seg in engineSegments) {
            // Engine time is converted from seconds to hours, e.g. 45,000 seconds gives 12.5, so a
            // segment is written as "12.5 - 14.0".
            val engineValue1 = seg[0].standardSeconds / 3600.0
            val engineValue2 = seg[1].standardSeconds / 3600.0
            if (engineHoursEvents.isNotEmpty()) {
                engineHoursEvents.append("\n")
            }
            engineHoursEvents.append(String.format(Locale.getDefault(), "%,.1f - %,.1f", engineValue1, engineValue2))
        }

        // Only the last history entry supplies the diagnostic and malfunction flags; with no
        // entries both are written as false.
        val hos = if (histories.isNotEmpty()) histories[histories.size - 1] else null
        val hasUnidentified = driverDailyUtil.hasDiagUnidentified(daily)
        val eldId = acctPropUtils.eldIdentifier
        val provider = acctPropUtils.eldProvider
        XmlUtils.writeTextTag(xmlSerializer, "modeEldOrAobrd", regulationMode.name, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "coDriverId", TextUtils.join(", ", coDrivers), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "currentLocation", DeviceSessionHelper.UnitConverter.getCurrentLocation(), UNSET_TOKEN)
        XmlUtils.writeBooleanTag(xmlSerializer, "dataDiagnosticIndicators", hos != null && hos.isDataDiagnosticIndicator, UNSET_TOKEN)
        // dateCertified and timeZoneOffset use the current time when the report is built, not the
        // log's date; the "ZZ" pattern gives an offset such as "-05:00".
        XmlUtils.writeTextTag(xmlSerializer, "dateCertified", DateTime.now().toString(), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "driverId", daily.signature, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "driverLicenseNumber", userPreferences.cdlNumber, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "driverLicenseState", userPreferences.cdlIssuingState, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "eldId", eldId, UNSET_TOKEN)
        XmlUtils.writeBooleanTag(xmlSerializer, "eldMalfunctionIndicators", hos != null && hos.isMalfunctionIndicator, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "eldManufacturer", provider, UNSET_TOKEN)
        XmlUtils.writeBooleanTag(xmlSerializer, "exemptDriverStatus", userPreferences.isExemptDriver, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "startEndEngineHours", engineHoursEvents.toString(), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "timeZone", userPreferences.timeZone.toString(), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "timeZoneOffset", DateTime.now().toString("ZZ"), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "truckTractorVin", TextUtils.join(", ", vini), UNSET_TOKEN)
        XmlUtils.writeBooleanTag(xmlSerializer, "unidentifiedDriverRecords", hasUnidentified, UNSET_TOKEN)

        // Calculate totals to populate totals section
        val limits = createDailyLimits(daily)
        // The totals come from the session's HOS algorithm through DailyLimits, not from the
        // histories iterated above.
        XmlUtils.writeTextTag(xmlSerializer, "shiftTime", TimeUtils.INSTANCE.formatHoursMinutesSeconds(limits.shiftDuration), UNSET_TOKEN)
        xmlSerializer.startTag(UNSET_TOKEN, "recap")
        XmlUtils.writeTextTag(xmlSerializer, "A", TimeUtils.INSTANCE.formatHoursMinutesSeconds(limits.driveDuration), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "B", TimeUtils.INSTANCE.formatHoursMinutesSeconds(limits.cycleDuration), UNSET_TOKEN)
        // Recap C is always written empty.
        XmlUtils.writeTextTag(xmlSerializer, "C", "", UNSET_TOKEN)
        xmlSerializer.endTag(UNSET_TOKEN, "recap")

        xmlSerializer.endTag(UNSET_TOKEN, "driverDailyLog")
    }

    @Throws(IOException::class)
    private fun writeDriverStatus(hos: IDriverHos, daily: IDriverDaily) {
        xmlSerializer.startTag(UNSET_TOKEN, "driverstatus")
        // The event is clipped to the day window: an event from 22:00 the previous day until 02:00
        // gets begin 00:00 and end 02:00, so its duration prints as "02h 00m".
        val begin = TimeUtils.INSTANCE.laterOf(currentDay!!, hos.eventTime)
        val end = TimeUtils.INSTANCE.earlierOf(dayEnd!!, hos.endTimestamp)
        // Duration of the event within the current day, empty when the event has no duration
        val durationStr = if (hos.remainingDuty.isEqual(Duration.ZERO)) "" else durationFormatter.print(Duration(begin, end).toPeriod())

        // When set, engine hours and odometer are blanked for this row; events whose type code is
        // 6 never set it.
        val isDiagnosed = hos.isInViolation && hos.eventType.type != 6
        // Converts the stored reading from kilometres into the user's preferred odometer unit.
        val odoKilometers = DeviceSessionHelper.UnitConverter.convert(hos.odometer, OdometerUnits.KILOMETERS, userPreferences.odometerUnits)
        // The vehicleId acts as the key for AOBRD distance tracking; a change of key, or a null
        // key, restarts the tracking.
        val histKey = hos.vehicleId
        var odometer: Double
        // Trace with one key and converted readings 1000, 1000, 1030: the first gives 0 because
        // there is no previous reading and stores 1000, the second equals the previous reading and
        // is written as 1000 itself, and the third gives 30 and stores 1030; a raw reading of 0 is
        // written as is.
        if (regulationMode == RegulationMode.AOBRD) {
            if (histKey == null) {
                lastHistoryKey = -1
                previousOdometer = 0.0
            } else if (histKey != lastHistoryKey) {
                lastHistoryKey = histKey
                previousOdometer = 0.0
            }
            odometer = if (odoKilometers == previousOdometer || hos.odometer == 0.0) {
                odoKilometers
            } else {
                val distance = if (previousOdometer == 0.0) 0.0 else odoKilometers - previousOdometer
                previousOdometer = odoKilometers
                distance
            }
        } else {
            odometer = odoKilometers
        }
        // Engine hours are printed with "%.0f", which rounds half up, so 12.5 hours is written as
        // "13".
        val hours = hos.engineHours.standardSeconds / 3600.0

        XmlUtils.writeBooleanTag(xmlSerializer, "driverEdited", hos.isEdited, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "duration", durationStr, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "engineHours", if (isDiagnosed) "" else String.format(Locale.getDefault(), "%.0f", hours), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "location", hos.location, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "note", hos.note, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "odometer", if (isDiagnosed) "" else String.format(Locale.getDefault(), "%.0f", odometer), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "origin", hos.recordOrigin.name, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "recordStatus", hos.recordStatus.label, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "regulationMode", hos.regulationMode.name, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "status", hos.eventType.label, UNSET_TOKEN)
        // time shows the clipped begin, so an event carried over from the previous day shows the
        // day start, while timestamp keeps the event's real start.
        XmlUtils.writeTextTag(xmlSerializer, "time", TimeUtils.INSTANCE.formatTime(begin, useLocalTime), UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "timestamp", hos.eventTime.toString(), UNSET_TOKEN)
        xmlSerializer.endTag(UNSET_TOKEN, "driverstatus")

        // If the cycle reset falls within the current day, add it
        val cycleReset = hos.getCalc().endTime
        // Interval.contains includes the start and excludes the end, so a reset exactly at dayEnd
        // is left for the next day's log.
        if (cycleReset != null && Interval(currentDay, dayEnd).contains(cycleReset)) {
            writeCycleReset(hos, daily)
        }
    }

    @Throws(IOException::class)
    private fun writeCycleReset(hos: IDriverHos, daily: IDriverDaily) {
        // Writes a synthetic status row with only time, duration, edited flag, status, location
        // and note; it has no odometer, engine hours or timestamp tags.
        val cal = hos.getCalc()
        val time = cal.endTime
        val eventTimeStr = TimeUtils.INSTANCE.formatTime(time, useLocalTime)
        // The status text is "USED" when the event's legacy flag is set, otherwise "NOT USED".
        val cycleActive = if (hos.isLegacyFlag) "USED" else "NOT USED"
        // standardHours truncates to whole hours, so a 34-hour reset limit is written as duration
        // "34", and the note becomes "34 " followed by the dl_cycle_text string.
        val cycleResetStr = daily.getDriveLimits(country).getCycleResetLimit(daily).standardHours
        val logMessage = cycleResetStr.toString() + " " + resources.getString(R.string.dl_cycle_text)

        xmlSerializer.startTag(UNSET_TOKEN, "driverstatus")
        XmlUtils.writeTextTag(xmlSerializer, "time", eventTimeStr, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "duration", cycleResetStr.toString(), UNSET_TOKEN)
        XmlUtils.writeBooleanTag(xmlSerializer, "driverEdited", false, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "status", cycleActive, UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "location", "", UNSET_TOKEN)
        XmlUtils.writeTextTag(xmlSerializer, "note", logMessage, UNSET_TOKEN)
        xmlSerializer.endTag(UNSET_TOKEN, "driverstatus")
    }

    private fun createDailyLimits(daily: IDriverDaily): DailyLimits {
        // Uses daily.endTime, the same day start that writeDailyLog assigns to currentDay, so the
        // totals cover the same window as the status rows.
        return DailyLimits(daily.endTime)
    }

    /**
     * All three durations are computed eagerly in init from the session's current HOS algorithm.
     * Shift time covers the day window, and the other two are taken at the day's end; recap A
     * receives cycleUsedHours and recap B receives cycleLeftHours.
     */
    private inner class DailyLimits(currentDay: DateTime) {
        val shiftDuration: Duration
        val driveDuration: Duration
        val cycleDuration: Duration

        init {
            val hosAlgorithm = userSession.getHosAlgorithm()
            shiftDuration = HosDurations.INSTANCE.totalDutyAndDriveTime(hosAlgorithm, currentDay, currentDay.plusDays(1))
            driveDuration = HosDurations.INSTANCE.cycleUsedHours(hosAlgorithm, currentDay.plusDays(1))
            cycleDuration = HosDurations.INSTANCE.cycleLeftHours(hosAlgorithm, currentDay.plusDays(1))
        }
    }

    companion object {
        private val UNSET_TOKEN: String? = null
        /**
         * Used both for the serializer output and for decoding the buffer back into a string.
         */
        private val ENCODING = "ISO-8859-1"
    }

}
