/*
 * Reads bytes 0 to 3 of the response to "00FEE5 1" as a little-endian count and scales it by 0.05
 * into hours; the formatted and calculated results are the same plain double, with no unit.
 */
package com.solnonia.vtlib.vbus.utils.requests.j1939;

import com.solnonia.vtlib.model.impl.VbusData;

public class EngineHoursRequest extends com.github.pires.obd.commands.ObdCommand {

    private double engineHours = 0;

    public EngineHoursRequest() {
        super("00FEE5 1");
    }

    @Override
    protected void performCalculations() {
        // Byte 3 is most significant; e.g. bytes 0x10,0x27,0,0 give raw 10000 and 500.0 hours.
        double raw = (buffer.get(3) * 256 * 256 * 256) + (buffer.get(2) * 256 * 256) + (buffer.get(1) * 256) + buffer.get(0);
        engineHours = raw * 0.05;
    }


    @Override
    public String getFormattedResult() {
        return String.valueOf(engineHours);
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(engineHours);
    }

    @Override
    public String getName() {
        return VbusData.Companion.getEngineHoursName();
    }
}
