/*
 * Starts and stops the app's background services for a user session, sends status facts, saves
 * signature images and builds the hours-of-service legend, all through the application context.
 * Whether the vehicle-bus service was running is kept in devicePrefs.isVbusPreviouslyStarted:
 * startVbusService sets it, stopVbusService clears it only on manual logout, and
 * startServicesForSession reads it to restart the service. Because stopAllServices stops the bus
 * service without the manual flag, the bus service comes back on the next session start. The
 * companion holds stateless helpers: odometer conversion, Base64 bitmaps, hex text, string and
 * theme lookups, and batched provider writes, with several extra names that delegate to the same
 * helpers.
 */
package com.solnonia.vtlib.util

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.OperationApplicationException
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.RemoteException
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crash.FirebaseCrash
import com.solnonia.hvat.dao.HvatDatabase
import com.solnonia.hvat.mileage.MileageRecordingService
import com.solnonia.hvat.workorder.WorkOrderCheckInManager
import com.solnonia.model.IAsset
import com.solnonia.model.IDriverHos
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.model.impl.RecordStatus
import com.solnonia.vtlib.R
import com.solnonia.vtlib.event.manual.LogoutEvent
import com.solnonia.vtlib.events.VbusChangedEvent
import com.solnonia.vtlib.exception.BatchApplicationErrorException
import com.solnonia.vtlib.exception.ReportException
import com.solnonia.vtlib.media.Media
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.Fact
import com.solnonia.vtlib.model.impl.Mileage
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.services.VtService
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2
import com.solnonia.vtlib.services.service_vbus.VbusService
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.Serializable
import java.lang.reflect.InvocationTargetException
import java.util.Random

