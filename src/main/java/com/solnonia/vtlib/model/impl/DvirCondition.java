/*
 * Overall equipment condition that a report records, each constant holding the readable label that
 * getLabel returns.
 */
package com.solnonia.vtlib.model.impl;

public enum DvirCondition {
    DEFECTS_CORRECTED("Defects Corrected"),
    SATISFACTORY("Condition Satisfactory"),
    UNSATISFACTORY("Condition Unsatisfactory");

    private String label;

    DvirCondition(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
