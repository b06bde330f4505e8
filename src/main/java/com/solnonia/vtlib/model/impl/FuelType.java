/*
 * Fuel kinds, each with a display label that can differ from the constant name: E85 shows as
 * "E-85" and SpecialDiesel as "Special Diesel".
 */
package com.solnonia.vtlib.model.impl;

import kotlin.jvm.internal.Intrinsics;

public enum FuelType {
    Gasoline("Gasoline"),
    SpecialDiesel("Special Diesel"),
    Gasohol("Gasohol"),
    Propane("Propane"),
    LNG("LNG"),
    CNG("CNG"),
    Ethanol("Ethanol"),
    Methanol("Methanol"),
    E85("E-85"),
    M85("M-85"),
    A55("A55"),
    Biodiesel("Biodiesel");

    private final String label;

    private FuelType(String label) {
        Intrinsics.checkParameterIsNotNull(label, "label");
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
