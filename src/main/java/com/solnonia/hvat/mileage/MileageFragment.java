/*
 * Shows the mileage screen: start and stop buttons for recording a trip, a running elapsed-time
 * readout, and a list of recent trips loaded through a CursorLoader. The current trip is read from
 * and written to a MileageDao as a Mileage, and its recording flag decides which button is enabled
 * and whether the 500 ms tick runs. Starting a trip inserts a row, starts MileageRecordingService
 * in the foreground and logs the start through it; if the binder has not yet connected, that log
 * waits for the connection. Stopping goes through a confirmation dialog, whose result returns
 * through onActivityResult. Sync broadcasts and the refresh menu item switch the status text
 * between loading and no-trips.
 */
package com.solnonia.hvat.mileage;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.format.TimeUtils;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.impl.Mileage;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.MileageDao;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DateTextHelper;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Loader callbacks feed the trip list, and Handler.Callback handles the timed messages; the
 * fragment itself implements both.
 */
@Deprecated
public class MileageFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks, Handler.Callback {

    /**
     * Period of the elapsed-time tick; 500 ms redraws the readout about twice a second.
     */
    private static final int UPDATE_DUR_INTERVAL_MS = 500;
    private MileageDao mileageStore;
    private Button startButton, stopButton;
    private TextView elapsedTimeView, startTimeView, statusView, selectedDateView;
    private TripCursorAdapter adapter;
    /**
     * Trip shown in the header; it is never null after onCreateView, since a fresh Mileage
     * replaces a missing stored one.
     */
    private Mileage currentMileage;
    /**
     * Created with the fragment as its callback, so both message kinds below arrive in
     * handleMessage on the thread that constructed the fragment.
     */
    private Handler handler = new Handler(this);
    private static final int MSG_UPDATE_DUR_TEXT = 0;
    private static final int MSG_REFRESH_TRIPS = 1;
    private SyncRequestManager syncManager;
    /**
     * Kept from onCreateOptionsMenu and null until then, so the state methods check it before
     * looking up the refresh item.
     */
    private Menu optionsMenu;
    
    /**
     * Set only while the service connection is live: null before onServiceConnected and again
     * after onServiceDisconnected.
     */
    private MileageRecordingService recordingService;
    /**
     * Marks that bindService was called, so the connection is unbound at most once; it is set even
     * if the bind never connects.
     */
    private boolean serviceBound = false;
    /** Set when a recording starts before the service connection has been delivered. */
    private boolean pendingStartLog = false;


    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public MileageFragment() {
    }

    public static MileageFragment newInstance() {
        Bundle args = new Bundle();
        MileageFragment fragment = new MileageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here, before onCreateView, which already uses it to request a sync.
        syncManager = getAppComponent().getSyncAdapterHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mileage_fragment, container, false);
        startButton = (Button) view.findViewById(R.id.mileageStartButton);
        // MULTIPLY tints the button background green; the stop button below is tinted red the same
        // way.
        startButton.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
        startButton.setOnClickListener(startClickListener);
        stopButton = (Button) view.findViewById(R.id.mileageStopButton);
        stopButton.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        stopButton.setOnClickListener(stopClickListener);
        startTimeView = (TextView) view.findViewById(R.id.mileage_recording_trip_start_time);
        elapsedTimeView = (TextView) view.findViewById(R.id.mileageElapsedTimeTv);

        ListView tripsListView = (ListView) view.findViewById(R.id.sqliteListView);
        statusView = (TextView) view.findViewById(R.id.mileage_recording_no_past_sqlite_trips);
        selectedDateView = (TextView) view.findViewById(R.id.tvSelectedDate);
        
        // Each view creation asks for an incremental mileage sync; its progress comes back through
        // syncReceiver.
        syncManager.requestMileageSync(RequestType.INCREMENTAL_SYNC, getUserSession());

        // The adapter starts with no cursor; onLoadFinished swaps in the query result.
        adapter = new TripCursorAdapter(getActivity(), null);
        tripsListView.setAdapter(adapter);

        // Loader id 0 is the only id that onCreateLoader handles.
        getLoaderManager().initLoader(0, null, MileageFragment.this);

        setHasOptionsMenu(true);

        mileageStore = getAppComponent().getNotificationDao();
        // Restores the stored trip, so a recording that was running when the view was torn down
        // shows as running again.
        currentMileage = mileageStore.loadAuthority();

        if (currentMileage == null) {
            currentMileage = new Mileage();
        }

