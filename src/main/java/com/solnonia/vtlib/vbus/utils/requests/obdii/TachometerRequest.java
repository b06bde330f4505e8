/*
 * Cleans and splits the reply to "BE 1" the same way as the speed request, but combines two bytes
 * into an integer RPM that stays -1 until a response has been calculated.
 */
package com.solnonia.vtlib.vbus.utils.requests.obdii;

import com.github.pires.obd.exceptions.NonNumericResponseException;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.Locale;

public class TachometerRequest extends com.github.pires.obd.commands.ObdCommand {

    private int rpm = -1;

    public TachometerRequest() {
        super("BE 1");
    }

    @Override
    protected void performCalculations() {
        // Byte 1 is high, and integer division by 4 truncates; e.g. bytes 0x40,0x1F give 8000 and
        // 2000 RPM.
        rpm = ((buffer.get(1)* 256) + buffer.get(0)) / 4;
    }

    @Override
    protected void fillBuffer() {
        rawData = rawData.replaceAll("\\s", "");        //removes all [ \t\n\x0B\f\r]
        rawData = rawData.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");
        rawData = rawData.substring(4, rawData.length());
        // Lowercase hex or stray text throws NonNumericResponseException, and a reply with only
        // one byte later fails in performCalculations with IndexOutOfBoundsException.
        if (! rawData.matches("([0-9A-F])+"))
            throw new NonNumericResponseException(rawData);

        buffer.clear();
        for (int begin = 0, end = 2; end <= rawData.length(); begin = end, end += 2) {
            buffer.add(Integer.decode("0x" + rawData.substring(begin, end)));
        }
    }

    @Override
    public String getFormattedResult() {
        // Produces text such as "2000 RPM", since the unit carries its own leading space.
        return String.format(Locale.US, "%d%s", rpm, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(rpm);
    }

    @Override
    public String getResultUnit() {
        return " RPM";
    }

    @Override
    public String getName() {
        return VbusData.Companion.getEngineRpmName();
    }
}
