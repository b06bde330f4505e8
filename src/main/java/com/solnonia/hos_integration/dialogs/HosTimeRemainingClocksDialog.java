/*
 * Time-remaining clocks dialog shown from a host activity. newInstance sets the "is_lock" argument
 * to false, and any dismissal finishes the activity while the fragment is still attached.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.solnonia.drivertraq.dialogs.TimeRemainingClocksDialog;

public class HosTimeRemainingClocksDialog extends TimeRemainingClocksDialog {

	public static final String HOS_TIME_REMAINING_DIALOG_TAG = "TimeRemainingDialog";

	public static HosTimeRemainingClocksDialog newInstance() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_lock", false);

		HosTimeRemainingClocksDialog fragment = new HosTimeRemainingClocksDialog();
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() != null) getActivity().finish();
	}
}
