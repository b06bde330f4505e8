/*
 * Gives a new random value between the bounds on every recalculation, or the bound itself when
 * both are equal; the constructor sets the first value.
 */
package com.solnonia.vtlib.vbus.utils;

import com.solnonia.vtlib.util.SafeRandom;

public class RangeValue extends BoundedValue {

    public RangeValue(double minValue, double maxValue) {
        super(minValue, maxValue);
        recalculate();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected Double computeValue() {
        return getMinValue().equals(getMaxValue())
            ? getMaxValue()
            : SafeRandom.getInstance().nextDoubleInRange(getMinValue(), getMaxValue());
    }
}
