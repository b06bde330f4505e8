/*
 * Produces a bounded random walk: the start is a random point in the range rounded to one decimal,
 * and each recalculation adds a random step between the two rates, then clamps to the bounds.
 */
package com.solnonia.vtlib.vbus.utils;

import com.solnonia.vtlib.util.SafeRandom;

public class RandomizedRangeValue extends BoundedValue {

    @SuppressWarnings("FieldCanBeLocal")
    private double minRate;
    @SuppressWarnings("FieldCanBeLocal")
    private double maxRate;

    public RandomizedRangeValue(double minValue, double maxValue, double minRate, double maxRate) {
        super(minValue, maxValue);
        this.minRate = minRate;
        this.maxRate = maxRate;
        setValue(Math.round(SafeRandom.getInstance().nextDoubleInRange(minValue, maxValue) * 10D) / 10D);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected Double computeValue() {
        // Example: with range 0 to 100, a current value of 99.5 and a step of 1.5, the sum 101 is
        // clamped to 100.
        double v = getCurrentValue() + randomInRange();
        if (v > getMaxValue()) {
            v = getMaxValue();
        } else if (v < getMinValue()) {
            v = getMinValue();
        }
        return v;
    }

    private Double randomInRange() {
        return minRate == maxRate
            ? maxRate
            : SafeRandom.getInstance().nextDoubleInRange(minRate, maxRate);
    }
}
