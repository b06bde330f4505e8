/*
 * Wraps the add-exception dialog for use from a host activity. newInstance stores a title and a
 * LocalDate in the arguments under "title" and "date", and dismissing the dialog finishes that
 * activity.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.solnonia.drivertraq.dialogs.AddExceptionDialog;

import org.joda.time.LocalDate;

public class HosAddExceptionDialog extends AddExceptionDialog {

	public static final String HOS_ADD_EXCEPTION_DIALOG_TAG = "HosExceptionDialog";

	public static HosAddExceptionDialog newInstance(String title, LocalDate date) {
		HosAddExceptionDialog dialog = new HosAddExceptionDialog();

		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putSerializable("date", date);
		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
		// The null check covers a dismissal that arrives after the fragment has left its activity.
		if (getActivity() != null) getActivity().finish();
	}
}
