/*
 * Turns bytes 3 and 4 of the response to "00F004 1" into an integer RPM; the field stays -1 until
 * performCalculations has run.
 */
package com.solnonia.vtlib.vbus.utils.requests.j1939;

import com.solnonia.vtlib.model.impl.VbusData;

import java.util.Locale;

public class EngineRpmRequest extends com.github.pires.obd.commands.ObdCommand {

    private int engineRpm = -1;

    public EngineRpmRequest() {
        super("00F004 1");
    }

    @Override
    protected void performCalculations() {
        // Little-endian with byte 4 high, then integer division by 8 drops the remainder; e.g.
        // bytes 3,4 = 0x80,0x3E give 16000 and 2000 RPM.
        engineRpm = ((buffer.get(4)* 256) + buffer.get(3)) / 8;
    }

    @Override
    public String getFormattedResult() {
        return String.format(Locale.US, "%d%s", engineRpm, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(engineRpm);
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
