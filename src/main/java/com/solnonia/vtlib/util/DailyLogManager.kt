/*
 * Builds, refreshes and saves a driver's per-day log records from session preferences, account
 * properties and assets. It also emails chosen logs, either through a server-side dialog or as
 * attached PDFs. Every write path ends in saveDaily, which stamps the record, marks it DIRTY and
 * writes it through DriverDailyAdapter. Only when the write reports a change does saveDaily notify
 * the session's HOS update manager and request an incremental sync. The companion object holds
 * stateless checks over one day's HOS history, always taken as the ELD-mode interval from the
 * daily's endTime to one day later. isCompliantBefore combines hasEditedHosInDay and
 * hasDrivingActivity to scan the earlier days of the current cycle.
 */
package com.solnonia.vtlib.util

import com.solnonia.vtlib.util.FileUtils.getDotFileName
import com.solnonia.vtlib.util.FileUtils.getFileUri
import com.solnonia.vtlib.util.FileUtils.getStorageDir
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.solnonia.drivertraq.certify.VehiclesUsedUtil
import com.solnonia.enummap.HosExceptionRules
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHos
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.HosException
import com.solnonia.model.impl.ModelChanges
import com.solnonia.model.impl.RecordStatus
import com.solnonia.model.impl.RegulationMode
import com.solnonia.model.impl.RestState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.activities.SendEmailActivityDialog
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.form.pdf.PdfSender
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.DriverDaily
import com.solnonia.vtlib.model.impl.EmailSender
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter
import com.solnonia.vtlib.provider.adapters.MalfunctionTable
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.sync2.SyncObjectType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.EnumSet
import java.util.LinkedHashSet
import java.util.TreeSet

/**
 * Keeps no mutable state of its own beyond the injected helpers, so each call reads preferences,
 * account properties and assets fresh at the time it runs.
 */
