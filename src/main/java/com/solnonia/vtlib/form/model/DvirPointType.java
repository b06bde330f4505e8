/*
 * Lists the kinds of inspection point. Gson reads and writes each constant as its wire string, and
 * getType returns that same string for code outside Gson.
 */
package com.solnonia.vtlib.form.model;

import com.google.gson.annotations.SerializedName;

public enum DvirPointType {
    @SerializedName("booleanPoint") BOOLEAN("booleanPoint"),
    @SerializedName("decimalPoint") DECIMAL("decimalPoint"),
    @SerializedName("textPoint") TEXT("textPoint"),
    @SerializedName("triStatePoint") TRISTATE("triStatePoint");

    private String type;

    private DvirPointType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
