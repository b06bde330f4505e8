/*
 * Shows asset events in a date window as a list that can be sorted and filtered, and keeps it
 * refreshed. Loader 0 queries the event provider. Its selection comes from the date preferences
 * and the asset-name filter, and its order from sortColumn and sortDirection, so header clicks,
 * typing and preference changes all restart it. Sync requests go through the SyncRequestManager on
 * view creation, on the refresh item, on date preference changes and on each timer tick. Local
 * sync broadcasts switch the empty text and the refresh item between loading and idle. The
 * receiver, watcher and timer run only between onResume and onPause, where the sort is saved.
 */
package com.solnonia.hvat.alerts;

import android.app.Activity;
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
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.format.TimeUtils;
import com.solnonia.hvat.asset.map.AssetMapActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.model.impl.AssetEvent;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.AssetEventTable;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.BaseListFragment;
import com.solnonia.vtlib.util.DateTextHelper;

import org.joda.time.DateTime;

/**
 * Acts as its own loader callbacks, timer callback, filter watcher and sort-header click listener,
 * so each of those events lands in a method below.
 */
public class AlertFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks, Handler.Callback, TextWatcher, View.OnClickListener {
	/**
	 * Message what=0 is the periodic sync tick, handled by handleMessage.
	 */
	private Handler handler = new Handler(this);
	private SyncRequestManager syncAdapter;
	private AlertAdapter alertAdapter;
	private AssetEventTable eventMapper;
	private TextView emptyView;
	private EditText filterText;
	private View assetArrow, dateArrow, zoneArrow, directionArrow;
	/**
	 * Null when the filter box is empty; otherwise the typed prefix matched against asset_name.
	 */
	private String assetFilter; 
	private TextView selectedDate;
	
	/**
	 * sortColumn is a column name placed directly in the ORDER BY clause; sortDirection holds
	 * "ASC" or "DESC".
	 */
	private String sortDirection, sortColumn;
	/**
	 * Set in onCreateOptionsMenu and null before then, which is why showLoading and showNoAlerts
	 * check it.
	 */
	private Menu menu;


	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String objectTypeName = intent.getStringExtra(SyncObjectType.OBJECT_TYPE_EXTRA.getTypeName());

			// Reacts only when the broadcast names the asset-event type or ALL; the match ignores
			// case, and a missing extra never matches.
			if (SyncObjectType.ASSET_EVENT.getTypeName().equalsIgnoreCase(objectTypeName) ||
					SyncObjectType.ALL.getTypeName().equalsIgnoreCase(objectTypeName)) {
				switch(intent.getAction()) {
					// A starting sync shows the loading state and returns early, so the date label
					// below is not updated.
					case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING": {
						showLoading();
						return;
					}

					// Completed, cancelled and timed-out syncs all end the loading state the same
					// way.
					case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
					case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
					case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT": {
						showNoAlerts();
						break;
					}

