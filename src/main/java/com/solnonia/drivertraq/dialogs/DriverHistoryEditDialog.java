/*
 * Shows one driver history record in a dialog so the user can view, accept or reject it, and on
 * accept or reject hands the record, with a required annotation, to a DriverHistoryManager.
 * newInstance stores only the record id and change type in the arguments. onCreate fetches the
 * shared services, onCreateDialog loads and binds the record, and onStart wires the buttons, in
 * that order. Which extra rows appear depends on the record: unidentified-driver records, edit
 * requests with their original, and co-driver records each have a bind helper that runs before the
 * common rows are filled. Both buttons close the dialog through cancel(), so onCancel runs for
 * either.
 */
package com.solnonia.drivertraq.dialogs;

import com.solnonia.vtlib.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.format.TimeUtils;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.event.DriverHistoryManager;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.impl.DriverHos;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.OdometerUtils;
import com.solnonia.vtlib.util.UnitConverter;
import com.solnonia.vtlib.util.UserPermissions;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class DriverHistoryEditDialog extends SessionDialogFragment {

	private EditText noteEditText;

	/**
	 * Sets the dialog title and whether the record can be changed: VIEW shows it read-only, with
	 * no note field, no confirmation message and no OK button.
	 */
	public enum ChangeType {
		ACCEPT(R.string.es_dialog_accept_title),
		REJECT(R.string.es_dialog_reject_title),
		VIEW(R.string.es_dialog_view_title);

		private int titleRes;

		ChangeType(int titleRes) {
			this.titleRes = titleRes;
		}

		public int getTitleRes() {
			return titleRes;
		}
	}

	private AppPreferences preferences;
	private DriverHistoryTable historyRepository;
	/**
	 * Captured once when the dialog is built; the accept check uses it as the end of the span it
	 * tests.
	 */
	private DateTime currentTime;
	private boolean is24Hour;
	private IDriverHistory history;
	/**
	 * Comes from the debug-mode preference; when true, accepting skips the prior-driving check.
	 */
	private boolean isExempt;
	/**
	 * Set in onCreateDialog; a record whose sequence id equals this value is handled as an
	 * unidentified-driver record.
	 */
	private long currentDriverId;
	private AssetRepository assetRepository;
	private UserPermissions coDriverLookup;
	private ChangeType changeType;

	/**
	 * A null change type is stored as VIEW. Only the id is stored, so the record is reloaded from
	 * the table each time the dialog is built.
	 */
	public static DriverHistoryEditDialog newInstance(long historyId, ChangeType changeType) {
		Bundle args = new Bundle();
		args.putString("changeType", changeType == null ? ChangeType.VIEW.name() : changeType.name());
		args.putLong("historyId", historyId);

		DriverHistoryEditDialog dialog = new DriverHistoryEditDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getApplicationComponent().getAppPreferences();
		historyRepository = getApplicationComponent().getDriverHistoryTable();
		assetRepository = getApplicationComponent().getAssetRepository();
		isExempt = preferences.isDebugMode();
		coDriverLookup = getApplicationComponent().getUserPermissions();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int themeResId = preferences.getThemeResId();
		final Context context = new ContextThemeWrapper(getActivity(), themeResId);
		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_accept_history, null);

		// retrieve the extras
		changeType = ChangeType.valueOf(getArguments().getString("changeType", ChangeType.VIEW.name()));
		currentTime = DateTime.now();
		is24Hour = DateFormat.is24HourFormat(getAppContext());
		long historyId = getArguments().getLong("historyId");
		// Every later binding reads from this record, and the cast assumes the id resolves to a
		// history row.
		history = (IDriverHistory) historyRepository.getById(historyId);

		RecordOrigin origin = history.getRecordOrigin();
		OdometerUnits odometerUnits = getUserPreferenceUtil().getOdometerUnits();

		// bind the history values to the UI widgets
		TextView fromChangesTV = view.findViewById(R.id.eventFromChangesTV);
		TextView noteChangesTV = view.findViewById(R.id.eventNoteChangesTV);
		TextView odometerChangesTV = view.findViewById(R.id.eventOdometerChangesTV);
		TextView reasonChangesTV = view.findViewById(R.id.eventReasonChangesTV);
		TextView startTimeChangesTV = view.findViewById(R.id.eventStartTimeChangesTV);
		TextView typeChangesTV = view.findViewById(R.id.eventTypeChangesTV);
		TextView actionMessageTV = view.findViewById(R.id.actionMessageTV);
		noteEditText = view.findViewById(R.id.noteET);

		currentDriverId = getUnidentifiedDriverId();
		String fromString = origin.getLabel();
		// The unidentified check comes first, so such a record gets the unidentified rows even if
		// its origin is EditRequest or Driver. Any other origin keeps its own label and gets no
		// extra rows.
		if (currentDriverId == history.getSequenceId()) {
			fromString = getString(R.string.unidentified);
			bindUnidentifiedFields(view);
		} else if (origin == RecordOrigin.EditRequest) {
			fromString = getString(R.string.personnel);
			bindPersonnelFields(view);
		} else if (origin == RecordOrigin.Driver) {
			fromString = getString(R.string.co_driver);
			bindCoDriverFields(view);
		}

		// common to all records
		fromChangesTV.setText(fromString);
		noteChangesTV.setText(history.getDriverName());
		// The record's accuracy value is treated as a kilometre odometer: it passes through
		// currentOdometer, is converted to the user's units and is rounded to a whole number
		// before the unit label. Locale.US keeps the digits Western.
		odometerChangesTV.setText(String.format(Locale.US, "%d %s", Math.round(UnitConverter.instance.convert(OdometerUtils.instance.currentOdometer(getAppContext(), history.getAccuracy()), OdometerUnits.KILOMETERS, odometerUnits)), odometerUnits.getLabel()));
		reasonChangesTV.setText(history.getLocationName());
		startTimeChangesTV.setText(TimeUtils.instance.formatDateTimeComma(history.getUpdatedAt(), is24Hour));
		typeChangesTV.setText(UnitConverter.instance.getLocalizedLabel(getAppContext(), history.getEventType().getLabelKey(), history.getEventType().getLabel()));

		// The enum name is lowercased into the message, so ACCEPT inserts "accept" and REJECT
		// inserts "reject".
		actionMessageTV.setText(String.format(
			getAppContext().getResources().getString(R.string.es_confirmation_message),
			changeType.name().toLowerCase()
		));

		if (changeType == ChangeType.VIEW) {
			actionMessageTV.setVisibility(View.GONE);
			noteEditText.setVisibility(View.GONE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Large)
			.setView(view)
			.setTitle(changeType.getTitleRes())
			.setNegativeButton(getString(R.string.cancel), null);
		// VIEW gets no positive button, so only Cancel is shown.
		if (changeType != ChangeType.VIEW) {
			builder.setPositiveButton(getString(R.string.ok), null);
		}

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The listeners are replaced here, after the dialog is shown, because a listener given to
		// the builder closes the dialog on every click. A View listener leaves the dialog open
		// until the code cancels it, which lets a missing annotation keep it up.
		AlertDialog dialog = (AlertDialog) getDialog();

		if (dialog != null) {
			Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

			positiveButton.setOnClickListener(v -> {
				// Accepting is refused with an error, and the dialog stays open, when all of these
				// hold: debug mode is off, the regulation mode is ELD, the record is neither a
				// remark nor an unidentified one, and isDrivingAt is true for the active histories
				// between the record's time and currentTime.
				if (changeType == ChangeType.ACCEPT
						&& !isExempt
						&& RegulationMode.ELD == getAppState().getSettings().getRegulationMode()
						&& history.getEventType() != EventType.Remark
						&& currentDriverId != history.getSequenceId()
						&& HosHistoryUtils.instance.isDrivingAt(getHosAlgorithm().getHistories(), history.getUpdatedAt(), currentTime)
				) {
					ErrorDialog.newInstance(getAppContext().getString(R.string.error_shortening_of_prior_driving_message))
						.show(getFragmentManager(), "ErrorDialog");
				} else {
					String annotation = noteEditText.getText().toString();
					if (TextUtils.isEmpty(annotation.trim())) { // an annotation is required, do not dismiss until one is entered
						ErrorDialog.newInstance(getResources().getString(R.string.es_error_message_annotation_empty))
							.show(getActivity().getFragmentManager(), "ActionAnnotationEmpty");

						// Text made only of whitespace counts as empty. The field is restyled and
						// focused, and the dialog is not cancelled.
						noteEditText.setBackgroundResource(R.drawable.edit_text_error_style);
						noteEditText.requestFocus();
					} else {
						// The annotation is written into the record's vehicle name field before
						// the manager is called, so the record the manager handles carries it.
						history.setVehicleName(annotation);
						DriverHistoryManager manager = new DriverHistoryManager(getUserSession());

						// ACCEPT goes to processRequest and REJECT goes to handleChangeRequest.
						// The dialog is cancelled only after the manager call returns, and VIEW
						// falls through without action.
						switch (changeType) {
							case ACCEPT:
								manager.processRequest(history);
								getDialog().cancel();
								break;
							case REJECT:
								manager.handleChangeRequest(history);
								getDialog().cancel();
								break;
							default:
						}
					}
				}
			});

			// Cancel also closes the dialog through cancel(), so onCancel runs for both buttons.
			negativeButton.setOnClickListener(v -> getDialog().cancel());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The note field is visible only for ACCEPT and REJECT, so the soft keyboard is toggled
		// only in those modes.
		if (noteEditText.getVisibility() == View.VISIBLE) {
			((InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}

		super.onCancel(dialog);
	}

	/**
	 * Fills the rows that only unidentified-driver records show: start location, VIN, equipment,
	 * end time, end location and distance, then makes those rows visible.
	 */
	private void bindUnidentifiedFields(View view) {
		TextView endTimeTV = view.findViewById(R.id.eventEndTimeTV);
		TextView locationFromTV = view.findViewById(R.id.eventLocationFromTV);
		TextView locationToTV = view.findViewById(R.id.eventLocationToTV);
		TextView vehicleMilesTV = view.findViewById(R.id.eventVehicleMilesTV);
		TextView vinTV = view.findViewById(R.id.eventVinTV);
		TextView equipmentIdTV = view.findViewById(R.id.eventEquipmentIdTV);

		locationFromTV.setText(history.getCarrier());
		// A vehicle name that begins with the VIN prefix loses its first character before display;
		// any other name is shown as it is.
		vinTV.setText(history.getVehicleName().startsWith(AssetRepository.Companion.getVinPrefix()) ?
			history.getVehicleName().substring(1) : history.getVehicleName());

		// The record's owner id is looked up as an asset; without a match the equipment row stays
		// empty but is still shown.
		IAsset asset = assetRepository.getAssetById(history.getOwnerId());
		if (asset != null) {
			equipmentIdTV.setText(asset.getDescription());
		}

		IHosAlgorithm hosAlgorithm = getAppState().getActiveDriver().getHosAlgorithm();
		// Without an active algorithm, the end time, end location and distance stay blank, though
		// their rows are still made visible below.
		if (hosAlgorithm != null) {
			// A negative index means firstIndexAfter found no entry, and the fallback below is
			// used instead. Otherwise that entry's odometer, time and location end the span.
			int nextHistoryIndex = HosHistoryUtils.instance.firstIndexAfter(hosAlgorithm.getHistories(), history.getUpdatedAt(), true);
			IDriverHistory previousHistory = nextHistoryIndex < 0 ? null : hosAlgorithm.getHistories().get(nextHistoryIndex);

			double previousOdometerKM;
			DateTime endTime;
			String locationStr;
			if (previousHistory == null) {
				// With no matching entry, the other odometer is the vehicle's reading now (0 without
				// one), the end is now, and the location comes from the default location.
				VbusDataEvent vbusEvent = EventBus.getDefault().getStickyEvent(VbusDataEvent.class);
				Double odometerNowKM = vbusEvent == null ? null : vbusEvent.getVbusData().getOdometerKm();
				previousOdometerKM = odometerNowKM == null ? 0.0 : odometerNowKM;
				endTime = DateTime.now();
				locationStr = getDefaultLocationText();
			} else {
				previousOdometerKM = previousHistory.getAccuracy();
				endTime = previousHistory.getUpdatedAt();
				locationStr = previousHistory.getCarrier();
			}

			endTimeTV.setText(TimeUtils.instance.formatDateTimeComma(endTime, is24Hour));
			locationToTV.setText(locationStr);

			// The distance is the other entry minus this one. For example, 1200 km minus 1000 km
			// gives 200 km, shown as 124. With no matching entry it is the distance up to now.
			// This row is always shown in miles, whatever the user's units.
			double odometerDiffKM = previousOdometerKM - history.getAccuracy();
			vehicleMilesTV.setText(String.valueOf(Math.round(UnitConverter.instance.convert(odometerDiffKM, OdometerUnits.KILOMETERS, OdometerUnits.MILES))));
		}

		view.findViewById(R.id.eventEndTimeLL).setVisibility(View.VISIBLE);
		view.findViewById(R.id.eventLocationFromLL).setVisibility(View.VISIBLE);
		view.findViewById(R.id.eventLocationToLL).setVisibility(View.VISIBLE);
		view.findViewById(R.id.eventVehicleMilesLL).setVisibility(View.VISIBLE);
		view.findViewById(R.id.eventVinLL).setVisibility(View.VISIBLE);
		view.findViewById(R.id.eventEquipmentIdLL).setVisibility(View.VISIBLE);

		// This kind of record shows the distance row instead of the single odometer row.
		view.findViewById(R.id.eventOdometerLL).setVisibility(View.GONE);
	}

	/**
	 * For an edit request, shows the original record beside the requested one and shades each row
	 * whose two values match, leaving rows that differ unshaded. If no original is found it
	 * returns early, so the header and original column stay hidden.
	 */
	private void bindPersonnelFields(View view) {
		IDriverHos driverHos = HosHistoryUtils.instance.findOriginalHos(getHosAlgorithm(), new DriverHos(history));

		if (driverHos == null) return;

		TextView fromOriginalTV = view.findViewById(R.id.eventFromOriginalTV);
		TextView noteOriginalTV = view.findViewById(R.id.eventNoteOriginalTV);
		TextView odometerOriginalTV = view.findViewById(R.id.eventOdometerOriginalTV);
		TextView reasonOriginalTV = view.findViewById(R.id.eventReasonOriginalTV);
		TextView startTimeOriginalTV = view.findViewById(R.id.eventStartTimeOriginalTV);
		TextView typeOriginalTV = view.findViewById(R.id.eventTypeOriginalTV);
		OdometerUnits odometerUnits = getUserPreferenceUtil().getOdometerUnits();
		// The original's odometer goes through the same conversion as the requested value in
		// onCreateDialog, so the two columns are comparable.
		double odometerAmount = UnitConverter.instance.convert(OdometerUtils.instance.currentOdometer(getAppContext(), driverHos.getAccuracy()), OdometerUnits.KILOMETERS, odometerUnits);
		String originLabel = driverHos.getRecordOrigin().getLabel();
		// An EditRequest origin is shown as the fixed text "Personnel" instead of its label.
		fromOriginalTV.setText(driverHos.getRecordOrigin() == RecordOrigin.EditRequest ? "Personnel" : originLabel);
		noteOriginalTV.setText(driverHos.getDriverName());
		odometerOriginalTV.setText(String.format("%s %s", String.valueOf(Math.round(odometerAmount)), odometerUnits.getLabel()));
		reasonOriginalTV.setText(driverHos.getLocationName());
		startTimeOriginalTV.setText(TimeUtils.instance.formatDateTimeComma(driverHos.getUpdatedAt(), is24Hour));
		typeOriginalTV.setText(driverHos.getEventType().getLabel());

		int oddRowColor = ContextCompat.getColor(getAppContext(), R.color.odd_row);

		if (history.getRecordOrigin() == driverHos.getRecordOrigin()) {
			view.findViewById(R.id.eventFromLL).setBackgroundColor(oddRowColor);
		}

		if (history.getDriverName().equals(driverHos.getDriverName())) {
			view.findViewById(R.id.eventNoteLL).setBackgroundColor(oddRowColor);
		}

		// The accuracy values are compared as exact doubles.
		if (history.getAccuracy() == driverHos.getAccuracy()) {
			view.findViewById(R.id.eventOdometerLL).setBackgroundColor(oddRowColor);
		}

		if (history.getLocationName().equals(driverHos.getLocationName())) {
			view.findViewById(R.id.eventReasonLL).setBackgroundColor(oddRowColor);
		}

		// Only the minute of the day is compared, so 08:15 on two different days gives 495 for
		// both and the row is shaded.
		if (history.getUpdatedAt().getMinuteOfDay() == driverHos.getUpdatedAt().getMinuteOfDay()) {
			view.findViewById(R.id.eventStartTimeLL).setBackgroundColor(oddRowColor);
		}

		if (history.getEventType() == driverHos.getEventType()) {
			view.findViewById(R.id.eventTypeLL).setBackgroundColor(oddRowColor);
		}

		view.findViewById(R.id.eventHeaderLL).setVisibility(View.VISIBLE);
		fromOriginalTV.setVisibility(View.VISIBLE);
		noteOriginalTV.setVisibility(View.VISIBLE);
		odometerOriginalTV.setVisibility(View.VISIBLE);
		reasonOriginalTV.setVisibility(View.VISIBLE);
		startTimeOriginalTV.setVisibility(View.VISIBLE);
		typeOriginalTV.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the co-driver name only when the record has notes and at least one asset id; the first
	 * id is looked up by coDriverLookup to get the name.
	 */
	private void bindCoDriverFields(View view) {
		List<Long> ids = history.getAssetIds();
		if (history.getNotes().isEmpty() || ids.isEmpty()) return;

		TextView eventCoDriverNameTV = view.findViewById(R.id.eventCoDriverNameTV);
		eventCoDriverNameTV.setText(coDriverLookup.getNameById(ids.get(0)));
		view.findViewById(R.id.eventCoDriverNameLL).setVisibility(View.VISIBLE);
	}

	/** The user id of the unidentified-driver account, or -1 when the device has none. */
	private long getUnidentifiedDriverId() {
		com.solnonia.vtlib.authentication.account.AccountHelper accounts =
				com.solnonia.vtlib.app.VtApplication.Companion.getAppComponent(getActivity()).getAccountHelper();
		android.accounts.Account account = accounts.getActiveAccount();
		return account == null ? -1 : accounts.getUserId(account);
	}

	/** The nearest-city description of the last known position, or "" without one. */
	private String getDefaultLocationText() {
		android.location.Location last = com.solnonia.vtlib.app.VtApplication.Companion
				.getAppComponent(getActivity()).getLocationProvider().getLastLocation();
		return last == null ? "" : com.solnonia.geo.LocationFinder.describeNearest(last.getLatitude(), last.getLongitude());
	}
}
