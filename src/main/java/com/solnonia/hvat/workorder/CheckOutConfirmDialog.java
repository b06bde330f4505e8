/*
 * Shows a confirmation dialog with the formatted time worked for one work order. When the user
 * answers yes, it hands the work order id back to the target fragment through that fragment's
 * onActivityResult with result code 5; answering no only dismisses. The caller must set a target
 * fragment and request code before showing it, because the yes path calls getTargetFragment()
 * directly.
 */
package com.solnonia.hvat.workorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solnonia.format.TimeUtils;
import com.solnonia.vtlib.R;

import org.joda.time.Duration;

public class CheckOutConfirmDialog extends DialogFragment {

	private long workOrderId;

	/**
	 * Both values travel in the arguments Bundle rather than in fields, so they are available
	 * again when the framework recreates the fragment; Duration is stored as a Serializable.
	 */
	public static CheckOutConfirmDialog newInstance(long workOrderId, Duration duration) {
		Bundle args = new Bundle();
		args.putLong("workOrderId", workOrderId);
		args.putSerializable("timeWorked", duration);

		CheckOutConfirmDialog dlg = new CheckOutConfirmDialog();
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		LayoutInflater li = getActivity().getLayoutInflater();

		View dialogLayout = li.inflate(R.layout.workorder_check_out_confirmation_dialog, null);

		// Kept in a field because the yes listener runs later and needs the id for the result
		// intent.
		this.workOrderId = getArguments().getLong("workOrderId");
		Duration timeWorked = (Duration) getArguments().getSerializable("timeWorked");

		TextView timeWorkedTV = (TextView) dialogLayout.findViewById(R.id.time_worked_TV);
		timeWorkedTV.setText(TimeUtils.Companion.formatTripTime(timeWorked));

		DialogInterface.OnClickListener positiveListener = (dialogInterface, i) -> confirmCheckOut();
		DialogInterface.OnClickListener negativeListener = (dialogInterface, i) -> cancelCheckOut();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogLayout)
                .setTitle(getString(R.string.confirm_check_out))
				.setPositiveButton(getString(R.string.yes), positiveListener)
				.setNegativeButton(getString(R.string.no), negativeListener);

		return builder.create();
	}

	/**
	 * The request code comes from whoever set the target, and the id is read back from the
	 * intent's "workOrderId" extra.
	 */
	private void confirmCheckOut() {
		Intent intent = new Intent();
		intent.putExtra("workOrderId", workOrderId);
		// result code 5 marks a confirmed check out
		getTargetFragment().onActivityResult(getTargetRequestCode(), 5, intent);
		dismiss();
	}

	private void cancelCheckOut() {
		dismiss();
	}
}
