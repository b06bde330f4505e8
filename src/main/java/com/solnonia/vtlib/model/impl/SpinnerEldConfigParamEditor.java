/*
 * Drop-down editor for an EldConfigParam. One string array supplies the labels shown, and an
 * optional second array supplies the values stored, matched by position. Choosing an item writes
 * the matching stored value to the parameter.
 */
package com.solnonia.vtlib.model.impl;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.solnonia.vtlib.R;

import java.util.Arrays;
import java.util.List;

public class SpinnerEldConfigParamEditor extends EldConfigParamEditor implements AdapterView.OnItemSelectedListener {
    private Spinner spValue;
    private List<String> valueList;

    public SpinnerEldConfigParamEditor(Context context, EldConfigParam eldConfigParam, int valuesArrayResId) {
        this(context, eldConfigParam, valuesArrayResId, -1);
    }

    /**
     * Passing -1 for the second array stores the labels themselves. Example: labels [Yes, No],
     * values [1, 0] and parameter value 0 give indexOf 1, so No is selected. The values array
     * needs at least as many entries as the labels, or choosing a later item throws.
     */
    public SpinnerEldConfigParamEditor(Context context, EldConfigParam eldConfigParam, int valuesArrayResId,
                                       int valuesArrayResIdNativeValues) {
        super(context, eldConfigParam, R.layout.form_row_spinner);

        List<String> valueStringArray = Arrays.asList(context.getResources().getStringArray(valuesArrayResId));

        if (valuesArrayResIdNativeValues != -1) {
            this.valueList = Arrays.asList(context.getResources().getStringArray(valuesArrayResIdNativeValues));
        } else {
            this.valueList = valueStringArray;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item,
                valueStringArray);
        spValue.setAdapter(adapter);
        int pos = valueList.indexOf(getEldConfigParam().getValue());
        spValue.setSelection(pos);
    }

    public Spinner getSpinner() {
        return spValue;
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        // Runs from the base constructor before this constructor's body, so spValue is ready when
        // the adapter is set.
        spValue = (Spinner) findViewById(R.id.spValue);
        spValue.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        getEldConfigParam().setValue(valueList.get(pos));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
