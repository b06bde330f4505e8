/*
 * Origin of a record, each with a numeric code from 1 to 4 and a label; the label of
 * FromUnidentifiedDriver, "Unidentified", differs from its name.
 */
package com.solnonia.model.impl;

public enum RecordOrigin {
    Auto(1, "Auto"),
    Driver(2, "Driver"),
    EditRequest(3, "EditRequest"),
    FromUnidentifiedDriver(4, "Unidentified");

    private int code;
    private String label;

    RecordOrigin(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {return code;}

    public String getLabel() {return label;}
}
