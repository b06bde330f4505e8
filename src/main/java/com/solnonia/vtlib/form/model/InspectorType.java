/*
 * Inspector roles, each constant mapped to a string resource that getLabel resolves through the
 * given Context for display.
 */
package com.solnonia.vtlib.form.model;

import android.content.Context;

import com.solnonia.vtlib.R;

public enum InspectorType {
    DRIVER(R.string.driver),
    MECHANIC(R.string.mechanic),
    OTHER(R.string.other);

    private int resourceStringId;

    InspectorType(int resourceStringId) { this.resourceStringId = resourceStringId; }

    public String getLabel(Context context) {
        return context.getString(this.resourceStringId);
    }
}
