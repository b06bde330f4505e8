/*
 * Shows an error message from its arguments under a fixed error title, with an ok button that only
 * closes the dialog.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.solnonia.vtlib.R;

public class ErrorDialog extends DialogFragment {

    public static ErrorDialog newInstance(String message) {
        Bundle args = new Bundle();
        args.putString("errorMessage", message);

        ErrorDialog dialog = new ErrorDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment stays cancelable, so a back press also closes it.
        String errorMessage = getArguments().getString("errorMessage");

        return new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap)
                .setTitle(R.string.error)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel())
                .setMessage(errorMessage)
                .create();
    }
}
