/*
 * Turns the multi-frame response to "00FEEC 3" into a VIN string. fillBuffer strips a prefix and
 * frame labels and decodes hex pairs into the buffer, then performCalculations maps those bytes to
 * characters.
 */
package com.solnonia.vtlib.vbus.utils.requests.j1939;

import com.github.pires.obd.exceptions.NonNumericResponseException;
import com.solnonia.vtlib.model.impl.VbusData;

public class VinRequest extends com.github.pires.obd.commands.ObdCommand {

    public VinRequest() {
        super("00FEEC 3");
    }

    private String vin = "";

    @Override
    protected void performCalculations() {
        StringBuilder mStrBuilder = new StringBuilder();
        // Asterisks (0x2A) are dropped while joining, and control characters 0x00 to 0x1F
        // afterwards; e.g. bytes 0x31,0x2A,0x00 become "1".
        for (int ref : buffer) {
            //0x2A is the asterisk
            if (ref != 0x2A) {
                mStrBuilder.append((char) ref);
            }

        }

        vin = mStrBuilder.toString();

        vin = vin.replaceAll("[\\x00-\\x1F]", "");
    }

    @Override
    protected void fillBuffer() {
        // The first three characters are cut before the frame labels "01:" to "03:" are removed;
        // what remains must be uppercase hex only, or NonNumericResponseException is thrown.
        rawData = rawData.substring(3);
        rawData = rawData.replaceAll("0[1-3]:", "");
        if (! rawData.matches("([0-9A-F])+"))
            throw new NonNumericResponseException(rawData);

        buffer.clear();
        for (int begin = 0, end = 2; end <= rawData.length(); begin = end, end+=2) {
            String k = "0x" +  rawData.substring(begin, end);
            // 0xFF bytes are skipped, and a trailing odd character is ignored because the loop
            // takes only complete pairs.
            if (! k.equals("0xFF")) {
                buffer.add(Integer.decode(k));
            }
        }
    }

    @Override
    public String getFormattedResult() {
        return vin;
    }

    @Override
    public String getCalculatedResult() {
        return vin;
    }

    @Override
    public String getName() {
        return VbusData.Companion.getVinName();
    }
}
