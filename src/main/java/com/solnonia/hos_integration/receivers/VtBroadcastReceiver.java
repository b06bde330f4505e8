/*
 * Receives integration broadcasts, holds a partial wake lock for the whole call, and routes each
 * intent by its action string either to a dedicated handler object or, for a few actions, handles
 * it inline. Handlers are built from dependencies taken from the application's AppComponent and
 * started with verifyAuthenticated. Any exception thrown while dispatching, including one for an
 * unrecognised action, is caught in onReceive and answered with result code 2 and the exception's
 * message. The wake lock is released on every path.
 */
package com.solnonia.hos_integration.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.solnonia.hos_integration.services.SolnoNiaConnectionService;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;

/**
 * This is the main broadcast receiver for HOS_INTEGRATION. Incoming broadcast intents are
 * dispatched internally by their action.
 */

public class VtBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = VtBroadcastReceiver.class.getSimpleName();
	/**
	 * Refreshed from the application on every onReceive before dispatching, so dispatchIntent can
	 * rely on it being set.
	 */
	private AppComponent appComponent;
	/**
	 * Held only for one onReceive call: acquired at its start and released in its finally block.
	 */
	private PowerManager.WakeLock wakeLock;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Acquired first so the device stays awake while the handler runs; the lock has no
			// timeout, which is why the release in finally matters.
			acquireWakeLock(context);
			appComponent = VtApplication.instance.getAppComponent();
			dispatchIntent(context, intent);
		} catch (Exception ex) {
			String errorMessage = ex.getLocalizedMessage();
			Log.e(TAG, errorMessage, ex);

			// Reports the failure back to the caller, echoing its REQUEST_CODE extra (-1 if
			// absent) and its action, so a caller waiting for a result still gets one.
			AbstractReceiver.sendResult(
					context,
					intent.getIntExtra("REQUEST_CODE", -1),
					intent.getAction(),
					2,
					errorMessage
			);
		} finally {
			releaseWakeLock();
		}
	}

	private void dispatchIntent(Context context, Intent intent) {
		String action = intent.getAction();

		switch (action) {
			case "com.solnonia.intent.action.HOS_ACCOUNT_SETTINGS":
				new AccountSettingsReceiver(context, intent, appComponent.getClock(), appComponent.getGson()).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_ELD_LOGIN":
				new EldLoginReceiver(context, intent, appComponent.getAppConfig(), appComponent.getNetworkUtil(), appComponent.getEventBus(), appComponent.getSyncAdapterHelper()).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_ELD_LOGOUT":
				new EldLogoutReceiver(context, intent).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_CHANGE_DRIVER_HISTORY":
				new DriverHistoryChangeReceiver(context, intent).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_CHANGE_TRAILER":
				new TrailerReceiver(context, intent, appComponent.getNetworkUtil(), appComponent.getEventBus(), appComponent.getStorage(), appComponent.getSyncAdapterHelper()).verifyAuthenticated();
				break;
			// Both shipping-manifest actions fall through to the same handler, which receives the
			// intent and so can tell them apart by its action.
			case "com.solnonia.intent.action.HOS_CHANGE_SHIPPING_MANIFEST":
			case "com.solnonia.intent.action.HOS_GET_SHIPPING_MANIFEST":
				new ShipmentReceiver(context, intent, appComponent.getNetworkUtil(), appComponent.getSyncAdapterHelper()).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_GET_CERTIFIED_LOG_PDF":
				new CertifiedLogPdfReceiver(context, intent).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_GET_DRIVERS_PROFILE":
				new DriverProfileReceiver(context, intent, appComponent.getStorage()).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_GET_EQUIPMENT_LIST":
				new GetEquipmentListReceiver(context, appComponent.getEldEventDao(), appComponent.getGson(), intent).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_GET_LOGGED_IN_USERS":
				new GetLoggedInUsersReceiver(context, appComponent.getGson(), appComponent.getFuelDao(), intent).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_PENDING_EDIT_REQUESTS":
				new PendingHistoryUpdatesReciever(context, intent, appComponent.getAppConfig(), appComponent.getTripDao(), appComponent.getGson()).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_SET_LOCKSCREEN_DISABLED":
				// Handled inline: the flag defaults to false, so an intent without the extra
				// re-enables the lock screen, and the caller gets a plain result code right away.
				boolean disableLockscreen = intent.getBooleanExtra("DISABLE_LOCKSCREEN", false);
				appComponent.getAppConfig().getForegroundSession().getPreferenceUtil().setLockScreenDisabled(disableLockscreen);
				AbstractReceiver.sendResultCode(context, intent.getIntExtra("REQUEST_CODE", -1), action);
				break;
			case "com.solnonia.intent.action.HOS_SWITCH_VEHICLE":
				new SwitchVehicleReceiver(context, appComponent.getAppConfig(), appComponent.getFormatter(), appComponent.getPreferencesStore(),
						appComponent.getNetworkUtil(), appComponent.getEventBus(), intent, appComponent.getSyncAdapterHelper()).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_SWITCH_DRIVER":
				new SwitchDriverReceiver(context, appComponent.getAppConfig(), intent).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_VBUS_CONNECTION_CHANGED":
				new VbusConnectionChangedReceiver(context, appComponent.getIntegrationPointsPublisher(), intent).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_VEHICLE_QUERY":
				new VehicleQueryReceiver(context, appComponent.getEventBus(), intent).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_VEHICLE_UPDATE":
				new VehicleUpdateReceiver(context, intent, appComponent.getEventBus(), appComponent.getSyncAdapterHelper(), appComponent.getStorage()).verifyAuthenticated();
				break;
			case "com.solnonia.intent.action.HOS_WVA_CONNECT":
				// Forwards all extras to the connection service, which reads WVA_VEHICLE_NAME and
				// REQUEST_CODE from them and sends the result itself once Wi-Fi Direct connects or
				// fails, so nothing is sent here.
				Intent broadcastIntent = new Intent(context, SolnoNiaConnectionService.class);
				broadcastIntent.setAction(action);
				broadcastIntent.putExtras(intent);
				context.startService(broadcastIntent);
				break;
			case "com.solnonia.intent.action.HOS_WVA_DISCONNECT":
				// Stopping the service runs its own teardown in onDestroy; the caller is
				// acknowledged immediately without waiting for it.
				Intent stopIntent = new Intent(context, SolnoNiaConnectionService.class);
				context.stopService(stopIntent);
				AbstractReceiver.sendResultCode(context, intent.getIntExtra("REQUEST_CODE", -1), action);
				break;
			default:
				// Caught by onReceive and turned into a result code 2 reply carrying this message.
				throw new IllegalArgumentException("Unknown Intent");
		}
	}

	@SuppressLint("WakelockTimeout")
	private void acquireWakeLock(Context context) {
		// If the power service is unavailable no lock is taken, and releaseWakeLock then does
		// nothing.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DriverHistoryChangeReceiverWakeLock");
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) wakeLock.release();
	}
}
