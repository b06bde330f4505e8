/*
 * Record states, each with a numeric code from 1 to 4 and a short label, such as
 * InactiveChangeRequested with code 3 and "ICR".
 */
package com.solnonia.model.impl;

public enum RecordStatus {

    Active(1, "A"), InactiveChanged(2, "IC"), InactiveChangeRequested(3, "ICR"), InactiveChangeRejected(4, "ICJ");

    private int code;
    private String label;

    RecordStatus(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {return code;}

    public String getLabel() {return label;}

}
