/*
 * Connects to a vehicle bus device over Bluetooth LE, enables notifications on a characteristic
 * whose property mask equals one of two exact values, and turns the text it sends into VbusData.
 * The GATT callback runs on a Bluetooth callback thread. Each notification loses its first byte,
 * is decoded to a string and is posted to workerHandler. There publishData joins chunks into whole
 * lines, parses the previous line once a new "Data" line starts, and passes currentData to
 * processData. Descriptor writes are queued and sent one at a time, each started from the previous
 * write's callback, and stop cancels the delayed discovery retry before the base class shuts down.
 */
package com.solnonia.vtlib.vbus.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import io.reactivex.Observer
import com.solnonia.model.IAsset
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.exception.UnclassifiedException
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Duration
import java.util.LinkedList

/**
 * Manages the BLE connection to a vehicle bus device and parses the data lines it sends.
 * @constructor
 * @param appContext: context
 * @param devicePreferences: local settings object, e.g. debug mode on/off
 * @param workerHandler: handler on which our tasks will get posted
 * @param selectedVehicle: vehicle to which user has connected
 * @param btDevice: the BLE device
 * @param vbusDataObserver: observer of vehicle data
 * @param errorHandler: handles connection errors
 */
class BluetoothManager(appContext: Context,
                       devicePreferences: AppPreferences,
                       userSession: IUserSession,
                       workerHandler: Handler,
                       selectedVehicle: IAsset,
                       managerName: String,
                       btDevice: BluetoothDevice,
                       vbusDataObserver: Observer<VbusData>,
                       errorHandler: ConnectionErrorListener)
    : BaseBleDataReader(appContext, devicePreferences, userSession, workerHandler, selectedVehicle, managerName, btDevice, vbusDataObserver, errorHandler) {

    private val logTag = javaClass.simpleName
    /**
     * Set in onServicesDiscovered to the last matching characteristic found; notifications from
     * any other characteristic are ignored.
     */
    private var dataCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Delay before the single check on whether service discovery has finished.
     */
    private val scanPeriod = Duration.standardMinutes(3)
    /**
     * Written by onServicesDiscovered and read by the delayed discovery task.
     */
    private var servicesDiscovered = false
    /**
     * Holds the message being assembled from notification chunks; it is replaced, not cleared,
     * when a new "Data" line begins, and is touched only inside workerHandler posts.
     */
    private var messageBuilder = StringBuilder()
    /**
     * Android allows one outstanding GATT operation, so descriptors wait here and are written one
     * per onDescriptorWrite callback.
     */
    private val pendingDescriptors = LinkedList<BluetoothGattDescriptor>()
    /**
     * Handler() binds to the looper of the thread that constructs this manager; stop sets it to
     * null.
     */
    private var handler: Handler? = Handler()

    override fun getGattCallback (): BluetoothGattCallback {
        return gattCallback
    }

    override fun stop () {
        // Drops the pending discovery retry so it cannot fire after shutdown; this must happen
        // before super.stop.
        handler?.removeCallbacksAndMessages(null)
        handler = null

        super.stop()
    }

    /**
     * Takes the head of the queue and returns when the queue is empty; a rejected write is tried
     * once more, and the result of that second attempt is not checked.
     */
    private fun writeNextDescriptor(gatt: BluetoothGatt) {
        val descriptor = pendingDescriptors.poll() ?: return
        val writeSuccessful = gatt.writeDescriptor(descriptor)
        if (!writeSuccessful){
            gatt.writeDescriptor(descriptor)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            Log.i("onConnectionStateChange", "Status: " + status)

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    if (gatt != null) {
                        Log.i("gattCallback", "Bluetooth LE Connected")

                        // Discovery results arrive asynchronously in onServicesDiscovered.
                        gatt.discoverServices()

                        // Runs once after scanPeriod (3 minutes); if discovery has not succeeded
                        // by then it calls discoverServices again, and it is not rescheduled, so
                        // there is at most one retry per connection.
                        val discoverServiceHandlerTask = Runnable {
                            if (servicesDiscovered) {
                                handler!!.removeMessages(0)
                            } else {
                                gatt.discoverServices()
                            }
                        }

                        handler!!.postDelayed(discoverServiceHandlerTask, scanPeriod.millis)
                    }
                }

                // A disconnect is reported through errorHandler on the worker thread with the
                // reset flag true; the status value is only logged.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    if (devicePrefs.isDebugMode){
                        CrashLogger.logMessage(logTag, "gattCallback Bluetooth LE Disconnected")
                    }
                    workerHandler.post {
                        errorHandler.onConnectionError(String.format("Request time out. %s connection will be reset.", managerName), true)
                    }
                }

                else -> {
                    Log.e(logTag, "gattCallback Bluetooth LE unknown connection status")
                    if (devicePrefs.isDebugMode){
                        CrashLogger.logMessage(logTag, "gattCallback Bluetooth LE unknown connection status")
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // True only for GATT_SUCCESS, but the services list is still scanned whatever the
            // status.
            servicesDiscovered = status == BluetoothGatt.GATT_SUCCESS
            for (service in gatt.services) {
                val characteristics = service.characteristics
                for (characteristic in characteristics) {
                    // Compares the whole property bitmask for equality, so a characteristic with
                    // the same flags plus any extra flag is skipped.
                    if (characteristic.properties != 0x18 && characteristic.properties != 0x1c) {
                        continue
                    }
                    dataCharacteristic = characteristic
                    val descriptors = characteristic.descriptors

                    // Each descriptor of a matching characteristic gets ENABLE_NOTIFICATION_VALUE
                    // and is queued; notifications are also switched on locally for the
                    // characteristic.
                    for (descriptor in descriptors) {
                        gatt.setCharacteristicNotification(characteristic, true)
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        pendingDescriptors.add(descriptor)
                    }
                }
            }
            // Starts the write chain; it does nothing if no characteristic matched.
            writeNextDescriptor(gatt)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Fires on success and on failure alike, because status is ignored, so the queue keeps
            // draining.
            writeNextDescriptor(gatt)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Only notifications from the chosen characteristic are handled.
            if (dataCharacteristic != null && dataCharacteristic == characteristic) {
                val bytes = characteristic.value
                // skip the leading sequence number byte
                val message = bytes.copyOfRange(1, bytes.size)
                // String(ByteArray) decodes with the platform default charset, UTF-8 on Android;
                // for example, a sequence byte followed by the bytes of "Data" gives "Data".
                val messagePayload = String(message)

                // Data line is coming from a separate thread. So we should let the
                // worker handler on this connection manager operate on the data.
                workerHandler.post {
                    publishData(messagePayload)
                }
            }
        }
    }

    /**
     * Only UnclassifiedException is caught here; any other exception propagates on the worker
     * thread.
     */
    private fun publishData(data: String) {
        try {
            accumulateLine(currentData, data)
            // processData's result replaces currentData, so the next line accumulates into
            // whatever it returns.
            currentData = processData(currentData)
        } catch (e: UnclassifiedException) {
            Log.e(logTag, "Data could not be broadcast", e)
            if (devicePrefs.isDebugMode){
                CrashLogger.logException(e)
            }
        }
    }

    /**
     * Chunks "Data…A", ",B" and "Data…C" leave "Data…A,B" buffered until the third chunk arrives;
     * only then is it parsed and the buffer restarted with "Data…C".
     */
    private fun accumulateLine(vbusData: VbusData, line: String) {
        val dataTag = "Data"

        if (line.startsWith(dataTag)) {
            val bufferLine = messageBuilder.toString()

            // On the very first "Data" chunk the buffer is empty, so parseDataLine does nothing.
            parseDataLine(vbusData, bufferLine)

            messageBuilder = StringBuilder(line)
        } else {
            messageBuilder.append(line)
        }
    }

    /**
     * Extracts vehicle data from a comma-separated data line received from the device.
     */
    private fun parseDataLine(vbusData: VbusData, line: String) {
        if (line.isNotEmpty()) {
            // Strips CRLF pairs anywhere in the buffered line, including the joins between chunks.
            val cleanedLine = line.replace("\r\n", "")
            // Removes the first six characters, which are the four-letter "Data" tag and the two
            // characters after it.
            val message = cleanedLine.drop(6)
            // Trailing empty fields are removed before counting, so "a,b,," counts as 2 fields.
            val messageSegments = message.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            // Indexes up to 12 are read, so shorter lines are logged and dropped without touching
            // vbusData.
            if (messageSegments.size < 13) {
                val parseError = "Bad Data: not enough fields: " + messageSegments.size
                Log.e(logTag, parseError)
                if (devicePrefs.isDebugMode){
                    CrashLogger.logMessage(logTag, parseError)
                }
                return
            }

            val validation = messageSegments[0]
            val vin = messageSegments[1]
            val rpm = messageSegments[2]
            val speed = messageSegments[3]
            val odometer = messageSegments[4]

            val hexEngineHours = messageSegments[5]
            var engineHours = messageSegments[6]

            val dtc = messageSegments[7]
            val status = messageSegments[8]

            val time = messageSegments[10]
            val lat = messageSegments[11]
            val lon = messageSegments[12]

            // The last field; a line with exactly 13 fields gives the same segment as lon.
            val firmwareVersion = messageSegments[messageSegments.size - 1]

            // All timestamps come from the phone clock at parse time, and every value in this line
            // shares the same dt.
            val dt = DateTime.now()

            vbusData.setTimestamp(dt)

            // Each field is parsed in its own try, so a bad value is logged and skipped, its
            // previous value in vbusData stays, and the remaining fields are still parsed.
            try {
                // A VIN that is not exactly 17 characters is left unset without any log.
                if (!TextUtils.isEmpty(vin) && vin.length == 17) {
                    vbusData.setVin(vin)
                }
            } catch (e: Exception) {
                Log.e(logTag, "Bad VIN Data: ")
                if (devicePrefs.isDebugMode){
                    CrashLogger.logMessage(logTag, "Bad VIN Data: ")
                }
            }

            try {
                vbusData.setRpm(rpm.toDouble())
                vbusData.setRpmTimestamp(dt)
            } catch (e: Exception) {
                Log.e(logTag, "Bad RPM Data: $rpm")
                if (devicePrefs.isDebugMode){
                    CrashLogger.logMessage(logTag, "Bad RPM Data: $rpm")
                }
            }

            try {
                vbusData.setSpeed(speed.toDouble())
                vbusData.setSpeedTimestamp(dt)
            } catch (e: Exception) {
                Log.e(logTag, "Bad Speed Data: $speed")
                if (devicePrefs.isDebugMode){
                    CrashLogger.logMessage(logTag, "Bad Speed Data: $speed")
                }
            }

            try {
                // "1234.5.9" becomes "1234.5"; "1234" has no second segment, so indexing throws
                // and the value is logged as bad.
                val hrSegments = engineHours.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                engineHours = hrSegments[0] + "." + hrSegments[1]
                vbusData.setEngineHours(engineHours.toDouble())
                vbusData.setEngineHoursTimestamp(dt)
            } catch (e: Exception) {
                Log.e(logTag, "Bad Eng Hours Data: $engineHours")
                if (devicePrefs.isDebugMode){
                    CrashLogger.logMessage(logTag, "Bad Eng Hours Data: $engineHours")
                }
            }

            try {
                vbusData.setOdometer(odometer.toDouble())
                vbusData.setOdometerTimestamp(dt)
            } catch (e: Exception) {
                Log.e(logTag, "Bad Odometer Data: $odometer")
                if (devicePrefs.isDebugMode){
                    CrashLogger.logMessage(logTag, "Bad Odometer Data: $odometer")
                }
            }

            // Latitude and longitude are set before the time is parsed, so a bad time leaves the
            // coordinates set; any failure in this block is logged as latitude.
            try {
                vbusData.setLatitude(lat.toDouble())
                vbusData.setLongitude(lon.toDouble())

                val timeSegments = time.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                // Uses today's UTC date with the fields' hour, minute and second, keeping the
                // current milliseconds; "14:05:09" gives today at 14:05:09 UTC.
                vbusData.setGpsTime(DateTime.now(DateTimeZone.UTC)
                    .withHourOfDay(Integer.parseInt(timeSegments[0]))
                    .withMinuteOfHour(Integer.parseInt(timeSegments[1]))
                    .withSecondOfMinute(Integer.parseInt(timeSegments[2]))
                    .withZoneRetainFields(DateTimeZone.UTC)
                )
            } catch (e: Exception) {
                Log.e(logTag, "Bad Latitude Data: $lat")
                if (devicePrefs.isDebugMode){
                    CrashLogger.logMessage(logTag, "Bad Latitude Data: $lat")
                }
            }

            try {
                vbusData.setFirmwareVersion(firmwareVersion)
            } catch (e: Exception) {
                Log.e(logTag, "Bad Firmware Version: $firmwareVersion")
                if (devicePrefs.isDebugMode){
                    CrashLogger.logMessage(logTag, "Bad Firmware Version: $firmwareVersion")
                }
            }
        }
    }
}
