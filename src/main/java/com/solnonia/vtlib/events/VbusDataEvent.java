/*
 * Immutable event carrying one VbusData value, fixed at construction and exposed through one
 * getter.
 */
package com.solnonia.vtlib.events;

import com.solnonia.vtlib.model.impl.VbusData;

public class VbusDataEvent {

    private final VbusData vbusData;

    public VbusDataEvent(VbusData vbusData) {
        this.vbusData = vbusData;
    }

    public VbusData getVbusData() {
        return vbusData;
    }
}
