/*
 * Turns tracker EVENT requests into a running VbusData snapshot held in currentData. start()
 * rebuilds currentData from the tracker's device info and then registers eventHandler, so events
 * are merged into fresh data. Each event is parsed field by field in updateVbusData, then
 * acknowledged back to the tracker. A bad field is logged and skipped without losing the others.
 * The merged result is passed through processData and becomes the state the next event builds on.
 */
package com.solnonia.vtlib.vbus.ble

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.util.Log

import io.reactivex.Observer

import com.pt.sdk.BaseRequest
import com.pt.sdk.DateTimeParam
import com.pt.sdk.GeolocParam
import com.pt.sdk.TrackerService
import com.pt.sdk.status.AckEvent
import com.solnonia.model.IAsset
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class VbusDataManager(
    appContext: Context,
    devicePreferences: AppPreferences,
    userSession: IUserSession,
    workerHandler: Handler,
    selectedVehicle: IAsset,
    managerName: String,
    vbusDataObserver: Observer<VbusData>,
    errorHandler: ConnectionErrorListener
) : AbstractVbusManager(appContext, devicePreferences, userSession, workerHandler, selectedVehicle, managerName, vbusDataObserver, errorHandler) {

    /**
     * Merges the request first, then acknowledges it by echoing its SEQ and DATE values. The ack
     * is sent after updateVbusData returns, including when that method skipped the event as
     * non-live or logged a bad field.
     */
    private val eventHandler: (Context, BaseRequest) -> Unit = { _, request ->
        updateVbusData(request)

        val ackEvent = AckEvent(
            0,
            request.getValue(BaseRequest.Key.SEQ),
            request.getValue(BaseRequest.Key.DATE))
        TrackerService.getInstance().sendStatus(ackEvent)
    }

    private val TAG = VbusDataManager::class.java.simpleName

    override fun start() {
        // Reset before the handler is registered so the first event lands on data carrying the
        // current VIN and firmware version.
        currentData = createEmptyData()
        TrackerService.getInstance().setReqHandler(BaseRequest.Type.EVENT, eventHandler)
    }

    override fun unregister() {
        // Disconnects the shared TrackerService singleton.
        TrackerService.getInstance().disconnect()
    }

    /**
     * Starts from the base empty data. VIN is copied only when non-empty and the firmware version
     * only when mvi is set, so a null deviceInfo leaves the base values untouched.
     */
    override fun createEmptyData(): VbusData {
        val data = super.createEmptyData()

        val deviceInfo = TrackerService.getInstance().deviceInfo
        if (deviceInfo != null) {
            if (!TextUtils.isEmpty(deviceInfo.VIN)) {
                data.setVin(deviceInfo.VIN)
            }
            if (deviceInfo.mvi != null) {
                data.setFirmwareVersion(deviceInfo.mvi.toString())
            }
        }

        return data
    }

    private fun updateVbusData(request: BaseRequest) {
        // A missing or empty LIVE_EVENT counts as live. "1" proceeds, "0" returns without changes,
        // and "x" fails Integer.valueOf and is logged before returning.
        try {
            if (!TextUtils.isEmpty(request.getValue(BaseRequest.Key.LIVE_EVENT))
                && Integer.valueOf(request.getValue(BaseRequest.Key.LIVE_EVENT)) != 1
            ) {
                return
            }
        } catch (e: NumberFormatException) {
            val errorMsg = "Bad Vbus Data Live Event " + request.getValue(BaseRequest.Key.LIVE_EVENT)
            Log.e(TAG, errorMsg)
            if (devicePrefs.isDebugMode) {
                CrashLogger.logMessage(TAG, errorMsg)
            }
            return
        }

        // Each numeric field is stamped with the phone's current time rather than the event time.
        // A value like "12a" is logged, and the later fields are still read.
        if (!TextUtils.isEmpty(request.getValue(BaseRequest.Key.ENG_HOURS))) {
            try {
                currentData.setEngineHours(request.getValue(BaseRequest.Key.ENG_HOURS).toDouble())
                currentData.setEngineHoursTimestamp(DateTime.now())
            } catch (e: NumberFormatException) {
                val errorMsg = "Bad Vbus Data ENG_HOURS " + request.getValue(BaseRequest.Key.ENG_HOURS)
                Log.e(TAG, errorMsg)
                if (devicePrefs.isDebugMode) {
                    CrashLogger.logMessage(TAG, errorMsg)
                }
            }

        }

        if (!TextUtils.isEmpty(request.getValue(BaseRequest.Key.ODO))) {
            try {
                currentData.setOdometer(request.getValue(BaseRequest.Key.ODO).toDouble())
                currentData.setOdometerTimestamp(DateTime.now())
            } catch (e: NumberFormatException) {
                val errorMsg = "Bad Vbus Data ODO " + request.getValue(BaseRequest.Key.ODO)
                Log.e(TAG, errorMsg)
                if (devicePrefs.isDebugMode) {
                    CrashLogger.logMessage(TAG, errorMsg)
                }
            }

        }

        if (!TextUtils.isEmpty(request.getValue(BaseRequest.Key.RPM))) {
            try {
                currentData.setRpm(request.getValue(BaseRequest.Key.RPM).toDouble())
                currentData.setEngineRpmTimestamp(DateTime.now())
            } catch (e: NumberFormatException) {
                val errorMsg = "Bad Vbus Data RPM " + request.getValue(BaseRequest.Key.RPM)
                Log.e(TAG, errorMsg)
                if (devicePrefs.isDebugMode) {
                    CrashLogger.logMessage(TAG, errorMsg)
                }
            }

        }

        if (!TextUtils.isEmpty(request.getValue(BaseRequest.Key.VELO))) {
            try {
                currentData.setSpeed(request.getValue(BaseRequest.Key.VELO).toDouble())
                currentData.setSpeedTimestamp(DateTime.now())
            } catch (e: NumberFormatException) {
                val errorMsg = "Bad Vbus Data VELO " + request.getValue(BaseRequest.Key.VELO)
                Log.e(TAG, errorMsg)
                if (devicePrefs.isDebugMode) {
                    CrashLogger.logMessage(TAG, errorMsg)
                }
            }

        }

        // Latitude and longitude are stored separately, each only when the fix is locked and the
        // value is not 0.0. A locked fix reporting latitude 0.0 therefore keeps the previous
        // latitude but can still update longitude.
        if (request.getValue(BaseRequest.Key.GEOLOC) != null) {
            try {
                val geolocParam = GeolocParam(request)
                if (geolocParam.latitude?.toDouble() != 0.0 && geolocParam.isLocked) {
                    currentData.setLatitude(geolocParam.latitude.toDouble())
                    // This now-based location timestamp is replaced below whenever the request
                    // also carries a parseable DATE.
                    currentData.setLocationTimestamp(DateTime.now())
                }
                if (geolocParam.longitude?.toDouble() != 0.0 && geolocParam.isLocked) {
                    currentData.setLongitude(geolocParam.longitude.toDouble())
                    currentData.setLocationTimestamp(DateTime.now())
                }
            } catch (e: Exception) {
                val errorMsg = "Bad Vbus Data GEOLOC " + request.getValue(BaseRequest.Key.GEOLOC)
                Log.e(TAG, errorMsg)
                if (devicePrefs.isDebugMode) {
                    CrashLogger.logMessage(TAG, errorMsg)
                }
            }

        }

        // The date is read by position as four digits of year, two of month and the rest as day.
        // The time is two digits each of hour and minute and the rest as seconds, so "093015"
        // gives 09:30:15 in UTC. A too-short string throws inside substring and is caught by the
        // generic handler.
        if (request.getValue(BaseRequest.Key.DATE) != null) {
            try {
                val dateTimeParam = DateTimeParam(request)
                val dateString = dateTimeParam.date
                val timeString = dateTimeParam.time
                val year = Integer.parseInt(dateString.substring(0, 4))
                val month = Integer.parseInt(dateString.substring(4, 6))
                val day = Integer.parseInt(dateString.substring(6))
                val hour = Integer.parseInt(timeString.substring(0, 2))
                val minute = Integer.parseInt(timeString.substring(2, 4))
                val second = Integer.parseInt(timeString.substring(4))
                val dateTime = DateTime(year, month, day, hour, minute, second, DateTimeZone.UTC)
                currentData.setLocationTimestamp(dateTime)
            } catch (e: Exception) {
                val errorMsg = "Bad Vbus Data DATETIME " + request.getValue(BaseRequest.Key.DATE)
                Log.e(TAG, errorMsg)
                if (devicePrefs.isDebugMode) {
                    CrashLogger.logMessage(TAG, errorMsg)
                }
            }

        }

        // Whatever processData returns replaces currentData, so the next event merges into that
        // result.
        currentData = processData(currentData)
    }
}