class DeviceSessionHelper(
    context: Context,
    private val devicePrefs: AppPreferences,
    private val checkUtil: WorkOrderCheckInManager
) {

    /**
     * Read from resources on every access, so it follows the build's resource value rather than
     * any runtime state.
     */
    val isKnoxEnabled: Boolean
        get() = appContext.resources.getBoolean(R.bool.is_knox_enabled_app)

    /**
     * Holds the application context, not the one passed in, so the helper outlives any Activity
     * without keeping it alive.
     */
    private val appContext = context.applicationContext
    val uidPrefix: String
        // First three digits of an eight-digit UID, otherwise empty.
        get() {
            // For example, a uid of 10123456 gives "101"; a uid of any other length gives "".
            val uid = Process.myUid().toString()
            return if (uid.length == 8) uid.substring(0, 3) else ""
        }

    fun sendStatusFact(userSession: IUserSession, status: String) {
        val customFields = HashMap<String, String>()
        customFields["cfStatus"] = status

        sendFactFields(userSession, customFields)
    }

    fun sendFactFields(userSession: IUserSession, fields: Map<String, String>) {

        // The fact carries the session id, the device type, zeroed numeric values and the current
        // time; only the given fields give it content.
        val fact = Fact(
            userSession.sessionId, userSession.preferenceUtil.deviceType, 0.0,
            0.0, 0.0, 0f, 0f,
            DateTime.now()
        )
        fact.addFields(fields)

        // The fact is sent by being handed, with the session, to VersionLogger.logVersionInfo.
        VersionLogger.logVersionInfo(appContext, fact, userSession)
    }

    fun getSystemProperty(key: String): String? {
        try {
            // SystemProperties is reached by reflection; any reflection failure falls through to
            // return null.
            val propertyMgr = appContext.classLoader.loadClass("android.os.SystemProperties")
            val getProp = propertyMgr.getMethod("get", String::class.java)
            // get is static, so the receiver passed to invoke is ignored.
            return getProp.invoke(propertyMgr, key) as String
        } catch (e: ClassNotFoundException) {
            /* Ignore */
        } catch (e: NoSuchMethodException) {
        } catch (e: InvocationTargetException) {
        } catch (e: IllegalAccessException) {
        }

        return null
    }

    fun startServicesForSession(userSession: IUserSession) {
        // Restart the VBus service if it was running before.
        val vbusPrevStarted = devicePrefs.isVbusPreviouslyStarted
        if (vbusPrevStarted) {
            // Restarts without driver start but with the progress dialog, reusing the vehicle
            // asset stored in preferences.
            startVbusService(devicePrefs.vehicleAsset, false, true)
        }

        val preferenceUtil = userSession.preferenceUtil

        // VtService starts only when auto-drive or verbose is on and either the bus service was
        // running or the session is not stale. For example, a stale session with verbose on starts
        // it only if the bus flag was set.
        if ((vbusPrevStarted || !userSession.isStale) && (preferenceUtil.isAutoDrive || preferenceUtil.isVerbose)) {
            ContextCompat.startForegroundService(appContext, Intent(appContext, VtService::class.java))
        }
    }

    fun stopAllServices(userSession: IUserSession) {
        // Checks out of the active work order before the services that record data are stopped.
        checkUtil.checkOutActive()
        endMileageRecording(userSession)

        appContext.stopService(Intent(appContext, VtService::class.java))
        // Passes false, so the previously-started flag survives and startServicesForSession will
        // restart the bus service next time.
        stopVbusService(false, userSession)
    }

    private fun endMileageRecording(session: IUserSession?) {
        val db = HvatDatabase.getInstance(appContext)
        // The search start is the hours algorithm's next reset, or midnight today when there is no
        // session or no reset.
        val dayBeforeStartOfDay =
            session?.hosAlgorithm?.getNextReset(DateTime.now())
                ?: DateTime.now().withTimeAtStartOfDay()

        val mileages = db.pathDao.findSince(dayBeforeStartOfDay)

        // Only the first record returned is closed; with none found, a new Mileage is marked
        // stopped and passed to update.
        val mileage: Mileage =
            if (mileages.size == 0) Mileage() else mileages[0]

        mileage.isRecording = false
        mileage.stopTime = DateTime.now()

        db.pathDao.update(mileage)
        // The record is marked stopped before the recording service is stopped.
        appContext.stopService(Intent(appContext, MileageRecordingService::class.java))
    }

    fun buildDrawHistoryLegend(drawHistoryList: List<IDriverHos>): Spanned? {

        val pmNote = appContext.getString(R.string.dl_pm_note)
        val ymNote = appContext.getString(R.string.dl_ym_note)

        val lastHos = drawHistoryList

        var showPmNote = false
        var showYmNote = false

        var i = 0
        // Stops early once both notes are needed, since further records cannot change the result.
        while (i < lastHos.size && !(showPmNote && showYmNote)) {

            val hos = lastHos[i]
            // Only active records count; inactive or other statuses never turn a note on.
            if (hos.recordStatus == RecordStatus.Active) {
                showPmNote = showPmNote || hos.isInViolation
                showYmNote = showYmNote || hos.isShiftActive
            }
            i++
        }

        var spanText = ""
        if (showPmNote) {
            spanText += "$pmNote&#8195;" // Wide (double-width) white gap.
        }

        if (showYmNote) {
            spanText += ymNote
        }

        val spanned: Spanned
        // The two-argument fromHtml exists from API 24; older devices use the one-argument form.
        spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(spanText, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(spanText)
        }

        // Null when no active record is in violation or has an active shift. For example, one
        // active record in violation with no shift gives the first note alone.
        return if (showPmNote || showYmNote) spanned else null
    }

    /**
     * If the sleeper mode key is enabled, or the latest hos record is of type Sleeper, return true.
     */
    fun isSleeperMode(session: IUserSession?): Boolean {
        // The disable-notification-sound preference alone already counts as sleeper mode.
        var isSleeper = devicePrefs.isDisableNotificationSound

        if (session != null) {
            val hos = session.hosAlgorithm.lastHos
            isSleeper = isSleeper || hos.eventType == EventType.Sleeper
        }

        return isSleeper
    }

    fun startVbusService(asset: IAsset?, driverStarts: Boolean, showProgress: Boolean) {

        if (asset == null) {
            // A missing asset is reported and leaves the previously-started flag unchanged.
            FirebaseCrash.report(ReportException("Tried to start VbusService without an asset.", null))
            return
        }

        // Assets without an ELD device don't start the VBus service.
        if (AssetRepository.getVbusDeviceInfo(asset) == EldDeviceType2.NONE) {
            // The flag is cleared so the next session start does not try to restart a bus service
            // for this asset.
            devicePrefs.isVbusPreviouslyStarted = false
            return
        }

        // The asset must implement Serializable, or the cast throws ClassCastException.
        val svc = Intent(appContext, VbusService::class.java)
            .putExtra(VbusService.extraDriverStarts, driverStarts)
            .putExtra(VbusService.extraSelectedVehicle, asset as Serializable)
            .putExtra(VbusService.extraShowProgressDialog, showProgress)

        // The flag is set before the start request, so it records the request and not whether the
        // service came up.
        devicePrefs.isVbusPreviouslyStarted = true
        ContextCompat.startForegroundService(appContext, svc)
    }

    /** The name the activities stop the vehicle-bus service under; same as stopVbusService. */
    fun stopService(isManualLogOut: Boolean, userSession: IUserSession) = stopVbusService(isManualLogOut, userSession)

    fun stopVbusService(isManualLogOut: Boolean, userSession: IUserSession) {

        if (isManualLogOut) {
            // Only a manual logout clears the flag, so the bus service is not restarted on the
            // next session start.
            devicePrefs.isVbusPreviouslyStarted = false
        }

        appContext.stopService(Intent(appContext, VbusService::class.java))

        if (isManualLogOut) {
            // The vehicle data comes from the last sticky VbusChangedEvent posted on the default
            // bus.
            val vbusDataEvent =
                EventBus.getDefault().getStickyEvent(VbusChangedEvent::class.java)
            val vbusData = vbusDataEvent.vbusData
            val timestamp = DateTime.now()
            LogoutEvent(userSession, vbusData, timestamp).process()
            // Each of the other sessions gets its own logout event with the same vehicle data and
            // its own timestamp.
            for (session in userSession.otherSessions) {
                val sessionTimestamp = DateTime.now()
                LogoutEvent(session, vbusData, sessionTimestamp).process()
            }
        }
    }

    fun saveSignatureImage(signatureImage: Bitmap?, filename: String): Media? {
        var signatureMedia: Media? = null

        if (signatureImage != null) {
            val dvirSignatureDir = File(FileUtils.dvirSignatureDir)
            // The signature directory is created on demand, including missing parents.
            if (!dvirSignatureDir.exists()) {
                dvirSignatureDir.mkdirs()
            }

            // An empty file name is replaced with a millisecond timestamp so each unnamed
            // signature gets its own file.
            val timeStamp =
                if (TextUtils.isEmpty(filename)) DateTimeFormat.forPattern("yyyy-MM-dd-HH.mm.ss.SSS").print(
                    DateTime.now()
                ) else filename

            val sigFileName = dvirSignatureDir.toString() + File.separator + timeStamp + ".png"

            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(sigFileName)
                // PNG is lossless, so the quality argument of 100 is ignored.
                signatureImage.compress(Bitmap.CompressFormat.PNG, 100, fos)

                val signatureMediaFile = File(sigFileName)
                // Media is created only after compress returns, so a failure to open the file
                // leaves the result null.
                signatureMedia = Media(Uri.fromFile(signatureMediaFile))

            } catch (e: FileNotFoundException) {
                Log.e(DeviceSessionHelper::class.java.simpleName, "Error writing inspection signature", e)
            } finally {
                // The stream is closed on every path, including when opening it failed and fos is
                // still null.
                FileUtils.closeQuietly(fos)
            }

        }

        // Null when the bitmap is null or the file could not be opened.
        return signatureMedia
    }

    fun shouldShowPrivacy(): Boolean {
        return appContext.resources.getBoolean(R.bool.show_privacy)
    }

    fun shouldShowEula(): Boolean {
        return appContext.resources.getBoolean(R.bool.show_eula)
    }

    companion object {

        // Knox system property keys.
        val knoxSharedDeviceVersionKey = "net.knox.shareddevice.version"
        /**
         * These names are lookup keys for getSystemProperty.
         */
        val knoxSsoVersionKey = "net.knoxsso.version"
        val knoxBbcIdKey = "sys.knox.bbcid"

        private val logTag = DeviceSessionHelper::class.java.simpleName

        private val hexDigits = "0123456789ABCDEF".toCharArray()

        fun randomAlphanumeric(characters: Int): String {
            // 36 symbols: digits and uppercase letters, no lowercase.
            val alphanumericChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()
            val text = StringBuilder()

            val rand = Random()

            // Each character is drawn uniformly from the 36 symbols; zero characters gives an
            // empty string.
            for (i in 0 until characters) {
                text.append(alphanumericChars[rand.nextInt(alphanumericChars.size)])
            }

            return text.toString()
        }

        fun encodeBitmapToBase64(`in`: Bitmap): String {
            val byteArrayOutputStream = ByteArrayOutputStream()
            `in`.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val b = byteArrayOutputStream.toByteArray()
            // DEFAULT encoding inserts line breaks, which decodeBase64ToBitmap accepts because it
            // decodes with the same flag.
            return Base64.encodeToString(b, Base64.DEFAULT)
        }

        /** The name the signature screens decode a stored signature under. */
        fun decodeSignature(encoded: String): Bitmap? = decodeBase64ToBitmap(encoded)

        fun decodeBase64ToBitmap(`in`: String): Bitmap? {
            // decodeByteArray returns null when the bytes are not an image.
            val decodedBytes = Base64.decode(`in`, Base64.DEFAULT)
            // Base64.decode throws IllegalArgumentException on text that is not valid Base64.
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }

        fun isGooglePlayServicesAvailable(context: Context): Boolean {
            val gms = GoogleApiAvailability.getInstance()
            val availability = gms.isGooglePlayServicesAvailable(context)

            // Any status other than SUCCESS, including one that needs an update, counts as
            // unavailable.
            return availability == ConnectionResult.SUCCESS
        }

        fun convertOdometer(odo: Double, currentUnit: OdometerUnits, newUnit: OdometerUnits): Double {
            // Equal units return the value unchanged.
            if (currentUnit == newUnit)
                return odo

            if (newUnit == OdometerUnits.KILOMETERS)
                return milesToKilometers(odo, currentUnit)

            // Any target other than kilometres is treated as miles. For example, 100 kilometres
            // gives about 62.14.
            return 0.621371192 * odo
        }

        fun milesToKilometers(miles: Double, currentUnit: OdometerUnits): Double {
            // For example, 100 miles gives 160.9344 kilometres.
            return if (currentUnit == OdometerUnits.KILOMETERS) miles else miles * 1.609344
        }

        fun applyOperationsBatch(
            contentResolver: ContentResolver,
            operations: ArrayList<ContentProviderOperation>
        ): Array<ContentProviderResult> {
            try {
                // Every batch goes to the app's VtContract.AUTHORITY provider.
                return contentResolver.applyBatch(VtContract.AUTHORITY, operations)
            } catch (e: RemoteException) {
                // Both checked failures are rethrown as one exception type, keeping the original
                // as the cause.
                throw BatchApplicationErrorException("Error applying batch.", e)
            } catch (e: OperationApplicationException) {
                throw BatchApplicationErrorException("Error applying batch.", e)
            }

        }

        /*
         * Other names under which callers reach the helpers below; each delegates to the helper.
         */
        @JvmField val companion: Companion = this

        /** The name the log calculator, the PDF reports and the settings screen reach these helpers under. */
        @JvmField val UnitConverter: Companion = this

        /**
         * For example, convert(10.0, MILES, KILOMETERS) gives 16.09344.
         */
        fun convert(value: Double, fromUnits: OdometerUnits, toUnits: OdometerUnits): Double =
            convertOdometer(value, fromUnits, toUnits)

        /** A distance in the unit the driver uses, in the app's own unit (kilometres). */
        fun convertToAppUnit(value: Double, driverUnit: OdometerUnits): Double =
            convertOdometer(value, driverUnit, OdometerUnits.KILOMETERS)

        /** The address of the last known position, empty when there is none. */
        fun getCurrentLocation(): String = reverseGeocodeAddress

        /**
         * The list is copied because applyBatch takes an ArrayList.
         */
        fun applyBatch(contentResolver: ContentResolver, operations: List<ContentProviderOperation>) =
            applyOperationsBatch(contentResolver, ArrayList(operations))

        fun applyOperations(contentResolver: ContentResolver, operations: List<ContentProviderOperation>) =
            applyOperationsBatch(contentResolver, ArrayList(operations))

        fun resolveColor(context: Context, attribute: Int): Int = resolveThemeAttribute(context, attribute)

        fun getColorFromAttr(context: Context, attribute: Int): Int = resolveThemeAttribute(context, attribute)

        fun getThemeColor(context: Context, attribute: Int): Int = resolveThemeAttribute(context, attribute)

        /**
         * Returns v1 below API 21 and v2 from API 21 on.
         */
        fun chooseIcon(v1: Int, v2: Int): Int = selectByApiLevel(v1, v2)

        /** The job service schedules through Google Play services' job dispatcher. */
        fun isJobServiceSupported(context: Context): Boolean = isGooglePlayServicesAvailable(context)

        fun getLocalizedString(context: Context, resourceName: String, def: String): String =
            getStringResourceByName(context, resourceName, def)

        fun getLocalizedLabel(context: Context, resourceName: String, def: String): String =
            getStringResourceByName(context, resourceName, def)

        fun resolveThemeAttribute(context: Context, attribute: Int): Int {
            val typedValue = TypedValue()
            // resolveRefs is true, so a reference to a color resource is followed to its final
            // value; an unresolved attribute leaves data at 0.
            context.theme.resolveAttribute(attribute, typedValue, true)
            return typedValue.data
        }

        fun selectByApiLevel(v1: Int, v2: Int): Int {
            return if (android.os.Build.VERSION.SDK_INT < 21) v1 else v2
        }

        /**
         * Empty when there is no current location or it has no address.
         */
        val reverseGeocodeAddress: String
            get() = CurrentLocation.getCurrentLocation()?.address.orEmpty()

        fun getStringResourceByName(context: Context, resourceName: String, def: String): String {
            return getStringResource(context.resources, context.packageName, resourceName, def)
        }

        fun getStringResource(res: Resources, packageName: String, resourceName: String, def: String): String {
            // getIdentifier returns 0 when no string with that name exists in the package.
            val id = res.getIdentifier(resourceName, "string", packageName)

            var stringVal = def
            // A missing resource is logged and the default is returned instead.
            if (id > 0)
                stringVal = res.getString(id)
            else
                Log.e(logTag, "Cannot find string resource with name \"$resourceName\". Returns default value instead.")

            return stringVal
        }

        fun bytesToHex(bytes: ByteArray): String {
            val hexChars = CharArray(bytes.size * 2)

            for (i in bytes.indices) {
                // Masking with 0xFF stops negative bytes from sign-extending. For example, byte -1
                // becomes 255 and prints as "FF".
                val v = bytes[i].toInt() and 0xFF
                // The high nibble comes first, so 0x0A prints as "0A"; an empty array gives an
                // empty string.
                hexChars[i * 2] = hexDigits[v.ushr(4)]
                hexChars[i * 2 + 1] = hexDigits[v and 0xF]
            }

            return String(hexChars)
        }
    }
}
