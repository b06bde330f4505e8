/*
 * Holds a double that setValue clamps to a fixed [min, max] range, while subclasses supply
 * computeValue; getValue and recalculate store that result rounded to three decimals, so each read
 * yields a new value.
 */
package com.solnonia.vtlib.vbus.utils;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess", "unused"})
public abstract class BoundedValue implements ValueSource {

    private double value;
    private double maxValue;
    private double minValue;

    public BoundedValue(Double minValue, Double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public Double getCurrentValue() {
        return value;
    }

    @SuppressWarnings("SameParameterValue")
    public void setValue(double value) {
        if (value > maxValue) {
            this.value = maxValue;
        } else if (value < minValue) {
            this.value = minValue;
        } else {
            this.value = value;
        }
    }

    protected abstract Double computeValue();

    @Override
    public Object getValue() {
        return recalculate();
    }

    public Double recalculate() {
        // Rounded to three decimals but not clamped here, for example 12.34567 becomes
        // Math.round(12345.67) / 1000 = 12.346.
        value = Math.round(computeValue() * 1000D) / 1000D;
        return value;
    }
}
