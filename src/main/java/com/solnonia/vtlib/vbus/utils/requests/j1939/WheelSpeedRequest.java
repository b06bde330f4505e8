/*
 * Computes wheel speed in km/h from bytes 1 and 2 of the response to "00FEF1 1", converting to mph
 * and formatting to two decimals when useImperialUnits is set.
 */
package com.solnonia.vtlib.vbus.utils.requests.j1939;

import com.solnonia.vtlib.model.impl.VbusData;

import java.util.Locale;

public class WheelSpeedRequest extends com.github.pires.obd.commands.ObdCommand {

    private double wheelSpeed = 0;

    public float getWheelSpeedMph() {
        return Double.valueOf(wheelSpeed*0.621371192).floatValue();
    }

    public WheelSpeedRequest() {
        super("00FEF1 1");
    }

    @Override
    protected void performCalculations() {
        // Byte 2 is high, and the sum is divided by 256 through 0.00390625; e.g. bytes 0x00,0x50
        // give 20480 and 80.0 km/h.
        wheelSpeed = ((buffer.get(2)* 256) + buffer.get(1)) * 0.00390625;
    }

    @Override
    public String getFormattedResult() {
        // For example, 80.0 km/h prints "80.00 km/h", or "49.71 mph" in imperial units.
        return useImperialUnits ? String.format(Locale.US, "%.2f%s", getWheelSpeedMph(), getResultUnit()) : String.format(Locale.US, "%.2f%s", wheelSpeed, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return useImperialUnits ? String.valueOf(getWheelSpeedMph()) : String.valueOf(wheelSpeed);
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
