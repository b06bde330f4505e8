/*
 * Shows a dialog for choosing which hours-of-service exceptions apply to one log day, with a
 * required remark, and in debug mode also lets the user edit that day's cycle, cargo, start hour
 * and co-driver field. onCreateDialog loads the day's daily record from the date argument, and
 * populateFields fills the widgets from it. The selectedExceptions set is shared by the list click
 * handler, the row adapter and the save path. The OK handler installed in onStart validates the
 * form and may ask for confirmation; the answer comes back through onActivityResult.
 * saveAndDismiss then writes note events for each change, saves the daily, updates user
 * preferences and requests a sync, while a model observer registered between onResume and onPause
 * reloads the form if the daily changes elsewhere.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.hvat.dao.ModelObserver;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.di.DaggerDialogComponent;
import com.solnonia.vtlib.event.DriverHistoryManager;
import com.solnonia.vtlib.event2.NoteEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.HosRecordFinder;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class AddExceptionDialog extends SessionDialogFragment implements AdapterView.OnItemSelectedListener, ModelObserver.Listener {
	
	private static final String ARG_TITLE = "title";
	private static final String ARG_DATE = "date";

	/**
	 * Each row of this list is built by ExceptionAdapter; setExceptionChecked reaches a row's
	 * checkbox through the list's visible children.
	 */
	private ListView lvExceptions;
	/**
	 * Exceptions offered in the list; the adapter is built from this set in its iteration order,
	 * and setExceptionChecked relies on that same order to find a row.
	 */
	private EnumSet<HosException> exceptions;
	/**
	 * Exceptions currently ticked. It starts empty and is filled from the daily in loadExceptions,
	 * toggled by row clicks, and written back to the daily on save.
	 */
	private EnumSet<HosException> selectedExceptions = EnumSet.noneOf(HosException.class);

	private EditText etExceptionRemarks;

	private LocalDate date;
	private IDriverDaily daily;
	private Country country;

    /**
     * Request code 2 matches CONFIRM_DELETE_ALL_EVENTS, so the confirm dialog's answer is handled
     * by that branch of onActivityResult.
     */
    private View.OnClickListener setupDeleteEventsButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int CONFIRM_DELETE_ALL_EVENTS_CODE = 2;
            DialogFragment newFragment = ConfirmDialog.newInstance(getString(R.string.warning),
                    String.format(getResources().getString(R.string.except_warning_message_delete_all_events),
                            date.toString("EEEE MMM dd")), null);
            newFragment.setTargetFragment(com.solnonia.drivertraq.dialogs.AddExceptionDialog.this, CONFIRM_DELETE_ALL_EVENTS_CODE);
            newFragment.show(getActivity().getFragmentManager(), "DeleteEvents");
        }
    };

	private Spinner dvOptionCycleTypeSp, dvOptionCargoTypeSp, dvOptionStartHourOfDay;
	private EditText etCoDriver;

    private static final int CONFIRM_CHANGE_EXCEPTION = 1;
    private static final int CONFIRM_DELETE_ALL_EVENTS = 2;

    /**
     * These four fields are package-private so DialogInjector, in the same package, can assign
     * them; they must be set before onCreateDialog, which reads devicePrefs and
     * driverDailyDbHelper.
     */
    AppPreferences devicePrefs;
    DriverDailyAdapter driverDailyDbHelper;
    DailyLogManager driverDailyUtil;
    SyncRequestManager syncHelper;
    private ModelObserver<IDriverDaily> dataChangeHelper;


    /**
     * Retaining the instance keeps date, daily and selectedExceptions across configuration
     * changes; onDestroyView works with this so the shown dialog is not dismissed.
     */
    public static com.solnonia.drivertraq.dialogs.AddExceptionDialog newInstance(final String title, final LocalDate date) {
	    com.solnonia.drivertraq.dialogs.AddExceptionDialog frag = new com.solnonia.drivertraq.dialogs.AddExceptionDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_DATE, date);
        frag.setArguments(args);
        frag.setRetainInstance(true);
        return frag;
    }

	@Override
	protected void injectComponent(AppComponent appComponent) {
		DaggerDialogComponent.builder()
			.setAppComponent(appComponent)
			.setDialog(this)
			.build()
			.inject(this);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_driver_option_add_exception,
	    		new LinearLayout(getActivity()), false);
	    date = (LocalDate) getArguments().getSerializable(ARG_DATE);
	    // The daily for the date is looked up here; every later step reads or writes this object
	    // until onValueChanged replaces it.
	    daily = getHosAlgorithm().getDriverDaily(date);
	    country = getHosAlgorithm().getCountry();
	    
	    dataChangeHelper = new ModelObserver<IDriverDaily>(getAppContext().getContentResolver(), 
	    		driverDailyDbHelper, daily, this);
	    
	    lvExceptions = (ListView) view.findViewById(R.id.lvExceptions);
	    lvExceptions.setOnItemClickListener(exceptionItemClicked);
	        
	    etExceptionRemarks = ((EditText) view.findViewById(R.id.etExceptionRemarks));
	    
	    // The rules section and its spinners exist only in debug mode. populateFields and
	    // saveChanges check the same flag before touching them, because in any other mode the
	    // spinner fields stay null.
	    if(devicePrefs.isDebugMode()) {
            LinearLayout dvOptionRulesLl = (LinearLayout) view.findViewById(R.id.dvOptionRulesLl);
            dvOptionRulesLl.setVisibility(View.VISIBLE);

            dvOptionCycleTypeSp = (Spinner) view.findViewById(R.id.dvOptionCycleTypeSp);
        	dvOptionCargoTypeSp = (Spinner) view.findViewById(R.id.dvOptionCargoTypeSp);
        	dvOptionStartHourOfDay = (Spinner) view.findViewById(R.id.dvOptionStartHourOfDay);
        	etCoDriver = (EditText) view.findViewById(R.id.dvOptionCoDriverEt);

        	View btnDeleteAllEvents = view.findViewById(R.id.deleteAllEventsBtn);
            btnDeleteAllEvents.setOnClickListener(setupDeleteEventsButton);
	    }
	    
	    populateFields();

	    String title = getArguments().getString(ARG_TITLE);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(title)
	        .setView(view)
	    	.setNegativeButton(R.string.cancel, null)
	    	.setPositiveButton(R.string.ok, null);
	    
	    return builder.create();
	}
    
    private void populateFields() {
    	if(devicePrefs.isDebugMode()) {
        	// The day's co-driver: getOriginator reads it (co_driver_name), getCoDriver the exception remark
        	etCoDriver.setText(daily.getOriginator());

        	setupCargoSpinner();
        	setupCycleSpinner();
        	setupStartHourSpinner();
    	}

    	((EditText) etExceptionRemarks).setText(daily.getExceptionRemark());
    	
    	loadExceptions();
    }
    
    @Override
	public void onStart() {
		super.onStart();
		
		// Buttons get their own listeners so that OK can validate before the dialog closes.
		AlertDialog dialog = (AlertDialog)getDialog();
	    if(dialog != null) {
	    	Button btnOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    	Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
	    	
	    	btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String remark = etExceptionRemarks.getText().toString();
					
					// Order matters: a missing remark is reported first. A remark of only spaces
					// counts as empty, e.g. "   " trims to "" and blocks the save.
					if(selectedExceptions.size() > 0 && TextUtils.isEmpty(remark.trim())) {
						DialogFragment newFragment = ErrorDialog.newInstance(getResources().getString(
								R.string.except_error_message_reason_empty));
						newFragment.show(getActivity().getFragmentManager(), "ExceptReasonEmpty");
						
						etExceptionRemarks.setText("");
						etExceptionRemarks.setBackgroundResource(R.drawable.edit_text_error_style);
						etExceptionRemarks.requestFocus();

					} else if(!selectedExceptions.contains(HosException.OilFieldOperations) && hasWaitingAtSite()) {
						String msg = getResources().getString(R.string.except_warning_message_convert_waitingAtSite);
						DialogFragment dialog = ConfirmDialog.newInstance(getString(R.string.warning), msg, null);
						dialog.setTargetFragment(com.solnonia.drivertraq.dialogs.AddExceptionDialog.this, CONFIRM_CHANGE_EXCEPTION);
						dialog.show(getActivity().getFragmentManager(), "ChangeException");
						
					} else
						saveAndDismiss();
				}	    		
	    	});
	    	
	    	btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
	    	});
	    }
	}
	
	/**
	 * Finds ELD-mode records from the start of the daily's day up to the same time one day later
	 * and reports whether any of them is a WaitingAtSite event.
	 */
	private boolean hasWaitingAtSite() {
		List<IDriverHos> hosSet = getHosAlgorithm().getHosList();
		DateTime dtmStart = daily.toStartOfDay();
		DateTime dtmEnd = dtmStart.plusDays(1);
		List<IDriverHos> hosList = HosHistoryUtils.instance.getHosInRange(hosSet, dtmStart, dtmEnd, RegulationMode.ELD);
		
		for(IDriverHos hos : hosList) {
			if(hos.getEventType() == EventType.WaitingAtSite)
				return true;
		}
		
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case CONFIRM_CHANGE_EXCEPTION:
			if(resultCode == Activity.RESULT_OK) {
				saveAndDismiss();
			} else {
				// The user declined, so the OilFieldOperations row is ticked again and the dialog
				// stays open.
				setExceptionChecked(HosException.OilFieldOperations, true);
			}
			break;
			
		case CONFIRM_DELETE_ALL_EVENTS:
			if(resultCode == Activity.RESULT_OK) {
				// On confirmation the day's histories are updated through a DriverHistoryManager
				// built from the current session.
				DriverHistoryManager histMgr = new DriverHistoryManager(getUserSession());
				histMgr.updateDayHistories(daily);
			}
			
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The observer is active only while the dialog is resumed, so onValueChanged fires only
		// then.
		dataChangeHelper.register();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		dataChangeHelper.unregister();
	}
	
	private void saveAndDismiss() {
		saveChanges();
		
		// Changes are saved before the target fragment hears RESULT_OK, so it can read the saved
		// daily.
		if(getTargetFragment() != null)
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
			
		dismiss();
	}	
	
	private void saveChanges() {
		// Set differences against the stored exceptions. Example: stored {A, B}, ticked {B, C}
		// gives added {C} and removed {A}, producing the notes "Added C exception" and "Removed A
		// exception".
		EnumSet<HosException> added = EnumSet.copyOf(selectedExceptions);
		added.removeAll(daily.getExceptions());
		EnumSet<HosException> removed = EnumSet.copyOf(daily.getExceptions());
		removed.removeAll(selectedExceptions);
		
		// In debug mode the spinner choices are written to the daily. User preferences change too,
		// but only when the dialog's date is the current log date; the country is derived from the
		// chosen cycle.
		if(devicePrefs.isDebugMode()) {
			Cycle cycle = (Cycle) dvOptionCycleTypeSp.getSelectedItem();
			Cargo cargo = (Cargo) dvOptionCargoTypeSp.getSelectedItem();
			Country country = HosExceptionRules.INSTANCE.getCountryForCycle(cycle);
			int startHour = dvOptionStartHourOfDay.getSelectedItemPosition();
			String coDriver = etCoDriver.getText().toString();
			
			daily.setCycle(cycle);
			daily.setCargo(cargo);
			daily.setSignature(coDriver);
			// The spinner position is taken as the hour, e.g. position 6 becomes 06:00, which
			// mirrors setupStartHourSpinner.
			daily.setStartHourOfDay(new LocalTime(startHour, 0));
            if (getHosAlgorithm().getLogDate(DateTime.now()).equals(date)) {
                getUserPreferenceUtil().setCycle(cycle);
                getUserPreferenceUtil().setCargo(cargo);
                getUserPreferenceUtil().setCountry(country);
                getUserPreferenceUtil().setStartHourOfDay(new LocalTime(startHour, 0));
            }
		}
		
		// create notes for exception changes
		DateTime eventTime = daily.getLocalDate().toDateTimeAtCurrentTime();
		// The latest sticky vehicle-bus data is attached to each note event.
		VbusData data = EventBus.getDefault()
				.getStickyEvent(VbusDataEvent.class)
				.getVbusData();
		
		if (added.size() > 0) {
			String note = "Added " + android.text.TextUtils.join(", ", added);
			note += (added.size() > 1 ? " exceptions" : " exception");

			NoteEvent event = new NoteEvent(getUserSession(), data, note, eventTime);
			event.process();
		}

		if (removed.size() > 0) {
			String note = "Removed " + android.text.TextUtils.join(", ", removed);
			note += (removed.size() > 1 ? " exceptions" : " exception");

			NoteEvent event = new NoteEvent(getUserSession(), data, note, eventTime);
			event.process();
		}
		
		// Exceptions and remark are set on the daily after the notes are processed, and the daily
		// is then saved in a single call.
		daily.setExceptions(selectedExceptions);
		String remark = etExceptionRemarks.getText().toString();
		daily.setExceptionRemark(remark);
		
		driverDailyUtil.saveDaily(getUserSession(), daily);
		
		getUserPreferenceUtil().setExceptions(selectedExceptions);
		
		syncHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, getUserSession());
	}

	/**
	 * Builds the list contents. Outside debug mode the account's allowed set is narrowed to the
	 * user's exceptions; in debug mode the user's set is shown as is. The daily's current
	 * exceptions start out ticked.
	 */
	private void loadExceptions() {
    	exceptions = getAccountPropertyUtil().getAllowedExceptions();
		EnumSet<HosException> userExceptions = EnumSet.copyOf(getUserPreferenceUtil().getHosExceptions());

		// In debug mode show the user's exceptions; otherwise only those the account
		// also allows.
		if(devicePrefs.isDebugMode())
			exceptions = userExceptions;
		else
			exceptions.retainAll(userExceptions);
		
		selectedExceptions.addAll(daily.getExceptions());
		
		ExceptionAdapter adapter = new ExceptionAdapter(new ArrayList<>(exceptions));
		lvExceptions.setAdapter(adapter);
	}
	
	
	/**
	 * Toggles a row. Unticking just removes the exception; ticking adds it, then runs a follow-up
	 * check for OilFieldOperations or DrivingWindow16Hour, and either check may untick it again.
	 */
	private ListView.OnItemClickListener exceptionItemClicked = new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			CheckBox checker = (CheckBox) view.findViewById(R.id.cbException);
			ExceptionAdapter adapter = (ExceptionAdapter) parent.getAdapter();
			HosException exception = (HosException) adapter.getItem(index);
			
			// handle unchecking
			if (checker.isChecked()) {
				checker.setChecked(false);
				selectedExceptions.remove(exception);
				return;
			}
			
			checker.setChecked(true);
			selectedExceptions.add(exception);
			
			switch(exception) {
			case OilFieldOperations:
				warn70Hour8Days();
				break;
			case DrivingWindow16Hour:
				checkDrivingWindowException();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Ticks or unticks a row's checkbox without changing selectedExceptions. Position in the set
	 * becomes a visible-child index, e.g. item 5 with first visible position 3 is child 2.
	 */
	private void setExceptionChecked(HosException exception, boolean isChecked) {
		int index = new ArrayList<HosException>(exceptions).indexOf(exception);
		// convert the array index to the child position
		index -= lvExceptions.getFirstVisiblePosition();
		View parent = lvExceptions.getChildAt(index);
		CheckBox checker = (CheckBox) parent.findViewById(R.id.cbException);
		checker.setChecked(isChecked);
	}

	/**
	 * Runs only when the day's cycle is neither US70hr8days nor Texas70hr7days. Accepting switches
	 * the daily to US70hr8days, and the preferences too if the date is today's log date; declining
	 * removes OilFieldOperations again.
	 */
	private void warn70Hour8Days() {
		if(!( daily.getCycle(country) == Cycle.US70hr8days || 
			  daily.getCycle(country) == Cycle.Texas70hr7days)) {
			
			ConfirmDialog fragment = ConfirmDialog.newInstance(
					getResources().getString(R.string.except_warning_title_70hour8days),
					getResources().getString(R.string.except_warning_message_70hour8days),
					null);
			
			ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
				@Override
				public void onPositiveClicked(DialogFragment dialog) {
					daily.setCycle(Cycle.US70hr8days);

					if (getHosAlgorithm().getLogDate(DateTime.now()).equals(date)) {
						// Update the user prefs
						getUserPreferenceUtil().setUsaCycle(Cycle.US70hr8days);
						getUserPreferenceUtil().setCountry(Country.USA);
					}
				}

				@Override
				public void onNegativeClicked(DialogFragment dialog) {
					selectedExceptions.remove(HosException.OilFieldOperations);
					setExceptionChecked(HosException.OilFieldOperations, false);
				}

				@Override
				public void onNeutralClicked(DialogFragment dialog) {
				}
			};
			
			fragment.setListener(listener);
			fragment.show(getActivity().getFragmentManager(), "ChangeException");
		}
	}

	/**
	 * Rejects DrivingWindow16Hour when HosRecordFinder finds a remark for it in the duty history,
	 * unless the daily already carries that exception.
	 */
	private void checkDrivingWindowException() {
		HosException exception = HosException.DrivingWindow16Hour;
		
		// Check whether the exception was already used within the duty history
		HosRecordFinder finder = new HosRecordFinder(getHosAlgorithm());
		boolean remarkFound = finder.hasRemark(exception);
		
		// nothing to report if the exception is already applied
		if(daily.getExceptions().contains(exception))
			return;
		
		if(remarkFound) {
			String msgFormat = getString(R.string.except_error_message_already_used);
			String msg = String.format(msgFormat, exception.getDescription());
			DialogFragment fragment = ErrorDialog.newInstance(msg);
			fragment.show(getFragmentManager(), "ErrorExceptionAlreadyUsed");
			
			selectedExceptions.remove(exception);
			setExceptionChecked(exception, false);
		}
	}
	
	/**
	 * Rows come from exception_list_row. Each checkbox is set from selectedExceptions on every
	 * bind, so recycled rows show the current selection, not a stale one.
	 */
	private class ExceptionAdapter extends ArrayAdapter<HosException> {
		private List<HosException> exceptionList;

		ExceptionAdapter(List<HosException> objects) {
			super(getActivity(), R.layout.exception_list_row, objects);
			exceptionList = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(R.layout.exception_list_row, parent, false);

			CheckBox cbExcept = (CheckBox) convertView.findViewById(R.id.cbException);
			TextView tvExcept = (TextView) convertView.findViewById(R.id.tvException);

			HosException ex = exceptionList.get(position);
			// Localized text is looked up by key, with the exception's own description and summary
			// passed as the fallback text.
			String title = DeviceSessionHelper.Companion.getLocalizedString(getAppContext(), ex.getDescriptionKey(), ex.getDescription());
			String label = DeviceSessionHelper.Companion.getLocalizedString(getAppContext(), ex.getSummaryKey(), ex.getSummary());

			cbExcept.setText(title);
			cbExcept.setChecked(selectedExceptions.contains(ex));
			tvExcept.setText(ex.getRegulation() + " - " + label);

			return convertView;
		}
	}
    
	/**
	 * The adapter holds Cargo.values() in order, so the matching index i is also the spinner
	 * position to select.
	 */
	private void setupCargoSpinner() {
		Cargo[] cargos = Cargo.values();
		
		ArrayAdapter<Cargo> cargoAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item);
		
		cargoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cargoAdapter.addAll(cargos);
		
		dvOptionCargoTypeSp.setAdapter(cargoAdapter);
		
		Cargo currentCargo = daily.getCargo();
		for(int i=0; i<cargos.length; i++) {
			if(currentCargo == cargos[i])
				dvOptionCargoTypeSp.setSelection(i);
		}
	}
	
	/**
	 * The spinner lists every Cycle and preselects the daily's cycle for the country loaded in
	 * onCreateDialog.
	 */
	private void setupCycleSpinner() {
		Cycle[] cycles = Cycle.values();
		
		ArrayAdapter<Cycle> cycleAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item);
		
		cycleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cycleAdapter.addAll(cycles);
		
		dvOptionCycleTypeSp.setAdapter(cycleAdapter);
		
		Cycle currentCycle = daily.getCycle(country);
		for(int i=0; i<cycles.length; i++) {
			if(currentCycle == cycles[i])
				dvOptionCycleTypeSp.setSelection(i);
		}
	}
	
	/**
	 * Chooses the 12- or 24-hour label array from the device setting and selects the position
	 * equal to the daily's start hour.
	 */
	private void setupStartHourSpinner() {
		boolean is24HourFormat = DateFormat.is24HourFormat(getAppContext());
		
		int resId = is24HourFormat ? R.array.hos_start_hour_options_24hours_format : R.array.hos_start_hour_options;
		
		ArrayAdapter<CharSequence> startHourAdapter = ArrayAdapter.createFromResource(getActivity(), 
				resId, android.R.layout.simple_spinner_item);
		
		startHourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dvOptionStartHourOfDay.setAdapter(startHourAdapter);
		
		dvOptionStartHourOfDay.setSelection(daily.getStartHourOfDay().getHourOfDay());
	}
	
	/**
	 * Called by the observer when the stored daily changes. It reloads the daily by id, warns the
	 * user, then clears the ticks so populateFields rebuilds them only from the reloaded record.
	 */
	@Override
	public void onValueChanged(long localId, long version) {
		daily = (IDriverDaily) driverDailyDbHelper.getById(localId);
		
		ActionDialog dialog = ActionDialog.newInstance(
				getString(R.string.warning_driver_daily_updated_title),
				getString(R.string.warning_driver_daily_updated_message),
				getString(R.string.ok), null);
		
		dialog.show(getFragmentManager(), null);
		
		selectedExceptions.clear();
		populateFields();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	@Override
	public void onDestroyView() {
		// keep a retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        
        super.onDestroyView();
	}
	
}
