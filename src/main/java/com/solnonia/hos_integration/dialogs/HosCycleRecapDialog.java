/*
 * Recap dialog whose dismissal also finishes the hosting activity, so the activity lives only as
 * long as the dialog. newInstance sets no arguments.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;

import com.solnonia.drivertraq.dialogs.HosRecapDialog;

public class HosCycleRecapDialog extends HosRecapDialog {

	public static final String HOS_CYCLE_RECAP_DIALOG_TAG = "HOS_CYCLE_RECAP_DIALOG_TAG";

	public static HosCycleRecapDialog newInstance() {
		return new HosCycleRecapDialog();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() != null) getActivity().finish();
	}
}
