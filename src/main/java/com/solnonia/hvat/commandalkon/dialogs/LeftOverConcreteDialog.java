/*
 * Dialog for reporting leftover concrete: the driver picks a unit from a spinner and enters an
 * amount. On send it maps the unit label to a code and builds a map with type "LEF", the unit
 * code, the raw amount and the current state's name. The map goes to the message manager.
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

public class LeftOverConcreteDialog extends SessionDialogFragment implements DialogInterface.OnClickListener {
    private Spinner unitSpinner;
    private EditText valueInput;
    private CommandAlkonPreferences stateStore;

    public static LeftOverConcreteDialog newInstance() {
        Bundle args = new Bundle();
        LeftOverConcreteDialog frag = new LeftOverConcreteDialog();
        // The arguments bundle is empty; the dialog needs no input.
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogBody = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_message_left_over_concrete, null);

        unitSpinner = (Spinner) dialogBody.findViewById(R.id.unitSpinner);
        valueInput = (EditText) dialogBody.findViewById(R.id.valueEt);

        // Only the store is kept here; onClick reads the current state from it when the message is
        // sent.
        stateStore = CommandAlkonPreferences.getInstance(getActivity().getApplicationContext());

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(dialogBody)
                .setTitle(R.string.dialog_title_left_over_concrete)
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

        // Matching uses the localized labels: the cubic-yards label gives "CY", the cubic-meters
        // label gives "CM", and any other label leaves cfUnit empty.
        if (unit.equals(getString(R.string.cmd_left_over_concrete_unit_cubic_yards))) {
            cfUnit = "CY";
        } else if (unit.equals(getString(R.string.cmd_left_over_concrete_unit_cubic_meters))) {
            cfUnit = "CM";
        }

        final Map<String, String> extraData = new HashMap<>();

        extraData.put("cfType", "LEF");
        extraData.put("cfUnit", cfUnit);
        // Sent as typed text, not parsed; an empty field sends an empty value.
        extraData.put("cfValue", valueInput.getText().toString());
        extraData.put("cfStatus", stateStore.getCurrentState().name());

        getApplicationComponent().getMessageManager().sendMessage(getUserSession(), extraData);
    }
}
