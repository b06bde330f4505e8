/*
 * Shows a form that creates a new work order or edits a stored one, then writes it back through
 * the work order provider. onCreate loads the work order by the argument id, or builds a new one
 * for the current user, the given job site and the current time; onCreateView builds the form and
 * refreshUi copies the model into it. Two cursor loaders fill the job site and assignee spinners,
 * and spinner choices, the date-time dialog and the job site editor result all write into the
 * shared workOrder object. Saving validates, copies the description and custom fields in and
 * finishes the activity, while a model observer and a sync broadcast receiver, registered only
 * between onResume and onPause, react to outside changes.
 */
package com.solnonia.hvat.workorder;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solnonia.hvat.dao.ModelObserver;
import com.solnonia.hvat.jobsite.AddOrEditJobSiteActivity;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.UserDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DateTextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Implements the loader callbacks for the job site and user lists and the model observer listener;
 * every edit lands in the single workOrder field, which is what gets saved.
 */
public class AddOrEditWorkOrderFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, ModelObserver.Listener {

    /**
     * Set in onCreate: true when the argument id matched a stored work order. It chooses update or
     * insert on save, and which header and id row are shown.
     */
    private boolean isEditMode;
    /**
     * Blocks repeat taps on OK and Cancel. It stays true once the activity is finishing and drops
     * back to false when validation fails.
     */
    private boolean isSaving = false;

    /**
     * Rows from the job site loader in cursor order. The spinner lists a create-new entry first,
     * so spinner position n maps to jobSites.get(n - 1).
     */
    private List<JobSite> jobSites = new ArrayList<>();
    /**
     * Assignee users from the user loader. resourceNames starts with an unassigned entry, so
     * position n maps to users.get(n - 1).
     */
    private List<User> users = new ArrayList<>();
    private List<String> resourceNames;
    private ArrayAdapter<String> jobSiteAdapter;
    private ArrayAdapter<String> resourceAdapter;
    private WorkOrder workOrder;

    private WorkOrderProvider workOrderRepository;
    private JobSiteTable jobSiteRepository;
    private UserDao userRepository;
    private SyncRequestManager syncService;

    /**
     * Watches the stored work order and calls onValueChanged when it changes; registered in
     * onResume and unregistered in onPause.
     */
    private ModelObserver<WorkOrder> workOrderBinder;

    private DatePicker datePicker;
    private TimePicker timePicker;
    private Dialog dateTimeDialog;

    /**
     * Maps each visible custom field name to its input; rebuilt by populateCustomFields and read
     * by collectCustomFields.
     */
    private Map<String, EditText> customFieldInputs = new HashMap<>();
    private Menu optionsMenu;

    /**
     * Typed custom field values carried through a recreation. When the fields are rebuilt, these
     * replace the stored values for matching names.
     */
    private Map<String, String> unsavedCustomFields = new HashMap<>();

