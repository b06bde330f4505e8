/*
 * Lists assets with their name and last-report time from a CursorLoader over VtContract.Asset2.
 * The list can be filtered by a typed name prefix and, optionally, by one selected data day, and
 * sorted by name or by last report. Header clicks, filter typing and data-date preference changes
 * all restart loader 0, and onCreateLoader rebuilds the query from the sortColumn, sortDirection
 * and filterQuery fields. Asset syncs are requested when the view is built, from the refresh menu
 * item, on data-date changes and by a Handler loop that runs from onResume to onPause. Local sync
 * broadcasts switch the empty-list text between loading and no-assets, and tapping a row opens the
 * map at the asset's last fact.
 */
package com.solnonia.hvat.asset.lastreport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.format.TimeUtils;
import com.solnonia.hvat.asset.map.AssetMapActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.BaseListFragment;
import com.solnonia.vtlib.util.DateTextHelper;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.ObjectSerializer;
import com.solnonia.vtlib.provider.VtContract;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

@Deprecated
public class LastReportFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks,
        Handler.Callback, TextWatcher, View.OnClickListener {

    private LastReportAdapter adapter;
    /**
     * Column name used both in the ORDER BY clause and to choose which header arrow is
     * highlighted; the code sets it only to "name" or "last_report".
     */
    private String sortColumn;
    /**
     * Either "ASC" or "DESC", appended verbatim to the loader's sort order.
     */
    private String sortDirection;
    /**
     * Name prefix typed by the user, or null when the box is empty so that no name condition is
     * added to the query.
     */
    private String filterQuery;
    private EditText filterText;
    private TextView dateText;
    private TextView emptyText;
    /**
     * Captured in onCreateOptionsMenu and null before that, which showLoading and showNoAssets
     * both allow for.
     */
    private Menu optionsMenu;
    private Button nameArrow;
    private Button lastReportArrow;
    /**
     * Delivers what=0 messages back to handleMessage, which forms the periodic sync loop.
     */
    private Handler refreshHandler = new Handler(this);
    private SyncRequestManager syncAdapter;
    private SharedPreferences prefs;
    /**
     * Created once in onCreateView and reused in onPause to save the sort choice.
     */
    private SharedPreferences.Editor prefsEditor;

    public static LastReportFragment newInstance() {
        Bundle args = new Bundle();
        LastReportFragment fragment = new LastReportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onCreateView requests a sync through it right away.
        syncAdapter = getAppComponent().getSyncRequestManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_asset, container, false);

        prefs = getAppContext()
                .getSharedPreferences("com.solnonia.hvat.asset.lastreport.LAST_REPORT_PREFS",
                        Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The defaults show the newest reports first on the first visit; later visits restore
        // whatever onPause saved.
        sortDirection = prefs.getString("com.solnonia.hvat.asset.lastreport.SORT_DIR", "DESC");
        sortColumn = prefs.getString("com.solnonia.hvat.asset.lastreport.SORT_COLUMN", "last_report");

        dateText = (TextView) v.findViewById(R.id.tvSelectedDate);
        emptyText = (TextView) v.findViewById(android.R.id.empty);
        filterText = (EditText) v.findViewById(R.id.lastReportFilterText);

        View nameHeader = v.findViewById(R.id.header_name);
        View lastReportHeader = v.findViewById(R.id.header_last_report);
        nameArrow = (Button) v.findViewById(R.id.btnNameArrow);
        lastReportArrow = (Button) v.findViewById(R.id.btnLastReportArrow);

        nameHeader.setOnClickListener(this);
        lastReportHeader.setOnClickListener(this);
        nameArrow.setOnClickListener(this);
        lastReportArrow.setOnClickListener(this);

        // Needs the two arrow buttons found above and the sort fields loaded from preferences.
        updateSortArrows();

        // Starts with no cursor; the loader's result is swapped in by onLoadFinished.
        adapter = new LastReportAdapter(getActivity(), null);
        setListAdapter(adapter);

        setHasOptionsMenu(true);

        // Asks the server for fresh asset data each time the view is built, while the loader shows
        // what the local provider already holds.
        syncAdapter.requestAssetSync(RequestType.INCREMENTAL_SYNC, getUserSession());

        // Id 0 matches the single case in onCreateLoader and every restartLoader call in this
        // class.
        getLoaderManager().initLoader(0, null, this); // Create asset cursor loader

        // Paired with the removal in onDestroyView, so the listener lives only as long as the
        // view.
        getUserPreferenceUtil().addChangeListener(preferenceListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the empty text from the sync manager's pending state, because broadcasts sent while
        // paused were not received.
        refreshStatus();
        // The watcher is attached only while resumed and removed in onPause, so text changes
        // outside that window do not restart the loader.
        filterText.addTextChangedListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");

        // Unregistered in onPause, so sync events are handled only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);

        scheduleRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        filterText.removeTextChangedListener(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);

        prefs = getActivity().getSharedPreferences(
                "com.solnonia.hvat.asset.lastreport.LAST_REPORT_PREFS", Context.MODE_PRIVATE);
        // Saves the current sort so that the next onCreateView restores it; commit writes
        // synchronously before the fragment goes further.
        prefsEditor.putString("com.solnonia.hvat.asset.lastreport.SORT_DIR", sortDirection);
        prefsEditor.putString("com.solnonia.hvat.asset.lastreport.SORT_COLUMN", sortColumn);
        prefsEditor.commit();

        // Stops the periodic sync loop so that no timed sync is requested while paused.
        cancelRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getUserPreferenceUtil().removeChangeListener(preferenceListener);
    }

    @Override
    public void onClick(View v) {
        String val = "name";

        if (v.getId() == R.id.header_name || v.getId() == R.id.btnNameArrow) {
            val = "name";
        } else if (v.getId() == R.id.header_last_report || v.getId() == R.id.btnLastReportArrow) {
            val = "last_report";
        }

        // Tapping the active column flips its direction, and tapping the other column switches to
        // it ascending. Example: with last_report DESC, tapping the last-report header gives
        // last_report ASC, and then tapping the name header gives name ASC.
        sortDirection = (val.equals(sortColumn) ? invertDirection(sortDirection) : "ASC");

        sortColumn = val;

        updateSortArrows();

        // Restarting makes onCreateLoader build a new CursorLoader with the new ORDER BY.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // bindView set this tag, so the holder carries the row's serialized last_fact blob.
        LastReportAdapter.RowHolder holder = (LastReportAdapter.RowHolder) v.getTag();
        byte[] drBlob = holder.blob;
        // An asset that never reported has no fact blob: no location.
        Fact fact = drBlob == null ? null : (Fact) ObjectSerializer.INSTANCE.deserialize(drBlob);
        // The map opens centered on the fact's coordinates, which are passed as float extras.
        if (fact != null) {
            LatLng latLng = fact.getLatLng();
            Intent intent = new Intent(getActivity(), AssetMapActivity.class);
            intent.putExtra("com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LAT", (float) latLng.latitude)
                    .putExtra("com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LNG", (float) latLng.longitude);
            startActivity(intent);
        } else {
            // Without a fact, the user is asked whether to open the map anyway, with no center
            // supplied.
            NoLocationDialogFragment dialog = new NoLocationDialogFragment();
            dialog.show(getFragmentManager(), "dialog");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Only keeps the menu so that showLoading and showNoAssets can later reach its refresh
        // item; nothing is inflated here.
        optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Shows the spinner at once instead of waiting for the sync-starting broadcast.
            showLoading();
            syncAdapter.requestAssetSync(RequestType.INCREMENTAL_SYNC, getUserSession());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void scheduleRefresh() {
        // Clears any pending tick first, so a repeated onResume does not start a second loop. The
        // interval preference is in seconds, so 60 becomes a 60000 ms delay.
        refreshHandler.removeMessages(0);
        long delay = getUserPreferenceUtil().getApplicationUpdateInterval() * 1000;
        refreshHandler.sendEmptyMessageDelayed(0, delay);
    }

    private void cancelRefresh() {
        // A null token removes every pending message and callback, which ends the loop until
        // scheduleRefresh runs again.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    private void refreshStatus() {
        if (syncAdapter.isAssetPending(getUserSession())) {
            showLoading();
        } else {
            showNoAssets();
        }
    }

    /**
     * Sets the empty-list text and, when both the menu and its refresh item exist, replaces the
     * item with an indeterminate progress view.
     */
    private void showLoading() {
        emptyText.setText(R.string.asset_loading_assets);

        MenuItem refreshMenuItem = (optionsMenu != null) ? optionsMenu.findItem(R.id.menu_refresh) : null;

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    private void showNoAssets() {
        emptyText.setText(R.string.asset_no_assets);

        MenuItem refreshMenuItem = (optionsMenu != null) ? optionsMenu.findItem(R.id.menu_refresh) : null;

        if (refreshMenuItem != null) {
            // A null action view brings back the normal refresh icon.
            refreshMenuItem.setActionView(null);
        }
    }

    private void updateSortArrows() {
        // Both arrows are reset to the neutral icon, and then only the active column's arrow shows
        // the direction, so the other arrow never keeps a stale direction.
        nameArrow.setBackgroundResource(R.drawable.sorting_arrow_icon);
        lastReportArrow.setBackgroundResource(R.drawable.sorting_arrow_icon);

        int arrowId = sortDirection.equals("ASC") ? R.drawable.sorting_arrow_asc : R.drawable.sorting_arrow_desc;

        if (sortColumn.equals("name")) {
            nameArrow.setBackgroundResource(arrowId);
        } else if (sortColumn.equals("last_report")) {
            lastReportArrow.setBackgroundResource(arrowId);
        }
    }

    private String invertDirection(String currentDir) {
        // Any value other than "ASC" is treated as descending and becomes "ASC".
        return currentDir.equals("ASC") ? "DESC" : "ASC";
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text clears the filter. Each keystroke reruns the query, so typing "Tr" lists
        // names that start with Tr.
        filterQuery = (!TextUtils.isEmpty(s.toString()) ? s.toString() : null);

        getLoaderManager().restartLoader(0, null, this);
    }

    public void afterTextChanged(Editable s) {
    }

    /**
     * Each tick requests a sync and posts the next tick with the current interval, so a changed
     * interval preference takes effect from the next tick.
     */
    public boolean handleMessage(Message msg) {
        syncAdapter.requestAssetSync(RequestType.INCREMENTAL_SYNC, getUserSession());

        long delay = getUserPreferenceUtil().getApplicationUpdateInterval() * 1000;
        refreshHandler.sendEmptyMessageDelayed(0, delay);
        return true;
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        Loader<Cursor> l = null;
        // Conditions and their ? arguments are collected in parallel lists and joined with "and".
        // With no filter and the current-day preference on, nothing is added and every asset is
        // loaded.
        List<String> qry = new ArrayList<String>();
        List<String> args = new ArrayList<String>();
        switch (id) {
            case 0: {
                String[] projection = {
                        "_id",
                        "name",
                        "last_report",
                        "last_fact"
                };

                if (filterQuery != null) {
                    qry.add("name like ?");
                    // Prefix match, so "abc" becomes "abc%".
                    args.add(filterQuery + "%");
                }


                // When a specific data date is chosen, only reports from that date's midnight
                // through the next midnight are kept, inclusive at both ends. Example: a data date
                // at 15:00 on some day gives bounds at 00:00 of that day and 00:00 of the
                // following day, in epoch millis.
                if (!getUserPreferenceUtil().getUseDataDateCurrentDay()) {
                    DateTime dt = getUserPreferenceUtil().getDataDate()
                            .toDateMidnight().toDateTime();

                    DateTime end = dt.plusDays(1);

                    qry.add("last_report>=?");
                    args.add(String.valueOf(dt.getMillis()));
                    qry.add("last_report<=?");
                    args.add(String.valueOf(end.getMillis()));
                }

                String qryStr = TextUtils.join(" and ", qry);
                String[] argsStr = new String[args.size()];

                argsStr = args.toArray(argsStr);

                // COLLATE NOCASE makes the name order case-insensitive. sortColumn and
                // sortDirection are concatenated into SQL directly, so they must stay a projection
                // column name and ASC or DESC.
                l = new CursorLoader(getActivity(), VtContract.Asset2.CONTENT_URI, projection,
                        qryStr,
                        argsStr,
                        sortColumn + " COLLATE NOCASE " + sortDirection);
                break;
            }
        }

        return l;
    }

    /**
     * changeCursor also closes the cursor the adapter held before.
     */
    public void updateCursor(Loader<Cursor> loader, Cursor c) {
        adapter.changeCursor(c);
    }

    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor) data);
    }

    public void onLoaderReset(Loader loader) {
        // Drops the cursor so the adapter no longer reads the one the loader is releasing.
        adapter.changeCursor(null);
    }

    /**
     * Reads the projection by index: 1 is the name, 2 is the last_report millis and 3 is the
     * last_fact blob. Reordering the projection in onCreateLoader requires changing bindView as
     * well.
     */
    private class LastReportAdapter extends CursorAdapter {

        private LayoutInflater inflater;
        private int evenRowBackground;
        private int staleOddRowBackground;
        private int staleEvenRowBackground;

        public LastReportAdapter(Context context, Cursor c) {
            super(context, c, 0);
            evenRowBackground = R.drawable.list_view_even_row;
            staleOddRowBackground = R.drawable.list_view_stalereports_odd_row;
            staleEvenRowBackground = R.drawable.list_view_stalereports_even_row;

            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.list_row_asset, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Reuses the holder stored on recycled views, so findViewById runs only once per row
            // view.
            RowHolder holder = (view.getTag() == null ? new RowHolder(view) : (RowHolder) view.getTag());

            String name = cursor.getString(1);
            DateTime lastReport = new DateTime(cursor.getLong(2));

            // Kept for onListItemClick, which deserializes the blob only when the row is tapped.
            holder.blob = cursor.getBlob(3);
            holder.nameView.setText(name);

            // The default color is set on every bind because a recycled view may still carry the
            // reported-row color from its last use.
            holder.nameView.setTextColor(
                    ContextCompat.getColor(context, R.color.listRowtextColorPrimary)
            );
            holder.lastReportView.setTextColor(
                    ContextCompat.getColor(context, R.color.listRowtextColorPrimary)
            );

            // A last_report of 0 means the asset has never reported, so the time is left blank.
            if (lastReport.getMillis() == 0L) {
                holder.lastReportView.setText("");
            } else {
                String formattedDate = TimeUtils.INSTANCE
                        .formatDateYy(lastReport, DateFormat.is24HourFormat(getAppContext()));
                holder.lastReportView.setText(formattedDate);

                holder.nameView.setTextColor(
                        DeviceSessionHelper.Companion.getColorFromAttr(context, R.attr.dayNightTextColorPrimary)
                );
                holder.lastReportView.setTextColor(
                        DeviceSessionHelper.Companion.getColorFromAttr(context, R.attr.dayNightTextColorPrimary)
                );
            }

            // There are three tiers: never reported, reported more than a day before the selected
            // data date, and current. Example: with a data date at noon, a report at noon two days
            // earlier falls before the cutoff (data date minus 86,400,000 ms) and gets the stale
            // background.
            if (lastReport.getMillis() == 0L) {
                view.setBackgroundResource(staleOddRowBackground);
            } else if (lastReport.getMillis() < getUserPreferenceUtil().getDataDate().getMillis() - DateTimeConstants.MILLIS_PER_DAY) {
                view.setBackgroundResource(staleEvenRowBackground);
            } else {
                view.setBackgroundResource(evenRowBackground);
            }

            // The tag is set after binding so that onListItemClick can read the holder and its
            // blob.
            view.setTag(holder);
        }

        class RowHolder {
            TextView nameView;
            TextView lastReportView;
            byte[] blob;

            public RowHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.assetName);
                lastReportView = (TextView) view.findViewById(R.id.lastReportText);
            }
        }
    }

    /**
     * Static so that the framework can recreate it. The Yes button opens the map without center
     * extras, and the No button just dismisses the dialog.
     */
    public static class NoLocationDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("This asset does not have a location.  Show map anyways?")
                    .setTitle("View Map")
                    .setPositiveButton("Yes", (dialog, id) -> {
                        Intent intent = new Intent(getActivity(), AssetMapActivity.class);
                        startActivity(intent);
                    })
                    .setNegativeButton("No", (dialog, id) -> {
                        NoLocationDialogFragment.this.dismiss();
                    });

            return builder.create();
        }
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other object types return at once; only ASSET or ALL syncs change
            // this screen.
            String syncType = intent.getStringExtra(SyncObjectType.EXTRA_KEY.getName());

            if (!SyncObjectType.ASSET.getName().equalsIgnoreCase(syncType) && !SyncObjectType.ALL.getName().equalsIgnoreCase(syncType)) {
                return;
            }

            switch (intent.getAction()) {
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
                    // Returns early, so the date label is refreshed only when a sync ends.
                    showLoading();
                    return;
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT":
                    showNoAssets();
                    break;
            }

            // Reached after a completed, cancelled or timed-out sync, and refreshes the data-date
            // label.
            DateTextHelper.setDateText(dateText, LastReportFragment.this.getUserPreferenceUtil(), DateTime.now());
        }
    };


    private OnUserPreferenceChangeListener preferenceListener = key -> {
        // The data date and the current-day switch decide both what is synced and the date bounds
        // in onCreateLoader, so a change to either requests a sync and restarts the loader.
        if (key.equals(getString(R.string.preference_data_date_key)) || key.equals(getString(R.string.preference_data_use_current_day_key))) {
            syncAdapter.requestAssetSync(RequestType.INCREMENTAL_SYNC, getUserSession());
            getLoaderManager().restartLoader(0, null, this);
        }
    };

}
