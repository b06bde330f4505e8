/*
 * Reports whether a vehicle-bus reading has the latitude, longitude and timestamp needed to build
 * a GPS fix, through one shared instance.
 */
package com.solnonia.vtlib.services.gps;

import com.solnonia.vtlib.model.impl.VbusData;

final class VbusCompleteFilter {
    public static final VbusCompleteFilter INSTANCE = new VbusCompleteFilter();

    public final boolean isComplete(VbusData vbusData) {
        return vbusData.getLatitude() != null && vbusData.getLongitude() != null && vbusData.getTimestamp() != null;
    }

    VbusCompleteFilter() {
    }
}