    /**
     * Acts only on broadcasts whose object type extra, compared ignoring case, is work order, user
     * or all.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extra = intent.getStringExtra(SyncObjectType.EXTRA_KEY.getValue());
            if (SyncObjectType.WORK_ORDER.getValue().equalsIgnoreCase(extra)
                    || SyncObjectType.USER.getValue().equalsIgnoreCase(extra)
                    || SyncObjectType.ALL.getValue().equalsIgnoreCase(extra)) {
                switch (intent.getAction()) {
                    // A starting sync only shows the progress view and returns, skipping the date
                    // text update below.
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
                        showSyncIndicator();
                        return;
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT":
                        hideSyncIndicator();
                        break;
                }

                // Reached after a completed, cancelled or timed-out sync; it sets the selected
                // date view to the current time.
                DateTextHelper.setDateText(selectedDateView, getUserPreferences(), DateTime.now());
            }
        }
    };
    private LinearLayout workOrderIdLayout;
    private LinearLayout customFieldContainer;
    private TextView workOrderIdView;
    private EditText taskDescriptionField;
    private EditText requestedStartTimeField;
    private TextView selectedDateView;
    private Spinner jobSiteSpinner;
    private Spinner resourceSpinner;
    private TextView jobSiteNameView;
    private TextView jobSiteNoteView;
    private TextView headerView;
    private List<String> jobSiteNames;

    /**
     * The platform recreates fragments through this public no-argument constructor, so the ids
     * travel in the arguments bundle set by newInstance.
     */
    public AddOrEditWorkOrderFragment() {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Both loaders produce cursors, so the raw result is cast and passed to onCursorLoaded,
        // which tells them apart by loader id.
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Stores the same two keys that onCreate reads back. A work order id with no stored match puts
     * the form in add mode.
     */
    public static AddOrEditWorkOrderFragment newInstance(long jobSiteId, long workOrderId) {
        Bundle args = new Bundle();
        args.putLong("jobSiteId", jobSiteId);
        args.putLong("workOrderId", workOrderId);
        AddOrEditWorkOrderFragment fragment = new AddOrEditWorkOrderFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setHasOptionsMenu(true);
        // Loader 1 loads job sites and loader 2 loads assignable users; see onCreateLoader.
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(2, null, this);

        workOrderRepository = getAppComponent().getWorkOrderProvider();
        jobSiteRepository = getAppComponent().getJobSiteTable();
        userRepository = getAppComponent().getWorkOrderDao();
        syncService = getAppComponent().getSyncRequestManager();

        long workOrderId = getArguments().getLong("workOrderId");
        // A null result means add mode. The hosting activity passes 0 when its intent carries no
        // id.
        workOrder = workOrderRepository.getById(workOrderId);

        if (workOrder == null) {
            isEditMode = false;

            workOrder = new WorkOrder();

            // A new work order starts assigned to the signed-in user, at the given job site only
            // if that site exists, with a start time of now.
            long userId = getUserServerId();
            workOrder.setUserServerId(userId);

            long jobSiteId = getArguments().getLong("jobSiteId");
            JobSite jobSite = (JobSite) jobSiteRepository.getById(jobSiteId);
            if (jobSite != null) {
                workOrder.setJobSiteId(jobSite.getId());
            }

            workOrder.setRequestedStartTime(DateTime.now());
        } else {
            isEditMode = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.workorder_add_or_edit, container, false);
        // The observer is bound to the workOrder object current at this point and reports to this
        // fragment.
        workOrderBinder = new ModelObserver<>(
                getAppContext().getContentResolver(),
                workOrderRepository,
                workOrder,
                this);

        workOrderIdLayout = view.findViewById(R.id.workOrderIdLL);
        customFieldContainer = view.findViewById(R.id.customFieldContainer);
        workOrderIdView = view.findViewById(R.id.workOrderIdTV);
        taskDescriptionField = view.findViewById(R.id.workOrderTaskDescriptionEt);
        selectedDateView = view.findViewById(R.id.tvSelectedDate);

        jobSiteNameView = view.findViewById(R.id.workOrderJobSiteName);
        jobSiteNoteView = view.findViewById(R.id.workOrderJobSiteNote);

        jobSiteNames = new ArrayList<>();
        // Position 0 is the create-new entry; onCursorLoaded keeps it first each time it refills
        // the list.
        jobSiteNames.add(getString(R.string.create_new_jobsite));

        jobSiteAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, jobSiteNames);
        jobSiteSpinner = view.findViewById(R.id.workOrderJobSiteSp);
        jobSiteSpinner.setAdapter(jobSiteAdapter);
        jobSiteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Setting the adapter reports position 0 once. This flag keeps that first report from
            // opening the job site editor.
            boolean initialSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemId, long rowId) {
                // After the first report, position 0 opens the job site editor. Any other position
                // picks jobSites[position - 1] (for example, position 3 gives jobSites[2]) and
                // shows that site's name and note.
                if (!initialSelection && itemId == 0) {
                    openJobSiteEditor();
                } else if (itemId > 0) {
                    //Subtract out "create new job site" entry at position 0
                    JobSite jobSite = jobSites.get(itemId - 1);
                    workOrder.setJobSiteId(jobSite.getId());

                    jobSiteNameView.setText(jobSite.getName());
                    jobSiteNoteView.setText(jobSite.getNote());
                }
                initialSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        resourceNames = new ArrayList<>();
        resourceNames.add(getString(R.string.unassigned));

        resourceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, resourceNames);
        resourceSpinner = view.findViewById(R.id.workOrderResourceSp);
        resourceSpinner.setAdapter(resourceAdapter);
        resourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Setting the adapter reports position 0 once. This flag keeps that first report from
            // clearing the assignee set in onCreate.
            boolean initialSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemId, long rowId) {
                if (!initialSelection && itemId == 0) {
                    //Position zero = unassigned
                    workOrder.setUserServerId( null );
                } else if (itemId > 0) {
                    // Same offset as the job site list: position 1 is users[0].
                    User user = users.get(itemId - 1);
                    workOrder.setUserServerId(user.getServerId());
                }
                initialSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        headerView = view.findViewById(R.id.workorder_add_or_edit_header);

        Button button_cancel = view.findViewById(R.id.workOrderCancelBtn);
        // Cancel reports RESULT_CANCELED and finishes without writing anything.
        button_cancel.setOnClickListener(v -> {
            if (!isSaving) {
                isSaving = true;
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        Button button_ok = view.findViewById(R.id.workOrderOkBtn);
        button_ok.setOnClickListener(v -> {
            if (!isSaving) {
                isSaving = true;
                validateAndSave();
                // validateAndSave finishes the activity only on success. After a validation error
                // the activity keeps running, so the flag resets and OK can be tapped again.
                isSaving = getActivity().isFinishing();
            }
        });

        //Set date and time
        requestedStartTimeField = view.findViewById(R.id.workOrderRequestedStartTime);
        requestedStartTimeField.setOnClickListener((v) -> showDateTimePicker());

        // Restores the custom field values saved by onSaveInstanceState before refreshUi rebuilds
        // the fields.
        if (savedInstanceState != null && savedInstanceState.containsKey("unsavedCustomFields")) {
            unsavedCustomFields = (HashMap<String, String>) savedInstanceState.getSerializable("unsavedCustomFields");
        }

        // The spinners may hold only their fixed first entries at this point; they are selected
        // again in onCursorLoaded and onResume.
        refreshUi();

        return view;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Saves what is typed in the visible custom fields rather than the stored values, so a
        // recreation keeps unsaved edits.
        outState.putSerializable( "unsavedCustomFields", collectCustomFields() );

        super.onSaveInstanceState( outState );
    }

    private void populateCustomFields() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Clears the old rows and inputs first, so a rebuild after onValueChanged does not
        // duplicate fields.
        customFieldContainer.removeAllViews();
        customFieldInputs.clear();

        for (Map.Entry<String, String> field : workOrder.getFields().entrySet()) {
            // Keys starting with two underscores stay hidden: they get no input, and
            // collectCustomFields never returns them.
            if (field.getKey().startsWith("__")) {
                continue;
            }

            LinearLayout fieldDisplay = (LinearLayout)inflater.inflate(R.layout.workorder_editable_custom_field, customFieldContainer, false);
            customFieldContainer.addView(fieldDisplay);

            String fieldName = field.getKey();
            String fieldValue = field.getValue();

            TextView fieldNameView = fieldDisplay.findViewById(R.id.fieldName);
            fieldNameView.setText(fieldName + ":");

            EditText fieldValueInput = fieldDisplay.findViewById(R.id.fieldValue);
            // Every inflated row shares the layout's input id. A fresh id keeps the framework's
            // view state saving from mixing the rows' texts.
            fieldValueInput.setId(View.generateViewId());
            fieldValueInput.setText(fieldValue);
            customFieldInputs.put(fieldName, fieldValueInput);

            //If we previously had unsaved custom fields restore
            if (unsavedCustomFields != null && unsavedCustomFields.containsKey(fieldName)) {
                // For example, a stored value of 12 with a saved value of 34 under the same name
                // shows 34.
                fieldValueInput.setText(unsavedCustomFields.get(fieldName));
            }
        }
    }

    /**
     * Returns the current text of each visible field, keyed by name; hidden fields are absent.
     */
    private HashMap<String, String> collectCustomFields() {
        HashMap<String, String> fields = new HashMap<>();

        for (Map.Entry<String, EditText> input : customFieldInputs.entrySet()) {
            fields.put(input.getKey(), input.getValue().getText().toString());
        }

        return fields;
    }

    private void refreshUi() {
        if (isEditMode) {
            workOrderIdLayout.setVisibility(View.VISIBLE);
            // Pads the server id to nine digits, so 1234 shows as WO-000001234.
            workOrderIdView.setText(String.format(Locale.US, "WO-%09d", workOrder.getServerId()));
            taskDescriptionField.setText(workOrder.getDescription());

            headerView.setText(getResources().getString(R.string.workorder_add_or_edit_edit_header));
        } else {
            workOrderIdLayout.setVisibility(View.GONE);

            headerView.setText(getResources().getString(R.string.workorder_add_or_edit_add_header));
        }

        setDateText(requestedStartTimeField, workOrder.getRequestedStartTime());
        selectJobSite();
        selectResource();

        // With an empty field map, populateCustomFields is not called, so the container keeps
        // whatever rows it already had.
        if (!workOrder.getFields().isEmpty()) {
            populateCustomFields();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer and receiver are registered here and released in onPause, so neither calls
        // back while the fragment is paused.
        workOrderBinder.register();

        // Reselects in case the work order's job site or assignee changed while paused, for
        // example after the job site editor returns.
        selectJobSite();
        selectResource();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");

        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, intentFilter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        workOrderBinder.unregister();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    /**
     * Keeps the menu so the sync indicator methods can find the refresh item; this method adds no
     * items itself.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        //Store reference to option menu
        optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Refresh asks for a full user sync and an incremental work order sync. The receiver shows
        // and hides progress as their broadcasts arrive.
        if (item.getItemId() == R.id.menu_refresh) {
            syncService.requestUserSync(RequestType.FULL_SYNC, getUserSession());
            syncService.requestWorkOrderSync(RequestType.INCREMENTAL_SYNC, getUserSession());
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void showSyncIndicator() {
        MenuItem item = null;

        //onCreateOptionsMenu may not have been called yet
        if (optionsMenu != null) {
            item = optionsMenu.findItem(R.id.menu_refresh);
        }

        if (item != null) {
            // Replaces the refresh icon with an indeterminate progress view; hideSyncIndicator
            // clears it by passing null.
            item.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    private void hideSyncIndicator() {
        MenuItem item = null;

        //onCreateOptionsMenu may not have been called yet
        if (optionsMenu != null) {
            item = optionsMenu.findItem(R.id.menu_refresh);
        }

        if (item != null) {
            item.setActionView(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one openJobSiteEditor uses. A cancelled editor or missing data
        // leaves the job site unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            long jobSiteId = data.getLongExtra("jobSiteId", 0L);

            // Only the model changes here. onResume, which runs after this, calls selectJobSite to
            // move the spinner once the list holds the new site.
            workOrder.setJobSiteId(jobSiteId);
        }
    }

    private void openJobSiteEditor() {
        Intent intent = new Intent(getActivity(), AddOrEditJobSiteActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Moves the job site spinner to the work order's site by looking up its full address in the
     * adapter; if two sites share an address, getPosition gives the earlier one.
     */
    private void selectJobSite() {
        JobSite jobSite = null;

        //Find the job site associated with this work order in the job site list
        for (JobSite j : jobSites) {
            // Matches on the local id, the same id the spinner listener stores.
            if (workOrder.getJobSiteId() == j.getId()) {
                jobSite = j;
                break;
            }
        }

        //If found
        if (jobSite != null) {
            //Find the index of the job site name
            int index = jobSiteAdapter.getPosition(jobSite.getFullAddress());

            //Select index in drop down
            jobSiteSpinner.setSelection(index);
        } else {
            //If there's at least one job site in the DB initially select it
            if (jobSites.size() > 0) {
                // Position 1 is the first loaded job site. Selecting it fires the listener, which
                // assigns that site to the work order; with an empty list nothing changes.
                jobSiteSpinner.setSelection(1);
            }
        }
    }

    /**
     * Moves the assignee spinner to the work order's user by first name. An unassigned work order,
     * or one whose user is not in the list, leaves the spinner as it is, and equal first names
     * resolve to the earlier entry.
     */
    private void selectResource() {
        User user = null;

        //Find the resource associated with this work order in the user list
        for (User u : users) {
            // Skips every user when the work order has no assignee, since a null id matches
            // nobody.
            if (workOrder.getUserServerId() == null || workOrder.getUserServerId() != u.getServerId()) {
                continue;
            }

            user = u;
            break;
        }

        //If found
        if (user != null) {
            //Find the index of the user name
            int index = resourceAdapter.getPosition(user.getFirstName());

            //Select index in drop down
            resourceSpinner.setSelection(index);
        }
    }

    private void validateAndSave() {
        // Checks the job site id stored on the model against the repository. No match shows an
        // error and keeps the form open.
        JobSite jobSite = (JobSite) jobSiteRepository.getById(workOrder.getJobSiteId());

        if (jobSite == null) {
            ErrorDialog
                    .newInstance(getString(R.string.error_required_job_site))
                    .show(getActivity().getFragmentManager(), "JobSiteIsRequired");
            return;
        }

        String taskDescription = taskDescriptionField.getText().toString();
        // Only an empty description is rejected. The error leaves the activity running, which lets
        // the OK handler reset isSaving.
        if (taskDescription.equals("")) {
            ErrorDialog
                    .newInstance(getString(R.string.error_required_work_order_description))
                    .show(getActivity().getFragmentManager(), "DescriptionIsRequired");
            return;
        }
        workOrder.setDescription(taskDescription);

        // The shown fields take the typed values; the hidden "__" fields (signature required, on
        // device) have no input and are kept.
        collectCustomFields().forEach(workOrder::putField);

        // Edit mode updates the stored row and add mode inserts a new one; both mark it DIRTY
        // before writing.
        if (isEditMode) {
            saveExistingWorkOrder(workOrder);
        } else {
            createWorkOrder(workOrder);
        }

        // Reached only when both checks pass. The OK handler's isFinishing check sees this finish.
        getActivity().finish();
    }

    private void saveExistingWorkOrder(WorkOrder workOrder) {
        workOrder.setRestState(RestState.DIRTY);
        workOrderRepository.update2(workOrder);
    }

    private void createWorkOrder(WorkOrder workOrder) {
        workOrder.setRestState(RestState.DIRTY);
        workOrderRepository.insert2(workOrder);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle loaderData) {
        Loader loader = null;

        if (id == 1) {
            // Loader 1 loads all job sites sorted by full_address ascending, which also sets the
            // spinner order.
            loader = new CursorLoader(
                    getActivity(), VtContract.Jobsite.CONTENT_URI,
                    null,
                    null,
                    null,
                    "full_address ASC");
        } else if (id == 2) {
            // Loader 2 loads users whose permissions text contains the work order assignee
            // permission, sorted by email, so the spinner lists first names in email order.
            String where = "permissions like '%PERM_IS_WORK_ORDER_ASSIGNEE%'";
            loader = new CursorLoader(
                    getActivity(), VtContract.User2.CONTENT_URI,
                    null,
                    where,
                    null,
                    "email ASC");
        }

        // Any other id returns null.
        return loader;
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 1) {
            // Replaces the list and refills the names with create-new first, keeping spinner
            // position n tied to jobSites[n - 1].
            jobSites = jobSiteRepository.readList(cursor);

            jobSiteNames.clear();
            jobSiteNames.add(getString(R.string.create_new_jobsite));
            for (JobSite j : jobSites) {
                jobSiteNames.add(j.getFullAddress());
            }

            jobSiteAdapter.notifyDataSetChanged();
            selectJobSite();
        } else if (loader.getId() == 2) {
            // Same rebuild for users, with unassigned first.
            users = userRepository.readList(cursor);

            //Update adapter
            resourceNames.clear();
            resourceNames.add(getString(R.string.unassigned));

            //Iterate list and add leads to adapter
            for (User l : users) {
                resourceNames.add(l.getFirstName());
            }

            //Update the spinner
            resourceAdapter.notifyDataSetChanged();
            selectResource();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public void onDateTimeSet(int year, int month, int day, int hour, int minute) {
        // DatePicker months count from 0 and Joda months from 1, so month 11 becomes 12
        // (December). The TimePicker hour runs from 0 to 23.
        DateTime selectedDate = new DateTime(year, month + 1, day, hour, minute);
        workOrder.setRequestedStartTime(selectedDate);
        setDateText(requestedStartTimeField, selectedDate);
    }

    private void showDateTimePicker() {
        // custom date dialog
        dateTimeDialog = new Dialog(getActivity());
        dateTimeDialog.setContentView(R.layout.date_time_picker);
        dateTimeDialog.setTitle( getString(R.string.select_date_and_time));

        datePicker = dateTimeDialog.findViewById(R.id.datePicker1);

        timePicker = dateTimeDialog.findViewById(R.id.timePicker1);

        Button selectButton = dateTimeDialog.findViewById(R.id.requestedDateTimeBtn);
        Button cancelButton = dateTimeDialog.findViewById(R.id.cancelRequestedDateTimeBtn);

        // Select copies the picker values into the model and the start time field, then closes the
        // dialog; Cancel only closes it.
        selectButton.setOnClickListener((v) -> {
            onDateTimeSet(
                    datePicker.getYear(),
                    datePicker.getMonth(),
                    datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(),
                    timePicker.getCurrentMinute());
            dateTimeDialog.dismiss();
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTimeDialog.dismiss();
            }
        });

        dateTimeDialog.show();
    }

    /**
     * Prints the time on a 12-hour clock with an AM/PM marker. A time at or before the epoch (0
     * millis or less) shows a dash placeholder instead.
     */
    public static void setDateText(TextView textView, DateTime dateOg) {
        if (dateOg.getMillis() > 0) {
            textView.setText(dateOg.toString("MM/dd/yyyy hh:mm a"));
        } else {
            textView.setText("------------------");
        }
    }

    @Override
    public void onValueChanged(long objectId, long objectCreated) {
        // Reloads the model from storage by id, which drops the edits held in the old object, then
        // shows a warning and redraws the form.
        workOrder = workOrderRepository.getById(objectId);

        ActionDialog.newInstance(getString(R.string.warning_work_order_updated_title),
                (getString(R.string.warning_work_order_updated_message)),
                getString(R.string.ok),
                null).show(getFragmentManager(), null);

        // refreshUi rewrites the date, the spinner selections, the custom fields and, in edit
        // mode, the description from the reloaded object.
        refreshUi();
    }
}