        // Button state follows the recording flag, so only one of start and stop is enabled.
        if (currentMileage.isRecording()) {
            showRunningState();
        } else {
            showStoppedState();
        }

        updateElapsedTime();

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Binding in onStart pairs with the unbind in onStop, so the connection is held only while
        // the fragment is started.
        bindRecordingService();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ticking resumes only for a running trip, because onPause removed every handler message.
        if (currentMileage.isRecording()) {
            startUpdates();
        }

        // The refresh timer is re-armed on each resume for the same reason.
        scheduleRefresh();

        // Listens for the four sync lifecycle actions on the local broadcast bus; the receiver is
        // unregistered in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);

        // Sets the status text from whether a sync is still pending, which covers broadcasts sent
        // while the receiver was unregistered.
        refreshTripsIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopUpdates removes every handler message and shows the stopped buttons; onResume
        // restores the running state if the trip is still recording.
        stopUpdates();
        cancelScheduledUpdates();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver); 
    }

    @Override
    public void onStop() {
        super.onStop();
        if(serviceBound) {
            unbindRecordingService();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is not inflated here; the reference is only stored so the refresh item can
        // later show or drop its progress view.
        optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Shows the progress view at once, before the broadcast for the sync start
                // arrives.
                showLoadingState();
                syncManager.requestMileageSync(RequestType.INCREMENTAL_SYNC, getUserSession());
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case 0:                
                // Lists the newest trips first, and the sort string also carries a limit of 50
                // rows; any id other than 0 returns a null loader.
                loader = new CursorLoader(getActivity(), VtContract.Mileage2.CONTENT_URI, null, null, null, "start_time DESC limit 50");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks signature passes the data as Object, so it is cast to Cursor
        // here.
        updateTripList(loader, (Cursor) data);
    }

    public void updateTripList(Loader<Cursor> loader, Cursor data) {
        // changeCursor also closes the previous cursor, unlike swapCursor.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor on reset so the adapter keeps no reference to data the loader is
        // releasing.
        adapter.changeCursor(null);
    }

    private void showRunningState() {
        startButton.setEnabled(false);
        stopButton.setEnabled(true);
    }

    private void showStoppedState() {
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
    }


    /**
     * Starts a trip at once, with no confirmation, and draws the elapsed time right away instead
     * of waiting for the first tick.
     */
    private View.OnClickListener startClickListener = v -> {
        startRecording();

        updateElapsedTime();
    };

    private View.OnClickListener stopClickListener = v -> {
        // Stopping asks for confirmation first; request code 1 set on the target fragment is the
        // code onActivityResult checks before calling stopRecording.
        DialogFragment dlgCheckOut = ConfirmDialog.newInstance(getString(R.string.stop_mileage_tracking),
                getString(R.string.stop_mileage_tracking_message), null);
        dlgCheckOut.setTargetFragment(MileageFragment.this, 1);
        dlgCheckOut.show(getActivity().getFragmentManager(), "ConfirmationCheckOutDialog");
    };

    /**
     * A recording trip is measured from its start to now, a stopped one from start to stop; for
     * example, a 10:00:00 start and a 10:12:30 now give a 12 min 30 s duration before formatting.
     */
    private void updateElapsedTime() {
        Duration duration;
        if (currentMileage.isRecording()) {
            duration = new Duration(currentMileage.getStartTime(), DateTime.now());
        } else {
            duration = new Duration(currentMileage.getStartTime(), currentMileage.getStopTime());
        }

        elapsedTimeView.setText(TimeUtils.companion.formatTripTime(duration));
        // The start time follows the device's 12- or 24-hour setting.
        startTimeView.setText(TimeUtils.companion.formatDateTimeSeconds(currentMileage.getStartTime(), DateFormat.is24HourFormat(getActivity())));
    }

    private void startUpdates() {
        // Removing any queued tick first keeps a single tick chain when this runs again, for
        // example from onResume after startRecording.
        handler.removeMessages(MSG_UPDATE_DUR_TEXT);
        handler.sendEmptyMessageDelayed(MSG_UPDATE_DUR_TEXT, UPDATE_DUR_INTERVAL_MS);
        showRunningState();
    }

    private void stopUpdates() {
        // Passing null removes every callback and message on the handler, so the trip refresh
        // timer stops as well.
        handler.removeCallbacksAndMessages(null);
        showStoppedState();
    }

    private void scheduleRefresh() {
        handler.removeMessages(MSG_REFRESH_TRIPS);
        // The delay in milliseconds is getMaxDriveMinutes() times 1000; for example, 30 gives
        // 30000 ms.
        long refreshDelay = getUserPreferences().getMaxDriveMinutes() * 1000;
        handler.sendEmptyMessageDelayed(MSG_REFRESH_TRIPS, refreshDelay);
    }

    private void cancelScheduledUpdates() {
        // Clears every handler message, as stopUpdates does, but leaves the buttons alone.
        handler.removeCallbacksAndMessages(null);
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast for another object type, or one without the extra, fails both checks
            // below and is ignored.
            String syncObjectType = intent.getStringExtra(SyncObjectType.companion.getExtraKey());

            if(SyncObjectType.MILEAGE.getValue().equalsIgnoreCase(syncObjectType)
                    || SyncObjectType.ALL.getValue().equalsIgnoreCase(syncObjectType)) {

                switch (intent.getAction()) {
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
                        // Returns before the date label update, which runs only once a sync has
                        // ended.
                        showLoadingState();
                        return;
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT":
                        // Completion, cancellation and timeout all end the same way: the progress
                        // view is removed and the status text is reset.
                        showNoTripsState();
                        break;
                }
                
                // The date label is set to today after each sync that ends.
                DateTextHelper.setDateText(selectedDateView, getUserPreferences(), DateTime.now());
            }
        }
    };

    private void refreshTripsIfNeeded() {
        if (syncManager.isAllPending(getUserSession())) {
            showLoadingState();
        } else {
            showNoTripsState();
        }
    }

    private void showLoadingState() {
        statusView.setText(R.string.mileage_loading_trips);

        MenuItem refreshItem = optionsMenu != null ? optionsMenu.findItem(R.id.menu_refresh) : null;

        if (refreshItem != null) {
            // Swapping in an indeterminate progress layout shows a spinner in place of the refresh
            // icon until showNoTripsState clears it.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    private void showNoTripsState() {
        // This text stays visible only until a list row is bound, because bindView hides the
        // status view.
        statusView.setText(R.string.mileage_no_trips);

        MenuItem refreshItem = optionsMenu != null ? optionsMenu.findItem(R.id.menu_refresh) : null;

        if (refreshItem != null) {
            // A null action view brings back the item's normal icon.
            refreshItem.setActionView(null);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_DUR_TEXT:
                // Each tick redraws the readout and posts the next tick, so ticking continues
                // until the handler's messages are removed.
                updateElapsedTime();
                handler.sendEmptyMessageDelayed(MSG_UPDATE_DUR_TEXT, UPDATE_DUR_INTERVAL_MS);
                break;
            case MSG_REFRESH_TRIPS:
                // The refresh message only posts itself again with the same delay, which keeps the
                // timer armed.
                long refreshDelay = getUserPreferences().getMaxDriveMinutes() * 1000;
                handler.sendEmptyMessageDelayed(MSG_REFRESH_TRIPS, refreshDelay);
                break;
            default:
                // Returning false lets Handler fall back to its own handleMessage for unknown
                // codes.
                return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Only a confirmed dialog stops the trip; any other result leaves recording
                // running.
                if (resultCode == Activity.RESULT_OK) {
                    stopRecording();
                    updateElapsedTime();
                }
                break;
        }
    }

    /**
     * Creates a new trip rather than reusing the old one, saves it before any service work, and
     * starts the foreground service so recording can outlive this screen.
     */
    private void startRecording() {   
        DateTime now = DateTime.now();
        currentMileage = new Mileage();
        currentMileage.setRecording(true);
        currentMileage.setStartTime(now);
        // The tag is the start time in epoch milliseconds as text, so a start at 1000000 ms gives
        // the tag "1000000"; the service logs the same tag with both the start and the stop facts.
        currentMileage.setTag(String.valueOf(now.getMillis()));
        mileageStore.insert(currentMileage);
        startUpdates();

        final Intent serviceIntent = new Intent(getActivity(), MileageRecordingService.class);
        // startForegroundService requires the service to call startForeground soon after starting,
        // and MileageRecordingService does that in onCreate.
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
        // If the binder has not connected yet, the start log is deferred, and onServiceConnected
        // writes it.
        if (recordingService != null) {
            recordingService.logRecordingStart(currentMileage);
        } else {
            pendingStartLog = true;
        }
        // Requests a connection so that a deferred start log can be delivered; serviceBound is set
        // whether or not the bind connects.
        bindRecordingService();
    }

    /**
     * Order matters here: the stop time is set and saved before logRecordingStop reads it, and the
     * service is stopped only after the log call, which needs recordingService to be connected.
     */
    private void stopRecording() {
        currentMileage.setRecording(false);
        currentMileage.setStopTime(DateTime.now());
        mileageStore.update(currentMileage);
        recordingService.logRecordingStop(currentMileage);
        getActivity().stopService(new Intent(getActivity(), MileageRecordingService.class));
        // stopUpdates also removes the refresh message and enables the start button again.
        stopUpdates();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                IBinder service) {
                // LocalBinder returns the service object itself, so calls on it are ordinary
                // in-process method calls.
                recordingService = ((MileageRecordingService.LocalBinder)service).getService();
                // The flag is cleared before logging, so a later connection does not log the same
                // start a second time.
                if (pendingStartLog) {
                    pendingStartLog = false;
                    recordingService.logRecordingStart(currentMileage);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Called when the service's process is lost, not on a normal unbind;
                // recordingService then stays null until the next connection.
                recordingService = null;
            }
    };

    void bindRecordingService() {
        // BIND_AUTO_CREATE creates the service if it is not running, so binding alone can bring it
        // up.
        getActivity().bindService(new Intent(getActivity(), 
            MileageRecordingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    void unbindRecordingService() {
        // The guard makes a repeated unbind do nothing; unbindService would otherwise throw
        // IllegalArgumentException for a connection that is not registered.
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Builds one row per trip from the loader's cursor, turning each row into a Mileage through
     * mileageStore.
     */
    private class TripCursorAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        public TripCursorAdapter(Context context, Cursor c) {
            super(context, c, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            // Read on every bind, so rows follow a change to the 24-hour setting.
            boolean is24hour = DateFormat.is24HourFormat(context);

            // Binding any row hides the status text, so the loading or no-trips message disappears
            // as soon as the list holds a trip.
            statusView.setVisibility(View.GONE);

            TripRowHolder holder;
            // The holder is cached in the view's tag, so the findViewById lookups run only once
            // for each recycled row.
            if (v.getTag() == null) {
                holder = new TripRowHolder(v);
                v.setTag(holder);
            } else {
                holder = (TripRowHolder) v.getTag();
            }
            Mileage mileage = mileageStore.mileageFromCursor(cursor);
            holder.startTimeView.setText(TimeUtils.companion.formatDateYy(mileage.getStartTime(), is24hour));

            boolean setStopTime = false;
            DateTime stopTime = mileage.getStopTime();

            // A missing or zero stop time shows dashes; only a non-zero epoch value is formatted.
            if (stopTime != null) {
                if (stopTime.getMillis() != 0) {
                    setStopTime = true;
                } else {
                    setStopTime = false;
                }
            }

            if (setStopTime) {
                holder.stopTimeView.setText(TimeUtils.companion.formatDateYy(mileage.getStopTime(), is24hour));
            } else {
                holder.stopTimeView.setText("--------");
            }
            // A trip that is still recording has no final duration, so it shows dashes.
            if (mileage.isRecording()) {
                holder.elapsedView.setText("--------");
            } else {
                Duration duration = new Duration(mileage.getStartTime(), mileage.getStopTime());
                holder.elapsedView.setText(TimeUtils.companion.formatTripTime(duration));
            }

            // Negative meters show dashes; otherwise meters are divided by 1609.34 per mile, so
            // 16093.4 m gives "10.0 mi", and Locale.US keeps a dot as the decimal separator.
            if (mileage.getMeters() < 0) {
                holder.mileageView.setText("--------");
            } else {
                // distance is stored in meters
                holder.mileageView.setText(String.format(Locale.US, "%.1f mi", mileage.getMeters() / 1609.34));
            }
        }

        /**
         * Holds the four text views of a row so they are looked up only once.
         */
        class TripRowHolder {
            TextView startTimeView;
            TextView stopTimeView;
            TextView elapsedView;
            TextView mileageView;

            public TripRowHolder(View v) {
                startTimeView = (TextView) v.findViewById(R.id.startTime);
                stopTimeView = (TextView) v.findViewById(R.id.stopTime);
                elapsedView = (TextView) v.findViewById(R.id.elapsedTime);
                mileageView = (TextView) v.findViewById(R.id.mileage);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Only inflates the row; bindView fills it in.
            return inflater.inflate(R.layout.mileage_list_row, parent, false);
        }
    }
}
