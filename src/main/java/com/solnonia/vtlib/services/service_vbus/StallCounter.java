/*
 * Tracks three runs of consecutive readings. recordValue counts readings above lastValue, readings
 * not above it, and readings equal to zero, and each branch resets its opposing count.
 * hasZeroStreak compares the rising count with threshold, hasRisingStreak the non-rising count,
 * and hasFlatStreak the zero count. lastValue changes only through the constructor or
 * setLastValue.
 */
package com.solnonia.vtlib.services.service_vbus;

public final class StallCounter {
    private int risingCount;
    private int flatCount;
    private int zeroCount;
    private double lastValue;
    private final int threshold;

    @SuppressWarnings("WeakerAccess")
    public StallCounter(double initialValue, int threshold) {
        lastValue = initialValue;
        this.threshold = threshold;
    }

    public boolean hasZeroStreak() {
        return risingCount >= this.threshold;
    }

    public boolean hasRisingStreak() {
        return flatCount >= this.threshold;
    }

    public boolean hasFlatStreak() {
        return zeroCount >= this.threshold;
    }

    public void setLastValue(double value) {
        lastValue = value;
    }

    public void recordValue(double value) {
        if (value > this.lastValue) {
            flatCount = 0;
            ++risingCount;
        } else {
            ++flatCount;
            risingCount = 0;
        }

        if (value == (double) 0) {
            ++zeroCount;
        } else {
            zeroCount = 0;
        }
    }
}
