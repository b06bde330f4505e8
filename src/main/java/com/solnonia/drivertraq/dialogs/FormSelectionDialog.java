/*
 * Lets the user pick one DVIR form from a list in a dialog, and reports the choice, as well as
 * every dismissal, to a listener together with an anchor view. The adapter, listener and anchor
 * are kept in fields rather than in the arguments, so the instance is retained to keep them across
 * configuration changes. The adapter must be set before the dialog is built.
 */
package com.solnonia.drivertraq.dialogs;

import com.solnonia.vtlib.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solnonia.drivertraq.dvir.FormListAdapter;
import com.solnonia.vtlib.model.impl.DvirForm;

public class FormSelectionDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	public interface FormSelectionListener {
		void onDialogDismissed(DialogInterface dialog, View anchorView);
		void onFormSelected(DvirForm form, int position, View anchorView);
	}

	private FormListAdapter adapter;
	private FormSelectionListener listener;
	private View anchorView;

	public static FormSelectionDialog newInstance(FormListAdapter adapter, String dialogTitle) {
		Bundle args = new Bundle();
		FormSelectionDialog dialog = new FormSelectionDialog();

		args.putString("dialog_title", dialogTitle);
		dialog.setAdapter(adapter);
		dialog.setArguments(args);
		return dialog;
	}

	public FormSelectionDialog setAdapter(FormListAdapter adapter) {
		this.adapter = adapter;
		return this;
	}

	public FormSelectionDialog setListener(FormSelectionListener listener) {
		this.listener = listener;
		return this;
	}

	public FormSelectionDialog setAnchorView(View view) {
		this.anchorView = view;
		return this;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View layout = getActivity().getLayoutInflater()
				.inflate(R.layout.dialog_form_selection, null);
		String dialogTitle = getArguments().getString("dialog_title");
		ListView formsLV = layout.findViewById(R.id.lvForms);

		// The shared adapter is made selectable each time the dialog is built.
		adapter.setSelectable(true);
		formsLV.setAdapter(adapter);
		formsLV.setOnItemClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap)
			.setTitle(dialogTitle)
			.setView(layout)
			.setNegativeButton(R.string.cancel, null);

		return builder.create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			listener.onFormSelected(adapter.getForm(position), position, anchorView);
		}
		// The listener is told first, then the dialog is dismissed; that also runs onDismiss, so a
		// tap gives onFormSelected followed by onDialogDismissed.
		dismiss();
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops a retained dialog from being dismissed when its view
		// is destroyed during a configuration change.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (listener != null) {
			listener.onDialogDismissed(dialog, anchorView);
		}
		super.onDismiss(dialog);
	}
}
