/*
 * Shows a six-row form of miles driven by state for one day's daily log, prefilled from the
 * daily's field map and written back to it on OK. Each row has six text fields whose view id names
 * (for example "etCode1" to "etFuel6") are also the keys in the daily's fields, so the same
 * generated names are used to find the views, load them and save them. onAttach has to run before
 * onCreateDialog because it resolves the edit date and the saver. The loaded and empty columns
 * feed two running totals, which onTextChanged rebuilds from scratch on every edit.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.DailyLogManager;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class MilesDrivenByStateDialog extends SessionDialogFragment implements DialogInterface.OnClickListener,
		TextWatcher {

	/**
	 * Date of the daily being edited. onAttach sets it from the argument and falls back to the HOS
	 * algorithm's current local date when the argument is empty.
	 */
	private LocalDate editDate;

	// edit texts for the data entry fields
	private EditText[] codeFields = new EditText[6];
	private EditText[] stateFields = new EditText[6];
	private EditText[] loadedFields = new EditText[6];
	private EditText[] emptyFields = new EditText[6];
	private EditText[] routedFields = new EditText[6];
	private EditText[] fuelFields = new EditText[6];
	/**
	 * Show loadedTotal and emptyTotal, and only updateTotals writes to them.
	 */
	private EditText loadedTotalEt;
	private EditText emptyTotalEt;

	// Strings to hold the ids of the fields, also used as keys in the daily's fields

	private String codeId;
	/**
	 * These id strings are working variables that the loops in onCreateDialog and onClick rewrite
	 * for each row, so after a loop they hold only row 6's names.
	 */
	private String stateId;
	private String loadedId;
	private String emptyId;
	private String routedId;
	private String fuelId;

	// running total for the miles by state
	private long loadedTotal = 0;
	/**
	 * Sums of every row's loaded and empty values. onTextChanged zeroes both before re-adding, so
	 * they are never double counted; for example, rows holding 120 and 80 loaded give loadedTotal
	 * 200.
	 */
	private long emptyTotal = 0;

	/**
	 * Taken from the app component in onAttach and used only on OK to persist the edited daily.
	 */
	private DailyLogManager dailySaver;

	public static MilesDrivenByStateDialog newInstance(LocalDate editDate) {
		Bundle b = new Bundle();
		MilesDrivenByStateDialog mbsd = new MilesDrivenByStateDialog();
		// A null date is stored as an empty string, which onAttach reads as "use today"; any other
		// date is stored as its LocalDate.toString form.
		b.putSerializable("editDate", editDate == null ? "" : editDate.toString());
		mbsd.setArguments(b);
		return mbsd;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		dailySaver = getApplicationComponent().getNetworkUtil();

		String editDateString = (String) getArguments().getSerializable("editDate");
		// An empty string selects the HOS local date for now; otherwise LocalDate.parse reverses
		// the toString done in newInstance.
		editDate = TextUtils.isEmpty(editDateString) ? getHosAlgorithm().getLocalDate(DateTime.now()) : LocalDate
				.parse(editDateString);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_drivertraq_miles_driven_today_by_state, null);
		// find the two totals
		loadedTotalEt = (EditText) dialogView.findViewById(R.id.etLoadedTotal);
		emptyTotalEt = (EditText) dialogView.findViewById(R.id.etEmptyTotal);

		// Rows are numbered 1 to 6 to match the id suffixes, so each array slot is rowNum - 1.
		for (int rowNum = 1; rowNum <= 6; rowNum++) {
			codeId = "etCode".concat(Integer.toString(rowNum));
			stateId = "etState".concat(Integer.toString(rowNum));
			loadedId = "etLoaded".concat(Integer.toString(rowNum));
			emptyId = "etEmpty".concat(Integer.toString(rowNum));
			routedId = "etRouted".concat(Integer.toString(rowNum));
			fuelId = "etFuel".concat(Integer.toString(rowNum));

			// Find the edittext field IDs and add them to their respective edit Text
			codeFields[rowNum - 1] = (EditText) dialogView.findViewById(getResources().getIdentifier(codeId, "id",
					getActivity().getPackageName()));
			stateFields[rowNum - 1] = (EditText) dialogView.findViewById(getResources().getIdentifier(stateId, "id",
					getActivity().getPackageName()));
			loadedFields[rowNum - 1] = (EditText) dialogView.findViewById(getResources().getIdentifier(loadedId, "id",
					getActivity().getPackageName()));
			emptyFields[rowNum - 1] = (EditText) dialogView.findViewById(getResources().getIdentifier(emptyId, "id",
					getActivity().getPackageName()));
			routedFields[rowNum - 1] = (EditText) dialogView.findViewById(getResources().getIdentifier(routedId, "id",
					getActivity().getPackageName()));
			fuelFields[rowNum - 1] = (EditText) dialogView.findViewById(getResources().getIdentifier(fuelId, "id",
					getActivity().getPackageName()));

			// set the text to whatever it was last time, if there was anything
			loadField(codeFields[rowNum - 1], codeId);
			// Prefilling runs before the text watchers are attached below, so these setText calls
			// do not trigger onTextChanged; the totals are built instead by accumulateRow and
			// updateTotals.
			loadField(stateFields[rowNum - 1], stateId);
			loadField(loadedFields[rowNum - 1], loadedId);
			loadField(emptyFields[rowNum - 1], emptyId);
			loadField(routedFields[rowNum - 1], routedId);
			loadField(fuelFields[rowNum - 1], fuelId);

			// Only the loaded and empty columns count toward the totals, so only they get the
			// watcher.
			loadedFields[rowNum - 1].addTextChangedListener(this);
			emptyFields[rowNum - 1].addTextChangedListener(this);

			accumulateRow(rowNum);
		}

		// Shows the sums gathered by the six accumulateRow calls before the dialog first appears.
		updateTotals();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// OK routes to this.onClick, while Cancel has a null listener and just closes without
		// saving.
		builder.setTitle(getString(R.string.mdtbs_title)).setView(dialogView)
				.setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

	private void updateTotals() {
		loadedTotalEt.setText(String.valueOf(loadedTotal));
		emptyTotalEt.setText(String.valueOf(emptyTotal));
	}

	private void accumulateRow(int rowNum) {
		// A blank field counts as 0, so empty rows add nothing to either total.
		long loaded = loadedFields[rowNum - 1].getText().toString().equals("") ? 0 : Long
				.parseLong(loadedFields[rowNum - 1].getText().toString());
		long empty = emptyFields[rowNum - 1].getText().toString().equals("") ? 0 : Long.parseLong(emptyFields[rowNum - 1].getText().toString());
		this.loadedTotal += loaded;
		this.emptyTotal += empty;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == Dialog.BUTTON_POSITIVE) {
			// The daily is fetched again here, so the values written are the ones on screen now
			// and not a copy kept from when the form opened.
			IDriverDaily daily = getHosAlgorithm().getDailyForDate(editDate);

			// All 36 fields are written, blank ones included, so clearing a field stores an empty
			// string under its key rather than leaving the old value.
			for (int rowNum = 1; rowNum <= 6; rowNum++) {
				codeId = "etCode".concat(Integer.toString(rowNum));
				stateId = "etState".concat(Integer.toString(rowNum));
				loadedId = "etLoaded".concat(Integer.toString(rowNum));
				emptyId = "etEmpty".concat(Integer.toString(rowNum));
				routedId = "etRouted".concat(Integer.toString(rowNum));
				fuelId = "etFuel".concat(Integer.toString(rowNum));

				saveField(daily, codeFields[rowNum - 1], codeId);
				saveField(daily, stateFields[rowNum - 1], stateId);
				saveField(daily, loadedFields[rowNum - 1], loadedId);
				saveField(daily, emptyFields[rowNum - 1], emptyId);
				saveField(daily, routedFields[rowNum - 1], routedId);
				saveField(daily, fuelFields[rowNum - 1], fuelId);
			}
			// Persists the whole daily in one call after all fields are in place.
			dailySaver.saveDaily(getUserSession(), daily);
			dialog.dismiss();
		}
	}

	// Loads a field from the daily
	private void loadField(EditText editText, String fieldId) {
		// Looks up the daily for editDate on each call, which means 36 lookups while the form is
		// built. A key that is absent leaves the field as inflated.
		Map<String, String> fields = getHosAlgorithm().getDailyForDate(editDate).getFields();
		if (fields.containsKey(fieldId)) {
			editText.setText(fields.get(fieldId));
		}
	}

	// Saves the field
	private void saveField(IDriverDaily daily, EditText editText, String Id) {
		daily.putField(Id, editText.getText().toString());
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Zeroes both totals and re-sums all six rows instead of applying a delta. For example, with a
	 * total of 200, changing one row from 50 to 75 gives 225 without tracking the old value.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		loadedTotal = emptyTotal = 0;
		for (int rowNum = 1; rowNum <= 6; rowNum++) {
			accumulateRow(rowNum);
		}

		updateTotals();
	}
}
