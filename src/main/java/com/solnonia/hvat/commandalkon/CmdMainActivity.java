/*
 * Runs the driver's main delivery screen: it shows the current work order's job-site address,
 * enables the water-added and left-over-concrete buttons according to the stored
 * CommandAlkonState, and pops up incoming messages as dialogs whose confirmation sends an
 * acknowledgement. Updates come in through three channels that all end in updateViews.
 * Shared-preference changes are listened to for the activity's whole life. Local broadcasts for
 * messages and finished syncs, and a content observer on work orders, are active only while
 * resumed. On resume the work order comes from the check-in manager, or else from the first
 * completed order found for the user.
 */
package com.solnonia.hvat.commandalkon;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnonia.hvat.commandalkon.dialogs.CustomMessageDialog;
import com.solnonia.hvat.commandalkon.dialogs.LeftOverConcreteDialog;
import com.solnonia.hvat.commandalkon.dialogs.WaterAddedDialog;
import com.solnonia.hvat.commandalkon.preferences.CommandAlkonPreferences;
import com.solnonia.hvat.commandalkon.state.CommandAlkonState;
import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.VtActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class CmdMainActivity extends VtActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		View.OnClickListener, ActionDialog.ActionListener {

	private CommandAlkonPreferences stateStore;

	private SharedPreferences preferences;

	/**
	 * Starts as OSV until updateViews or a preference change reads the stored state;
	 * loadCurrentWorkOrder calls resolve on whatever value this holds at that moment.
	 */
	private CommandAlkonState state = CommandAlkonState.OSV;
	private WorkOrder workOrder;

	private Button waterAddedButton;
	private Button leftOverConcreteButton;
	private Button debugButton;
	private TextView addressText;

	private Menu menu;
	private SyncRequestManager syncManager;
	private WorkOrderProvider workOrderDao;
	private WorkOrderCheckInManager workOrderRepository;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmd_main_activity);

		addressText = (TextView) findViewById(R.id.addressTv);
		((Button) findViewById(R.id.customMessageBtn)).setOnClickListener(this);
		waterAddedButton = (Button) findViewById(R.id.waterAddedBtn);
		waterAddedButton.setOnClickListener(this);
		leftOverConcreteButton = (Button) findViewById(R.id.leftOverConcreteBtn);
		leftOverConcreteButton.setOnClickListener(this);

		// Configure debug button
		debugButton = (Button) findViewById(R.id.debugCmdAlkonStateChangeBtn);
		debugButton.setOnClickListener(this);
		// onSharedPreferenceChanged keeps this visibility in step when the debug preference
		// changes later.
		debugButton.setVisibility(getUserPrefs().getDebugCommandAlkon() ? View.VISIBLE : View.GONE);

		workOrderDao = getAppComponent().getWorkOrderProvider();
		workOrderRepository = getAppComponent().getWorkOrderCheckInManager();
		stateStore = CommandAlkonPreferences.getInstance(getApplicationContext());
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		syncManager = getAppComponent().getSyncRequestManager();
		// An incremental sync is requested on every creation; syncReceiver refreshes the screen
		// when a work-order sync completes.
		syncManager.requestWorkOrderSync(RequestType.INCREMENTAL_SYNC, getUserSession());

		// The state store carries the current-state key and the default preferences carry the
		// debug key, so both are watched. They are removed only in onDestroy, so state changes
		// still update the fields while the activity is paused.
		stateStore.getPreferences().registerOnSharedPreferenceChangeListener(this);
		preferences.registerOnSharedPreferenceChangeListener(this);

		// The launching intent may carry a message to show at once.
		showMessageDialog(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered only while resumed. Broadcasts sent while paused are missed, and
		// updateViews below refreshes the screen instead.
		IntentFilter messageIntentFilter = new IntentFilter("com.solnonia.hvat.gcm.LOCAL_CGM_MESSAGE_BROADCAST");
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageIntentFilter);

		IntentFilter syncIntentFilter = new IntentFilter("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, syncIntentFilter);

		// The check-in manager's work order is used first; the completed-order lookup runs only
		// when it returns null.
		workOrder = workOrderRepository.getWorkOrderForUser(getUserPrefs());
		if (workOrder == null) {
			loadCurrentWorkOrder();
		}

		// With notifyForDescendants false, only notifications for this exact work-order URI reach
		// the observer.
		getContentResolver().registerContentObserver(VtContract.Workorder.CONTENT_URI, false, workOrderObserver);

		updateViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		getContentResolver().unregisterContentObserver(workOrderObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stateStore.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showMessageDialog(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so the refresh item can later be swapped for a spinner; it stays null until the
		// menu exists, which both progress helpers check.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.menu_refresh) {
			// The spinner appears at once; updateViews removes it once the sync is no longer
			// pending.
			syncManager.requestWorkOrderSync(RequestType.INCREMENTAL_SYNC, getUserSession());
			showSyncProgress();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private void showSyncProgress() {
		MenuItem refreshMenuItem = null;
		if (menu != null) {
			refreshMenuItem = menu.findItem(R.id.menu_refresh);
		}
		if (refreshMenuItem != null) {
			// Replaces the refresh icon with an indeterminate progress view; setting the action
			// view to null restores the icon.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	private void hideSyncProgress() {
		MenuItem refreshMenuItem = null;
		if (menu != null) {
			refreshMenuItem = menu.findItem(R.id.menu_refresh);
		}
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
	}

	private void updateViews() {
		// syncadapter is in progress, add.
		// syncadapter is not working, remove if present.
		if (syncManager.isWorkOrderPending(getUserSession())) {
			showSyncProgress();
		} else {
			hideSyncProgress();
		}

		state = stateStore.getCurrentState();

		if (workOrder != null) {

			JobSite jobSite = (JobSite) getAppComponent().getJobSiteProvider().getById(workOrder.getJobSiteId());
			String fullAddress = jobSite.getFullAddress();

			if (TextUtils.isEmpty(fullAddress)) {
				// Falls back to coordinates, so an empty address at latitude 45.5 and longitude
				// -73.6 shows "(45.5, -73.6)".
				fullAddress = "(" + jobSite.getLatitude() + ", " + jobSite.getLongitude() + ")";
			}
			addressText.setText(fullAddress);
		} else {
			addressText.setText("");
		}

		// ISV and DLI disable both buttons; AJB, TJB and LDS enable only water added; IYD, POU,
		// WSH, TPL and OSV enable only left-over concrete; any other state leaves the buttons as
		// they were.
		switch (state) {
		case ISV:
		case DLI:
			waterAddedButton.setEnabled(false);
			leftOverConcreteButton.setEnabled(false);
			break;
		case AJB:
		case TJB:
		case LDS:
			waterAddedButton.setEnabled(true);
			leftOverConcreteButton.setEnabled(false);
			break;
		case IYD:
		case POU:
		case WSH:
		case TPL:
		case OSV:
			waterAddedButton.setEnabled(false);
			leftOverConcreteButton.setEnabled(true);
			break;
		default:
			break;
		}
	}

	private void loadCurrentWorkOrder() {
		// Does nothing while a work order is held, so callers must clear it first to load another.
		if (workOrder == null) {
			// Getting the current work order
			List<WorkOrder> possibleCompletedWorkOrderList = workOrderDao.findCompletedByUser(getUserPrefs().getRefreshMillis());
			if (!possibleCompletedWorkOrderList.isEmpty()) {
				// Only the first completed order in the returned list is used.
				workOrder = possibleCompletedWorkOrderList.get(0);
				setActualStartTimeIfUnset();
				state.resolve(getUserSession());
			}
		}
	}

	private void setActualStartTimeIfUnset() {
		// A start time of 0 millis means unset: it is replaced with the current time and written
		// back through update2, so the time is stamped only once.
		if (workOrder.getActualStartTime().getMillis() == 0L) {
			// Setting the actual start time
			workOrder.setActualStartTime(DateTime.now());
			workOrderDao.update2(workOrder);
		}
	}

	private void showMessageDialog(final Intent intent) {

		// A message is shown only if it has text and its intent is not marked handled; sendAck
		// sets the flag on the activity intent, and messageReceiver resets it to false for each
		// new message.
		if (intent.getStringExtra("msgText") != null && !intent.getBooleanExtra("messageHandled", false)) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				extras = new Bundle();
			}

			// Get message dialog if present
			Fragment fragmentByTag = getFragmentManager().findFragmentByTag("messageDialogTag");
			// Only one message dialog is shown at a time; a message that arrives while one is open
			// gets no dialog of its own.
			if (fragmentByTag == null) {

				String message = extras.getString("msgText", "");
				DialogFragment messageDialog = ActionDialog.newInstance(
						getString(R.string.new_message), message,
						getString(R.string.ok), new Bundle(extras));
				messageDialog.show(getFragmentManager(), "messageDialogTag");
			}

		}

	}

	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String type = intent.getStringExtra(SyncObjectType.extraKey.getValue());
			// Only work-order sync completions refresh the screen; the type extra is matched
			// without regard to case.
			if (SyncObjectType.WORK_ORDER.getValue().equalsIgnoreCase(type)) {
				updateViews();
			}
		}
	};

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The message is copied onto the activity's intent and marked unhandled, then shown
			// from the broadcast intent itself.
			getIntent().putExtras(intent.getExtras());
			getIntent().putExtra("messageHandled", false);
			showMessageDialog(intent);
		}
	};

	private ContentObserver workOrderObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			// The two-argument overload never reads the URI, so both callbacks do the same work.
			this.onChange(selfChange, VtContract.User2.CONTENT_URI);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// data has changed
			if (workOrder == null) {
				// With no work order held, a change may bring a new one; otherwise the held one is
				// dropped only if its row has been deleted.
				loadCurrentWorkOrder();
			} else {
				// Check if data was deleted
				WorkOrder workOrderTmp = workOrderDao.getById(workOrder.getId());
				if (workOrderTmp == null) {
					workOrder = null;
				}
			}
			updateViews();
		}
	};

	@Override
	public void onConfirmed(DialogFragment dialog) {

		// Get message id if present
		Bundle arguments = dialog.getArguments();
		Bundle args = arguments.getBundle("ARG_EXTRAS");

		// msgId may be absent; sendAck then sends an empty string.
		String driverAck = args.getString("msgId");

		// Clear notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the message notification posted under tag "cmdMsg" with id 1.
		notificationManager.cancel("cmdMsg", 1);

		sendAck(driverAck);
	}

	@Override
	public void onDismissed(DialogFragment dialog) {

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.customMessageBtn) {
			CustomMessageDialog.newInstance().show(getFragmentManager(), null);
		} else if (v.getId() == R.id.leftOverConcreteBtn) {
			LeftOverConcreteDialog.newInstance().show(getFragmentManager(), null);
		} else if (v.getId() == R.id.waterAddedBtn) {
			WaterAddedDialog.newInstance().show(getFragmentManager(), null);
		} else if (v.getId() == R.id.debugCmdAlkonStateChangeBtn) {
			// SINGLE_TOP reuses the test activity if it is already on top rather than stacking a
			// second copy.
			Intent intent = new Intent(this, CmdStateTestActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	private MessageManager getMessageSender() {
		return getAppComponent().getMessageManager();
	}

	private void sendAck(String driverAck) {
		// Marks the activity's intent as handled so the same message is not shown again from it.
		getIntent().putExtra("messageHandled", true);
		Map<String, String> messageTravelMap = new HashMap<String, String>();
		messageTravelMap.put("driverAck", driverAck != null ? driverAck : "");
		// The status is read fresh from the store and sent by name, for example "LDS".
		messageTravelMap.put("cfStatus", stateStore.getCurrentState().name());
		getMessageSender().send(getUserSession(), messageTravelMap);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (getString(R.string.key_prefs_current_commandalkon_state).equals(key)) {
			state = stateStore.getCurrentState();

			// On IYD the held work order is dropped if its stored copy is completed or gone,
			// because loadCurrentWorkOrder only loads when none is held.
			if (state == CommandAlkonState.IYD) {
				if (shouldResetWorkOrder()) {
					workOrder = null;
				}

				loadCurrentWorkOrder();
			}
			updateViews();
		} else if (getString(R.string.preference_debug_command_alkon_key).equals(key)) {
			debugButton.setVisibility(getUserPrefs().getDebugCommandAlkon() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True when the stored copy of the held work order is completed or missing. False when none is held.
	 */
	private boolean shouldResetWorkOrder() {
		boolean reset = false;

		if (workOrder != null) {
			WorkOrder tmpWorkOrder = workOrderDao.getById(workOrder.getId());
			reset = tmpWorkOrder == null || tmpWorkOrder.isCompleted();
		}
		return reset;
	}
}
