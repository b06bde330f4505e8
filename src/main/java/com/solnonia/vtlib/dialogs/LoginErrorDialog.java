/*
 * Reports a failed login and lets the user either close the dialog to try again or leave by
 * finishing the current activity.
 */
package com.solnonia.vtlib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.solnonia.vtlib.R;

public class LoginErrorDialog extends DialogFragment {

    private static String ARG_ERROR_MESSAGE = "errorMessage";

    public static LoginErrorDialog newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_ERROR_MESSAGE, message);

        LoginErrorDialog dialog = new LoginErrorDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing message and a null one passed to newInstance both fall back to the generic
        // error-occurred string.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_login_failed)
                .setMessage(getArguments().getString(ARG_ERROR_MESSAGE, getString(R.string.error_occurred)))
                .setPositiveButton(R.string.retry, (dialog, which) -> dialog.cancel())
                .setNegativeButton(R.string.exit, (dialog, which) -> {
                    dialog.cancel();
                    getActivity().finish();
                })
                .create();
    }
}
