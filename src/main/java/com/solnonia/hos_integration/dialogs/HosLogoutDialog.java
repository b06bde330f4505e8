/*
 * Shows the logout dialog for one account inside a host activity. newInstance stores the account
 * as a Parcelable and an isHidden flag of false in the arguments, and dismissing the dialog
 * finishes the activity when the fragment is still attached.
 */
package com.solnonia.hos_integration.dialogs;

import android.accounts.Account;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solnonia.vtlib.dialogs.LogoutDialog;

public class HosLogoutDialog extends LogoutDialog {

	public static final String HOS_LOGOUT_DIALOG_TAG = "LogoutDialog";
	private static final String ARG_IS_HIDDEN = "isHidden";
	private static final String ARG_ACCOUNT = "account";

	public static HosLogoutDialog newInstance(Account account) {
		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_HIDDEN, false);
		args.putParcelable(ARG_ACCOUNT, account);

		HosLogoutDialog dialog = new HosLogoutDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() != null) getActivity().finish();
	}
}
