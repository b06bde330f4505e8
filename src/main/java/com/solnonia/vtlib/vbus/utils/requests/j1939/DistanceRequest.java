/*
 * Sends the command string "00FEE0 1" through the pires ObdCommand flow and turns four response
 * bytes into a distance in kilometres, converting to miles on output when the inherited
 * useImperialUnits flag is set.
 */
package com.solnonia.vtlib.vbus.utils.requests.j1939;

import com.solnonia.vtlib.model.impl.VbusData;

import java.util.Locale;

public class DistanceRequest extends com.github.pires.obd.commands.ObdCommand {

    private double distanceKm = 0;

    public DistanceRequest() {
        super("00FEE0 1");
    }

    @Override
    protected void performCalculations() {
        // Bytes 4 to 7 are combined little-endian, with byte 7 most significant; e.g. bytes 4..7 =
        // 0x40,0x1F,0,0 give raw 8000 and 1000 km.
        double raw = (buffer.get(7)*256*256*256) + (buffer.get(6)*256*256) + (buffer.get(5)*256) + buffer.get(4);
        distanceKm = raw * 0.125;
    }

    @Override
    public String getFormattedResult() {
        // Rounds to whole units with "%.0f" under Locale.US, e.g. "1000 km", because the unit
        // string carries its own leading space.
        return useImperialUnits ? String.format(Locale.US, "%.0f%s", getDistanceMiles(), getResultUnit()) : String.format(Locale.US, "%.0f%s", distanceKm, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return useImperialUnits ? String.valueOf(getDistanceMiles()) : String.valueOf(distanceKm);
    }

    @Override
    public String getName() {
        return VbusData.Companion.getDistanceName();
    }

    @Override
    public String getResultUnit() {
        return useImperialUnits ? " miles" : " km";
    }

    public float getDistanceMiles() {
        // For example, 1000 km gives about 621.37 miles, narrowed to a float.
        return Double.valueOf(distanceKm * 0.621371192).floatValue();
    }
}
