/*
 * A row widget that edits one EldConfigParam. The constructor sizes the row, inflates the given
 * layout into itself and then calls bindViews, which subclasses extend to wire up their own input
 * view. Because bindViews runs inside this constructor, a subclass override runs before the
 * subclass's own constructor body.
 */
package com.solnonia.vtlib.model.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.vtlib.R;

import kotlin.jvm.internal.Intrinsics;

public abstract class EldConfigParamEditor extends LinearLayout {
    private final EldConfigParam eldConfigParam;
    private final int layoutResId;

    public EldConfigParamEditor(Context context, EldConfigParam eldConfigParam, int layoutResId) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(eldConfigParam, "eldConfigParam");
        this.eldConfigParam = eldConfigParam;
        this.layoutResId = layoutResId;
        // Full width (-1, MATCH_PARENT) and content height (-2, WRAP_CONTENT), with a bottom gap
        // taken from default_gap and truncated to whole pixels.
        LayoutParams layoutParams = new LayoutParams(-1, -2);
        layoutParams.setMargins(0, 0, 0, (int) context.getResources().getDimension(R.dimen.default_gap));
        setLayoutParams(layoutParams);
        inflateLayout();
    }

    public final EldConfigParam getEldConfigParam() {
        return this.eldConfigParam;
    }

    private final void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(this.layoutResId, this);
        bindViews();
    }

    protected void bindViews() {
        View findViewById = findViewById(R.id.tvLabel);
        // The inflated layout must contain tvLabel, or this check throws.
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "(findViewById<TextView>(R.id.tvLabel))");
        ((TextView) findViewById).setText(this.eldConfigParam.getLabel());
    }

    public void setValue(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
    }

    public boolean isValid() {
        return true;
    }
}
