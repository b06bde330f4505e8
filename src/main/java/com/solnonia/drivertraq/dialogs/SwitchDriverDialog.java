/*
 * Prompts for the password of a chosen account before switching the active user to that account's
 * session. OK compares the typed text with the password the account helper holds for the session's
 * account; on a match it reports the account name, this dialog and the make-driver choice to the
 * DriverSwitchListener. If there is no session or no stored password, the session is removed from
 * app state, account-not-found listeners on the activity and the target fragment are told, the
 * dialog closes and a toast is shown. Checking make-driver opens a confirm dialog, and answering
 * no unchecks the box again.
 */
package com.solnonia.drivertraq.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ConfirmDialog.ConfirmListener;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.UserPermissions;

public class SwitchDriverDialog extends SessionDialogFragment implements CompoundButton.OnCheckedChangeListener {

    private AccountHelper authenticator;
    private EditText passwordField;
    private String accountName;
    private AccountNotFoundListener accountNotFoundListener;
    private DriverSwitchListener listener;
    private CheckBox makeDriverCheckBox;
    private IUserSession userSession;
    private UserPermissions userNameFormatter;

    /**
     * Arguments are only stored here and are read in onCreateDialog. A retained instance keeps its
     * fields across activity recreation.
     */
    public static SwitchDriverDialog newInstance(String pAccountName, boolean hideMakeDriver) {
        final Bundle args = new Bundle();
        args.putString("ACCOUNT_NAME", pAccountName);
        args.putBoolean("HIDE_MAKE_DRIVER", hideMakeDriver);
        SwitchDriverDialog dialog = new SwitchDriverDialog();
        dialog.setArguments(args);
        dialog.setRetainInstance(true);
        return dialog;
    }

    /**
     * Returns this so it can be chained after newInstance. If the host activity implements
     * DriverSwitchListener, onAttach, which runs once the dialog is shown, replaces the listener
     * set here.
     */
    public SwitchDriverDialog setListener(DriverSwitchListener pListener) {
        listener = pListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only to look up the display name shown in the make-driver confirmation.
        userNameFormatter = getApplicationComponent().getUserPermissions();
        authenticator = getApplicationComponent().getAccountHelper();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_switch_driver_authentication, null);

        boolean hideMakeDriver = getArguments().getBoolean("HIDE_MAKE_DRIVER", false);
        // A missing argument becomes "", and the session lookup may then give null, which
        // checkPassword treats as an unknown account.
        accountName = getArguments().getString("ACCOUNT_NAME", "");
        passwordField = (EditText) contentView.findViewById(R.id.passwordField);
        makeDriverCheckBox = (CheckBox) contentView.findViewById(R.id.makeDriver);
        makeDriverCheckBox.setOnCheckedChangeListener(this);

        userSession = getAppState().getUserSession(accountName);

        if (getAppState().getActiveDriver().getHosAlgorithm().getCurrentHistory().getEventType() == EventType.Driving) {
            // If we're driving, don't show the 'Make driver?' checkbox
            hideMakeDriver = true;
        }

        // The checkbox is hidden when the session user is already the driver, or when hiding was
        // requested or forced by driving above.
        if ((userSession != null && userSession.isDriver()) || hideMakeDriver) {
            // Also, don't show it if the caller has indicated we should
            // hide it.
            makeDriverCheckBox.setVisibility(View.GONE);
        }

        CheckBox showPassword = (CheckBox) contentView.findViewById(R.id.showPassword);
        showPassword.setOnCheckedChangeListener(this);

        TextView label = (TextView) contentView.findViewById(R.id.passwordFieldLabel);
        label.setText(String.format(getString(R.string.sda_enter_password_label), accountName));

        // Buttons are created with null listeners, and their real handlers are attached on show,
        // so a wrong password leaves the dialog open instead of the default auto-dismiss on click.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sda_title)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                // On success the dialog stays open, and the listener gets the dialog so it can
                // close it.
                if (checkPassword()) {
                    if (listener != null) {
                        listener.onAuthenticated(accountName, SwitchDriverDialog.this, makeDriverCheckBox.isChecked());
                    }
                } else {
                    passwordField.setError(getString(R.string.sda_incorrect_password));
                }
            });

            cancel.setOnClickListener(v -> dismiss());

        });

        // Forces the soft keyboard visible whenever the password field gains focus.
        if (dialog.getWindow() != null) {
            passwordField.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
        }

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof AccountNotFoundListener) {
            accountNotFoundListener = (AccountNotFoundListener) activity;
        }

        if (activity instanceof DriverSwitchListener) {
            listener = (DriverSwitchListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the account-not-found listener is cleared here; the driver-switch listener stays
        // set until onAttach assigns it again.
        accountNotFoundListener = null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.showPassword) {
            // Switches between masked and visible password text while keeping it as a text field.
            passwordField.setInputType(isChecked
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Puts the cursor back at the end of the text after the input type changes.
            passwordField.setSelection(passwordField.length());
        } else if (buttonView.getId() == R.id.makeDriver) {
            // Confirm that they want to make this user the driver now.
            if (isChecked) {
                String message = String.format(getString(R.string.make_driver_confirm_message), userNameFormatter.getUserName(userSession.getPreferenceUtil().getUserId()));
                ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.make_driver), message, getString(R.string.yes), getString(R.string.no), null);
                // Choosing yes does nothing, so the box stays checked. Choosing no unchecks it,
                // and that call comes back here with isChecked false, so no second confirmation
                // opens.
                dialog.setListener(confirmMakeDriverListener);
                dialog.show(getFragmentManager(), "ConfirmMakeDriver");
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is destroyed on a configuration change.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private boolean checkPassword() {
        boolean authenticated;

        // A null session and a null stored password are treated the same way, as an account that
        // no longer exists.
        String password = userSession == null ? null : authenticator.getPassword(userSession.getAccount());
        if (password == null) {
            authenticated = false;
            // The session is removed before the listeners are notified, so they already see app
            // state without it. The dialog then closes and the toast explains why.
            getAppState().removeUserSession(accountName);

            if (accountNotFoundListener != null) {
                accountNotFoundListener.onAccountNotFound(accountName);
            }

            if (getTargetFragment() instanceof AccountNotFoundListener) {
                ((AccountNotFoundListener) getTargetFragment()).onAccountNotFound(accountName);
            }

            dismiss();

            String errMessage = String.format(getString(R.string.sda_account_not_found), accountName);
            Toast.makeText(getActivity(), errMessage, Toast.LENGTH_LONG).show();
        } else {
            // Exact, case-sensitive string equality with the stored password.
            authenticated = passwordField.getText().toString().equals(password);
        }

        return authenticated;
    }

    /**
     * Only the negative answer has an effect, and it reverts the make-driver checkbox.
     */
    private ConfirmListener confirmMakeDriverListener = new ConfirmListener() {

        @Override
        public void onPositiveClicked(DialogFragment pDialog) {
        }

        @Override
        public void onNegativeClicked(DialogFragment dialog) {
            makeDriverCheckBox.setChecked(false);
        }

        @Override
        public void onNeutralClicked(DialogFragment dialog) {
        }
    };

    public interface DriverSwitchListener {

        /**
         * Called only after a successful password check. makeDriver is the checkbox state at the
         * moment OK was pressed.
         */
        void onAuthenticated(String accountName, SwitchDriverDialog dialog, boolean makeDriver);
    }

    public interface AccountNotFoundListener {

        /**
         * Called with the account name whose session was just removed.
         */
        void onAccountNotFound(String accountName);
    }
}
