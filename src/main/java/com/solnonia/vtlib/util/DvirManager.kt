/*
 * Builds, stores, deletes and emails DVIR records on top of the DVIR, form, area and point
 * providers. New DVIRs and forms are assembled in memory from the foreground session, the account
 * id, the sticky vehicle-bus event and the last known location. Persistence goes through the
 * providers, and deletion flags records with a rest state and then requests a sync. Day queries
 * use a window that starts at the daily's endTime and spans one day. Emailing either hands off to
 * SendEmailActivityDialog or builds a local email intent with the stored DVIR file attached.
 */
package com.solnonia.vtlib.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.solnonia.geo.LocationFinder
import com.solnonia.model.IDriverDaily
import com.solnonia.model.impl.RestState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.activities.SendEmailActivityDialog
import com.solnonia.vtlib.app.SessionManager
import com.solnonia.vtlib.events.VbusDataEvent
import com.solnonia.vtlib.form.model.DvirStatus
import com.solnonia.vtlib.form.model.InspectionType
import com.solnonia.vtlib.form.model.InspectorType
import com.solnonia.vtlib.media.Media
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.model.impl.DvirArea
import com.solnonia.vtlib.model.impl.DvirForm
import com.solnonia.vtlib.model.impl.DvirPoint
import com.solnonia.vtlib.model.impl.EmailSender
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.contract.DvirAreaProvider
import com.solnonia.vtlib.provider.contract.DvirFormProvider
import com.solnonia.vtlib.provider.contract.DvirPointAdapter
import com.solnonia.vtlib.provider.contract.DvirProvider
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import java.io.File
import javax.inject.Provider
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class DvirManager(
        private val context: Context,
        private val emailUtil: EmailUtils,
        private val userUtils: UserPermissions,
        private val syncHelper: SyncRequestManager,
        val dvirAreaDbHelper: DvirAreaProvider,
        val dvirDbHelper: DvirProvider,
        val dvirFormDbHelper: DvirFormProvider,
        val dvirPointDbHelper: DvirPointAdapter,
        private val devicePrefs: AppPreferences,
        private val appStateProvider: Provider<SessionManager>,
        private val locUtils: LocationHelper,
        private val appUtils: DeviceSessionHelper) {

    fun listDvirFormTemplates(): List<DvirForm> = dvirFormDbHelper.findActiveForms()

    fun createDvir(dvirForms: List<DvirForm>, inspectionType: InspectionType,
                   inspectorType: InspectorType): Dvir {

        // Requires a foreground session and a posted sticky VbusDataEvent; the non-null assertion
        // and the cast both throw otherwise. Nothing here saves the returned Dvir, so callers pass
        // it to saveDvir.
        val userSession = appStateProvider.get().foregroundSession!!
        // The user id is read from preferenceUtil.refreshMillis, the same way
        // createDvirFormFromTemplate reads it, so both records carry the same user server id.
        val userId = userSession.preferenceUtil.refreshMillis
        val accountId = devicePrefs.accountId
        val vbusData = (EventBus.getDefault().getStickyEvent(VbusDataEvent::class.java) as VbusDataEvent).vbusData

        // Without a last known location the DVIR keeps an empty location string.
        var location = ""
        val loc = locUtils.lastKnownLocation
        if (loc != null) {
            location = LocationFinder.describeNearest(loc.latitude, loc.longitude)
        }

        return Dvir()
                .setCertifyMessage(buildCertificationText(userSession.preferenceUtil, inspectorType))
                .setStatus(DvirStatus.NOT_STARTED)
                .setAccountServerId(accountId)
                .setUserServerId(userId)
                .setOdometerKm(vbusData.odometerKm ?: 0.0)
                .setInspectionType(inspectionType)
                .setDvirForms(dvirForms)
                .setInspectorType(inspectorType)
                .setLocation(location)
    }

    /**
     * Makes a non-template copy of a template form: areas and points are copied by index and name,
     * and every copied point gets the given timestamp. The dvirId goes into the equipment id
     * field.
     */
    fun createDvirFormFromTemplate(dvirForm: DvirForm, dvirId: Long, timestamp: DateTime): DvirForm {
        val userSession = appStateProvider.get().foregroundSession!!
        val userId = userSession.preferenceUtil.refreshMillis
        val accountId = devicePrefs.accountId

        return DvirForm()
                .setAccountServerId(accountId)
                .setUserServerId(userId)
                .setAreas(copyAreas(dvirForm, timestamp))
                .setEquipmentId(dvirId)
                .setName(dvirForm.name)
                .setTemplate(false)
    }

    private fun copyAreas(form: DvirForm, modifiedDate: DateTime): List<DvirArea> {
        val result = ArrayList<DvirArea>()

        // Copying from a form that is not a template produces a form with no areas.
        if (!form.isTemplate) {
            return result
        }

        for (area in form.dvirAreaList) {
            result.add(DvirArea()
                    .setIndex(area.index)
                    .setName(area.name)
                    .setDvirPoints(copyPoints(area, modifiedDate)))
        }

        return result
    }

    private fun copyPoints(area: DvirArea, modifiedDate: DateTime): List<DvirPoint> {
        val result = ArrayList<DvirPoint>()

        // Only index, name and type are read from each template point; the timestamp comes from
        // the caller.
        for (point in area.dvirPointList) {
            result.add(DvirPoint()
                    .setIndex(point.index)
                    .setName(point.name)
                    .setType(point.type)
                    .setTimestamp(modifiedDate))
        }

        return result
    }

    private fun buildCertificationText(pref: IUserPreferenceUtil, inspectorType: InspectorType): String {

        // DRIVER and OTHER certify under the user name looked up from refreshMillis; every other
        // inspector type gets the fixed mechanic wording.
        return if (inspectorType == InspectorType.DRIVER || inspectorType == InspectorType.OTHER) {
            val userName = userUtils.getUserName(pref.refreshMillis)
            "I, $userName, certify that this DVIR is correct and true."
        }
        else {
            "I, Mechanic, certify that this DVIR is correct and true."
        }
    }

    /**
     * Leaves the rest state as already set on the object, unlike updateDvir.
     */
    fun saveDvir(dvir: Dvir): Boolean {
        return dvirDbHelper.save(dvir)
    }

    fun updateDvir(dvir: Dvir): Int {
        // Marks the record DIRTY before writing, so the stored row carries that rest state.
        dvir.setRestState(RestState.DIRTY)
        return dvirDbHelper.update(dvir)
    }

    fun saveDvirPoint(dvirPoint: DvirPoint): Int {
        return dvirPointDbHelper.update(dvirPoint)
    }

    fun deleteDvir(dvir: Dvir, userSession: IUserSession) {
        // Forms are flagged DELETING first, then the DVIR itself, and only then is an incremental
        // sync requested, so the sync runs after both are flagged. Rows are flagged here, not
        // removed.
        dvirFormDbHelper.updateFormsRestState(dvir.id, RestState.DELETING)
        dvir.setRestState(RestState.DELETING)
        dvirDbHelper.saveRestState(dvir)
        syncHelper.requestDvirSync(RequestType.INCREMENTAL_SYNC, userSession)
    }

    /**
     * The cast throws if no row has this id.
     */
    fun getDvir(dvirId: Long): Dvir = dvirDbHelper.getById(dvirId) as Dvir

    fun getDvirPoint(dvirPointId: Long): DvirPoint = dvirPointDbHelper.getById(dvirPointId) as DvirPoint

    fun getDvirsByAssetIds(assetIds: List<Long>, userId: Long, start: DateTime, end: DateTime): List<Dvir> = dvirDbHelper.findDvirsByEquipment(assetIds, userId, start, end)

    fun saveDvirArea(dvirArea: DvirArea) {
        // The whole area is handed to resetAreaPoints on the point adapter; no other provider is
        // called.
        dvirPointDbHelper.resetAreaPoints(dvirArea)
    }

    fun getDvirMedia(userPref: IUserPreferenceUtil, dvir: Dvir): Media? {
        val fileName = buildDvirFileName(dvir)
        // DRIVER takes eldVersion and MECHANIC takes mechanicSignature; any other type gets an
        // empty string. The value goes through decodeSignature before the image is saved.
        var deviceId = if (dvir.inspectorType == InspectorType.DRIVER) userPref.eldVersion else ""
        deviceId = if (dvir.inspectorType == InspectorType.MECHANIC) userPref.mechanicSignature else deviceId
        return appUtils.saveSignatureImage(DeviceSessionHelper.decodeSignature(deviceId), fileName)
    }

    fun buildDvirFileName(dvir: Dvir): String {
        val formatter = DateTimeFormat.forPattern("yyyy-MM-dd-HH.mm.ss.SSS")
        // The name is the user server id, a dash, and the start time down to milliseconds; user 42
        // gives "42-" followed by the year, month, day, hour, minute, second and millisecond
        // fields.
        return "${dvir.userServerId}-${formatter.print(dvir.startTime)}"
    }

    fun hasDvirOfType(assetId: Long, driverId: Long, daily: IDriverDaily, inspectionType: InspectionType): Boolean {
        val dvirs = getDvirsForDay(assetId, driverId, daily)
        // Returns true on the first DVIR whose inspection type matches; a null or empty list gives
        // false.
        dvirs?.forEach {
            if (it.inspectionType == inspectionType) {
                return true
            }
        }
        return false
    }

    private fun getDvirsForDay(assetId: Long, driverId: Long, daily: IDriverDaily): List<Dvir>? {
        // The one-day window starts at the daily's endTime, the same window getDvirsForDaily uses.
        val startOfDay = daily.endTime
        val endOfDay = startOfDay.plusDays(1)

        return getDvirsByAssetIds(listOf(assetId), driverId, startOfDay, endOfDay)
    }

    fun getDvirsForDaily(userPrefs: IUserPreferenceUtil, daily: IDriverDaily): List<Dvir>? {
        val startDate = daily.endTime
        val endDate = startDate.plusDays(1)
        val dvirs = dvirDbHelper.findCertifiedDvirs(userPrefs.refreshMillis, startDate, endDate)
        // An empty result becomes null, so callers only need to test for null.
        return if (dvirs == null || dvirs.size == 0) null else dvirs
    }

    private fun getDvirAttachments(dvir: Dvir, userSession: IUserSession): ArrayList<Uri> {
        val attachments = ArrayList<Uri>()
        // Looks up the DVIR file by session id and DVIR; the list holds at most one Uri and stays
        // empty when that file does not exist.
        val dvirFile = File(FileUtils.getStorageDir(context), FileUtils.buildDvirFileName(userSession.sessionId, dvir))

        if (dvirFile.exists()) {
            attachments.add(FileUtils.getFileUri(context, dvirFile))
        }

        return attachments
    }

    fun hasAttachments(dvir: Dvir, userSession: IUserSession): Boolean {
        // True exactly when that DVIR file exists in the storage directory.
        return getDvirAttachments(dvir, userSession).size > 0
    }

    fun emailDvir(dvir: Dvir, userSession: IUserSession) {

        // With SERVER sending, the dialog activity takes over using the DVIR id.
        // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
        if (userSession.preferenceUtil.emailSender == EmailSender.SERVER) {
            val emailIntent = Intent(context, SendEmailActivityDialog::class.java)
            emailIntent.putExtra("EXTRA_EMAIL_SEND_TO", userSession.preferenceUtil.defaultSignature)
            emailIntent.putExtra("EXTRA_DVIR_ID", dvir.id)
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(emailIntent)
        }
        else {
            // defaultSignature holds a comma-separated recipient list. dropLastWhile removes
            // trailing empty pieces, so "a,b," gives [a, b], while an empty piece in the middle is
            // kept.
            val emails = userSession.preferenceUtil.defaultSignature.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
            // The CC array always holds exactly one element, the ccEmail value, and the email has
            // no body text.
            emailUtil.sendEmail(emails, arrayOf(userSession.preferenceUtil.ccEmail), context.resources.getString(R.string.dvir_email_subject), null, EmailUtils.emailMimeType, getDvirAttachments(dvir, userSession))
        }
    }

}
