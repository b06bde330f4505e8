/*
 * Uncertified-logs dialog that reuses the base factory's arguments and finishes its host activity
 * when dismissed.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.solnonia.drivertraq.dialogs.UncertifiedLogsDialog;

public class HosUncertifiedLogsDialog extends UncertifiedLogsDialog {

	public static HosUncertifiedLogsDialog newInstance() {
		Bundle args = UncertifiedLogsDialog.newInstance().getArguments();

		HosUncertifiedLogsDialog dialog = new HosUncertifiedLogsDialog();
		dialog.setArguments(args);
		// Retained so the same fragment instance survives recreation of its activity.
		dialog.setRetainInstance(true);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() != null) getActivity().finish();
	}
}
