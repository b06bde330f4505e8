/*
 * Dialog for typing a free-text message, with a live count of characters left. Sending passes a
 * map to the message manager holding the text under "MSG" and the current state's enum name under
 * "cfStatus". The count turns red when it reaches exactly zero.
 */
package com.solnonia.hvat.commandalkon.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.hvat.commandalkon.preferences.CommandAlkonPreferences;
import com.solnonia.vtlib.R;

import java.util.HashMap;
import java.util.Map;

public class CustomMessageDialog extends SessionDialogFragment implements DialogInterface.OnClickListener, TextWatcher {

    private TextView charsLeftView;
    private TextView charsLeftLabel;
    private EditText messageInput;
    private CommandAlkonPreferences stateStore;
    /**
     * Read from resources in onCreateDialog before the text listener is attached, so onTextChanged
     * never uses the default 0.
     */
    private int maxLength;

    public static CustomMessageDialog newInstance() {
        return new CustomMessageDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        maxLength = getResources().getInteger(R.integer.cmd_msg_max_length);

        stateStore = CommandAlkonPreferences.getInstance(getActivity().getApplicationContext());

        final View dialogBody = getActivity().getLayoutInflater().inflate(R.layout.dialog_message_custom, null);
        charsLeftView = (TextView) dialogBody.findViewById(R.id.charsLeftTv);
        charsLeftLabel = (TextView) dialogBody.findViewById(R.id.charsLeftLabel);
        messageInput = (EditText) dialogBody.findViewById(R.id.customMessageEt);
        // The listener is added after the counter views are found, because onTextChanged writes to
        // them.
        messageInput.addTextChangedListener(this);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(dialogBody)
                .setTitle(R.string.dialog_title_custom_message)
                .setPositiveButton(R.string.dialog_send_message, this)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // A touch outside the dialog does not dismiss it, so typed text is not lost by accident.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Map<String, String> extraData = new HashMap<>();
        final String message = messageInput.getText().toString();

        extraData.put("MSG", message);
        extraData.put("cfStatus", stateStore.getCurrentState().name());

        getApplicationComponent().getMessageManager().sendMessage(getUserSession(), extraData);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final int stringLength = s.length();
        // For example, with a maximum of 100 and 100 characters typed, left is 0 and both views
        // turn red; a negative count is shown in black.
        final int left = maxLength - stringLength;

        final int red = 0xffff0000;    // 0xAARRGGBB
        final int black = 0xff000000;

        final int color = (left == 0 ? red : black);

        charsLeftLabel.setTextColor(color);
        charsLeftView.setTextColor(color);
        charsLeftView.setText(String.valueOf(left));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
