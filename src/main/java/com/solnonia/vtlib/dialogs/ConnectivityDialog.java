/*
 * Tells the user the network is unreachable and reports the chosen button to a listener.
 * newInstance picks title, message and button texts from resources according to showCancel and
 * showRetry. It stores them with the account name and a continue-without-network flag.
 * onCreateDialog adds only the buttons that have text, and onClick maps each press onto a
 * ConnectivityListener call before cancelling the dialog. The listener is looked up on every
 * click.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.solnonia.vtlib.R;

public class ConnectivityDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static ConnectivityDialog newInstance(Resources resources,
                                                 String accountName,
                                                 boolean showCancel,
                                                 boolean showRetry) {
        // The retry text is used as the neutral button, so when showRetry is false it stays null
        // and no retry button is shown.
        String retryText = showRetry ? resources.getString(R.string.retry) : null;

        // For example, showCancel true gives the no-sync message with yes and cancel buttons.
        // showCancel false gives the plain connectivity message with a single ok button and a null
        // negative text.
        Bundle bundle = showCancel
                ? buildArguments(
                    resources.getString(R.string.error_connectivity_title),
                    resources.getString(R.string.error_connectivity_no_sync),
                    resources.getString(R.string.yes),
                    retryText,
                    resources.getString(R.string.cancel)
                )
                : buildArguments(
                    resources.getString(R.string.error_connectivity_title),
                    resources.getString(R.string.error_connectivity),
                    resources.getString(R.string.ok),
                    retryText,
                    null
                );

        // The same showCancel value later decides in onClick what the positive button means.
        bundle.putBoolean("allow_continue_without_network", showCancel);
        bundle.putString("account_name", accountName);

        ConnectivityDialog dialog = new ConnectivityDialog();
        dialog.setArguments(bundle);
        dialog.setRetainInstance(true);

        return dialog;
    }

    private static Bundle buildArguments(String title,
                                         String message,
                                         String positiveButtonText,
                                         String neutralButtonText,
                                         String negativeButtonText) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("message", message);
        b.putString("positiveButtonText", positiveButtonText);
        b.putString("negativeButtonText", negativeButtonText);
        b.putString("neutralButtonText", neutralButtonText);
        return b;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positiveButtonText = getArguments().getString("positiveButtonText");
        String negativeButtonText = getArguments().getString("negativeButtonText");
        String neutralButtonText = getArguments().getString("neutralButtonText");

        // The positive button is always present. The negative and neutral buttons are added below
        // only when their text is non-empty.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap)
                .setPositiveButton(positiveButtonText, this)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message);

        if (!TextUtils.isEmpty(negativeButtonText)) {
            dialogBuilder.setNegativeButton(negativeButtonText, this);
        }

        if (!TextUtils.isEmpty(neutralButtonText)) {
            dialogBuilder.setNeutralButton(neutralButtonText, this);
        }

        Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String accountName = getArguments().getString("account_name");
        boolean allowContinueWithoutNetwork = getArguments().getBoolean("allow_continue_without_network");

        ConnectivityListener listener = getListener();

        if (listener != null) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // After newInstance(res, "acct", true, false), the yes button calls
                    // onContinueWithoutNetwork with "acct". With showCancel false, the ok button
                    // calls onConfirmed.
                    if (allowContinueWithoutNetwork) {
                        listener.onContinueWithoutNetwork(this, accountName);
                    } else {
                        listener.onConfirmed(this);
                    }

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    listener.onCancelled(this);
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    listener.onRetry(this);
                    break;
            }
        }

        // The dialog closes after every button, whether or not a listener was found.
        dialog.cancel();
    }

    private ConnectivityListener getListener() {
        // A target fragment that does not implement ConnectivityListener is passed over in favour
        // of the activity. If neither qualifies the result is null, and clicks only close the
        // dialog.
        return getTargetFragment() instanceof ConnectivityListener
                ? (ConnectivityListener) getTargetFragment()
                : getActivity() instanceof ConnectivityListener
                ? (ConnectivityListener) getActivity()
                : null;
    }

    public interface ConnectivityListener {
        void onRetry(DialogFragment dialog);
        void onContinueWithoutNetwork(DialogFragment dialog, String accountName);
        void onConfirmed(DialogFragment dialog);
        void onCancelled(DialogFragment dialog);
    }
}
