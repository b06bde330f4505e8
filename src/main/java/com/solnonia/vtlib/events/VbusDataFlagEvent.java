package com.solnonia.vtlib.events;

import com.solnonia.vtlib.model.impl.VbusData;

/**
 * Convenience class for adding a flag to a {@link com.solnonia.vtlib.model.impl.VbusData} object.
 */
public class VbusDataFlagEvent {

    private final VbusData vbusData;
    private final boolean flag;

    /**
     * Both the data reference and the flag are fixed here and never change.
     */
    public VbusDataFlagEvent(VbusData vbusData, boolean flag) {
        this.vbusData = vbusData;
        this.flag = flag;
    }

    public VbusData getVbusData() {
        return vbusData;
    }

    public boolean getFlag() {
        return flag;
    }
}
