/*
 * Image view that shows one of four TriStateValue states as a drawable and moves to the next state
 * on each click. Both constructors pass the initial NEUTRAL value through setValue so the neutral
 * image is drawn, then register the view as its own click listener. A click calls cycleValue,
 * which sets the next state and then notifies the optional listener with it.
 */
package com.solnonia.vtlib.form.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.solnonia.vtlib.R;

/**
 * Checkbox cycling through neutral/pass/fail/n-a states on click.
 *
 * To be informed of changes, attach an {@link OnValueChangedListener}.
 */
public class TriStateCheckBox extends ImageView implements View.OnClickListener {

    private TriStateValue value = TriStateValue.NEUTRAL;
    private OnValueChangedListener listener;

    /**
     * An interface you can implement to be informed of changes to the checkbox
     */
    public interface OnValueChangedListener {
        void onValueChanged(TriStateValue newValue);
    }

    public TriStateCheckBox(Context context) {
        super(context);
        setValue(value);
        setOnClickListener(this);
    }

    public TriStateCheckBox(Context context, AttributeSet attrs){
        super(context, attrs);
        setValue(value);
        setOnClickListener(this);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public TriStateValue getValue() {
        return value;
    }

    /**
     * The default label shares the NEUTRAL branch, so any unmatched value gets the neutral image;
     * a null value throws from the switch.
     */
    public void setValue(TriStateValue value) {
        switch (value) {
            case NA: setImageResource(R.drawable.insp_na); break;
            case PASSED: setImageResource(R.drawable.insp_check); break;
            case DEFECTIVE: setImageResource(R.drawable.insp_x); break;
            default:
            case NEUTRAL: setImageResource(R.drawable.insp_neutral); break;
        }

        this.value = value;
        invalidate();
    }

    /**
     * Clicks go PASSED, DEFECTIVE, NA, then back to PASSED; NEUTRAL also leads to PASSED but is
     * only reached through setValue, never by clicking.
     */
    private void cycleValue() {
        switch (value) {
            default:
            case NA:
            case NEUTRAL: setValue(TriStateValue.PASSED); break;
            case PASSED: setValue(TriStateValue.DEFECTIVE); break;
            case DEFECTIVE: setValue(TriStateValue.NA); break;
        }

        // Only clicks notify, after the new state is set; calling setValue directly does not reach
        // the listener.
        if (listener != null) listener.onValueChanged(value);
    }

    @Override
    public void onClick(View v) {
        cycleValue();
    }
}
