/*
 * Shows a non-cancelable question with positive and negative buttons and an optional neutral one,
 * then routes the chosen button back to the caller. All three newInstance overloads end in the
 * six-argument form, which stores the texts and extras through buildArguments and retains the
 * instance. onCreateDialog turns those arguments into an AlertDialog whose buttons all call
 * onClick. onClick sends the choice to the target fragment, else to the listener from setListener,
 * else to an activity implementing ConfirmListener, and then cancels the dialog.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.solnonia.vtlib.R;

public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private ConfirmListener listener;

    public static ConfirmDialog newInstance(String title,
                                         String message,
                                         Bundle extras) {
        // All button texts are left null, so the buttons use the yes and no string resources and
        // no neutral button is added.
        return newInstance(title, message, null, null, null, extras);
    }

    public static ConfirmDialog newInstance(String title,
                                         String message,
                                         String positiveButtonText,
                                         String negativeButtonText,
                                         Bundle extras) {
        // The neutral text is passed as null, which onCreateDialog treats as no neutral button.
        return newInstance(title, message, positiveButtonText, null, negativeButtonText, extras);
    }

    public static ConfirmDialog newInstance(String title,
                                         String message,
                                         String positiveButtonText,
                                         String neutralButtonText,
                                         String negativeButtonText,
                                         Bundle extras) {
        Bundle bundle = buildArguments(title, message, positiveButtonText, neutralButtonText, negativeButtonText, extras);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(bundle);
        // Retaining the instance keeps the fragment object, and with it the listener field from
        // setListener, across configuration changes.
        dialog.setRetainInstance(true);
        return dialog;
    }

    private static Bundle buildArguments(String title,
                                         String message,
                                         String positiveButtonText,
                                         String neutralButtonText,
                                         String negativeButtonText,
                                         Bundle bundle) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("message", message);
        b.putString("positiveButtonText", positiveButtonText);
        b.putString("negativeButtonText", negativeButtonText);
        b.putString("neutralButtonText", neutralButtonText);
        // Null extras are replaced by an empty bundle, so getBundle in onClick finds a bundle for
        // every dialog built here.
        b.putBundle("extras", bundle != null ? bundle : new Bundle());
        return b;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positiveButtonText = getArguments().getString("positiveButtonText");
        String negativeButtonText = getArguments().getString("negativeButtonText");
        String neutralButtonText = getArguments().getString("neutralButtonText");

        // Only null selects the yes and no resources. Any text the caller supplied is used as
        // given.
        positiveButtonText = positiveButtonText != null ? positiveButtonText : getResources().getString(R.string.yes);
        negativeButtonText = negativeButtonText != null ? negativeButtonText : getResources().getString(R.string.no);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap)
                .setNegativeButton(negativeButtonText, this)
                .setPositiveButton(positiveButtonText, this)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message);

        // The neutral button is added only for non-empty text, so a null or an empty string both
        // leave it out.
        if (! TextUtils.isEmpty(neutralButtonText)) {
            dialogBuilder.setNeutralButton(neutralButtonText, this);
        }

        Dialog dialog = dialogBuilder.create();
        // Back press, outside touches and the fragment are all made non-cancelable, so the user
        // can close the dialog only with a button.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        // The extras given to newInstance reach a target fragment as this Intent's extras.
        // Listener and activity callbacks receive only the fragment.
        intent.putExtras(getArguments().getBundle("extras"));

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (getTargetFragment() != null) {
                    // The result code is the button constant itself (BUTTON_POSITIVE -1,
                    // BUTTON_NEGATIVE -2, BUTTON_NEUTRAL -3), so the target's onActivityResult
                    // must compare against these DialogInterface values.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), DialogInterface.BUTTON_POSITIVE, intent);
                } else if (listener != null) {
                    listener.onPositiveClicked(this);
                } else if (getActivity() instanceof ConfirmListener){
                    ((ConfirmListener) getActivity()).onPositiveClicked(this);
                }

                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), DialogInterface.BUTTON_NEGATIVE, intent);
                } else if (listener != null) {
                    listener.onNegativeClicked(this);
                } else if (getActivity() instanceof ConfirmListener) {
                    ((ConfirmListener) getActivity()).onNegativeClicked(this);
                }

                break;
            case DialogInterface.BUTTON_NEUTRAL:
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), DialogInterface.BUTTON_NEUTRAL, intent);
                } else if (listener != null) {
                    listener.onNeutralClicked(this);
                } else if (getActivity() instanceof ConfirmListener) {
                    ((ConfirmListener) getActivity()).onNeutralClicked(this);
                }

                break;
        }

        // Cancelling after the switch closes the dialog for every button, even when no receiver
        // was found.
        dialog.cancel();
    }

    @Override
    public void onDestroyView() {
        // Without this, destroying the dialog of a retained instance on rotation would also
        // dismiss the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public interface ConfirmListener {
        void onPositiveClicked(DialogFragment dialog);
        void onNegativeClicked(DialogFragment dialog);
        void onNeutralClicked(DialogFragment dialog);
    }
}
