/*
 * Reads telemetry from a serial stream, pulls bracketed key:value records out of the text, and
 * copies each recognised field into a VbusData with its own scaling. For the VALDELIN_SERIAL
 * device type, a background StreamReaderThread copies stream bytes into a 64 KiB ring buffer, and
 * each poll sleeps one second and then drains up to 300 bytes from it. Other device types read one
 * newline-terminated line straight from the input stream on the calling thread. populateVbusData
 * is the per-poll entry point: it rethrows any failure the reader recorded, starts the reader on
 * first use, then calls parseRecords. shutdown interrupts the reader before delegating to
 * DataReader.
 */
package com.solnonia.vtlib.vbus.ble

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import io.reactivex.Observer
import com.solnonia.model.IAsset
import com.solnonia.vtlib.exception.InvalidVbusDataException
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.services.service_vbus.EldDeviceType
import com.solnonia.vtlib.vbus.stream.SerialStreamAdapter
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener
import org.joda.time.DateTime
import java.io.IOException
import java.io.InputStream
import java.util.regex.Pattern

/**
 * Keeps only the device type and the preferences for its own use; everything else goes to
 * DataReader, whose streamAdapter and lastVbusData the methods below rely on.
 */
class VbusManager(appContext: Context, private val devicePreferences: AppPreferences, userSession: IUserSession, workerHandler: Handler, selectedVehicle: IAsset, managerName: String, streamAdapter: SerialStreamAdapter, vbusDevice: EldDeviceType, vbusDataObserver: Observer<VbusData>, errorHandler: ConnectionErrorListener) : DataReader(appContext, devicePreferences, userSession, workerHandler, selectedVehicle, managerName, streamAdapter, vbusDataObserver, errorHandler) {
    private val logTag = VbusManager::class.java.simpleName
    /**
     * Chooses between the ring-buffer path and the line path in configureDevice, populateVbusData,
     * parseRecords and shutdown.
     */
    private val deviceType: EldDeviceType

    /**
     * A circular store of 65536 bytes, filled by the reader thread and drained by
     * readFromRingBuffer; it is also the lock both sides hold while moving writePos and readPos.
     */
    private val ringBuffer = ByteArray(65536)
    /**
     * Scratch space for each input.read call, so one read adds at most 1024 bytes to the ring.
     */
    private val readBuffer = ByteArray(1024)

    /**
     * Volatile because the reader thread writes it and the polling thread also reads it outside
     * the lock, in the early-return check and in the reader's wait loop.
     */
    @Volatile
    private var bytesAvailable: Int = 0

    /**
     * Set by the reader thread on end of stream or an IOException; the next populateVbusData call
     * takes it, clears it and throws it.
     */
    @Volatile
    private var readFailure: IOException? = null

    /**
     * Null until the first VALDELIN_SERIAL poll, and reset to null after a failure, so the
     * following poll starts a new reader.
     */
    private var readerThread: StreamReaderThread? = null

    /**
     * Written only by the reader thread: the count from the latest read, or -1 at end of stream.
     */
    private var bytesRead: Int = 0
    /**
     * Next ring slot the reader fills; it wraps modulo the ring size.
     */
    private var writePos: Int = 0
    /**
     * Next ring slot readFromRingBuffer takes; it wraps the same way.
     */
    private var readPos: Int = 0

    init {
        deviceType = vbusDevice
    }

