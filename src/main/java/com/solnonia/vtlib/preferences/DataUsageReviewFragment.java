/*
 * Lets the user choose a start and end date and time, lists the request metrics recorded for the
 * current user within that range, and opens the CSV export for the same range. The range lives in
 * startDateTime and endDateTime. The date and time pickers are given this fragment as their
 * target, and it implements the listener interfaces for their results. The editingStart flags
 * record which bound the open picker changes. Every change restarts loader 0, whose CursorLoader
 * queries the content provider and feeds DataUsageAdapter. The adapter rebuilds each row into a
 * metric through the DAO. onPause copies the range back into the arguments so a recreated view
 * restores it.
 */
package com.solnonia.vtlib.preferences;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solnonia.drivertraq.dialogs.TimePickerFragment;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.DatePickerFragment;
import com.solnonia.vtlib.model.IRequestDataMetric;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricDao;
import com.solnonia.vtlib.util.BaseFragment;

import org.joda.time.DateTime;

public class DataUsageReviewFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener, LoaderManager.LoaderCallbacks<Cursor>, TimePickerDialog.OnTimeSetListener {

    private TextView startDateView;
    private TextView endDateView;
    private TextView startTimeView;
    private TextView endTimeView;

    /**
     * Set by the click handlers just before a picker opens. There is one flag per picker kind, so
     * a date edit and a time edit are tracked separately.
     */
    private boolean editingStartDate;
    private boolean editingStartTime;

    private DateTime startDateTime;
    private DateTime endDateTime;
    private CursorAdapter adapter;

    private RequestDataMetricDao usageStore;

    // The initial range covers the whole current day.
    public static DataUsageReviewFragment newInstance(){
        // For example, when created at 14:05, the range runs from 00:00:00.000 to 23:59:59.999 of
        // today in the default zone.
        DateTime now = DateTime.now();

        Bundle args = new Bundle();
        args.putLong("startTime", now.withTime(0,0,0,0).getMillis());
        args.putLong("endTime", now.withTime(23, 59, 59, 999).getMillis());

        DataUsageReviewFragment fragment = new DataUsageReviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        usageStore = getAppComponent().getRequestDataMetricDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        DateTime now = DateTime.now();
        // Read on every view creation. After onPause these keys hold the last range the user
        // chose, and today's full range is only a fallback for a missing key.
        startDateTime = new DateTime(getArguments().getLong("startTime", now.withTime(0,0,0,0).getMillis()));
        endDateTime = new DateTime(getArguments().getLong("endTime", now.withTime(23, 59, 59, 999).getMillis()));

        View v = inflater.inflate(R.layout.fragment_data_usage_review, container, false);

        Button exportButton = (Button) v.findViewById(R.id.bt_export);
        // The export dialog receives the bounds as they are at the moment of the click.
        exportButton.setOnClickListener((view)-> CsvExportDialogFragment.newInstance(startDateTime, endDateTime).show(getFragmentManager(), null));

        startDateView = (TextView) v.findViewById(R.id.tv_start_date);
        startDateView.setText(startDateTime.toString("EEE, MMM dd, yyyy"));
        startDateView.setOnClickListener((View view) -> {
            editingStartDate = true;
            DialogFragment dateFragment = DatePickerFragment.newInstance(startDateTime.getMillis());
            // The picker is given this fragment as its target.
            dateFragment.setTargetFragment(DataUsageReviewFragment.this, -1);
            dateFragment.show(getFragmentManager(), null);
        });

        endDateView = (TextView) v.findViewById(R.id.tv_end_date);
        endDateView.setText(endDateTime.toString("EEE, MMM dd, yyyy"));
        endDateView.setOnClickListener((view) -> {
            editingStartDate = false;
            DialogFragment dateFragment = DatePickerFragment.newInstance(endDateTime.getMillis());
            dateFragment.setTargetFragment(DataUsageReviewFragment.this, -1);
            dateFragment.show(getFragmentManager(), null);
        });

        startTimeView = (TextView) v.findViewById(R.id.tv_start_time);
        startTimeView.setText(startDateTime.toString("h:mm a"));
        startTimeView.setOnClickListener((view) -> {
            editingStartTime = true;
            DialogFragment timeFragment = TimePickerFragment.newInstance(null, startDateTime.getHourOfDay(), startDateTime.getMinuteOfHour());
            timeFragment.setTargetFragment(DataUsageReviewFragment.this, -1);
            timeFragment.show(getFragmentManager(), null);
        });

        endTimeView = (TextView) v.findViewById(R.id.tv_end_time);
        endTimeView.setText(endDateTime.toString("h:mm a"));
        endTimeView.setOnClickListener((view) -> {
            editingStartTime = false;
            DialogFragment timeFragment = TimePickerFragment.newInstance(null, endDateTime.getHourOfDay(), endDateTime.getMinuteOfHour());
            timeFragment.setTargetFragment(DataUsageReviewFragment.this, -1);
            timeFragment.show(getFragmentManager(), null);
        });

        ListView list = (ListView) v.findViewById(R.id.lv_data_usage);
        adapter = new DataUsageAdapter(getActivity(), null, usageStore);
        list.setAdapter(adapter);

        // Loader id 0 is the only id onCreateLoader handles. initLoader reuses an existing loader
        // with that id, so recreating the view keeps the last result instead of querying again.
        getLoaderManager().initLoader(0, null, this);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writing into the arguments bundle lets onCreateView restore the chosen range, because
        // arguments are saved with the fragment's state.
        getArguments().putLong("startTime", startDateTime.getMillis());
        getArguments().putLong("endTime", endDateTime.getMillis());
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
        if(editingStartDate){
            // DatePicker months are zero-based and Joda months are one-based, so the picker's 0
            // for January becomes 1. The time of day is kept.
            startDateTime = startDateTime.withDate(year, monthOfYear + 1, dayOfMonth);
            startDateView.setText(startDateTime.toString("EEE, MMM dd, yyyy"));
        }else{
            endDateTime = endDateTime.withDate(year, monthOfYear + 1, dayOfMonth);
            endDateView.setText(endDateTime.toString("EEE, MMM dd, yyyy"));
        }

        // Restarting drops the old loader so that a new query runs with the updated bounds.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if(editingStartTime){
            // Seconds and milliseconds are zeroed. An end time picked as 17:30 becomes
            // 17:30:00.000, so requests ending later in that minute fall outside the range.
            startDateTime = startDateTime.withTime(hourOfDay, minute, 0, 0);
            startTimeView.setText(startDateTime.toString("h:mm a"));
        }else{
            endDateTime = endDateTime.withTime(hourOfDay, minute, 0, 0);
            endTimeView.setText(endDateTime.toString("h:mm a"));
        }

        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if(id == 0){
            // Both bounds are passed as epoch-millisecond strings, for example 1700000000000, to
            // be used as the selection arguments.
            String from = Long.toString(startDateTime.getMillis());
            String to = Long.toString(endDateTime.getMillis());
            String user = getUserName();

            // A metric matches only if it starts at or after the start bound, ends at or before
            // the end bound, and belongs to the current user. A request that spans either bound is
            // left out.
            String selection = String.format("%s >= ? AND %s <= ? AND %s = ?", "start_timestamp", "end_timestamp", "user");
            String[] selectionArgs = new String[] { from, to, user };

            loader = new CursorLoader(getActivity(), VtContract.RequestDataMetric2.CONTENT_URI, null, selection, selectionArgs, null);
        }

