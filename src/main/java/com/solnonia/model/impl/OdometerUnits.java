/*
 * Distance units with a short label and a full name, e.g. MILES has "mi" and "miles".
 */
package com.solnonia.model.impl;

public enum OdometerUnits {

    MILES("mi", "miles"),
    KILOMETERS("km", "kilometers");

    private final String label;
    private final String fullName;

    OdometerUnits(String label, String fullName) {
        this.label = label;
        this.fullName = fullName;
    }

    public String getLabel() {
        return label;
    }

    public String getFullName() {
        return fullName;
    }

}
