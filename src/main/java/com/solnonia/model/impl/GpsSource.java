/*
 * Names the three possible sources of GPS position, each tied to a display label.
 */
package com.solnonia.model.impl;

import java.util.ArrayList;
import java.util.List;

public enum GpsSource {

    MOBILE_DEVICE("Mobile Device (Smartphone/Tablet)"),
    VBUS_DEVICE("Vbus Device"),
    EITHER_DEVICE("Either Device");

    private String label;

    GpsSource(String label) {
        this.label = label;
    }

    /**
     * Builds a new list of the labels in declaration order, one per constant.
     */
    public static List<String> listLabels() {
        List<String> labels = new ArrayList<String>();

        for (GpsSource gpsSource : GpsSource.values()) {
            labels.add(gpsSource.label);
        }

        return labels;
    }

}