    /**
     * Does nothing unless the device type is VALDELIN_SERIAL; a failed write is logged and
     * swallowed, so setup carries on without the packet.
     */
    override fun configureDevice() {
        if (deviceType == EldDeviceType.VALDELIN_SERIAL) {

            //Data packet for the 4230 to configure its hardwired connection
            val configPacket = byteArrayOf(0x00, 0xC2.toByte(), 0x01, 0x00, 0x08, 0x01, 0x00, 0x00)
            try {
                // The length of 8 matches the packet exactly; an IOException is logged, and also
                // sent to CrashLogger when logging is enabled, but is not rethrown.
                streamAdapter.outputStream.write(configPacket, 0, 8)
            } catch (e: IOException) {
                Log.e(logTag, "Could not configure 4230 for hardwired connection")
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, "Could not configure 4230 for hardwired connection")
                }
            }

        }
    }

    /**
     * A pending reader failure is checked first, so a dead stream is reported once and the next
     * call starts a fresh reader on streamAdapter.inputStream.
     */
    @Throws(IOException::class)
    override fun populateVbusData(vbusData: VbusData) {
        // Started lazily on the first poll and only for ValdeLin serial devices; other devices read
        // lines straight from the stream.
        val failure = readFailure
        if (failure != null) {
            readFailure = null
            readerThread = null
            throw failure
        }
        if (deviceType == EldDeviceType.VALDELIN_SERIAL && readerThread == null) {
            readerThread = StreamReaderThread(streamAdapter.inputStream)
            readerThread!!.start()
        }

        // Defaults to the poll time; it is replaced further down when the record carries a T field
        // that parses.
        vbusData.timestamp = DateTime.now()
        val dataMap = parseRecords()
        // isEmpty is true for both null and "", so an empty S value leaves the serial number as it
        // was.
        if (!TextUtils.isEmpty(dataMap[VbusData.VBUS_SERIAL_NUMBER])) {
            vbusData.serialNumber = dataMap[VbusData.VBUS_SERIAL_NUMBER]
        }
        val rpmValue = dataMap[VbusData.VBUS_ENG_RPM]
        // Every field below follows one pattern: an absent key leaves the field untouched, and a
        // value that fails to parse is logged and skipped, so one bad field does not drop the
        // rest. The field's timestamp is set only on success.
        if (rpmValue != null) {
            try {
                // parseRpm divides by 10, so "12345" becomes 1234.5.
                vbusData.engineRpm = parseRpm(rpmValue)
                vbusData.engineRpmTimestamp = DateTime.now()
            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_ENG_RPM " + dataMap[VbusData.VBUS_ENG_RPM]
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }
            }

        }
        val hoursValue = dataMap[VbusData.VBUS_ENG_TOTAL_HOURS]
        if (hoursValue != null) {
            try {
                // parseEngineHours divides by 20, so "2000" becomes 100.0.
                vbusData.engineHours = parseEngineHours(hoursValue)
                vbusData.engineHoursTimestamp = DateTime.now()
            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_ENG_TOTAL_HOURS " + hoursValue
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }
            }

        }
        val headingValue = dataMap[VbusData.VBUS_HEADING]
        if (headingValue != null) {
            try {
                vbusData.heading = parseHeading(headingValue)
            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_HEADING " + headingValue
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }
            }

        }
        val latitudeValue = dataMap[VbusData.VBUS_LATITUDE]
        if (latitudeValue != null) {
            try {
                // parseCoordinate returns null for 0, so latitude can become null while
                // locationTimestamp still gets the current time.
                vbusData.latitude = parseCoordinate(latitudeValue)
                vbusData.locationTimestamp = DateTime.now()
            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_LATITUDE " + latitudeValue
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }
            }

        }
        val longitudeValue = dataMap[VbusData.VBUS_LONGITUDE]
        if (longitudeValue != null) {
            try {
                // Latitude and longitude share locationTimestamp, so when both are present this
                // later write is the one kept.
                vbusData.longitude = parseCoordinate(longitudeValue)
                vbusData.locationTimestamp = DateTime.now()
            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_LONGITUDE " + longitudeValue
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }
            }

        }
        val odometerValue = dataMap[VbusData.VBUS_ODOMETER_KM]
        if (odometerValue != null) {
            try {
                // parseOdometer divides by 1000, so "123456" becomes 123.456.
                vbusData.odometerKm = parseOdometer(odometerValue)
                vbusData.odometerTimestamp = DateTime.now()

            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_ODOMETER_KM " + odometerValue
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }

            }

        }
        val speedValue = dataMap[VbusData.VBUS_VEHICLE_SPEED_KPH]
        if (speedValue != null) {
            try {
                // parseSpeed multiplies by 3600 and divides by 100000, so "2778" becomes 100.008.
                vbusData.speedKph = parseSpeed(speedValue)
                vbusData.speedTimestamp = DateTime.now()
            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_VEHICLE_SPEED_KPH " + speedValue
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }
            }

        }
        val parkingBrakeValue = dataMap[VbusData.VBUS_PARKING_BRAKE]
        if (parkingBrakeValue != null) {
            try {
                // A plain integer parse, so a value such as "1.0" fails and is only logged.
                vbusData.parkingBrake = Integer.parseInt(parkingBrakeValue)
            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_PARKING_BRAKE " + parkingBrakeValue
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }
            }

        }
        val timestampValue = dataMap[VbusData.VBUS_TIMESTAMP]
        if (timestampValue != null) {
            try {
                // The string was produced by DateTime.toString in parseRecords, so it arrives in
                // the ISO form DateTime.parse reads.
                vbusData.timestamp = parseTimestamp(timestampValue)
            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_TIMESTAMP " + timestampValue
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }
            }

        }
        val vinValue = dataMap[VbusData.VBUS_VIN]
        if (vinValue != null) {
            // Copied as received, with no parsing and no check.
            vbusData.vin = vinValue
        }
        val transGearValue = dataMap[VbusData.VBUS_TRANS_GEAR]
        if (transGearValue != null) {
            try {
                vbusData.transGear = Integer.parseInt(transGearValue)
            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_TRANS_GEAR " + transGearValue
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }
            }

        }
        val coolantTempValue = dataMap[VbusData.VBUS_ENG_COOLANT_TEMP]
        if (coolantTempValue != null) {
            try {
                // parseCoolantTemp divides by 16, so "1440" becomes 90.0.
                vbusData.engineCoolantTemp = parseCoolantTemp(coolantTempValue)
            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_ENG_COOLANT_TEMP " + coolantTempValue
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }
            }

        }
        val fuelUsedValue = dataMap[VbusData.VBUS_FUEL_USED]
        if (fuelUsedValue != null) {
            try {
                // parseFuelUsed divides by 3785.41, so "7570.82" becomes 2.0.
                vbusData.fuelUsed = parseFuelUsed(fuelUsedValue)
            } catch (e: NumberFormatException) {
                val msg = "Bad Vbus Data VBUS_FUEL_USED " + dataMap[VbusData.VBUS_FUEL_USED]
                Log.e(logTag, msg)
                if (devicePreferences.isLoggingEnabled) {
                    CrashLogger.logMessage(logTag, msg)
                }
            }

        }

        Log.d(logTag, "Completed VbusData population")

        //An IGOFF event means the ignition is off: zero the speed and RPM and carry the engine hours and
        //odometer over from the previous data.
        if (dataMap.containsKey("EVENT_TYPE") && dataMap["EVENT_TYPE"] == "IGOFF") {
            val oldVbusData = lastVbusData

            // This branch runs after all field parsing, so it overrides any speed or RPM that the
            // same record carried.
            vbusData.speedKph = 0.0
            vbusData.speedTimestamp = DateTime.now()
            vbusData.engineRpm = 0.0
            vbusData.engineRpmTimestamp = DateTime.now()
            vbusData.engineHours = oldVbusData!!.engineHours
            vbusData.engineHoursTimestamp = oldVbusData.engineHoursTimestamp
            vbusData.odometerKm = oldVbusData.odometerKm
            vbusData.odometerTimestamp = oldVbusData.odometerTimestamp

        }
    }

    @Throws(IOException::class)
    private fun parseRecords(): Map<String, String> {
        var stringLine = ""
        val dataMap = HashMap<String, String>()
        val inputStream = streamAdapter.inputStream
        val dataFields = ArrayList<String>()
        val byteLine = ByteArray(4096)
        if (deviceType == EldDeviceType.VALDELIN_SERIAL) {
            val stringBuilder = StringBuilder()
            val bytesRead = IntArray(1)
            // A chunk can stop inside a record; its closing part then arrives on the next poll
            // without an opening brace, which the repair step below partly recovers.
            val returnStatus = readFromRingBuffer(300, byteLine, bytesRead)
            // A status of 1 or a count of 0 leaves stringLine empty, so the map holds only
            // VBUS_RAW_DATA set to "".
            if (returnStatus == 0.toByte() && bytesRead[0] > 0) {
                for (i in 0 until bytesRead[0]) {
                    // Each byte becomes one char, with no charset decoding.
                    stringBuilder.append(byteLine[i].toChar())
                }
                stringLine = stringBuilder.toString()
            }
        } else {
            stringLine = readLine(inputStream)
        }

        dataMap["VBUS_RAW_DATA"] = stringLine

        //if the line has no opening brace but contains "LA" and a closing brace, it could be a truncated message, so
        //restart the string at "LA" with an opening brace.
        if (!TextUtils.isEmpty(stringLine) && !stringLine.contains("[") && stringLine.contains("LA") && stringLine.contains("]")) {
            stringLine = "[" + stringLine.substring(stringLine.indexOf("LA"))
        }

        if (!TextUtils.isEmpty(stringLine)) {
            // The reluctant .*? stops at the first ']', so "[A:1;B:2][C:3;D:4]" gives the two
            // groups "A:1;B:2" and "C:3;D:4".
            val m = Pattern.compile("\\[(.*?)\\]") // the pattern to search for
                    .matcher(stringLine)

            // if we find a match, add all matches to dataFields
            while (m.find()) {
                dataFields.add(m.group(1))
            }
        }

        //Now generate map from each set of braces
        for (dataField in dataFields) {
            // Trailing empty strings are dropped, so "A:1;" has one pair and throws
            // InvalidVbusDataException, which ends the whole parse; a group needs at least two
            // pairs.
            val colonPairs = dataField.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (colonPairs.size < 2) {
                val msg = "Invalid ValdeLin data string (\"$dataField\")"
                throw InvalidVbusDataException(msg)
            }
            for (pair in colonPairs) {
                val keyVal = pair.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (keyVal.size != 2) {
                    // A pair that is not exactly key:value is logged and skipped, except a T key
                    // with three or more parts. "T:12:30:05" splits into four parts and is kept;
                    // "T:12:30" has three and reaches the throwing branch below.
                    if (keyVal.size < 2 || !"T".equals(keyVal[0], ignoreCase = true)) {
                        Log.e("Invalid ValdeLin data", dataField)
                        continue
                    }
                }
                val identifier = keyVal[0]
                val `val` = keyVal[1]
                // Keys match case-insensitively and unknown keys are ignored. A repeated key, in
                // the same group or a later one, overwrites the earlier value.
                when (identifier.uppercase()) {
                    "I" -> {
                        dataMap["MESSAGE_TYPE"] = `val`
                    }
                    "S" -> {
                        dataMap[VbusData.VBUS_SERIAL_NUMBER] = `val`
                    }
                    "E" -> {
                        dataMap["EVENT_TYPE"] = `val`
                    }
                    "T" -> when (keyVal.size) {
                        // Four parts give today's date in the default time zone with the record's
                        // hour, minute and second, so "T:14:05:30" becomes today at 14:05:30.
                        4 -> try {
                            val now = DateTime.now()
                            val date = DateTime(now.year, now.monthOfYear, now.dayOfMonth,
                                    Integer.parseInt(keyVal[1]),
                                    Integer.parseInt(keyVal[2]), Integer.parseInt(keyVal[3]))
                            dataMap[VbusData.VBUS_TIMESTAMP] = date.toString()
                        } catch (e: NumberFormatException) {
                            val msg = "Case T fields.length == 4 fields[1]: " + keyVal[1]
                            Log.e(logTag, msg)
                            if (devicePreferences.isLoggingEnabled) {
                                CrashLogger.logMessage(logTag, msg)
                            }
                        }

                        2 -> try {
                            // Two parts are taken as seconds since the epoch, and multiplying by
                            // 1000 turns them into the milliseconds DateTime expects.
                            val date = DateTime(java.lang.Long.parseLong(keyVal[1]) * 1000)
                            dataMap[VbusData.VBUS_TIMESTAMP] = date.toString()
                        } catch (e: NumberFormatException) {
                            val msg = "Case T fields.length == 2 fields[1]: " + keyVal[1]
                            Log.e(logTag, msg)
                            if (devicePreferences.isLoggingEnabled) {
                                CrashLogger.logMessage(logTag, msg)
                            }
                        }

                        else -> {
                            // Any other part count throws and discards the fields already
                            // collected from this text.
                            val msg = "Invalid ValdeLin data string (\"$dataField\")"
                            throw InvalidVbusDataException(msg)
                        }
                    }
                    "LA" -> {
                        dataMap[VbusData.VBUS_LATITUDE] = `val`
                    }
                    "LO" -> {
                        dataMap[VbusData.VBUS_LONGITUDE] = `val`
                    }
                    "OD" -> {
                        dataMap[VbusData.VBUS_ODOMETER_KM] = `val`
                    }
                    "VS" -> {
                        dataMap[VbusData.VBUS_VEHICLE_SPEED_KPH] = `val`
                    }
                    "TG" -> {
                        dataMap[VbusData.VBUS_TRANS_GEAR] = `val`
                    }
                    "ES" -> {
                        dataMap[VbusData.VBUS_ENG_RPM] = `val`
                    }
                    "EH" -> {
                        dataMap[VbusData.VBUS_ENG_TOTAL_HOURS] = `val`
                    }
                    "GH" -> {
                        dataMap[VbusData.VBUS_HEADING] = `val`
                    }
                    "VIN" -> {
                        dataMap[VbusData.VBUS_VIN] = `val`
                    }
                    "ECT" -> {
                        dataMap[VbusData.VBUS_ENG_COOLANT_TEMP] = `val`
                    }
                    "TF" -> {
                        dataMap[VbusData.VBUS_FUEL_USED] = `val`
                    }
                }
            }
        }
        return dataMap
    }

    @Throws(IOException::class)
    private fun readLine(inputStream: InputStream): String {
        val result = StringBuilder()
        var c: Char
        var b = inputStream.read().toByte()
        while (b != (-1).toByte() && '\n' != (b.toChar().toByte().toChar())) {
            c = b.toChar()
            result.append(c)
            b = inputStream.read().toByte()
        }

        return result.toString()
    }

    /**
     * Returns status 1 when there is nothing to take or length is below 1, and 0 after a copy; the
     * byte count comes back through actualBytesRead[0]. With length 300 and 1000 bytes available,
     * 300 are copied and 700 stay in the ring.
     */
    private fun readFromRingBuffer(length: Int, inputBuffer: ByteArray, actualBytesRead: IntArray): Byte {
        try {
            // Every ValdeLin poll waits one second first, so populateVbusData takes at least that
            // long for this device.
            Thread.sleep(1000)
        } catch (e: InterruptedException) {
            // Re-assert the thread's interrupted status
            Thread.currentThread().interrupt()
            e.printStackTrace()
        }

        // Only this method lowers bytesAvailable, so a nonzero value seen here outside the lock is
        // at least as large once the lock is held.
        if (length < 1 || bytesAvailable == 0) {
            actualBytesRead[0] = 0
            return 1
        }

        var index = 0
        synchronized(ringBuffer) {
            val bytesToRead = Math.min(length, bytesAvailable)
            // Consuming happens under the same lock the reader holds when it recomputes
            // bytesAvailable from the positions, so the count and readPos change together.
            bytesAvailable -= bytesToRead
            actualBytesRead[0] = bytesToRead

            while (index < bytesToRead) {
                inputBuffer[index++] = ringBuffer[readPos++]
                readPos %= ringBuffer.size
            }
        }

        return 0 //0 means success
    }

    /**
     * An inner class, so it writes the manager's ring, positions and failure fields directly; it
     * runs at maximum priority.
     */
    private inner class StreamReaderThread(private val input: InputStream) : Thread() {

        init {
            priority = Thread.MAX_PRIORITY
        }

        override fun run() {
            // The loop ends on interrupt, which shutdown triggers, or at end of stream, or on an
            // IOException.
            while (!Thread.currentThread().isInterrupted) {
                //If our buffer is very full, wait for it to drain before we read the input stream
                while (bytesAvailable > ringBuffer.size - readBuffer.size) {
                    try {
                        Thread.sleep(50)
                    } catch (e: InterruptedException) {
                        // Re-assert the thread's interrupted status
                        Thread.currentThread().interrupt()
                        Log.e("", "ReaderThread interrupted")
                    }

                }

                try {
                    // A return of -1 at end of stream or an IOException ends the loop and is
                    // reported on the next poll.
                    bytesRead = input.read(readBuffer, 0, readBuffer.size)

                    if (bytesRead < 0) {
                        readFailure = IOException("End of stream")
                        break
                    }

                    if (bytesRead > 0) {
                        synchronized(ringBuffer) {
                            for (i in 0 until bytesRead) {
                                ringBuffer[writePos++] = readBuffer[i]
                                writePos %= ringBuffer.size
                            }
                            // After a wrap, for example readPos 65000 and writePos 500, this gives
                            // 65536 - 65000 + 500 = 1036 unread bytes.
                            if (writePos >= readPos) {
                                bytesAvailable = writePos - readPos
                            } else {
                                bytesAvailable = ringBuffer.size - readPos + writePos
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    readFailure = e
                    break
                }

            }
        }
    }

    /**
     * Each parse helper throws NumberFormatException on non-numeric text, which populateVbusData
     * catches field by field.
     */
    private fun parseFuelUsed(str: String): Double {
        return str.toDouble() / 3785.41
    }

    private fun parseCoolantTemp(str: String): Double {
        return java.lang.Double.parseDouble(str) / 16.0
    }

    private fun parseEngineHours(str: String): Double {
        return str.toDouble() / 20.0
    }

    private fun parseHeading(str: String): Double {
        return java.lang.Double.parseDouble(str)
    }

    /**
     * Zero means no coordinate and gives null. A magnitude above 180 is read as a scaled integer,
     * so "455000000" becomes 45.5, while "-73.25" is returned unchanged.
     */
    private fun parseCoordinate(str: String): Double? {
        val value = str.toDouble()

        if (value == 0.0) {
            return null
        } else if (Math.abs(value) > 180) {
            return str.toDouble() / 10000000.0
        } else {
            return value
        }
    }

    private fun parseOdometer(str: String): Double {
        return java.lang.Double.parseDouble(str) / 1000.0
    }

    private fun parseSpeed(str: String): Double {
        return java.lang.Double.parseDouble(str) * 3600.0 / 100000.0
    }

    private fun parseRpm(str: String): Double {
        return java.lang.Double.parseDouble(str) / 10.0
    }

    /**
     * Expects the ISO-8601 text that DateTime.toString produces.
     */
    private fun parseTimestamp(str: String): DateTime {
        return DateTime.parse(str)
    }

    override fun shutdown() {
        // Only this device type starts a reader, and ?. covers the case where no poll ever started
        // one.
        if (deviceType == EldDeviceType.VALDELIN_SERIAL) {
            readerThread?.interrupt()
        }

        super.shutdown()
    }

}
