/*
 * Document categories, each carrying a display label; the companion's findByLabel maps a label
 * back to its constant.
 */
package com.solnonia.vtlib.model.impl;

import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum DocumentType {
    BILL_OF_LADING("Bill of Lading"),
    FUEL_RECEIPT("Fuel Receipt"),
    ACCIDENT_PHOTO("Accident Photo"),
    CITATION("Citation"),
    SCALE_TICKET("Scale Ticket"),
    PDF("PDF"),
    OTHER("Other");

    private final String label;
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Scans every constant in declaration order and returns the first whose label matches the
         * argument exactly, case included. For example, "Fuel Receipt" gives FUEL_RECEIPT, while
         * "fuel receipt" matches nothing. When nothing matches, it logs a warning and returns
         * defaultType, which may itself be null.
         */
        public final DocumentType findByLabel(String label, DocumentType defaultType) {
            Intrinsics.checkParameterIsNotNull(label, "label");
            for (DocumentType type : DocumentType.values()) {
                if (Intrinsics.areEqual(type.getLabel(), label)) {
                    return type;
                }
            }
            Log.w(DocumentType.class.getName(), "Error parsing enum from name '" + label + "' using supplied default.");
            return defaultType;
        }
    }

    private DocumentType(String label) {
        Intrinsics.checkParameterIsNotNull(label, "label");
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
