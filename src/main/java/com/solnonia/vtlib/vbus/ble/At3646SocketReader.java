/*
 * Reads vehicle data from an AT3646 device over a SerialStreamAdapter, using AT-style text
 * commands ended by CRLF. initialize() sends ATT. readData() then steps through ATT, ATI and ATS
 * according to the last command written and how each reply line is classified. It returns once a
 * data frame passes its length and checksum checks and has been decoded into the given VbusData.
 * Replies that do not fit the current step cause the last command to be resent after a 100 ms
 * pause. retryCount is shared by reads, writes and frame checks; when it passes its limit, the
 * error handler is told the connection timed out.
 */
package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.reactivex.Observer;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.stream.SerialStreamAdapter;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;

import java.io.IOException;

import org.joda.time.DateTime;

class At3646SocketReader extends DataReader {

    private static final String TAG = At3646SocketReader.class.getSimpleName();

    /**
     * A line is classified as DATA only when it has at least this many characters. This ensures
     * the 24 hex digits that parseData reads after the two-character prefix are present.
     */
    private static final int MIN_RESPONSE_LENGTH = 30;
    /**
     * The error is reported on the eleventh counted failure, because the test is retryCount > 10.
     */
    private static final int RETRY_COUNT_LIMIT = 10;

    /**
     * This holds the last command written successfully; readData chooses its step from it.
     * readData must not run before initialize() has set it.
     */
    private String lastCommand;
    private int retryCount = 0;
    private String vin;
    /**
     * Once true, it stays true: later OK replies to ATT go straight to ATS, skipping ATI.
     */
    private boolean vinReceived = false;

    At3646SocketReader(Context appContext, AppPreferences devicePrefs, IUserSession userSession,
                       Handler workerHandler, IAsset selectedVehicle, String managerName,
                       SerialStreamAdapter stream, Observer<VbusData> vbusDataObserver,
                       ConnectionErrorListener errorHandler) {

        super(appContext, devicePrefs, userSession, workerHandler, selectedVehicle, managerName,
                stream, vbusDataObserver, errorHandler);
    }

    @Override
    public void initialize() {
        sendCommand("ATT");
    }

    @Override
    public void readData(VbusData vbusData) {
        // Each readData call starts with a fresh failure budget.
        retryCount = 0;
        while (!Thread.currentThread().isInterrupted()) {
            String receivedData = readResponse();
            ResponseType respType = classifyResponse(receivedData);
            switch (lastCommand) {
                case ("ATT"):
                    if (ResponseType.DATA == respType) {
                        // Data lines that arrive while ATT is pending are skipped without counting
                        // a failure.
                        continue;
                    } else if (ResponseType.OK == respType) {
                        if (!vinReceived) {
                            sendCommand("ATI");
                        } else {
                            sendCommand("ATS");
                        }
                        continue;
                    }
                    // Any other reply falls through to the failure count and a resend of
                    // lastCommand.
                    break;
                case ("ATI"):
                    if (ResponseType.VIN == respType && parseVin(receivedData)) {
                        sendCommand("ATS");
                        continue;
                    }
                    break;
                case ("ATS"):
                    if (ResponseType.OK == respType) {
                        continue;
                    } else if (ResponseType.DATA == respType && parseData(receivedData, vbusData)) {
                        // The only normal exit: vbusData now holds one decoded frame.
                        return;
                    }
                    break;
                default:
                    Log.e(TAG, "Should never be reached");
                    break;
            }
            // A rejected frame has already added one in parseData, so it costs two from the budget
            // here.
            retryCount++;
            if (retryCount > RETRY_COUNT_LIMIT) {
                getErrorHandler().onConnectionError(getManagerName() + " connection timed out", true);
                break;
            } else {
                retryCommand();
            }
        }
    }

