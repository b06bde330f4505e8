/*
 * Two regulation modes, each with a display label.
 */
package com.solnonia.model.impl;

import java.util.ArrayList;
import java.util.List;

public enum RegulationMode {

    ELD("ELD - Regulation 395.20"),
    AOBRD("AOBRD - Regulation 395.15");

    private String label;

    RegulationMode(String label) {
        this.label = label;
    }

    /**
     * Collects the labels into a new list in declaration order, so the ELD label comes first.
     */
    public static List<String> listLabels() {
        List<String> labels = new ArrayList<String>();

        for (RegulationMode mode : RegulationMode.values()) {
            labels.add(mode.getLabel());
        }

        return labels;
    }

    private String getLabel() {
        return label;
    }

}
