/*
 * Rx predicate passing only vehicle-bus readings that carry an odometer value, so later distance
 * arithmetic never unboxes a null.
 */
package com.solnonia.vtlib.services.gps;

import io.reactivex.functions.Predicate;

import com.solnonia.vtlib.model.impl.VbusData;

final class VbusSpeedFilter<T> implements Predicate<VbusData> {
    public static final VbusSpeedFilter INSTANCE = new VbusSpeedFilter();

    @Override
    public final boolean test(VbusData vbusData) {
        return vbusData.getOdometer() != null;
    }
}
