/*
 * Shows a one-button message dialog and reports confirmation and dismissal to a caller.
 * newInstance stores title, message, button text and an extras bundle in the arguments and keeps
 * the instance retained, and onCreateDialog reads them back. A button press goes to the target
 * fragment as onActivityResult with result code 1, otherwise to an activity implementing
 * ActionListener, otherwise to the listener from setListener. Dismissal is reported only to that
 * listener.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.solnonia.vtlib.R;

public class ActionDialog extends DialogFragment {
    private ActionListener listener;

    public static ActionDialog newInstance(String title,
                                         String message,
                                         String buttonText,
                                         Bundle extras) {
        Bundle b = new Bundle();
        // A null title is stored as an empty string, and null extras become an empty bundle so
        // onCreateDialog can read the cancelable flag from it.
        b.putString("ARG_TITLE", title != null ? title : "");
        b.putString("ARG_MESSAGE", message);
        b.putString("ARG_BUTTON_TEXT", buttonText);
        b.putBundle("ARG_EXTRAS", extras != null ? extras : new Bundle());

        ActionDialog dialog = new ActionDialog();
        dialog.setArguments(b);
        dialog.setRetainInstance(true);

        return dialog;
    }

    public ActionDialog setListener(ActionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("ARG_TITLE");
        String message = getArguments().getString("ARG_MESSAGE");
        // Bundle.getString with a default returns the default for a missing key and for a stored
        // null, so a null buttonText gives the ok string.
        String buttonText = getArguments().getString("ARG_BUTTON_TEXT", getString(R.string.ok));
        Bundle args = getArguments().getBundle("ARG_EXTRAS");
        // EXTRA_IS_CANCELABLE defaults to true. The one value is applied to the builder, to
        // outside touches and to the fragment itself.
        boolean isCancelable = args != null ? args.getBoolean("EXTRA_IS_CANCELABLE", true) : true;

        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(buttonText, (dialogInterface, i) -> {
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
                    } else if (getActivity() instanceof ActionListener) {
                        ((ActionListener) getActivity()).onConfirmed(ActionDialog.this);
                    } else if (listener != null) {
                        listener.onConfirmed(ActionDialog.this);
                    }
                })
                .setCancelable(isCancelable)
                .create();

        dialog.setCanceledOnTouchOutside(isCancelable);
        setCancelable(isCancelable);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog's teardown on a
        // configuration change from also dismissing the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onDismissed(this);
        }
    }

    public interface ActionListener {
        void onConfirmed(DialogFragment dialogFragment);
        void onDismissed(DialogFragment dialogFragment);
    }
}