    private void sendCommand(String command) {

        // The interrupt flag is read without clearing it, so the surrounding loops still see it.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Each command ends with CRLF and is encoded with the platform default charset.
                getStream().getOutputStream().write(command.concat("\r\n").getBytes());
                // lastCommand changes only after a successful write, so a failed write leaves the
                // previous command in place for readData.
                lastCommand = command;
                Log.i(TAG, "[ATBS_AT3646SocketReader][sendCommand]" +
                        lastCommand + " runnableCommand has been executed.");
                break;
            } catch (IOException ioException) {
                Log.e(TAG, "[ATBS_AT3646SocketReader][sendCommand]" +
                        "Exception during write!", ioException);
                // Write failures use the same counter as readData, so they shorten the budget left
                // for replies.
                retryCount++;
                if (retryCount > RETRY_COUNT_LIMIT) {
                    getErrorHandler().onConnectionError(getManagerName() +
                            " connection timed out", true);
                    break;
                }
                pauseBetweenCommands();
            }
        }
    }

    private String readResponse() {
        try {
            StringBuilder receivedData = new StringBuilder();
            while (!Thread.currentThread().isInterrupted()) {
                int read = getStream().getInputStream().read();
                // At end of stream, the text collected so far is returned, possibly empty. An
                // empty line is classified as NONE and counts as a failure.
                if (read == -1) break;
                char readChar = (char) read;
                // A line ends at '\n' or at the '>' prompt; carriage returns are dropped.
                if (readChar == '\n' || readChar == '>') {
                    break;
                } else if (readChar != '\r') {
                    receivedData.append(readChar);
                }
            }
            Log.i(TAG, "[ATBS_AT3646SocketReader][populateVbus]" +
                    "receivedData: " + receivedData.toString());
            return receivedData.toString();
        } catch (IOException ioException) {
            // Read failures reach the caller unchecked.
            throw sneakyThrow(ioException);
        }
    }

    private boolean verifyLength(String data) {
        boolean isCorrect = false;
        Log.i(TAG, "[ATBS_AT3646SocketReader][verifyLength]Data: " + data);
        int dataLength = data.length();
        // The hex string ends with a length byte and then a checksum byte. The length counts only
        // the payload bytes before them. For example, "AABBCC0334" has length 10, its length byte
        // "03" is read from index 6, and (10-4)/2 = 3, so it matches.
        if (dataLength >= 5 && dataLength % 2 == 0) {
            String receivedLength = data.substring(dataLength - 4, dataLength - 2);
            try {
                int expectedLength = Integer.parseInt(receivedLength, 16);
                int actualLength = (dataLength - 4) / 2;
                isCorrect = actualLength == expectedLength;
            } catch (NumberFormatException ex) {
                Log.e(TAG, "[ATBS_AT3646SocketReader][verifyLength]Data: " + data, ex);
            }
        }
        return isCorrect;
    }

    private boolean verifyChecksum(String data) {
        boolean isCorrect = false;
        Log.i(TAG, "[ATBS_AT3646SocketReader][verifyChecksum]Data: " + data);
        try {
            if (data.length() % 2 == 0) {
                String receivedChecksum = data.substring(data.length() - 2);
                int expectedChecksum = Integer.parseInt(receivedChecksum, 16);
                int actualChecksum = 0;
                int length = data.length();
                // The checksum sums every byte except the last one, including the length byte. For
                // "AABBCC0334", 0xAA+0xBB+0xCC+0x03 = 564.
                for (int i = 0; i < length - 2; i += 2) {
                    String checkChar = data.substring(i, i + 2);
                    int nextByte = Integer.parseInt(checkChar, 16);
                    actualChecksum += nextByte;
                }
                // Only the low 8 bits are kept: 564 & 0xFF = 52 = 0x34, which equals the final
                // byte, so the check passes.
                actualChecksum = actualChecksum & 0x000000ff;
                isCorrect = actualChecksum == expectedChecksum;
            }
        } catch (NumberFormatException ex) {
            Log.e(TAG, "[ATBS_AT3646SocketReader][verifyChecksum]Data: " + data, ex);
        }
        return isCorrect;
    }

    private void retryCommand() {
        pauseBetweenCommands();
        sendCommand(lastCommand);
    }

    private void pauseBetweenCommands() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored so the while loops in readData, sendCommand and
            // readResponse stop.
            Thread.currentThread().interrupt();
            Log.e(TAG, "[ATBS_AT3646SocketReader][parseData]Sleep Exception", ie);
        }
    }

    private ResponseType classifyResponse(String data) {
        if (data.length() >= MIN_RESPONSE_LENGTH &&
                (data.charAt(0) == '@' && (data.charAt(1) == 'Y' || data.charAt(1) == 'X'))) {
            return ResponseType.DATA;
        } else if (data.indexOf(42) != -1) {
            return ResponseType.VIN;
        } else if (data.startsWith("@O")) {
            return ResponseType.ODOMETER_LIST;
        } else if (data.contains("OK")) {
            return ResponseType.OK;
        } else {
            return ResponseType.NONE;
        }
    }

    private boolean parseData(String receivedData, VbusData vbusData) {
        boolean isDataParsed = false;
        // The two-character "@Y" or "@X" prefix is removed before the checks and the decoding.
        String data = receivedData.substring(2);
        if (!verifyLength(data) || !verifyChecksum(data)) {
            Log.d(TAG, "[ATBS_AT3646SocketReader][parseData]Checksum of simple data is incorrect!");
            retryCount++;
        } else {
            if (vinReceived) {
                // vin may be null here when the device sent the all-zero value.
                vbusData.setVin(vin);
            }
            // Values are hex bytes, least significant byte first, in the J1939 steps: the speed
            // first, in 1/256 km/h, then the engine speed, in 1/8 rpm. For example, bytes
            // "00","19" give 0x1900 = 6400 and 25.0 km/h; "20","03" give 800 and 100.0 rpm.
            double speed = (Integer.parseInt(data.substring(0, 2), 16) +
                    256.0 * Integer.parseInt(data.substring(2, 4), 16)) / 256.0;
            vbusData.setSpeed(speed);

            double rpm = (Integer.parseInt(data.substring(4, 6), 16) +
                    256.0 * Integer.parseInt(data.substring(6, 8), 16)) * 0.125;
            vbusData.setRpm(rpm);

            // Four little-endian bytes scaled by 0.05. For example, "E8","03","00","00" give 1000
            // and 50.0.
            double engHours = (Integer.parseInt(data.substring(8, 10), 16) +
                    256.0 * Integer.parseInt(data.substring(10, 12), 16) +
                    256.0 * 256.0 * Integer.parseInt(data.substring(12, 14), 16) +
                    256.0 * 256.0 * 256.0 * Integer.parseInt(data.substring(14, 16), 16)) * 0.05;
            vbusData.setEngineHours(engHours);

            // Four little-endian bytes scaled by 0.005. For example, "40","42","0F","00" give
            // 0x0F4240 = 1,000,000 and 5000.0.
            double odometerValue = (Integer.parseInt(data.substring(16, 18), 16) +
                    256.0 * Integer.parseInt(data.substring(18, 20), 16) +
                    256.0 * 256.0 * Integer.parseInt(data.substring(20, 22), 16) +
                    256.0 * 256.0 * 256.0 * Integer.parseInt(data.substring(22, 24), 16)) * 0.005;
            vbusData.setOdometer(odometerValue);

            DateTime now = DateTime.now();
            vbusData.setRpmTimestamp(now);
            vbusData.setSpeedTimestamp(now);
            vbusData.setReceivedTimestamp(now);
            vbusData.setEngineHoursTimestamp(now);
            vbusData.setOdometerTimestamp(now);

            isDataParsed = true;
        }
        return isDataParsed;
    }

    private boolean parseVin(String receivedData) {
        String vinTemp = receivedData.substring(1);
        Log.d(TAG, "[ATBS_AT3646SocketReader][parseData]vinTemp: " + vinTemp);

        // The VIN keeps the line without its first character and its last two. For example, a
        // 20-character line gives the 17 characters at indices 1 to 17.
        int vinLength = receivedData.length() - 3;
        vin = vinTemp.substring(0, vinLength);
        // An eight-zero value is stored as null, but vinReceived is still set, so ATI is not sent
        // again.
        if (vin.equals("00000000")) vin = null;
        vinReceived = true;
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Classification of one reply line; classifyResponse tests the kinds in declaration order, and
     * the first match wins.
     */
    private enum ResponseType {
        DATA,
        VIN,
        ODOMETER_LIST,
        OK,
        NONE
    }
}
