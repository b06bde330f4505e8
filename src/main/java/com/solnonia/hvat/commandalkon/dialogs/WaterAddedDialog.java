/*
 * Dialog for reporting water added to the load. It maps the chosen unit label to a unit name and
 * sends type "WAT", the unit, the typed amount and the current state's name as one map through the
 * message manager.
 */
package com.solnonia.hvat.commandalkon.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.hvat.commandalkon.preferences.CommandAlkonPreferences;
import com.solnonia.vtlib.R;

import java.util.HashMap;
import java.util.Map;

public class WaterAddedDialog extends SessionDialogFragment implements DialogInterface.OnClickListener {

    private Spinner unitSpinner;
    private EditText valueInput;

    public static WaterAddedDialog newInstance() {
        Bundle args = new Bundle();
        WaterAddedDialog frag = new WaterAddedDialog();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogBody = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_message_water_added, null);

        unitSpinner = (Spinner) dialogBody.findViewById(R.id.unitSpinner);
        valueInput = (EditText) dialogBody.findViewById(R.id.valueEt);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_water_added)
                .setView(dialogBody)
                .setPositiveButton(R.string.dialog_send_message, this)
                .setNegativeButton(R.string.cancel, null)
                .create();

        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast needs the spinner entries to be strings.
        final String unit = (String) unitSpinner.getSelectedItem();
        String cfUnit = "";

        // The liters label gives "Liter", the gallons label gives "Gallon", and any other label
        // leaves cfUnit empty.
        if (unit.equals(getString(R.string.cmd_water_added_unit_liters))) {
            cfUnit = "Liter";
        } else if (unit.equals(getString(R.string.cmd_water_added_unit_gallons))) {
            cfUnit = "Gallon";
        }

        final Map<String, String> extraData = new HashMap<>();

        extraData.put("cfType", "WAT");
        extraData.put("cfUnit", cfUnit);
        // Sent as typed text; no number check is made.
        extraData.put("cfValue", valueInput.getText().toString());
        // The store is fetched at click time with the activity as context, so this dialog keeps no
        // store field.
        extraData.put("cfStatus", CommandAlkonPreferences.getInstance(getActivity()).getCurrentState().name());

        getApplicationComponent().getMessageManager().sendMessage(getUserSession(), extraData);
    }
}
