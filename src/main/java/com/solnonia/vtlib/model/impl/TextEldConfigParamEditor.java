/*
 * Free-text editor for an EldConfigParam: the EditText shows the parameter's value, and every edit
 * writes the trimmed text back.
 */
package com.solnonia.vtlib.model.impl;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.solnonia.vtlib.R;

public class TextEldConfigParamEditor extends EldConfigParamEditor implements TextWatcher {
    private EditText etValue;

    public TextEldConfigParamEditor(Context context, EldConfigParam eldConfigParam) {
        super(context, eldConfigParam, R.layout.form_row_edit_text);
    }

    public EditText getEditText() {
        return etValue;
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        etValue = (EditText) findViewById(R.id.etValue);
        // The value is set before the watcher is added, so filling the field does not write back
        // to the parameter.
        etValue.setText(getEldConfigParam().getValue());
        etValue.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        getEldConfigParam().setValue(s.toString().trim());
    }

    @Override
    public void setValue(String value) {
        // This fires afterTextChanged, so the parameter receives the trimmed value, for example "
        // 42 " becomes "42".
        etValue.setText(value);
    }
}
