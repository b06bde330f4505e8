/*
 * Takes vehicle data from broadcast intents that carry CmfLmuEvent or CmfAppMsg parcelables. start
 * registers a receiver for the two actions and stop unregisters it. Every broadcast is handled on
 * workerHandler, so currentData changes only on that thread. LMU events update the timestamp,
 * position and scaled accumulator values before processData runs, while app messages only fill in
 * the VIN.
 */
package com.solnonia.vtlib.vbus.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import com.valdelin.mdt.cmfapi.CmfAppMsg
import com.valdelin.mdt.cmfapi.CmfLmuEvent
import com.google.firebase.crash.FirebaseCrash
import com.solnonia.model.IAsset
import com.solnonia.vtlib.R
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.exception.InvalidVbusDataException
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener
import org.joda.time.DateTime
import kotlin.math.abs

class ValdeLinManager(
    appContext: Context,
    devicePreferences: AppPreferences,
    userSession: IUserSession,
    workerHandler: Handler,
    selectedVehicle: IAsset,
    managerName: String,
    vbusDataObserver: Observer<VbusData>,
    errorHandler: ConnectionErrorListener
) : AbstractVbusManager(appContext, devicePreferences, userSession, workerHandler, selectedVehicle, managerName, vbusDataObserver, errorHandler) {

    private val logTag = javaClass.simpleName

    /**
     * Index of the first accumulator this class reads; buildVbusData counts positions from it.
     */
    private val mdtOffset = appContext.resources.getInteger(R.integer.vbus_valdelin_mdt7_offset)

    private var pollTask: Disposable? = null

    private val lmuReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, rxIntent: Intent) {
            // onReceive runs on the main thread, and posting moves parsing onto the worker thread
            // alongside processData.
            workerHandler.post {
                val receivedData = rxIntent.getParcelableExtra<Parcelable>("com.valdelin.mdt.cmf.extra.DATA_NAME")

                when (receivedData) {
                    is CmfLmuEvent -> {
                        // A new LMU event disposes any active pollTask before the data is rebuilt.
                        pollTask?.let {
                            if (it.isDisposed.not()) {
                                it.dispose()
                            }
                        }

                        // buildVbusData changes currentData in place; its return value is not used
                        // here.
                        buildVbusData(receivedData)

                        currentData = processData(currentData)
                    }

                    is CmfAppMsg -> {
                        val str = String(receivedData.data)
                        // No processData call happens here; the VIN goes out with the next LMU
                        // event.
                        currentData = parseVin(currentData, str)
                    }
                }
            }
        }
    }

    /**
     * Takes the text after "VIN:" up to the first NUL or the end of the string; "ID VIN:ABC"
     * yields "ABC", which is dropped because only 17-character values are stored.
     */
    private fun parseVin(vbusData: VbusData, str: String): VbusData {
        if (str.contains("VIN:")) {
            val vinTag = "VIN:"
            val vinStart = str.indexOf(vinTag) + vinTag.length
            val nullEndTag = "\u0000"
            val vinEnd = str.indexOf(nullEndTag, vinStart).let { if (it < 0) str.length else it }
            val vin = str.substring(vinStart, vinEnd)

            if (vin.length == 17) {
                vbusData.setVin(vin)
            }
        }

        return vbusData
    }

    override fun start() {
        val filter = IntentFilter("com.valdelin.mdt.cmf.action.RECEIVED_LMU_EVENT").apply {
            addAction("com.valdelin.mdt.cmf.action.ACTION_RECEIVED_APP_MSG")
        }

        // Must be paired with stop, which unregisters the receiver.
        context.registerReceiver(lmuReceiver, filter)
    }

    override fun stop() {
        // Clears every pending post on the worker handler, including broadcasts that are queued
        // but not yet handled.
        workerHandler.removeCallbacksAndMessages(null)

        pollTask?.let {
            if (it.isDisposed.not()) {
                it.dispose()
            }
        }

        try {
            // Throws IllegalArgumentException if the receiver is not registered, for example when
            // stop runs without start; the exception is reported, not rethrown.
            context.unregisterReceiver(lmuReceiver)
        } catch (e: IllegalArgumentException) {
            FirebaseCrash.report(e)
        }
    }

    private fun buildVbusData(lmuEvent: CmfLmuEvent): VbusData {
        // updateTime is in seconds and DateTime needs milliseconds, so 1 becomes 1000.
        currentData.setTimestamp(DateTime(lmuEvent.updateTime.toLong() * 1000))

        try {
            currentData.setLongitude(scaleCoordinate(lmuEvent.longitude.toDouble()))
            currentData.setLatitude(scaleCoordinate(lmuEvent.latitude.toDouble()))
        } catch (e: InvalidVbusDataException) {
            Log.e(logTag, "Invalid vbus coordinates")
            if (devicePrefs.isDebugMode){
                CrashLogger.logMessage(logTag, "Invalid vbus coordinates")
            }
        }

        val aryAccums = lmuEvent.accums
        val accumCount = lmuEvent.accumCount

        // Needs the four accumulators from mdtOffset up to engine hours; with an offset of 10, a
        // count of 13 returns here after only the timestamp and coordinates are updated.
        if (accumCount < mdtOffset + 4) {
            return currentData
        }

        // i is the position relative to mdtOffset; positions 5, 10 and above 12 are ignored.
        for (i in 0 until (accumCount - mdtOffset)) {
            val accum = aryAccums[mdtOffset + i]

            when (i) {
                // An accumulator of 2500 gives 2500 × 3600 / 100000 = 90.0.
                0 -> currentData.setSpeed((accum * 3600.0) / 100000.0)
                1 -> currentData.setRpm((accum / 10.0))
                2 -> currentData.setOdometer((accum / 1000.0))
                3 -> currentData.setEngineHours((accum / 20.0))
                4 -> currentData.setFuelLevel((accum / 100.0))
                6 -> {
                    // The value is offset by 125, so 126 gives gear 1 and sets the first-gear flag
                    // to 1; any other gear sets it to 0.
                    val gear = accum - 125

                    currentData.setTransCurrentGear(gear)

                    if (gear == 1) {
                        currentData.setFirstGearEngaged(1)
                    } else {
                        currentData.setFirstGearEngaged(0)
                    }
                }
                7 -> currentData.setEngineCoolantTemp((accum / 16.0))
                8 -> currentData.setFuelTotalUsed((accum / 1000.0))
                9 -> currentData.setIdleFuelUsed((accum / 1000.0))
                11 -> currentData.setIdleHours((accum / 1000.0))
                12 -> currentData.setPtoHours((accum / 1000.0))
            }
        }

        return currentData
    }

    /**
     * 0.0 maps to null, a magnitude up to 180 is kept as is, and larger values are divided by
     * 10^7, so 453456789 becomes 45.3456789.
     */
    private fun scaleCoordinate(coordinate: Double): Double? {
        val degrees = when {
            coordinate == 0.0 -> null
            abs(coordinate) <= 180 -> coordinate
            else -> {
                (coordinate / 10000000.0)
            }
        }

        return degrees
    }
}
