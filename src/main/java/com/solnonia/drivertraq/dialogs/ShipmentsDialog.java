/*
 * Edits shipment details kept in one day's daily log: five rows of order, weight, from and to,
 * plus three rows of a second section with order, collect or billed, amount collected and
 * mailed-from fields. Each view id name, such as "etOrder1" or "etSecondMailedCollectedFrom3", is
 * also the key in the daily's field map, so loading and saving generate the same names. The daily
 * is read once to build the form and fetched again on OK. All 32 fields are then written to it, it
 * is saved through the DailyLogManager, and a shipment change is published.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.DailyLogManager;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ShipmentsDialog extends SessionDialogFragment implements DialogInterface.OnClickListener {

	private LocalDate editDate;

	// edit texts for the data entry fields
	private EditText[] orderFields = new EditText[5];
	private EditText[] weightFields = new EditText[5];
	private EditText[] fromFields = new EditText[5];
	private EditText[] toFields = new EditText[5];

	/**
	 * The second section has three rows, and these array sizes must match the loop bounds of 5 and
	 * 3 used in both onCreateDialog and onClick.
	 */
	private EditText[] secondOrderFields = new EditText[3];
	private EditText[] secondCollectBilledFields = new EditText[3];
	private EditText[] secondAmountCollectedFields = new EditText[3];
	private EditText[] secondMailedFromFields = new EditText[3];

	/**
	 * Taken from the app component in onAttach and used only on OK.
	 */
	private DailyLogManager dailySaver;

	public static ShipmentsDialog newInstance(final LocalDate editDate) {
		final Bundle b = new Bundle();
		final ShipmentsDialog mbsd = new ShipmentsDialog();
		// A null date is stored as an empty string, which onAttach turns into the current HOS
		// local date.
		b.putSerializable("editDate", editDate == null ? "" : editDate.toString());
		mbsd.setArguments(b);
		return mbsd;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		dailySaver = getApplicationComponent().getNetworkUtil();

		// Resolves the date only when it is not yet set, so attaching the same instance again
		// keeps the date already chosen.
		if (editDate == null) {
			String editDateString = (String) getArguments().getSerializable("editDate");
			editDate = TextUtils.isEmpty(editDateString) ? getHosAlgorithm().getLocalDate(DateTime.now()) : LocalDate
					.parse(editDateString);
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final View dialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_drivertraq_shipments, null);

		// One lookup of the daily serves every loadField call below.
		IDriverDaily daily = getHosAlgorithm().getDailyForDate(editDate);

		// Rows are indexed from 0 while ids are numbered from 1, so row 0 maps to "etOrder1".
		for (int rowNum = 0; rowNum < 5; rowNum++) {
			String orderId = "etOrder" + (rowNum + 1);
			String weightId = "etWeight" + (rowNum + 1);
			String fromId = "etFrom" + (rowNum + 1);
			String toId = "etTo" + (rowNum + 1);

			orderFields[rowNum] = (EditText) dialogView.findViewById(getResources().getIdentifier(orderId, "id",
					getActivity().getPackageName()));
			weightFields[rowNum] = (EditText) dialogView.findViewById(getResources().getIdentifier(weightId, "id",
					getActivity().getPackageName()));
			fromFields[rowNum] = (EditText) dialogView.findViewById(getResources().getIdentifier(fromId, "id",
					getActivity().getPackageName()));
			toFields[rowNum] = (EditText) dialogView.findViewById(getResources().getIdentifier(toId, "id",
					getActivity().getPackageName()));

			loadField(daily, orderFields[rowNum], orderId);
			loadField(daily, weightFields[rowNum], weightId);
			loadField(daily, fromFields[rowNum], fromId);
			loadField(daily, toFields[rowNum], toId);
		}

		for (int rowNum = 0; rowNum < 3; rowNum++) {
			String orderId = "etSecondOrder" + (rowNum + 1);
			String collectBilledId = "etSecondCollectBilled" + (rowNum + 1);
			String amountCollectedId = "etSecondAmountCollected" + (rowNum + 1);
			// The view id and the map key both use the longer "etSecondMailedCollectedFrom" name.
			String mailedfromId = "etSecondMailedCollectedFrom" + (rowNum + 1);

			secondOrderFields[rowNum] = (EditText) dialogView.findViewById(getResources().getIdentifier(orderId, "id",
					getActivity().getPackageName()));
			secondCollectBilledFields[rowNum] = (EditText) dialogView.findViewById(getResources().getIdentifier(
					collectBilledId, "id", getActivity().getPackageName()));
			secondAmountCollectedFields[rowNum] = (EditText) dialogView.findViewById(getResources().getIdentifier(
					amountCollectedId, "id", getActivity().getPackageName()));
			secondMailedFromFields[rowNum] = (EditText) dialogView.findViewById(getResources().getIdentifier(
					mailedfromId, "id", getActivity().getPackageName()));

			loadField(daily, secondOrderFields[rowNum], orderId);
			loadField(daily, secondCollectBilledFields[rowNum], collectBilledId);
			loadField(daily, secondAmountCollectedFields[rowNum], amountCollectedId);
			loadField(daily, secondMailedFromFields[rowNum], mailedfromId);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.shipment_details)).setView(dialogView)
				.setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == Dialog.BUTTON_POSITIVE) {
			// Fetched again so the values go into the daily as it is now.
			IDriverDaily daily = getHosAlgorithm().getDailyForDate(editDate);

			// These loops must repeat the id naming of onCreateDialog exactly; otherwise saved
			// values land under keys the form never reads back.
			for (int rowNum = 0; rowNum < 5; rowNum++) {
				String orderId = "etOrder" + (rowNum + 1);
				String weightId = "etWeight" + (rowNum + 1);
				String fromId = "etFrom" + (rowNum + 1);
				String toId = "etTo" + (rowNum + 1);

				saveField(daily, orderFields[rowNum], orderId);
				saveField(daily, weightFields[rowNum], weightId);
				saveField(daily, fromFields[rowNum], fromId);
				saveField(daily, toFields[rowNum], toId);
			}

			for (int rowNum = 0; rowNum < 3; rowNum++) {
				String orderId = "etSecondOrder" + (rowNum + 1);
				String collectBilledId = "etSecondCollectBilled" + (rowNum + 1);
				String amountCollectedId = "etSecondAmountCollected" + (rowNum + 1);
				String mailedfromId = "etSecondMailedCollectedFrom" + (rowNum + 1);

				saveField(daily, secondOrderFields[rowNum], orderId);
				saveField(daily, secondCollectBilledFields[rowNum], collectBilledId);
				saveField(daily, secondAmountCollectedFields[rowNum], amountCollectedId);
				saveField(daily, secondMailedFromFields[rowNum], mailedfromId);
			}

			// Persists the daily first, then announces the shipment change through the integration
			// points publisher.
			dailySaver.saveDaily(getUserSession(), daily);
			getApplicationComponent().getIntegrationPointsPublisher().sendShipmentChanged();
			dialog.dismiss();
		}
	}

	// Loads a field from the daily
	private void loadField(IDriverDaily daily, EditText editText, String fieldId) {
		// An absent key leaves the field untouched, so a daily with no shipment data shows the
		// layout's default text.
		Map<String, String> fields = daily.getFields();
		if (fields.containsKey(fieldId)) {
			editText.setText(fields.get(fieldId));
		}
	}

	// Saves the field
	private void saveField(IDriverDaily daily, EditText editText, String Id) {
		// Blank fields are stored as empty strings rather than removed.
		daily.putField(Id, editText.getText().toString());
	}
}
