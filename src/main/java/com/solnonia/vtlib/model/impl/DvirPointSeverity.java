/*
 * Three severity levels for a point, each constant holding a lowercase string in a private field.
 */
package com.solnonia.vtlib.model.impl;

public enum DvirPointSeverity {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private String severity;

    DvirPointSeverity(String severity) {
        this.severity = severity;
    }
}