class DailyLogManager(
    context: Context,
    private val acctPropUtil: HosAccountProperties,
    private val emailUtil: EmailUtils,
    private val equipmentUtil: AssetRepository,
    private val pdfUtil: PdfSender,
    private val userUtils: UserPermissions,
    private val syncHelper: SyncRequestManager,
    private val eldMalfunctionDbHelper: MalfunctionTable,
    private val dailyDbHelper: DriverDailyAdapter
) {

    private val TAG = DailyLogManager::class.java.simpleName

    /**
     * The application context is kept rather than the given one so the manager does not hold on to
     * an Activity; it is used for strings, toasts and starting the email activity.
     */
    private val appContext = context.applicationContext

    /**
     * Builds a new DriverDaily in memory and returns it unsaved. The caller must save it. Unlike
     * updateTodaysDaily, it stores filtered exceptions, sets signature and sets isComplete from
     * the co-driver asset.
     */
    fun createDaily(userSession: IUserSession, date: LocalDate): IDriverDaily {
        val userPrefs = userSession.preferenceUtil

        val daily = DriverDaily()
        daily.trailer = Build.VERSION.RELEASE
        daily.startLocation = AppUtil.instance.getVersionName(appContext)
        daily.carrier = acctPropUtil.carrier
        daily.vehicleId = acctPropUtil.carrierUsDotNumber
        daily.coDriver = acctPropUtil.mainOfficePhone
        daily.driverName = acctPropUtil.mainOfficeAddress
        daily.cargo = userPrefs.cargo
        daily.isCertified = false

        // The other drivers' names go into signature only for today or a later date. Creating an
        // earlier day's log leaves signature unset, while today's log with two other sessions gets
        // their names joined as "A; B".
        if (!date.isBefore(LocalDate.now())) {
            daily.signature = getOtherDriverNames(userSession, userSession.otherSessions)
        }

        daily.homeCycle = userPrefs.secondaryCycle
        daily.setRestartCycle(userPrefs.currentCycle)
        daily.carrierName = userSession.sessionId
        daily.remark = userUtils.getUserName(userPrefs.refreshMillis)
        // getFilteredExceptions copies the preference set and removes three exceptions, so the
        // preferences themselves are left unchanged.
        daily.exceptions = getFilteredExceptions(userPrefs)
        daily.timeZone = userPrefs.timeZone
        daily.location = userPrefs.homeTerminalAddress
        daily.logDate = date
        daily.restState = RestState.DIRTY
        daily.place = userPrefs.companyName
        daily.labelText = userPrefs.companyAddress
        daily.startTime = userPrefs.startTime

        // The session asset is used without a null check, so getSessionAsset must return an asset
        // here. Its description is added to legacyNotes only if not already present, and the
        // favorites list replaces notes outright.
        val asset = equipmentUtil.getSessionAsset(userSession)
        daily.legacyNotes = VehiclesUsedUtil.addFirstUnique(daily.legacyNotes, asset.description)
        daily.notes = equipmentUtil.getAssetsByIds(userPrefs.favoriteIds).map { it.description }
        equipmentUtil.getCoDriverAsset(userSession)?.let {
            daily.remarkList = VehiclesUsedUtil.addFirstUnique(daily.remarkList, it.description)
            daily.isComplete = it.isActive
        }

        daily.userServerId = userPrefs.refreshMillis
        daily.userName = userPrefs.serverUrl

        return daily
    }

    /**
     * Every save overwrites trailer and startLocation with the OS release and app version name, so
     * those fields always reflect the build that last wrote the record.
     */
    fun saveDaily(userSession: IUserSession, daily: IDriverDaily) {
        daily.trailer = Build.VERSION.RELEASE
        daily.startLocation = AppUtil.instance.getVersionName(appContext)
        daily.restState = RestState.DIRTY
        // When update2 returns 0, nothing is sent to the HOS update manager and no sync is
        // requested.
        if (dailyDbHelper.update2(daily) != 0) {
            val builder = ModelChanges.Builder<IDriverDaily>()
            builder.addUpdated(daily)
            userSession.hosAlgUpdateManager.onDailyChanged(builder.build())
            // An IllegalArgumentException from the sync request is logged and swallowed, so the
            // local update still stands when no account is logged in.
            try {
                syncHelper.requestDriverDailySync(RequestType.INCREMENTAL_SYNC, userSession)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "Error updating daily because there is no logged in account", e)
            }
        }
    }

    /**
     * Takes today's date from LocalDate.now() in the device zone, not from hosAlg.getLocalDate as
     * the other refresh paths do. It copies hosExceptions unfiltered and leaves signature and
     * isComplete untouched.
     */
    fun updateTodaysDaily(userSession: IUserSession) {
        val userPrefs = userSession.preferenceUtil
        val hosAlg = userSession.hosAlgUpdateManager.hosAlgorithm

        val daily = hosAlg.getDailyForDate(LocalDate.now())
        daily.cargo = userPrefs.cargo
        daily.carrier = acctPropUtil.carrier
        daily.vehicleId = acctPropUtil.carrierUsDotNumber
        daily.coDriver = acctPropUtil.mainOfficePhone
        daily.driverName = acctPropUtil.mainOfficeAddress
        daily.homeCycle = userPrefs.secondaryCycle
        daily.setRestartCycle(userPrefs.currentCycle)
        daily.setRemark(userUtils.getUserName(userPrefs.refreshMillis))
        daily.carrierName = userSession.sessionId
        daily.exceptions = userPrefs.hosExceptions
        daily.setLocation(userPrefs.homeTerminalAddress)
        daily.timeZone = userPrefs.timeZone
        daily.place = userPrefs.companyName
        daily.labelText = userPrefs.companyAddress
        daily.startTime = userPrefs.startTime

        val asset = equipmentUtil.getSessionAsset(userSession)
        daily.legacyNotes = VehiclesUsedUtil.addFirstUnique(daily.legacyNotes, asset.description)
        daily.notes = equipmentUtil.getAssetsByIds(userPrefs.favoriteIds).map { it.description }
        equipmentUtil.getCoDriverAsset(userSession)?.let {
            daily.remarkList = VehiclesUsedUtil.addFirstUnique(daily.remarkList, it.description)
        }

        saveDaily(userSession, daily)
    }

    /**
     * For each session, names already in originator (split on "; ") are merged with the names of
     * the other sessions in a LinkedHashSet, which keeps first-seen order and drops duplicates.
     * The result is written to signature. Example: originator "A; B" with other sessions B and C
     * yields "A; B; C".
     */
    fun updateDailiesForSessions(userSessions: Set<IUserSession>) {
        userSessions.forEach { s ->
            val hosAlg = s.hosAlgorithm
            val daily = hosAlg.getDailyForDate(hosAlg.getLocalDate(DateTime.now()))
            val names = LinkedHashSet<String>()
            daily.originator?.let { names.addAll(TextUtils.split(it, "; ")) }
            s.otherSessions.filter { it != s }.forEach { names.add(userUtils.getUserName(it.preferenceUtil.refreshMillis)) }
            daily.signature = TextUtils.join("; ", names)
            saveDaily(s, daily)
        }
    }

    /**
     * The given session is excluded by equality; an empty set, or one holding only that session,
     * yields an empty string.
     */
    fun getOtherDriverNames(userSession: IUserSession, userSessions: Set<IUserSession>): String {
        return userSessions
            .filter { userSession != it }
            .map { userUtils.getUserName(it.preferenceUtil.refreshMillis) }
            .joinToString(separator = "; ")
    }

    /**
     * Refreshes only the asset-derived fields of the current day and saves, leaving preference-
     * and account-derived fields as they were.
     */
    fun refreshDaily(userSession: IUserSession) {
        val hosAlg = userSession.hosAlgorithm
        val daily = hosAlg.getDailyForDate(hosAlg.getLocalDate(DateTime.now()))

        val asset = equipmentUtil.getSessionAsset(userSession)
        daily.legacyNotes = VehiclesUsedUtil.addFirstUnique(daily.legacyNotes, asset.description)
        val favoriteIds = userSession.preferenceUtil.favoriteIds
        val favoriteAssets = equipmentUtil.getAssetsByIds(favoriteIds)
        daily.notes = favoriteAssets.map { it.description }

        equipmentUtil.getCoDriverAsset(userSession)?.let { coDriver ->
            daily.remarkList = VehiclesUsedUtil.addFirstUnique(daily.remarkList, coDriver.description)
            daily.isComplete = coDriver.isActive
        }

        saveDaily(userSession, daily)
    }

    /**
     * Sorts the caller's list in place, so it must be mutable and its elements comparable.
     * Afterwards, the first and last entries give the subject's date range.
     */
    fun emailDailyLogs(userPrefs: IUserPreferenceUtil, logsToEmail: List<IDriverDaily>) {
        Collections.sort(logsToEmail)

        when (userPrefs.emailSender) {
            // The server path passes the recipient string and each daily's createdMillis to
            // SendEmailActivityDialog. FLAG_ACTIVITY_NEW_TASK is required because the start comes
            // from an application context rather than an Activity.
            EmailSender.SERVER -> {
                val emailIntent = Intent(appContext, SendEmailActivityDialog::class.java)
                emailIntent.putExtra("EXTRA_EMAIL_SEND_TO", userPrefs.defaultSignature)

                var dailyIds: MutableList<Long> = logsToEmail.mapTo(ArrayList<Long>(), { input -> input.createdMillis })
                emailIntent.putExtra("EXTRA_DRIVER_DAILY_IDS", dailyIds.toLongArray())

                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(emailIntent)
            }
            else -> {

                val body = StringBuilder("Driver's Daily Logs <br/> <br/>")
                val pdfUris = ArrayList<Uri>()

                // On API levels below 19, a log with a non-empty startLocation token is linked in
                // the body instead of attached. Otherwise its PDF is attached if the file exists.
                // If neither applies, a toast is shown and the method returns, so no email is sent
                // for any of the logs.
                logsToEmail.forEach { daily ->
                    val token = daily.startLocation
                    val buildPdfUris = buildPdfUris(daily)
                    if (Build.VERSION.SDK_INT < 19 && token != null && !token.isEmpty()) {
                        body.append("View Log for ")
                            .append(daily.logDate.toString())
                            .append("<br/>")
                            .append(pdfUtil.url).append("?pdfToken=")
                            .append(token).append("<br/> <br/>")
                    } else if (buildPdfUris.size > 0) {
                        pdfUris.addAll(buildPdfUris)
                    } else {
                        Toast.makeText(
                            appContext, String.format(appContext.getString(R.string.error_no_pdf_found_for_certified_log),
                                daily.logDate.toString()), Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                }

                // buildEmailSubject reads list[0], so an empty logsToEmail throws here on this
                // path, while the server path would start the dialog with an empty id array.
                val subject = buildEmailSubject(userPrefs, logsToEmail)
                // Recipients are split on commas and trailing empty entries are dropped, so "a,b,"
                // gives two addresses. userPrefs.serverUrl is passed as the second address array.
                val to = userPrefs.defaultSignature.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val senders = EmailUtils.emailMimeType
                emailUtil.sendEmail(to, arrayOf(userPrefs.serverUrl), subject, body.toString(), senders, pdfUris)
            }
        }
    }

    /**
     * Fills the placeholders of the subject resource. dateFrom and dateTo come from the first and
     * last entries, which are the earliest and latest log dates once the caller has sorted the
     * list, both printed as MM-dd-yyyy.
     */
    private fun buildEmailSubject(util: IUserPreferenceUtil, list: List<IDriverDaily>): String {

        val dateFormat = DateTimeFormat.forPattern("MM-dd-yyyy")

        return appContext.resources.getString(R.string.dl_email_subject)
            .replace("{appName}", appContext.resources.getString(R.string.app_name), false)
            .replace("{driverName}", userUtils.getUserName(util.refreshMillis), false)
            .replace("{dateFrom}", dateFormat.print(list[0].logDate), false)
            .replace("{dateTo}", dateFormat.print(list[list.size - 1].logDate), false)
    }

    /**
     * Acts only when the primary daily isComplete. It copies vehicleId and endLocation into the
     * co-driver's daily for the same logDate and into the co-driver's language and phoneExtension
     * preferences. saveDaily already requests a driver-daily sync, and the account sync requests
     * that follow cover both the daily and the changed preferences.
     */
    fun shareShippingInfo(coDriver: IUserSession, primaryDaily: IDriverDaily) {
        if (primaryDaily.isComplete) {
            val shippingNumber = primaryDaily.vehicleId
            val shippingName = primaryDaily.endLocation

            val driverDaily = coDriver.hosAlgorithm.getDailyForDate(primaryDaily.logDate)
            driverDaily.place = shippingNumber
            driverDaily.labelText = shippingName

            saveDaily(coDriver, driverDaily)

            val userPrefs = coDriver.preferenceUtil
            userPrefs.language = shippingNumber
            userPrefs.phoneExtension = shippingName

            coDriver.account.run {
                syncHelper.requestAccountSync(this, SyncObjectType.DRIVER_DAILY, RequestType.INCREMENTAL_SYNC)
                syncHelper.requestAccountSync(this, SyncObjectType.USER_PREFERENCE, RequestType.INCREMENTAL_SYNC)
            }
        }
    }

    /**
     * With no vehicle asset for the daily, this returns false without querying. Otherwise it looks
     * for DiagUnidentified malfunction events between endTime and one day later, keyed by the
     * vehicle's createdMillis.
     */
    fun hasDiagUnidentified(daily: IDriverDaily): Boolean {
        val vehicle = equipmentUtil.getVehicleAsset(daily)

        val eldMalfunctions = vehicle?.let {
            val dayStart = daily.endTime
            val nextDayStart = dayStart.plusDays(1)
            eldMalfunctionDbHelper.listByTypeAndRange(
                EventType.DiagUnidentified,
                dayStart,
                nextDayStart,
                it.createdMillis
            )
        } ?: emptyList()

        return eldMalfunctions.isNotEmpty()
    }

    companion object DailyUtils {

        /**
         * Checks only whether the PDF file exists in local storage; it does not look at the
         * certified state.
         */
        fun hasPdf(daily: IDriverDaily): Boolean = DailyUtils.buildPdfUris(daily).size > 0

        private fun getFilteredExceptions(util: IUserPreferenceUtil): EnumSet<HosException> {
            val userExceptions = EnumSet.copyOf(util.hosExceptions)
            userExceptions.remove(HosException.AdverseDrivingConditions)
            userExceptions.remove(HosException.EmergencyConditions)
            userExceptions.remove(HosException.DrivingWindow16Hour)

            return userExceptions
        }

        /**
         * The returned list holds at most one Uri: the file named by getDotFileName in the storage
         * directory, added only when that file exists.
         */
        private fun buildPdfUris(daily: IDriverDaily): ArrayList<Uri> {
            val app = VtApplication.instance

            return ArrayList<Uri>().apply {
                val pdfFile = File(getStorageDir(app), getDotFileName(daily))

                if (pdfFile.exists()) add(getFileUri(app, pdfFile))
            }
        }

        /**
         * startDaysIndex counts the days from the cycle start (today minus cycleDays) to the
         * selected date. Each earlier day back to the cycle start is checked. Example: with
         * cycleDays 8 and today selected, the index is 8 and the previous 8 days are examined. A
         * selected date at or before the cycle start gives an index of 0 or less and returns true
         * unchecked.
         */
        fun isCompliantBefore(userSession: IUserSession, currentDateSelected: LocalDate): Boolean {
            val hosAlg = userSession.hosAlgorithm

            val cycleSize = hosAlg.getDailyAt(DateTime.now()).getDriveLimits(hosAlg.country).cycleDays
            val cycleDays = cycleSize.days
            val startDaysIndex = Days.daysBetween(
                hosAlg.getLocalDate(DateTime.now()).minusDays(cycleDays),
                currentDateSelected
            ).days

            if (startDaysIndex >= 1) {
                for (i in 1..startDaysIndex) {
                    val prevDaily = hosAlg.getDailyForDate(currentDateSelected.minusDays(i))
                    // A day fails only when it is either not off duty or has an edited record, and
                    // it also has active driving-type activity.
                    if (!prevDaily.isOffDuty || this.hasEditedHosInDay(hosAlg, prevDaily)) {
                        if (this.hasDrivingActivity(hosAlg.hosList, prevDaily)) {
                            return false
                        }
                    }
                }
            }

            return true
        }

        /**
         * Only Active records count, and only Driving, OnDuty and YardMoves events; any other
         * event type leaves the day free of driving activity.
         */
        fun hasDrivingActivity(historyList: List<IDriverHos>, daily: IDriverDaily): Boolean {
            val dayStart = daily.endTime
            val nextDayStart = dayStart.plusDays(1)

            return HosHistoryUtils.instance.getHistoryInInterval(historyList, dayStart, nextDayStart, RegulationMode.ELD)
                .filter { it.recordStatus == RecordStatus.Active }
                .map { it.eventType }
                .any {
                    it == EventType.Driving
                            || it == EventType.OnDuty
                            || it == EventType.YardMoves
                }
        }

        /**
         * Records the interval query returns with an eventTime before dayStart are skipped. The
         * notes of the rest are gathered in record order, with duplicates kept once.
         */
        fun getHosStrings(userSession: IUserSession, daily: IDriverDaily): Set<String> {
            val result = LinkedHashSet<String>()

            val hosAlg = userSession.hosAlgorithm
            val dayStart = daily.endTime
            val nextDayStart = dayStart.plusDays(1)
            val history = HosHistoryUtils.instance.getHistoryInInterval(
                hosAlg.hosList,
                dayStart,
                nextDayStart,
                RegulationMode.ELD
            )
            history.filter { !it.eventTime.isBefore(dayStart) }
                .mapNotNull { it.notes }
                .forEach { result.addAll(it) }

            return result
        }

        /**
         * Empty or null vehicle names are dropped, and the TreeSet sorts and deduplicates the
         * rest. A name with the prefix and the same name without it therefore collapse into one
         * entry.
         */
        fun getVins(userSession: IUserSession, daily: IDriverDaily): Set<String> {
            val dayStart = daily.endTime
            val nextDayStart = dayStart.plusDays(1)
            val history = HosHistoryUtils.instance.getHistoryInInterval(
                userSession.hosAlgorithm.hosList,
                dayStart,
                nextDayStart,
                RegulationMode.ELD
            )

            val vinPrefix = AssetRepository.vinPrefix()

            // drop the one-character prefix from prefixed VINs
            return history.map { it.vehicleName }
                .filter { s -> !TextUtils.isEmpty(s) }
                .map { s -> if (s.startsWith(vinPrefix)) s.substring(1) else s }
                .toCollection(TreeSet<String>())
        }

        /**
         * Scans hosList from the day index of the day's start to that of the next day's start,
         * inclusive, so both indices must be valid positions in hosList. A record matches only if
         * it is edited, Active, ends after the daily's startDateTime and has an eventTime on the
         * start date.
         */
        fun hasEditedHosInDay(hosAlg: IHosAlgorithm, daily: IDriverDaily): Boolean {
            val startDateTime = daily.endTime
            val stopDateTime = startDateTime.plusDays(1)
            val dailyStartIndex = hosAlg.getDayIndex(startDateTime)
            val dailyStopIndex = hosAlg.getDayIndex(stopDateTime)

            for (i in dailyStartIndex..dailyStopIndex) {
                val hos = hosAlg.hosList[i]
                val isEditOfActive = hos.isEdited && hos.recordStatus == RecordStatus.Active
                val hosBelongsToDay = hos.eventTime.toLocalDate().isEqual(startDateTime.toLocalDate())

                if (isEditOfActive && hos.endTime.isAfter(daily.startDateTime) && hosBelongsToDay) {
                    return true
                }
            }

            return false
        }

        /**
         * The USA check comes first, so a USA day gets 8 even with an oil well service permit.
         * Elsewhere the permit gives 24 and any other day gets 14.
         */
        fun getMaxDailyHours(todaysDaily: IDriverDaily, country: Country): Int = when {
            country == Country.USA -> 8
            HosExceptionRules.INSTANCE.hasCanOilWellServicePermit(todaysDaily) -> 24
            else -> 14
        }

        // The names the log screens use for the rules above.

        /** A certified day is to be certified again once one of its records is edited (hasEditedHosInDay). */
        fun isCertifiable(hosAlg: IHosAlgorithm, daily: IDriverDaily): Boolean = hasEditedHosInDay(hosAlg, daily)

        fun isDailyCertifiable(hosAlg: IHosAlgorithm, daily: IDriverDaily): Boolean = isCertifiable(hosAlg, daily)

        /** A day with driving activity that nobody certified yet (isOffDuty holds the certified flag). */
        fun isUncertified(historyList: List<IDriverHos>, daily: IDriverDaily): Boolean =
            !daily.isOffDuty && hasDrivingActivity(historyList, daily)

        /** Days of logs the screens keep at hand (getMaxDailyHours: 8 in the USA, else 14 or 24). */
        fun getMaxDays(todaysDaily: IDriverDaily, country: Country): Int = getMaxDailyHours(todaysDaily, country)

        /**
         * Returns exactly what getMaxDailyHours returns for the same day and country.
         */
        fun getCycleDays(todaysDaily: IDriverDaily, country: Country): Int = getMaxDailyHours(todaysDaily, country)

        fun getLogDayCount(todaysDaily: IDriverDaily, country: Country): Int = getMaxDailyHours(todaysDaily, country)
    }
}
