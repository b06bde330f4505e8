/*
 * Lists the stored job sites sorted by address, with row buttons to start a work order, edit a
 * site or delete it, shown only to account or user admins. A CursorLoader queries the job site
 * provider and feeds a CursorAdapter. View creation and the refresh item each request a full user
 * sync and an incremental job site sync. Local sync broadcasts switch the empty text and the
 * refresh item between loading and idle, and a content observer on user data re-checks admin
 * permission. A delete goes through a confirmation dialog whose answer comes back through
 * onActivityResult.
 */
package com.solnonia.hvat.jobsite;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnonia.hvat.workorder.AddOrEditWorkOrderActivity;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.util.BaseListFragment;
import com.solnonia.vtlib.util.DateTextHelper;
import com.solnonia.vtlib.util.UserPermissions;

import org.joda.time.DateTime;

public class JobSiteListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Request code given to the confirm dialog and matched in onActivityResult to recognise a
     * confirmed delete.
     */
    private static final int DELETE_JOB_SITE_REQUEST = 1;
    private Menu menu;
    private ContentResolver contentResolver;
    private Button addButton;
    private TextView emptyView;
    private TextView selectedDateView;
    private SyncRequestManager syncHelper;
    private AppPreferences preferences;
    private JobSiteAdapter adapter;
    private JobSiteTable jobSiteStore;
    private UserPermissions permissionChecker;
    /**
     * Recomputed in onCreateView and on every user data change; bindView reads it for each row's
     * buttons.
     */
    private boolean canAddJobSites;

    public static JobSiteListFragment newInstance() {
        Bundle bundle = new Bundle();

        JobSiteListFragment frag = new JobSiteListFragment();
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields across configuration changes, while the views are
        // rebuilt in onCreateView each time.
        setRetainInstance(true);

        preferences = getAppComponent().getAppPreferences();
        jobSiteStore = getAppComponent().getJobSiteTable();
        syncHelper = getAppComponent().getSyncRequestManager();
        permissionChecker = getAppComponent().getUserPermissions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jobsite_list, container, false);
        contentResolver = getAppContext().getContentResolver();

        // Admin status is checked at the current timestamp; a user who is not an admin sees no add
        // button and no row actions.
        canAddJobSites = permissionChecker.isAccountOrUserAdmin(getTimestamp());

        addButton = view.findViewById(R.id.add_jobsite_btn);
        addButton.setOnClickListener(v -> openAddJobSite());
        addButton.setVisibility(canAddJobSites ? View.VISIBLE : View.GONE);

        emptyView = view.findViewById(android.R.id.empty);
        selectedDateView = view.findViewById(R.id.tvSelectedDate);
        adapter = new JobSiteAdapter(getActivity(), null);

        setListAdapter(adapter);
        setHasOptionsMenu(true);

        // User changes that this sync brings in trigger jobSiteObserver, and job site changes
        // reach the list through the loader.
        syncHelper.requestUserSync(RequestType.FULL_SYNC, getUserSession());
        syncHelper.requestJobSiteSync(RequestType.INCREMENTAL_SYNC, getUserSession());

        // A retained fragment may already own loader 0; a reset one is restarted so it queries
        // again, and otherwise initLoader reuses an existing loader or creates one.
        Loader loader = getLoaderManager().getLoader(0);

        if (loader != null && loader.isReset()) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            getLoaderManager().initLoader(0, null, this);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Watches user rows, not job sites, so that changes there recompute canAddJobSites; it is
        // removed again in onPause.
        contentResolver.registerContentObserver(VtContract.User2.CONTENT_URI, false, jobSiteObserver);

        // Sync broadcasts sent while the screen was paused were missed, so the current state is
        // read from the sync manager on resume.
        refreshLoadingState();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");

        // These four actions match the cases in syncReceiver; an action added here needs a
        // matching case there.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        contentResolver.unregisterContentObserver(jobSiteObserver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only keeps the menu; nothing is inflated here, so the refresh item may be missing, and
        // showLoading and showEmpty allow for that.
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.menu_refresh) {
            // Shows loading at once instead of waiting for the STARTING broadcast.
            showLoading();
            syncHelper.requestUserSync(RequestType.FULL_SYNC, getUserSession());
            syncHelper.requestJobSiteSync(RequestType.INCREMENTAL_SYNC, getUserSession());
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void showLoading() {
        emptyView.setText(R.string.jobsite_loading);

        MenuItem menuItem = null;
        // menu stays null until onCreateOptionsMenu runs, for example when a sync broadcast
        // arrives first; then only the empty text changes.
        if (menu != null) {
            menuItem = menu.findItem(R.id.menu_refresh);
        }
        if (menuItem != null) {
            // Swaps the refresh item for the indeterminate progress layout; showEmpty restores the
            // item by clearing the action view.
            menuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    private void showEmpty() {
        emptyView.setText(R.string.jobsite_no_jobsites);

        MenuItem menuItem = null;
        if (menu != null) {
            menuItem = menu.findItem(R.id.menu_refresh);
        }
        if (menuItem != null) {
            menuItem.setActionView(null);
        }
    }

    private void refreshLoadingState() {
        // While the sync manager reports a job site sync as pending, the loading text replaces the
        // no-job-sites text.
        boolean jobSitesPending = syncHelper.isJobSitePending(getUserSession());
        if (jobSitesPending) {
            showLoading();
        } else {
            showEmpty();
        }
    }

    private void openAddJobSite() {
        startActivity(new Intent(getActivity(), AddOrEditJobSiteActivity.class));
    }

    private void deleteJobSite(long id) {
        // Marks the row DELETING instead of removing it, so the list query hides it outside debug
        // mode and the sync requested next sees that state.
        jobSiteStore.setRestState(id, RestState.DELETING);
        syncHelper.requestJobSiteSync(RequestType.INCREMENTAL_SYNC, getUserSession());
    }

    private void openWorkOrder(JobSite jobSite) {
        Intent intent = new Intent(getActivity(), AddOrEditWorkOrderActivity.class);
        intent.putExtra("jobSiteId", jobSite.getId());
        getActivity().startActivity(intent);
    }

    private void openEditJobSite(JobSite jobSite) {
        Intent intent = new Intent(getActivity(), AddOrEditJobSiteActivity.class);
        intent.putExtra("jobSiteId", jobSite.getId());
        getActivity().startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for any id other than 0, and this fragment starts loader 0 and no other.
        CursorLoader loader = null;

        String selection = null;
        String[] args2 = null;

        // Deleted job sites are only listed in debug mode
        if (!preferences.isDebugMode()) {
            // Matching against DELETING hides the rows that deleteJobSite has marked.
            selection = "rest_state != ?";
            args2 = new String[]{RestState.DELETING.name()};
        }

        switch (id) {
            case 0:
                // A null projection selects all columns for readSite in bindView.
                loader = new CursorLoader(
                        getActivity(),
                        VtContract.Jobsite.CONTENT_URI,
                        null,
                        selection,
                        args2,
                        "full_address ASC");
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        showJobSites(loader, cursor);
    }

    public void showJobSites(Loader<Cursor> loader, Cursor data) {
        // changeCursor replaces the adapter's cursor and closes the previous one.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor on reset keeps the adapter from reading one that the loader is
        // releasing.
        adapter.changeCursor(null);
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only job site syncs and all-object syncs concern this screen, compared without
            // regard to case; a missing extra returns early because equalsIgnoreCase(null) is
            // false.
            String objectType = intent.getStringExtra(SyncObjectType.OBJECT_TYPE_EXTRA.getValue());

            if (!SyncObjectType.JOB_SITE.getValue().equalsIgnoreCase(objectType) &&
            !SyncObjectType.ALL.getValue().equalsIgnoreCase(objectType)) {
                return;
            }

            // STARTING returns early, while the three ending actions fall through to showEmpty and
            // then update the date text.
            switch (intent.getAction()) {

                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
                    showLoading();
                    return;

                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT":
                    showEmpty();
                    break;
            }

            // Reached only for the completed, cancelled and timeout actions, so the date text is
            // stamped with the current time whenever a sync ends.
            DateTextHelper.setDateText(selectedDateView, getUserPreferenceUtil(), DateTime.now());
        }
    };

    /**
     * The Handler binds to the looper of the thread that constructs the fragment, so onChange runs
     * on that thread and can update views.
     */
    private ContentObserver jobSiteObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // Forwards so that both callback forms share one handler.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            canAddJobSites = permissionChecker.isAccountOrUserAdmin(getTimestamp());
            // Only the add button changes here; row buttons pick up the new value the next time
            // bindView runs for each row.
            addButton.setVisibility(canAddJobSites ? View.VISIBLE : View.GONE);
        }
    };

    // Show a confirmation dialog to verify the user wants to delete the job site.
    private void confirmDelete(JobSite jobSite) {
        Bundle bundle = new Bundle();
        // The id rides in the dialog's bundle, and onActivityResult reads it back from the result
        // intent as jobSiteId.
        bundle.putLong("jobSiteId", jobSite.getId());

        DialogFragment frag = ConfirmDialog.newInstance(getString(R.string.delete_jobsite),
            String.format(getString(R.string.delete_jobsite_message), jobSite.getFullAddress()),
            getString(android.R.string.ok),
            getString(android.R.string.cancel),
            bundle);

        // Making this fragment the target with DELETE_JOB_SITE_REQUEST lets the dialog report back
        // through onActivityResult.
        frag.setTargetFragment(this, DELETE_JOB_SITE_REQUEST);
        frag.show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DELETE_JOB_SITE_REQUEST && resultCode == Activity.RESULT_OK) {
            // A cancelled dialog does not get here; if the id extra were missing this would pass
            // 0.
            long jobSiteId = data.getLongExtra("jobSiteId", 0L);
            deleteJobSite(jobSiteId);
        }
    }

    /**
     * Binds each cursor row to a row view, reading canAddJobSites and calling the outer fragment's
     * open and delete methods.
     */
    private class JobSiteAdapter extends CursorAdapter {

        /**
         * Indexed by cursor position modulo 2: rows 0 and 2 get the even-row drawable, rows 1 and
         * 3 the odd-row one.
         */
        private int[] rowBackgrounds;
        private LayoutInflater inflater;

        JobSiteAdapter(Context context, Cursor c) {
            super(context, c, 0);

            rowBackgrounds = new int[]{
                    R.drawable.list_view_even_row,
                    R.drawable.list_view_odd_row
            };

            inflater = LayoutInflater.from(context);
        }

        private class ViewHolder {
            TextView addressView;
            TextView nameView;
            ImageButton createWorkOrderButton;
            ImageButton deleteButton;
            ImageButton editButton;

            public ViewHolder(View convertView) {
                addressView = convertView.findViewById(R.id.jobsiteFullAddress);
                nameView = convertView.findViewById(R.id.jobsiteName);
                createWorkOrderButton = convertView.findViewById(R.id.jobsiteCreateWorkOrderBtn);
                deleteButton = convertView.findViewById(R.id.jobsiteDeleteBtn);
                editButton = convertView.findViewById(R.id.jobsiteEditJobSiteBtn);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Takes the holder from the row's tag, or builds one from the row's views when the tag
            // is empty.
            ViewHolder holder = (ViewHolder) view.getTag();

            if (holder == null) {
                holder = new ViewHolder(view);
            }

            int position = cursor.getPosition();
            // Position 5 gives 5 % 2 = 1, so that row gets the odd-row background.
            view.setBackgroundResource(rowBackgrounds[position % 2]);

            // Reads the row at the cursor's current position; the click handlers below capture
            // this object, so they act on the site as it was when bound.
            final JobSite jobSite = jobSiteStore.readSite(cursor);

            holder.addressView.setText(jobSite.getFullAddress());
            holder.nameView.setText(jobSite.getName());
            holder.createWorkOrderButton.setVisibility(canAddJobSites ? View.VISIBLE : View.GONE);
            holder.deleteButton.setVisibility(canAddJobSites ? View.VISIBLE : View.GONE);
            holder.editButton.setVisibility(canAddJobSites ? View.VISIBLE : View.GONE);

            // Listeners are set on every bind because a recycled row view would otherwise keep the
            // handlers for an earlier site.
            holder.createWorkOrderButton.setOnClickListener(v -> openWorkOrder(jobSite));

            holder.deleteButton.setOnClickListener(v -> confirmDelete(jobSite));

            holder.editButton.setOnClickListener(v -> openEditJobSite(jobSite));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Only inflates the row; the framework calls bindView next to fill it.
            return inflater.inflate(R.layout.jobsite_list_row, parent, false);
        }
    }
}
