/*
 * Lets a driver either edit the note on one driving record or hand that record over to one of its
 * co-drivers. The record is fetched from the HOS algorithm by the id given to newInstance.
 * onCreateDialog fills a spinner whose first entry means no driver and whose other entries are the
 * record's co-driver names. onStart replaces the OK handler so that failed checks keep the dialog
 * open. Picking a co-driver goes through a ConfirmDialog whose result returns to onActivityResult
 * under request code 1, while picking no driver saves the note directly; both paths replace the
 * history through DriverHistoryManager and dismiss.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.solnonia.drivertraq.certify.RapidClickGuard;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.event.DriverHistoryManager;

import java.util.ArrayList;
import java.util.List;

public class ReassignDrivingTimeDialog extends SessionDialogFragment {

	private IDriverHos driverHos;
	/**
	 * coDriverIds and coDriverNames are parallel lists: spinner position p (with p at least 1)
	 * maps to index p - 1 in both.
	 */
	private List<Long> coDriverIds;
	private List<String> coDriverNames;
	private Spinner coDriversSpinner;
	private EditText noteEt;

	public static ReassignDrivingTimeDialog newInstance(long recHistId) {
		Bundle b = new Bundle();
		b.putLong("historyId", recHistId);
		ReassignDrivingTimeDialog dialog = new ReassignDrivingTimeDialog();
		dialog.setArguments(b);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_reassign_driving_time, null);

		long hosId = getArguments().getLong("historyId");
		driverHos = getHosAlgorithm().getHosById(hosId);
		coDriverIds = driverHos.getAssetIds();
		coDriverNames = driverHos.getCoDriverNames();

		coDriversSpinner = (Spinner) view.findViewById(R.id.co_drivers);
		// Stays disabled unless co-drivers are found below, so a record without any can only have
		// its note edited.
		coDriversSpinner.setEnabled(false);

		List<String> namesAdapterList = new ArrayList<>();
		// Position 0 is the "no driver" entry, and this offset is why the click handler subtracts
		// 1.
		namesAdapterList.add(0, getString(R.string.scd_no_driver));
		ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(getActivity(),
				R.layout.lesspadding_spinner_item, namesAdapterList);
		coDriversSpinner.setAdapter(namesAdapter);

		noteEt = (EditText) view.findViewById(R.id.noteET);
		noteEt.setText(driverHos.getNote());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.rdt_dialog_title)).setView(view)
				.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null);

		if (coDriverIds != null && coDriverIds.size() > 0) {
			namesAdapterList.addAll(coDriverNames);
			namesAdapter.notifyDataSetChanged();
			coDriversSpinner.setEnabled(true);
		}

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// AlertDialog buttons exist only once the dialog is shown, which is why the listeners are
		// attached here and not in onCreateDialog.
		final AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			final Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);

			positiveButton.setOnClickListener(v -> {
				// Ignores repeated taps that RapidClickGuard flags, so one press cannot open two
				// confirmations.
				if (RapidClickGuard.INSTANCE.isRapidClick()) {
					return;
				}

				String note = noteEt.getText().toString().trim();

				// An empty note is allowed, but a non-empty trimmed note needs at least 4
				// characters; for example, "ab" is rejected with an error and the dialog stays
				// open.
				if (note.length() > 0 && note.length() < 4) {
					noteEt.setError(getString(R.string.scd_note_char_limit_error));
					return;
				}

				// Position 0 gives -1, which only saves the note, while position 2 gives index 1,
				// the second co-driver.
				int selectedIndex = coDriversSpinner.getSelectedItemPosition() - 1;
				if (selectedIndex != -1) {
					Bundle b = new Bundle();
					// onActivityResult reads the index back from the result Intent under the same
					// key.
					b.putInt("selectedCoDriverIndex", selectedIndex);
					ConfirmDialog cd = ConfirmDialog.newInstance(getString(R.string.rdt_dialog_title),
							getString(R.string.rdt_confirmation_message), b);
					// Request code 1 must match the case handled in onActivityResult.
					cd.setTargetFragment(ReassignDrivingTimeDialog.this, 1);
					cd.show(getActivity().getFragmentManager(), null);
				} else {
					saveNote();
				}
			});

			negativeButton.setOnClickListener(v -> dismiss());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Dialog.BUTTON_POSITIVE) {
				int selectedCoDriverIndex = data.getIntExtra("selectedCoDriverIndex", -1);
				reassignCoDriver(selectedCoDriverIndex);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void saveNote() {
		String note = noteEt.getText().toString().trim();

		// Writes and shows the toast only when the trimmed note differs from the stored one;
		// otherwise it just closes.
		if (!note.equals(driverHos.getNote())) {
			driverHos.setVehicleName(note);

			DriverHistoryManager dhm = new DriverHistoryManager(getUserSession());
			dhm.replaceHistory(driverHos);

			Toast.makeText(getActivity(), getString(R.string.alert_modified_exiting_event),
					Toast.LENGTH_SHORT).show();
		}

		dismiss();
	}

	private void reassignCoDriver(int selectedCoDriverIndex) {
		String note = noteEt.getText().toString().trim();
		long selectedCoDriverId = coDriverIds.get(selectedCoDriverIndex);
		String selectedCoDriverName = coDriverNames.get(selectedCoDriverIndex);

		// Builds new lists from the record's current ones and sets them back afterwards.
		List<Long> newAssetIds = new ArrayList<>(driverHos.getAssetIds());
		List<String> newNamesList = new ArrayList<>(driverHos.getCoDriverNames());

		// Long.valueOf selects remove(Object), so the selected id is dropped by value from
		// whatever position it held.
		newAssetIds.remove(Long.valueOf(selectedCoDriverId));
		newNamesList.remove(selectedCoDriverName);

		// Puts the original driver at the front of both lists, swapping roles. For example, driver
		// A with co-drivers [B, C] who picks C ends up with lists [A, B], and C becomes the
		// record's co-driver.
		newAssetIds.add(0, driverHos.getDriverUserId());
		newNamesList.add(0, driverHos.getUsername());

		driverHos.setAssetIds(newAssetIds);
		driverHos.setCoDriverNames(newNamesList);

		driverHos.setCoDriverId(selectedCoDriverId);
		driverHos.setCoDriver(selectedCoDriverName);

		// Marks the record as a driver-originated change with status InactiveChangeRequested
		// before it replaces the stored history.
		driverHos.setRecordOrigin(RecordOrigin.Driver);
		driverHos.setRecordStatus(RecordStatus.InactiveChangeRequested);
		driverHos.setVehicleName(note);

		DriverHistoryManager dhm = new DriverHistoryManager(getUserSession());
		dhm.replaceHistory(driverHos);

		String msg = String.format(getString(R.string.alert_driving_time_reassigned_format),
				selectedCoDriverName);
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		dismiss();
	}

}
