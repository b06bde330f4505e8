/*
 * Kinds of inspection, each holding a fixed string resource id that getLabel turns into display
 * text through the supplied Context.
 */
package com.solnonia.vtlib.form.model;

import android.content.Context;

import com.solnonia.vtlib.R;

public enum InspectionType {
    PRE_TRIP(R.string.pre_trip),
    POST_TRIP(R.string.post_trip),
    AD_HOC(R.string.ad_hoc);

    private int mResourceStringId;

    InspectionType(int resourceStringId) {
        mResourceStringId = resourceStringId;
    }

    public String getLabel(Context context) {
        return context.getString(mResourceStringId);
    }
}
