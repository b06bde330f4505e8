/*
 * Shows the user sessions as a single-choice list of account names, sorted by the sessions'
 * natural order, with the first valid session preselected. Picking a different row opens
 * SwitchDriverDialog for that name and passes along the hide-make-driver flag from the arguments.
 * This dialog is that dialog's listener: once authenticated it asks the app state to switch user,
 * and on a missing account it just closes. getCheckedIndex reads the sessions field, so it works
 * only after onCreateDialog has filled it.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IUserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseDriverDialog extends SessionDialogFragment implements SwitchDriverDialog.DriverSwitchListener, SwitchDriverDialog.AccountNotFoundListener {

    private ArrayAdapter<String> driverAdapter;
    private List<IUserSession> sessions;


    public static ChooseDriverDialog newInstance() {
        return newInstance(false);
    }

    public static ChooseDriverDialog newInstance(boolean hideMakeDriver) {
        Bundle args = new Bundle();
        args.putBoolean("HIDE_MAKE_DRIVER", hideMakeDriver);
        ChooseDriverDialog dialog = new ChooseDriverDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Only the negative button dismisses; any other button value falls through the switch and does
     * nothing.
     */
    private DialogInterface.OnClickListener cancelListener = (dialog, which) -> {

        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: {
                dismiss();
                break;
            }
        }

    };

    private DialogInterface.OnClickListener driverSelectListener = (dialog, which) -> {
        // Tapping the row that is already checked does nothing, so no authentication is started
        // for the current driver.
        if (which != getCheckedIndex()) {
            boolean hideMakeDriver = getArguments().getBoolean("HIDE_MAKE_DRIVER", false);
            // Keep the current driver checked until the switch is authenticated
            ((AlertDialog) dialog).getListView().setItemChecked(getCheckedIndex(), true);

            // Row index maps straight to a name because the adapter was filled in the same order
            // as the sorted sessions list.
            SwitchDriverDialog switchDriverDialog = SwitchDriverDialog.newInstance(driverAdapter.getItem(which), hideMakeDriver).setListener(this);
            switchDriverDialog.setTargetFragment(this, 0);
            switchDriverDialog.show(getFragmentManager(), "SwitchDriverAuthenticationDialog");
        }

    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Sorting a new list leaves the app state's own session collection in its original order.
        sessions = new ArrayList<>(getAppState().getUserSessions());
        Collections.sort(sessions);

        driverAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
        for (IUserSession session : sessions) {
            // addAll with one argument adds exactly one name per session, so adapter positions
            // match session indexes.
            driverAdapter.addAll(session.getVtAccount().getName());
        }

        int checkedIndex = getCheckedIndex();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.choose_driver))
                .setSingleChoiceItems(driverAdapter, checkedIndex, driverSelectListener)
                .setNegativeButton(android.R.string.cancel, cancelListener);

        return builder.create();
    }

    private int getCheckedIndex() {
        // Stays -1 when no session is valid, which leaves every row unchecked in the single-choice
        // list.
        int checkedIndex = -1;
        for (int i = 0; i < sessions.size(); i++) {
            if (sessions.get(i).isValid()) {
                checkedIndex = i;
                break;
            }
        }
        return checkedIndex;
    }

    @Override
    public void onAccountNotFound(String accountName) {
        dismiss();
    }

    @Override
    public void onAuthenticated(String accountName, SwitchDriverDialog dialog, boolean makeDriver) {
        // makeDriver comes from the authentication dialog; the actual switch is left to the app
        // state.
        getAppState().switchUser(accountName, makeDriver);
    }
}
