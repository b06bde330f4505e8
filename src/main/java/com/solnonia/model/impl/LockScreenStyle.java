/*
 * Offers two lock-screen display styles, each with a label.
 */
package com.solnonia.model.impl;

import java.util.ArrayList;
import java.util.List;

public enum LockScreenStyle {

    REMAINING_TO_VIOLATION("Remaining to violation"), CLOCKS("4 Clocks");

    private String label;

    LockScreenStyle(String label) {
        this.label = label;
    }

    /**
     * Returns the labels in a new list in declaration order, so position 1 holds "4 Clocks".
     */
    public static List<String> listLabels() {
        List<String> labels = new ArrayList<String>();
        for (LockScreenStyle style : values()) {
            labels.add(style.getLabel());
        }
        return labels;
    }

    private String getLabel() {
        return label;
    }


}
