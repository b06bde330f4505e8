/*
 * Parses a speed reply to "54 1". fillBuffer cleans the raw text and splits it into hex byte
 * pairs, performCalculations scales the first byte by 0.805 into km/h, and the getters convert to
 * mph when useImperialUnits is set.
 */
package com.solnonia.vtlib.vbus.utils.requests.obdii;

import com.github.pires.obd.exceptions.NonNumericResponseException;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.Locale;

public class SpeedRequest extends com.github.pires.obd.commands.ObdCommand {

    private double speedKmh = 0;

    public float getSpeedMph() {
        return Double.valueOf(speedKmh*0.621371192).floatValue();
    }

    public SpeedRequest() {
        super("54 1");
    }

    @Override
    protected void performCalculations() {
        // Only the first byte is used; e.g. 100 gives 80.5 km/h, or about 50.02 mph.
        speedKmh = buffer.get(0) * 0.805;
    }

    @Override
    protected void fillBuffer() {
        rawData = rawData.replaceAll("\\s", "");        //removes all [ \t\n\x0B\f\r]
        rawData = rawData.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");
        // Whitespace, BUS INIT banners and dots are removed before the first four characters are
        // cut, so the cut counts only compact hex text; a cleaned reply shorter than four
        // characters throws StringIndexOutOfBoundsException.
        rawData = rawData.substring(4, rawData.length());
        if (! rawData.matches("([0-9A-F])+"))
            throw new NonNumericResponseException(rawData);

        buffer.clear();
        // Each two-character pair becomes one buffer entry, e.g. "64" becomes 100; an odd final
        // character is ignored.
        for (int begin = 0, end = 2; end <= rawData.length(); begin = end, end += 2) {
            buffer.add(Integer.decode("0x" + rawData.substring(begin, end)));
        }
    }

    @Override
    public String getFormattedResult() {
        return useImperialUnits ? String.format(Locale.US, "%.2f%s", getSpeedMph(), getResultUnit()) : String.format(Locale.US, "%.2f%s", speedKmh, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return useImperialUnits ? String.valueOf(getSpeedMph()) : String.valueOf(speedKmh);
    }

    @Override
    public String getResultUnit() {
        return useImperialUnits ? " mph" : " km/h";
    }

    @Override
    public String getName() {
        return VbusData.Companion.getSpeedName();
    }
}