					default: {
						break;
					}
				}

				// Rewrites the date label, using now as the reference time.
				DateTextHelper.setDateText(selectedDate, getUserPreferenceUtil(), DateTime.now());
			}
		}
	};

	private OnUserPreferenceChangeListener preferenceListener = new OnUserPreferenceChangeListener() {
		@Override
		public void onPreferenceChanged(String key) {
			// Ignores changes delivered while detached, when getActivity would return null.
			if (isAdded()) {
				if (key.equals(getActivity().getString(R.string.preference_application_update_interval_key))) {
					// A new update interval restarts the timer so the new delay applies at once.
					scheduleRefresh();
				} else if (key.equals(getActivity().getString(R.string.preference_data_date_key)) ||
						key.equals(getActivity().getString(R.string.preference_data_use_current_day_key))) {
					// The data date and current-day mode set the query window, so a sync is
					// requested and the loader is rebuilt with the new bounds.
					syncAdapter.requestAssetEventSync(RequestType.INCREMENTAL_SYNC, getUserSession());
					getLoaderManager().restartLoader(0, null, AlertFragment.this);
				}

			}
		}
	};

	/**
	 * Create a new instance of AlertFragment
	 *
	 * @return A new instance of fragment AlertFragment.
	 */
	public static AlertFragment newInstance() {
		// The arguments bundle stays empty; sort state comes from preferences instead.
		Bundle args = new Bundle();

		AlertFragment fragment = new AlertFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fetched here because onCreateView and the callbacks below use syncAdapter, and onAttach
		// runs before them.
		syncAdapter = getAppComponent().getSyncRequestManager();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.alert_fragment, container, false);
		
		// Restores the last sort, defaulting to date descending; onPause writes these same keys
		// back.
		SharedPreferences prefs = getActivity().getSharedPreferences("com.solnonia.hvat.alerts.ALERT_PREFS", Context.MODE_PRIVATE);
		sortDirection = prefs.getString("com.solnonia.hvat.alerts.SORT_DIRECTION", "DESC");
		sortColumn = prefs.getString("com.solnonia.hvat.alerts.SORT_COLUMN", "date");
		
		emptyView = (TextView) root.findViewById(android.R.id.empty);
		filterText = (EditText) root.findViewById(R.id.alertFilterText);

		View assetHeader = root.findViewById(R.id.alert_asset);
		View dateHeader = root.findViewById(R.id.alert_date);
		View zoneHeader = root.findViewById(R.id.alert_zone);
		View directionHeader = root.findViewById(R.id.alert_direction);

		assetArrow = root.findViewById(R.id.btnAssetArrow);
		dateArrow = root.findViewById(R.id.btnDateArrow);
		zoneArrow = root.findViewById(R.id.btnZoneArrow);
		directionArrow = root.findViewById(R.id.btnDirectionArrow);
		
		assetHeader.setOnClickListener(this);
		dateHeader.setOnClickListener(this);
		zoneHeader.setOnClickListener(this);
		directionHeader.setOnClickListener(this);
		
		assetArrow.setOnClickListener(this);
		dateArrow.setOnClickListener(this);
		zoneArrow.setOnClickListener(this);
		directionArrow.setOnClickListener(this);
		
		selectedDate = (TextView) root.findViewById(R.id.tvSelectedDate); 

		// Must run after the arrow views are found and the sort fields are restored, since it
		// reads both.
		updateSortArrows();
		
		// Starts with no cursor; onLoadFinished supplies one.
		alertAdapter = new AlertAdapter(getActivity(), null);
		setListAdapter(alertAdapter);
		
		// Paired with the removal in onDestroyView, so the listener lives as long as the view.
		getUserPreferenceUtil().addChangeListener(preferenceListener);
		setHasOptionsMenu(true);
		syncAdapter.requestAssetEventSync(RequestType.INCREMENTAL_SYNC, getUserSession());
		
		eventMapper = getAppComponent().getAssetEventTable();
		
		// initLoader reuses an existing loader 0 instead of creating a new one.
		getLoaderManager().initLoader(0, null, this);
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Sets the loading state from the manager's pending flag, since broadcasts sent while
		// paused were not received.
		updateLoadingState();
		// Paired with the removal in onPause, so typing restarts the loader only while resumed.
		filterText.addTextChangedListener(this);
		
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
		intFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
		intFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
		intFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, intFilter);
		
		scheduleRefresh();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		filterText.removeTextChangedListener(this);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
		
		SharedPreferences.Editor prefsedit = getActivity().getSharedPreferences("com.solnonia.hvat.alerts.ALERT_PREFS", Context.MODE_PRIVATE).edit();
    	prefsedit.putString("com.solnonia.hvat.alerts.SORT_DIRECTION", sortDirection);
    	prefsedit.putString("com.solnonia.hvat.alerts.SORT_COLUMN", sortColumn);
    	// commit writes synchronously, so the sort is stored before onPause returns.
    	prefsedit.commit();

		// Removes every pending message, so no sync tick fires while paused.
		cancelRefresh();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		getUserPreferenceUtil().removeChangeListener(preferenceListener);
	}
	
	@Override
	public void onClick(View sender) {
		String newSort;
		// A header and its arrow button map to the same column; any other id falls back to
		// asset_name.
		if(sender.getId() == R.id.alert_asset || sender.getId() == R.id.btnAssetArrow) {
			newSort = "asset_name";
		} else if(sender.getId() == R.id.alert_date || sender.getId() == R.id.btnDateArrow) {
			newSort = "date";
		} else if(sender.getId() == R.id.alert_zone || sender.getId() == R.id.btnZoneArrow) {
			newSort = "zone_name";
		} else if(sender.getId() == R.id.alert_direction || sender.getId() == R.id.btnDirectionArrow) {
			newSort = "zone_dir";
		} else {
			newSort = "asset_name";
		}

		// Clicking the current column flips the direction, and a new column starts ascending: from
		// date DESC, date gives date ASC, while zone gives zone_name ASC.
		sortDirection = newSort.equals(sortColumn) ? toggleSortDirection(sortDirection) : "ASC";
		sortColumn = newSort;
		
		updateSortArrows();
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The tag is the holder set in bindView, carrying the event shown in this row.
		AlertAdapter.AlertViewHolder vh = (AlertAdapter.AlertViewHolder) v.getTag();
		LatLng alertLatLng = vh.getEvent().getLatLng();
		
		Intent i = new Intent(getActivity(), AssetMapActivity.class);
		// Coordinates are sent as floats, together with a true HasAlertLoc flag.
		i.putExtra("com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LAT", (float)alertLatLng.latitude)
			.putExtra("com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LNG", (float)alertLatLng.longitude)
			.putExtra("com.solnonia.HVAT.Alerts.AlertActivity.HasAlertLoc", true);
		
		startActivity(i);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Nothing is inflated here; the menu is kept so the refresh item can show progress.
		this.menu = menu;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		if(item.getItemId() == R.id.menu_refresh) {
			// Shows progress at once instead of waiting for the starting broadcast.
			showLoading();
			syncAdapter.requestAssetEventSync(RequestType.INCREMENTAL_SYNC, getUserSession());
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}

	private void scheduleRefresh() {
		// Drops any queued tick first, so ticks never pile up.
		handler.removeMessages(0);

		int refreshInt = getUserPreferenceUtil().getApplicationUpdateInterval();
		// The interval is treated as seconds, so 60 gives a 60000 ms delay.
		long refreshMillis = (refreshInt * 1000);

		handler.sendEmptyMessageDelayed(0, refreshMillis);
	}
	
	private void cancelRefresh() {
		handler.removeCallbacksAndMessages(null);
	}

	private void showLoading() {
		emptyView.setText(R.string.alert_loading_alerts);

		MenuItem refreshItem = null;
		if (menu != null) {
			refreshItem = menu.findItem(R.id.menu_refresh);
		}

		if(refreshItem != null) {
			// Replaces the refresh icon with an indeterminate progress view.
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	private void updateLoadingState() {
		if (syncAdapter.isAssetEventPending(getUserSession())) {
			showLoading();
		} else {
			showNoAlerts();
		}
	}

	private void showNoAlerts() {
		emptyView.setText(R.string.alert_no_alerts);

		MenuItem refreshItem = null;

		if (menu != null) {
			refreshItem = menu.findItem(R.id.menu_refresh);
		}

		if(refreshItem != null) {
			// Clearing the action view brings back the plain refresh icon.
			refreshItem.setActionView(null);
		}
	}
	
	private void updateSortArrows() {
		// Resets every arrow to the neutral icon, then marks only the sorted column.
		assetArrow.setBackgroundResource(R.drawable.sorting_arrow_icon);
		dateArrow.setBackgroundResource(R.drawable.sorting_arrow_icon);
		zoneArrow.setBackgroundResource(R.drawable.sorting_arrow_icon);
		directionArrow.setBackgroundResource(R.drawable.sorting_arrow_icon);
		
		int arrow;
		if(sortDirection.equals("ASC")) {
			arrow = R.drawable.sorting_arrow_asc;
		} else {
			arrow = R.drawable.sorting_arrow_desc;
		}
		
		// Any other column, including zone_dir, marks the direction arrow.
		if(sortColumn.equals("asset_name")) {
			assetArrow.setBackgroundResource(arrow);
		} else if(sortColumn.equals("date")) {
			dateArrow.setBackgroundResource(arrow);
		} else if(sortColumn.equals("zone_name")) {
			zoneArrow.setBackgroundResource(arrow);
		} else {
			directionArrow.setBackgroundResource(arrow);
		}
	}
	
	private String toggleSortDirection(String current) {
		String out;
		// Any value other than "ASC" yields "ASC".
		if(current.equals("ASC")) {
			out = "DESC";
		} else {
			out = "ASC";
		}
		
		return out;
	}
	
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty box clears the filter, so the query drops its LIKE clause.
		if(!TextUtils.isEmpty(s.toString())) {
			assetFilter = s.toString();
		} else {
			assetFilter = null;
		}
		
		// Each keystroke restarts loader 0 with the current prefix.
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Each tick requests a sync and queues the next one with the current interval, so
		// refreshing repeats until cancelRefresh.
		syncAdapter.requestAssetEventSync(RequestType.INCREMENTAL_SYNC, getUserSession());
		
		int refreshInt = getUserPreferenceUtil().getApplicationUpdateInterval();
		long refreshMillis = (refreshInt * 1000);

		handler.sendEmptyMessageDelayed(0, refreshMillis);
		
		return true;
	}
	
	/**
	 * Binds event rows to views, keeping the child views and the decoded event in a holder stored
	 * as the view's tag.
	 */
	private class AlertAdapter extends CursorAdapter {
		private LayoutInflater inflater;
		/**
		 * Index 0 is used for even cursor positions and index 1 for odd ones.
		 */
		private int[] rowColors = {R.drawable.list_view_even_row,
				R.drawable.list_view_odd_row};
		
		public AlertAdapter(Context context, Cursor c) {
			// Flag 0 turns off auto-requery and content observing; the loader delivers fresh
			// cursors instead.
			super(context, c, 0);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			AlertViewHolder viewHolder;
			
			// Recycled views already carry a holder; only new views build one.
			if(v.getTag() == null) {
				viewHolder = new AlertViewHolder(v);
				v.setTag(viewHolder);
			} else {
				viewHolder = (AlertViewHolder) v.getTag();
			}
			
			// The event is kept on the holder so that a click can read its location.
			final AssetEvent event = eventMapper.cursorToEvent(cursor);
			viewHolder.setEvent(event);
			// For example, position 3 gives 3 % 2 = 1, the odd-row drawable.
			v.setBackgroundResource(rowColors[cursor.getPosition() % 2]);
			
			viewHolder.assetName.setText(event.getAssetName());
			// The date format follows the device 12/24-hour setting.
			viewHolder.date.setText(TimeUtils.instance.formatDateYy(event.getDate(), DateFormat.is24HourFormat(getAppContext())));
			viewHolder.zoneName.setText(event.getZoneName());
			viewHolder.zoneDirection.setText(event.getZoneDir());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = inflater.inflate(R.layout.alert_list_row, parent, false);
			return view;
		}
		
		class AlertViewHolder {
			TextView assetName, date, zoneName, zoneDirection;
			AssetEvent event;
			
			public AlertViewHolder(View v) {
				assetName = (TextView) v.findViewById(R.id.alertAssetName);
				date = (TextView) v.findViewById(R.id.alertDate);
				zoneName = (TextView) v.findViewById(R.id.alertZoneName);
				zoneDirection = (TextView) v.findViewById(R.id.alertZoneDirection);				
			}
			
			public AssetEvent getEvent() {
				return event;
			}
			
			public void setEvent(AssetEvent event) {
				this.event = event;
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		CursorLoader cursorLoader = null;

		DateTime fromTime;
		DateTime toTime;

		// Current-day mode covers the seven days up to tomorrow's midnight; otherwise only the
		// chosen day. A date of the 10th gives midnight of the 10th to midnight of the 11th.
		if(getUserPreferenceUtil().getUseDataDateCurrentDay()) {
			toTime = DateTime.now().toDateMidnight().toDateTime().plusDays(1);
			fromTime = toTime.minusDays(7);
		} else {
			toTime = getUserPreferenceUtil().getDataDate().toDateMidnight().toDateTime().plusDays(1);
			fromTime = toTime.minusDays(1);
		}

		// The bounds are epoch millis written into the selection; both ends are inclusive.
		String select = fromTime.getMillis() + "<=date and date<=" + toTime.getMillis();
		
		switch(loaderId) {
			// Only loader id 0 is built; any other id returns null.
			case 0: {
				String[] args2 = null;
				
				if(assetFilter != null) {
					select += " and asset_name like ?";
					// The prefix is bound as an argument, and the trailing % makes it a
					// starts-with match: "tr" becomes "tr%".
					args2 = new String[]{assetFilter + "%"};
				}
				// COLLATE NOCASE makes text columns sort without regard to case.
				cursorLoader = new CursorLoader(getAppContext(), 
						VtContract.AssetEvent2.CONTENT_URI, 
						null, 
						select, 
						args2, 
						sortColumn + " COLLATE NOCASE " + sortDirection);				
				
				break;
			}
		}
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showCursor(loader, (Cursor) data);
	}

	public void showCursor(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor also closes the cursor it replaces.
		alertAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Detaches the adapter from the loader's cursor once that data is no longer valid.
		alertAdapter.changeCursor(null);
	}
}
