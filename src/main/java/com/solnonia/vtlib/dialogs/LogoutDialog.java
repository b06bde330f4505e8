/*
 * Asks the user to confirm logging out one account, with a checkbox whose state is passed along
 * with the confirmation. onCreateDialog finds the session for the account, or the current user
 * session if there is none, to decide whether the checkbox is shown. Confirming hands the account,
 * in a one-item list, and the checkbox state to an activity implementing LogoutListener.
 * newInstance always stores the hidden flag as false, so onResume leaves the dialog shown.
 */
package com.solnonia.vtlib.dialogs;

import android.accounts.Account;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IUserSession;

import java.util.ArrayList;

public class LogoutDialog extends SessionDialogFragment {
    private static final String ARG_ACCOUNT = "account";
    private static final String ARG_IS_HIDDEN = "isHidden";
    /**
     * Kept as a field because the positive button reads its checked state when pressed, after
     * onCreateDialog has returned.
     */
    private CheckBox createOffDutyOnLogout;

    public static LogoutDialog newInstance(Account account) {
        Bundle b = new Bundle();
        b.putBoolean(ARG_IS_HIDDEN, false);
        b.putParcelable(ARG_ACCOUNT, account);

        LogoutDialog dialog = new LogoutDialog();
        dialog.setArguments(b);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the hidden flag is set, the dialog exists and is kept but is not drawn.
        if (getArguments().getBoolean(ARG_IS_HIDDEN)) {
            getDialog().hide();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Account account = getArguments().getParcelable(ARG_ACCOUNT);
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_logout, null);
        createOffDutyOnLogout = (CheckBox) dialogLayout.findViewById(R.id.cb_logout_go_off_duty);
        // The box starts unchecked every time the dialog is built. It is made visible only when
        // the preference is on and the duty status in force of the account logging out is not OffDuty.
        createOffDutyOnLogout.setChecked(false);
        IUserSession session = getSessionManager().findSession(account.name);
        if (session == null) session = getUserSession(); // the device's own account, in front when no driver is signed in
        if (session.getPreferenceUtil().isOffDutyOnLogoutEnabled() && session.getHosAlgUpdateManager().getHosAlgorithm().getCurrentEvent().getEventType() != EventType.OffDuty) {
            createOffDutyOnLogout.setVisibility(View.VISIBLE);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.logout))
                .setView(dialogLayout).setCancelable(false)
                .setPositiveButton(getString(R.string.logout), (dialogInterface, i) -> {
                    // If the activity does not implement LogoutListener, the press only closes the
                    // dialog. dismissAllowingStateLoss lets the close go through even after the
                    // activity's state has been saved.
                    if (getActivity() instanceof LogoutListener) {
                        ArrayList<Account> accounts = new ArrayList<>();
                        accounts.add(account);
                        ((LogoutListener) getActivity()).onLogoutConfirmed(LogoutDialog.this, accounts, createOffDutyOnLogout.isChecked());
                    }
                    dismissAllowingStateLoss();
                })
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> {
                    // User cancelled the dialog
                    dismiss();
                })
                .create();
    }

    public interface LogoutListener {
        void onLogoutConfirmed(DialogFragment dialog, ArrayList<Account> accounts, boolean createOffDuty);
    }
}
