/*
 * Shows work orders in a list backed by a CursorLoader on the work order content URI, filtered by
 * assignee, open or closed status and an optional single day. The query built in onCreateLoader
 * reads user preferences and the date filter fields, so each filter change ends in
 * restartLoader(1, ...), whose cursor is handed to the inner CursorAdapter that binds every row
 * with its job site data and action buttons. Between onResume and onPause the fragment listens for
 * job site and user content changes, preference changes and local sync broadcasts, which switch
 * the empty text and refresh indicator. Deleting goes through a confirmation dialog that marks the
 * row DELETING and requests a sync.
 */
package com.solnonia.hvat.workorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.VtContract.Jobsite;
import com.solnonia.vtlib.provider.VtContract.User2;
import com.solnonia.vtlib.provider.VtContract.Workorder;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DateTextHelper;
import com.solnonia.vtlib.util.UserPermissions;
import com.solnonia.vtlib.util.BaseListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class WorkOrderListFragment extends BaseListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Which slice of days the loader query covers; TODAY and CHOOSE_DATE both add a one-day range
     * on requested_start_time.
     */
    private enum DateFilter {ALL_DAYS, TODAY, CHOOSE_DATE}

    /**
     * Survives rotation both through the saved state bundle and because the instance is retained
     * in onCreateView.
     */
    private DateFilter dateFilter = DateFilter.ALL_DAYS;
    /**
     * Epoch millis 0 serves as the "no date picked yet" marker; showDatePickerDialog presets the
     * picker only for dates after it.
     */
    private LocalDate chosenDate = new LocalDate(0);

    private Button addButton;
    private TextView selectedDateView;
    private TextView emptyView;
    private WorkOrderAdapter adapter;
    private WorkOrderProvider workOrderDao;
    private JobSiteTable jobSiteDao;
    private UserPermissions accessChecker;
    /**
     * Admin flag computed in onCreateView and recomputed on user table changes; it gates the add
     * button, the display-all menu item and the row edit and delete buttons.
     */
    private boolean canAddWorkOrders;
    private ContentResolver contentResolver;
    private DatePicker datePicker;
    private Dialog dateDialog;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why showLoading and showNoWorkOrders
     * check it.
     */
    private Menu menu;
    private SyncRequestManager syncManager;

    /**
     * The same VIEW_DATE and CHOSEN_DATE keys are used both in the instance state bundle and in
     * this shared preferences file.
     */
    private static final String WORKORDER_PREFS = "com.solnonia.hvat.workorder.WORKORDER_PREFS";
    private static final String VIEW_DATE = "com.solnonia.hvat.workorder.VIEW_DATE";
    private static final String CHOSEN_DATE = "com.solnonia.hvat.workorder.CHOSEN_DATE";

    public static WorkOrderListFragment newInstance() {
        // No arguments are read back; the bundle is empty.
        Bundle args = new Bundle();
        WorkOrderListFragment fragment = new WorkOrderListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // ----------------------------------------
    // Fragment Lifecycle Methods
    // ----------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the enum by name and the date as its ISO string so onCreate can rebuild both with
        // valueOf and the LocalDate string constructor.
        outState.putString(VIEW_DATE, dateFilter.name());
        outState.putString(CHOSEN_DATE, chosenDate.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Only runs on recreation; a fresh fragment keeps the ALL_DAYS and epoch defaults.
            dateFilter = DateFilter.valueOf(savedInstanceState.getString(VIEW_DATE));
            chosenDate = new LocalDate(savedInstanceState.getString(CHOSEN_DATE));
        }

        setHasOptionsMenu(true);
        // All four collaborators come from the app component and must be set before onCreateView,
        // which uses syncManager and accessChecker right away.
        accessChecker = getAppComponent().getUserPermissions();
        workOrderDao = getAppComponent().getWorkOrderProvider();
        jobSiteDao = getAppComponent().getJobSiteTable();
        syncManager = getAppComponent().getSyncRequestManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keeps this fragment object across configuration changes, so the filter fields and the
        // loader callbacks stay on the same instance.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.workorder_list, container, false);

        emptyView = (TextView) view.findViewById(android.R.id.empty);
        selectedDateView = (TextView) view.findViewById(R.id.tvSelectedDate);

        adapter = new WorkOrderAdapter(getActivity(), null);
        setListAdapter(adapter);

        // Queues a full work order sync followed by an incremental one each time the view is
        // built.
        syncManager.requestWorkOrderSync(RequestType.FULL_SYNC, getUserSession());
        syncManager.requestWorkOrderSync(RequestType.INCREMENTAL_SYNC, getUserSession());

        // Loader id 1 is the only one onCreateLoader handles. A reset loader is restarted to run
        // the query again; otherwise initLoader reuses an existing loader and redelivers its last
        // cursor, or creates one.
        Loader<Cursor> loader = getLoaderManager().getLoader(1);

        if (loader != null && loader.isReset())
            getLoaderManager().restartLoader(1, null, this);
        else
            getLoaderManager().initLoader(1, null, this);

        addButton = (Button) view.findViewById(R.id.workorderAddNewBtn);
        addButton.setOnClickListener(v -> openAddWorkOrder());

        contentResolver = getAppContext().getContentResolver();

        // The admin check is passed getTimestamp(), the same value the loader uses for the user_id
        // filter.
        canAddWorkOrders = accessChecker.isAccountOrUserAdmin(getTimestamp());
        addButton.setVisibility(canAddWorkOrders ? View.VISIBLE : View.GONE);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen asks for an incremental sync so the list catches up with
        // server changes.
        syncManager.requestWorkOrderSync(RequestType.INCREMENTAL_SYNC, getUserSession());

        // notifyForDescendants is false, so only changes notified on exactly these two URIs reach
        // dataObserver, which tells them apart by URI.
        contentResolver.registerContentObserver(Jobsite.CONTENT_URI, false, dataObserver);
        contentResolver.registerContentObserver(User2.CONTENT_URI, false, dataObserver);
        
        getUserPreferenceUtil().addChangeListener(preferenceListener);

        // Sets the empty text and refresh spinner from the sync manager's pending state, since
        // broadcasts sent while paused were missed.
        updateLoadingState();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");
        // Local broadcasts only; the receiver filters further by the object type extra.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // One call removes the observer from both URIs registered in onResume.
        contentResolver.unregisterContentObserver(dataObserver);
        getUserPreferenceUtil().removeChangeListener(preferenceListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);

        // Persists the date filter each time the fragment leaves the foreground.
        saveViewState();
    }

    private void saveViewState() {
        Context context = getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(WORKORDER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(VIEW_DATE, dateFilter.name());
        editor.putString(CHOSEN_DATE, chosenDate.toString());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    // ---------------------------------------------------------------------------------------------
    // ActionBar
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Kept so later code can change check marks and the refresh action view outside the menu
        // callbacks.
        this.menu = menu;

        // Only one of the three date items is checked, matching dateFilter; findItem expects these
        // items to be present in the menu passed in.
        if (dateFilter == DateFilter.ALL_DAYS)
            menu.findItem(R.id.menu_workorders_display_all_days).setChecked(true);
        else if (dateFilter == DateFilter.CHOOSE_DATE)
            menu.findItem(R.id.menu_workorders_display_date).setChecked(true);
        else
            menu.findItem(R.id.menu_workorders_display_today).setChecked(true);

        // Also applies the preference-driven check states and the display-all visibility right
        // away.
        onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // A manual refresh shows the spinner at once and queues the same full then incremental
        // pair used in onCreateView; the sync broadcasts clear the spinner later.
        if (id == R.id.menu_refresh) {

            showLoading();
            syncManager.requestWorkOrderSync(RequestType.FULL_SYNC, getUserSession());
            syncManager.requestWorkOrderSync(RequestType.INCREMENTAL_SYNC, getUserSession());

        } else if (id == R.id.menu_workorders_display_all) {

            // The menu item has not toggled yet, so the new value is the inverse of its current
            // check state; saving the preference fires preferenceListener, which restarts the
            // loader and updates the check mark.
            boolean displayAllUsers = !item.isChecked();
            getUserPreferenceUtil().setWorkOrderDisplayAllUsers(displayAllUsers);

        } else if (id == R.id.menu_workorders_display_closed) {

            boolean displayClosed = !item.isChecked();
            getUserPreferenceUtil().setWorkOrderDisplayClosed(displayClosed);

        } else if (id == R.id.menu_workorders_display_today) {

            item.setChecked(true);
            dateFilter = DateFilter.TODAY;
            // onCreateLoader reads dateFilter, so the restart is what applies the new filter.
            getLoaderManager().restartLoader(1, null, this);

        } else if (id == R.id.menu_workorders_display_date) {

            // The filter changes only if the dialog's apply button is pressed; cancelling leaves
            // dateFilter as it was.
            showDatePickerDialog();

        } else if (id == R.id.menu_workorders_display_all_days) {

            item.setChecked(true);
            dateFilter = DateFilter.ALL_DAYS;
            getLoaderManager().restartLoader(1, null, this);

        } else {

            handled = super.onOptionsItemSelected(item);

        }

        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_workorders).setVisible(true);
        // The display-all toggle is shown only to admins; for others the user_id filter in
        // onCreateLoader stays in effect unless the preference was set some other way.
        menu.findItem(R.id.menu_workorders_display_all)
                .setChecked(getUserPreferenceUtil().getWorkOrderDisplayAllUsers()).setVisible(canAddWorkOrders);
        menu.findItem(R.id.menu_workorders_display_closed)
                .setChecked(getUserPreferenceUtil().getWorkOrderDisplayClosed());
    }

    private void showLoading() {
        emptyView.setText(R.string.workorder_loading);
        // menu is null until the options menu has been created, so the refresh spinner is only set
        // when it exists.
        final MenuItem refreshItem = menu != null ? menu.findItem(R.id.menu_refresh) : null;

        if (refreshItem != null) {
            // Replaces the refresh icon with an indeterminate progress view while a sync is
            // running.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    private void showNoWorkOrders() {
        emptyView.setText(R.string.workorder_no_workorders);
        final MenuItem refreshItem = menu != null ? menu.findItem(R.id.menu_refresh) : null;

        if (refreshItem != null) {
            // Clearing the action view brings back the normal refresh icon.
            refreshItem.setActionView(null);
        }
    }

    private void updateLoadingState() {
        // Asks the sync manager whether a work order sync is pending for this session and sets the
        // empty text and spinner to match.
        boolean syncing = syncManager.isWorkOrderPending(getUserSession());
        if (syncing) {
            showLoading();
        } else {
            showNoWorkOrders();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Add workorder
    // ---------------------------------------------------------------------------------------------

    private void openAddWorkOrder() {
        // Without a workOrderId extra the add/edit activity opens for a new work order.
        Intent addWorkorder = new Intent(getActivity(), AddOrEditWorkOrderActivity.class);
        getActivity().startActivity(addWorkorder);
    }

    private void openCheckIn(WorkOrder workOrder) {
        Intent checkIn = new Intent(getActivity(), CheckInActivity.class);
        // The receiving activity gets the work order only by its id.
        checkIn.putExtra("workOrderId", workOrder.getId());
        getActivity().startActivity(checkIn);
    }

    private void openEditWorkOrder(WorkOrder workOrder) {
        Intent editWorkorder = new Intent(getActivity(), AddOrEditWorkOrderActivity.class);
        editWorkorder.putExtra("workOrderId", workOrder.getId());
        getActivity().startActivity(editWorkorder);
    }

    // ---------------------------------------------------------------------------------------------
    // Loader
    // ---------------------------------------------------------------------------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Builds the WHERE clause piece by piece, inserting " and " only when something is already
        // there, and collects one bind argument per "?" in the same order.
        CursorLoader loader;
        List<String> selectionArgs = new ArrayList<>();
        String selection = "";

        // Unless all users are shown, rows are limited to user_id equal to getTimestamp().
        if (!getUserPreferenceUtil().getWorkOrderDisplayAllUsers()) {
            selection = "user_id=?";
            selectionArgs.add(String.valueOf(getTimestamp()));
        }

        if (!getUserPreferenceUtil().getWorkOrderDisplayClosed()) {

            if (!TextUtils.isEmpty(selection))
                selection += " and ";

            // Open work orders are those with complete_time 0; the trailing space only adds an
            // extra blank before the next " and ".
            selection += "complete_time=0 ";
        }

        // The range is half open: from the start of the daily period getHosAlgorithm returns for
        // the day, up to but not including exactly one day later.
        if (dateFilter != DateFilter.ALL_DAYS) {
            // Restrict to work orders requested to start within the selected day
            DateTime minDate = (dateFilter == DateFilter.CHOOSE_DATE
                    ? getHosAlgorithm().getDailyForDate(chosenDate)
                    : getHosAlgorithm().getDailyForDate(LocalDate.now())).toStartOfDay();
            DateTime maxDate = minDate.plusDays(1);

            if (!TextUtils.isEmpty(selection))
                selection += " and ";

            selection += "requested_start_time>=? and requested_start_time<?";
            selectionArgs.add(String.valueOf(minDate.getMillis()));
            selectionArgs.add(String.valueOf(maxDate.getMillis()));

        }

        // The rest_state clause is always added, so rows marked DELETING by ConfirmDeleteDialog
        // drop out of the list. With no other filters the clause is just "rest_state!=?"; with
        // mine-only, open-only and TODAY it becomes "user_id=? and complete_time=0  and
        // requested_start_time>=? and requested_start_time<? and rest_state!=?" with the user
        // value, the two millis values and "DELETING" as arguments.
        String where = !TextUtils.isEmpty(selection) ? selection + " and " : selection;
        selection = where + "rest_state!=?";
        selectionArgs.add(RestState.DELETING.name());

        String[] selectionArray = selectionArgs.toArray(new String[selectionArgs.size()]);

        switch (id) {
            case 1:
                // Null projection returns every column, which fromCursor in the adapter then
                // reads; newest requested start time comes first.
                loader = new CursorLoader(getActivity(), Workorder.CONTENT_URI, null,
                        selection, selectionArray,
                        "requested_start_time DESC");
                break;

            default:
                // Any id other than 1 gets no loader.
                loader = null;
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swapCursor(loader, cursor);
    }

    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor closes the previous cursor, unlike swapCursor on CursorAdapter, which would
        // return it open.
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's hold on the cursor before the loader closes it, so the list does not
        // read a closed cursor.
        adapter.changeCursor(null);
    }

    // ---------------------------------------------------------------------------------------------
    // Date picker
    // ---------------------------------------------------------------------------------------------

    private void setChosenDate(int year, int month, int day) {
        // Calendar.set keeps the current time of day and zero-based month, which matches
        // DatePicker.getMonth; only the date part survives in the LocalDate.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);

        dateFilter = DateFilter.CHOOSE_DATE;
        // Both fields change together, so a restart after this queries the picked day.
        chosenDate = new LocalDate(cal.getTime());
    }

    private void applySelectedDate() {
        setChosenDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        // Reached only from the date menu item, so menu has been set by then.
        menu.findItem(R.id.menu_workorders_display_date).setChecked(true);
        getLoaderManager().restartLoader(1, null, this);
    }

    private void showDatePickerDialog() {
        // A new dialog and picker are built on each call, and the datePicker field always points
        // at the latest one.
        dateDialog = new Dialog(getActivity());
        dateDialog.setContentView(R.layout.date_picker);

        datePicker = (DatePicker) dateDialog.findViewById(R.id.datePicker2);

        // getMonthOfYear is 1 to 12 while the picker takes 0 to 11, hence the minus one; with no
        // prior choice the picker keeps its own default date.
        if (chosenDate.isAfter(new LocalDate(0)))
            datePicker.updateDate(chosenDate.getYear(), chosenDate.getMonthOfYear() - 1,
                    chosenDate.getDayOfMonth());

        Button applyBtn = (Button) dateDialog.findViewById(R.id.displayDateBtn);
        Button cancelBtn = (Button) dateDialog.findViewById(R.id.cancelDateBtn);

        applyBtn.setOnClickListener(v -> {
            applySelectedDate();
            dateDialog.dismiss();
        });

        cancelBtn.setOnClickListener(v -> dateDialog.dismiss());

        dateDialog.show();
    }

    // ---------------------------------------------------------------------------------------------
    // Workorder adapter
    // ---------------------------------------------------------------------------------------------

    private class WorkOrderAdapter extends CursorAdapter {

        /**
         * Fallback row backgrounds, alternated by cursor position when the status matches none of
         * the switch cases.
         */
        private int[] rowColors = new int[]{R.drawable.list_view_even_row, R.drawable.list_view_odd_row};
        private LayoutInflater inflater;

        public WorkOrderAdapter(Context context, Cursor c) {
            super(context, c, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // newView does not attach a holder, so it is created on the first bind of each row
            // view and reused when the view is recycled.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder(view);
                view.setTag(holder);
            }

            // Reads the work order at the cursor's current position; the listeners below capture
            // this object, so they are reassigned on every bind.
            final WorkOrder workOrder = workOrderDao.fromCursor(cursor);

            // A null server user id means nobody is assigned; only an assigned order compared
            // against the preference's user server id counts as the current user's.
            boolean isUnassigned = workOrder.getUserServerId() == null;
            boolean isAssignedToMe = !isUnassigned
                    && workOrder.getUserServerId() == getUserPreferenceUtil().getUserServerId();

            holder.descriptionView.setText(workOrder.getDescription());

            // The job site is looked up once per bind from the job site table, which is why job
            // site content changes restart the loader.
            final JobSite workOrderJobSite = (JobSite) jobSiteDao.getById(workOrder.getJobSiteId());
            // Each non-blank part is followed by ", " and a blank part becomes a single space;
            // city "A", empty state and postal code "C" give "A,  C".
            String cityFormatted = workOrderJobSite.getCity() != null &&
                    workOrderJobSite.getCity().trim().length() > 0 ?
                    workOrderJobSite.getCity() + ", " : " ";
            String stateFormatted = workOrderJobSite.getState() != null &&
                    workOrderJobSite.getState().trim().length() > 0 ?
                    workOrderJobSite.getState() + ", " : " ";
            String postalFormatted = workOrderJobSite.getPostalCode() != null &&
                    workOrderJobSite.getPostalCode().trim().length() > 0 ?
                    workOrderJobSite.getPostalCode() : "";

            holder.cityStateView.setText(cityFormatted + stateFormatted + postalFormatted);

            // Prefers the street, then the full address, else clears the text so a recycled row
            // shows nothing stale.
            if (workOrderJobSite.getStreet() != null)
                holder.streetAddressView.setText(workOrderJobSite.getStreet());
            else if (workOrderJobSite.getFullAddress() != null)
                holder.streetAddressView.setText(workOrderJobSite.getFullAddress());
            else
                holder.streetAddressView.setText("");

            if (workOrderJobSite.getName() != null)
                holder.jobSiteNameView.setText(workOrderJobSite.getName());
            else
                holder.jobSiteNameView.setText("");

            if (workOrderJobSite.getNote() != null)
                holder.jobSiteNoteView.setText(workOrderJobSite.getNote());
            else
                holder.jobSiteNoteView.setText("");

            // NEW, IN_PROGRESS and CLOSED get fixed colours; any other status uses the even or odd
            // stripe from rowColors.
            switch (workOrder.getStatus()) {
                case NEW:
                    view.setBackgroundResource(R.drawable.list_view_green);
                    break;
                case IN_PROGRESS:
                    view.setBackgroundResource(R.drawable.list_view_red);
                    break;
                case CLOSED:
                    view.setBackgroundResource(R.drawable.list_view_blue);
                    break;
                default:
                    view.setBackgroundResource(rowColors[cursor.getPosition() % 2]);
            }

            // The dialog gets the whole work order, which it serializes into its arguments.
            holder.deleteButton.setOnClickListener(v -> {
                ConfirmDeleteDialog dialog = ConfirmDeleteDialog.newInstance(workOrder);
                dialog.show(getFragmentManager(), "ConfirmWorkOrderDelete");
            });

            holder.checkInButton.setOnClickListener(v -> {
                // touchWorkOrder only queues its update, so the check-in activity is started first
                // and the view stamp is written afterwards on this thread's looper.
                touchWorkOrder(workOrder);
                openCheckIn(workOrder);
            });

            holder.editButton.setOnClickListener(v -> {
                touchWorkOrder(workOrder);
                openEditWorkOrder(workOrder);
            });

            holder.navigateButton.setOnClickListener(v -> {
                touchWorkOrder(workOrder);
                // Tries a turn-by-turn URI built from the full address first, falls back to a maps
                // web URL with the job site latitude and longitude, and shows a toast and stops if
                // nothing can handle either.
                String geoLocation = "google.navigation:q=" + workOrderJobSite.getFullAddress();
                Uri location = Uri.parse(geoLocation);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);

                if (mapIntent.resolveActivity(getActivity().getPackageManager()) == null) {

                    geoLocation = String.format("http://maps.google.com/maps?daddr=%s,%s",
                            workOrderJobSite.getLatitude(), workOrderJobSite.getLongitude());

                    location = Uri.parse(geoLocation);
                    mapIntent = new Intent(Intent.ACTION_VIEW, location);

                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                        Toast.makeText(getActivity(), "No navigation " +
                                "applications found.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                }

                getActivity().startActivity(mapIntent);
            });

            // Delete and edit are hidden for non-admins; their listeners stay set but cannot be
            // reached.
            holder.deleteButton.setVisibility(canAddWorkOrders ? View.VISIBLE : View.GONE);
            holder.editButton.setVisibility(canAddWorkOrders ? View.VISIBLE : View.GONE);
            // Check-in is enabled only for an open work order assigned to the current user; edit
            // is disabled once the order is completed.
            holder.checkInButton.setEnabled(workOrder.isCompleted() ||
                    isUnassigned || !isAssignedToMe ? false : true);
            holder.editButton.setEnabled(workOrder.isCompleted() ? false : true);
        }

        // Marks a new work order assigned to the current user as viewed
        private void touchWorkOrder(final WorkOrder workOrder) {
            // Requires an assigned, new order whose user server id equals getTimestamp(); any
            // other order is left untouched.
            boolean isUnassigned = workOrder.getUserServerId() == null;
            boolean isNewOrder = !isUnassigned && workOrder.isNew();
            boolean isAssignedToMe = isNewOrder && workOrder.getUserServerId() == getTimestamp();

            if (!isUnassigned && isNewOrder && isAssignedToMe) {

                // The Handler is bound to the calling thread's looper, so the update runs in a
                // later message on that same thread, after the click handler returns.
                Handler handler = new Handler();
                handler.post(() -> {
                    // Re-reads the row by id rather than writing the bound copy, stamps the view
                    // time, and marks it DIRTY so the sync layer can send the change.
                    WorkOrder updatedWorkOrder = workOrderDao.getById(workOrder.getId());
                    updatedWorkOrder.setViewTimestamp(DateTime.now());
                    updatedWorkOrder.setRestState(RestState.DIRTY);
                    workOrderDao.update2(updatedWorkOrder);
                });
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are only inflated here; all data is filled in bindView.
            return inflater.inflate(R.layout.workorder_list_row, parent, false);
        }

        private class ViewHolder {

            TextView streetAddressView;
            TextView cityStateView;
            TextView descriptionView;
            TextView jobSiteNameView;
            TextView jobSiteNoteView;
            View checkInButton;
            View editButton;
            View deleteButton;
            View navigateButton;

            /**
             * Looks up the row's child views once so bindView avoids repeated findViewById calls.
             */
            public ViewHolder(View view) {
                streetAddressView = (TextView) view.findViewById(R.id.workorderStreetAddress);
                cityStateView = (TextView) view.findViewById(R.id.workorderCityState);
                descriptionView = (TextView) view.findViewById(R.id.workOrderDescTv);
                jobSiteNameView = (TextView) view.findViewById(R.id.workOrderJobSiteName);
                jobSiteNoteView = (TextView) view.findViewById(R.id.workOrderJobSiteNote);
                checkInButton = view.findViewById(R.id.workorderActionCheckInBtn);
                editButton = view.findViewById(R.id.workorderActionEditBtn);
                deleteButton = view.findViewById(R.id.workorderActionDeleteBtn);
                navigateButton = view.findViewById(R.id.workorderActionNavigateBtn);
            }
        }
    }

    /**
     * The Handler is created with the fragment on the main thread, so change callbacks arrive
     * there and may touch views.
     */
    private ContentObserver dataObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the URI version with a null URI.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Job site changes rerun the query so rows rebind with fresh job site data; any other
            // URI, here the user table, recomputes the admin flag and the add button.
            if (uri.equals(Jobsite.CONTENT_URI))
                getLoaderManager().restartLoader(1, null, WorkOrderListFragment.this);
            else {
                canAddWorkOrders = accessChecker.isAccountOrUserAdmin(getTimestamp());
                addButton.setVisibility(canAddWorkOrders ? View.VISIBLE : View.GONE);
            }
        }
    };

    private OnUserPreferenceChangeListener preferenceListener = key -> {
        // getString and getLoaderManager need the fragment attached, so changes arriving while
        // detached are ignored.
        if (isAdded()) {
            if (key.equals(getString(R.string.preference_workorder_display_closed_key))) {
                // Restarting is needed because onCreateLoader reads this preference when building
                // the query; the check mark is then set from the stored value.
                getLoaderManager().restartLoader(1, null, WorkOrderListFragment.this);
                menu.findItem(R.id.menu_workorders_display_closed).setChecked(getUserPreferenceUtil().getWorkOrderDisplayClosed());
            } else if (key.equals(getString(R.string.preference_workorder_display_all_users_key))) {
                getLoaderManager().restartLoader(1, null, WorkOrderListFragment.this);
                menu.findItem(R.id.menu_workorders_display_all).setChecked(getUserPreferenceUtil().getWorkOrderDisplayAllUsers());
            }
        }
    };

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reacts only to syncs of work orders, users or everything; other object types are
            // ignored.
            String objectType = intent.getStringExtra(SyncObjectType.extraKey.getValue());
            boolean isGlobalSyncType = SyncObjectType.WORK_ORDER.getValue()
                    .equalsIgnoreCase(objectType) ||
                    SyncObjectType.USER.getValue()
                            .equalsIgnoreCase(objectType) ||
                    SyncObjectType.ALL.getValue()
                            .equalsIgnoreCase(objectType);

            if (isGlobalSyncType) {

                // A completed sync clears the loading state unless it was a user sync, which
                // leaves the spinner to a work order or full sync's completion.
                boolean isIncrementalSyncWhileViewingList =
                        !SyncObjectType.USER.getValue().equalsIgnoreCase(objectType) &&
                                intent.getAction().equals("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");

                // STARTING shows the spinner; cancelled and timed-out syncs clear it whatever the
                // type.
                if (intent.getAction().equals("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING")) {

                    showLoading();

                } else {

                    if (intent.getAction().equals("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED") ||
                            intent.getAction().equals("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT") ||
                            isIncrementalSyncWhileViewingList) {

                        showNoWorkOrders();

                    }

                    // Every non-starting event for these types refreshes the selected date text to
                    // now, even when the loading state is left as it is.
                    DateTextHelper.setDateText(selectedDateView, getUserPreferenceUtil(), DateTime.now());

                }

            }

        }
    };

    /**
     * A static nested fragment, so it can be recreated on its own; the work order travels in its
     * arguments rather than in a field.
     */
    public static class ConfirmDeleteDialog extends SessionDialogFragment {
        
        private SyncRequestManager syncManager;

        public static ConfirmDeleteDialog newInstance(WorkOrder workorder) {
            Bundle args = new Bundle();
            args.putSerializable("workOrder", workorder);

            ConfirmDeleteDialog fragment = new ConfirmDeleteDialog();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Resolved once in onCreate and used by deleteWorkOrder.
            syncManager = getApplicationComponent().getSyncRequestManager();
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Work Order Not Complete")
                    .setMessage("Are you sure you want to delete this work order?")
                    .setPositiveButton("OK", (dialog, which) -> {
                        // The work order is read back from the arguments only when OK is pressed.
                        WorkOrder workorder = (WorkOrder) getArguments().getSerializable("workOrder");
                        deleteWorkOrder(workorder);
                        dialog.dismiss();
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                    .create();
        }

        private void deleteWorkOrder(WorkOrder workorder) {
            // Marks the row DELETING and saves it through update2; the list query excludes that
            // state, and the incremental sync request that follows carries the deletion on.
            workorder.setRestState(RestState.DELETING);
            getApplicationComponent().getWorkOrderProvider().update2(workorder);
            syncManager.requestWorkOrderSync(RequestType.INCREMENTAL_SYNC, getUserSession());
        }
    }
}
