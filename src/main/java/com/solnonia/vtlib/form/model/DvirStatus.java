/*
 * Three progress states, each bound to a string resource. getLabel resolves it through the given
 * Context, so the label follows the app's current resources and locale.
 */
package com.solnonia.vtlib.form.model;

import android.content.Context;

import com.solnonia.vtlib.R;

public enum DvirStatus {
    NOT_STARTED(R.string.not_started),
    IN_PROGRESS(R.string.in_progress),
    CERTIFIED(R.string.certified);

    private int mResourceStringId;

    DvirStatus(int resourceStringId) {
        mResourceStringId = resourceStringId;
    }

    public String getLabel(Context context) {
        return context.getString(mResourceStringId);
    }
}