        // Null for any id other than 0.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        applyCursor(loader, data);
    }

    public void applyCursor(Loader<Cursor> loader, Cursor data){
        // changeCursor also closes the previous cursor.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Detaches the cursor the loader is releasing so the adapter stops reading from it.
        adapter.changeCursor(null);
    }

    /**
     * Inflates one list_row_data_usage view per row and fills it from a metric that the DAO
     * rebuilds from the cursor's current position.
     */
    public static class DataUsageAdapter extends CursorAdapter {

        private final LayoutInflater inflater;
        private final RequestDataMetricDao usageStore;

        DataUsageAdapter(Context context, Cursor c, RequestDataMetricDao usageStore){
            // Passing false turns off auto-requery. Fresh data comes from the loader instead.
            super(context, c, false);

            inflater = LayoutInflater.from(context);
            this.usageStore = usageStore;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.list_row_data_usage, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            DataUsageRowHolder row;
            if(view.getTag() == null){
                row = new DataUsageRowHolder(view);
            }else{
                row = (DataUsageRowHolder)view.getTag();
            }

            IRequestDataMetric metric = usageStore.metricFromCursor(cursor);
            // Times are shown with a 12-hour clock and no zone conversion, unlike the UTC form
            // used in the CSV.
            row.startText.setText(metric.getStartedAt().toString("MM-dd-yyyy hh:mm:ss a"));
            row.endText.setText(metric.getEndedAt().toString("MM-dd-yyyy hh:mm:ss a"));
            row.requestLengthText.setText(String.valueOf(metric.getErrorCount()));
            // Shows two byte counts joined by a slash, for example 512 / 2048.
            String responseLengthStr = String.format("%s / %s", metric.getBytesSent(), metric.getBytesReceived());
            row.responseLengthText.setText(responseLengthStr);
            row.urlText.setText(metric.getRequestMethod());
        }

        private static class DataUsageRowHolder{

            private TextView startText;
            private TextView endText;
            private TextView requestLengthText;
            private TextView responseLengthText;
            private TextView urlText;

            public DataUsageRowHolder(View row){
                startText = (TextView)row.findViewById(R.id.tv_start_time);
                endText = (TextView) row.findViewById(R.id.tv_end_time);
                requestLengthText = (TextView) row.findViewById(R.id.tv_request_length);
                responseLengthText = (TextView) row.findViewById(R.id.tv_response_length);
                urlText = (TextView) row.findViewById(R.id.tv_url);
            }
        }
    }

}
