/*
 * Keeps a Wi-Fi Direct link to a named vehicle open. onStartCommand checks Wi-Fi, an authenticated
 * background session and the vehicle name, then builds a WifiDirectController for the matching
 * Vehicle asset and listens to it. Controller callbacks drive the rest: onConnected broadcasts the
 * device IP and admin password back to the requester, while onFailure and failed start checks
 * report a numeric result code and stop the service. An ongoing notification with a fixed ID
 * mirrors the connection status and plays a connect or disconnect sound unless the driver is in
 * sleeper mode.
 */
package com.solnonia.hos_integration.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.hos_integration.receivers.AbstractReceiver;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.services.service_vbus.VbusServiceDebugActivity;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.vbus.utils.wifidirect.WifiDirectController;
import com.solnonia.vtlib.vbus.utils.wifidirect.WifiDirectListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.joda.time.DateTime;

public class SolnoNiaConnectionService extends Service implements WifiDirectListener {

	/**
	 * Fixed ID, so each status update replaces the same notification and cancelStatusNotification
	 * removes it.
	 */
	private static final int SOLNONIA_CONNECTION_SERVICE_NOTIFICATION_ID = 93;
	private static String TAG = SolnoNiaConnectionService.class.getSimpleName();

	/**
	 * Set at the start of each onStartCommand; onConnected and failAndStop read its REQUEST_CODE
	 * and action, so they depend on a start command having arrived first.
	 */
	private Intent intentFromOnStart;
	private SessionManager appState;
	private AssetRepository equipmentUtil;
	private DeviceSessionHelper appUtils;
	private WifiDirectController wifiP2p;
	private IAsset selectedVehicle;
	private MediaPlayer mediaPlayer;
	/**
	 * Set by onConnected; onDestroy uses it to decide whether to announce the disconnection.
	 */
	private boolean isDeviceConnected;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AppComponent appComponent = VtApplication.instance.getAppComponent();
		appUtils = appComponent.getDateUtil();
		appState = appComponent.getAppConfig();
		equipmentUtil = appComponent.getEventBus();
		mediaPlayer = new MediaPlayer();

		String status = "Not Connected";
		// Posts the initial status silently, since a null sound Uri skips playback.
		showStatusNotification(status, null, R.drawable.ic_vbus_disconnected_white_36dp);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		intentFromOnStart = intent;

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean isWifiEnabled = wifiManager.isWifiEnabled();
		// Each precondition failure reports its code to the caller and stops the service; for
		// example, Wi-Fi off gives code 73 and START_NOT_STICKY, so the system does not restart
		// the service.
		if (!isWifiEnabled) return failAndStop(73, "Wifi direct disabled");

		if (appState.getBackgroundSession() == null) return failAndStop(1, "No Authenticated User");

		String vehicleName = intent.getStringExtra("WVA_VEHICLE_NAME");
		if (vehicleName == null) return failAndStop(72, "Vehicle name is null");

		selectedVehicle = equipmentUtil.getAssetByNameAndType(vehicleName, AssetType.Vehicle);
		if (selectedVehicle == null) return failAndStop(72, "Unknown vehicle name");

		// A repeated start disposes the previous controller before building one for the newly
		// selected vehicle.
		if (wifiP2p != null) wifiP2p.dispose();
		wifiP2p = new WifiDirectController(this, selectedVehicle);
		wifiP2p.addListener(this);

		// If the process is killed, the system restarts the service and redelivers this intent,
		// repeating the connection attempt.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mediaPlayer.release();

		// The disconnected notification and its sound are issued before cancelStatusNotification
		// below removes the notification.
		if (isDeviceConnected) {
			String status = "Disconnected";
			showDisconnectedStatus(status);
			isDeviceConnected = false;
		}
		cancelStatusNotification();
		if (wifiP2p != null) {
			// The listener is removed before disposal, so this destroyed service is no longer
			// registered for controller callbacks.
			wifiP2p.removeListener(this);
			wifiP2p.dispose();
		}
	}

	@Override
	public void onConnected(InetAddress ip) {
		isDeviceConnected = true;

		String status = "Connected";
		showConnectedStatus(status);

		// The reply action is the request action plus _RESULT, i.e. HOS_WVA_CONNECT_RESULT,
		// carrying the original REQUEST_CODE (-1 if absent) and RESULT_OK.
		Intent intent = new Intent("com.solnonia.intent.action.HOS_WVA_CONNECT" + "_RESULT");
		intent.putExtra("REQUEST_CODE", intentFromOnStart.getIntExtra("REQUEST_CODE", -1));
		intent.putExtra("RESULT_CODE", Activity.RESULT_OK);
		intent.putExtra("WVA_IP", ip.getHostAddress());

		String password = selectedVehicle.getAdminPassword();
		// A null or empty vehicle password is sent as "admin".
		intent.putExtra("WVA_ADMIN__PASSWD", TextUtils.isEmpty(password) ? "admin" : password);

		sendBroadcast(intent);
	}

	@Override
	public void onDisconnected() {
		String status = "Disconnected";
		showDisconnectedStatus(status);
	}

	@Override
	public void onFailure(WifiDirectController.WifiDirectError errorType, String msg, Throwable err) {
		// Each controller error maps to its own result code; for example, an unreachable device
		// gives 71, and any other error type falls back to 2.
		switch (errorType) {
			case WIFI_DIRECT_NOT_SUPPORTED:
				failAndStop(74, msg);
				break;
			case WIFI_DIRECT_DISABLED:
				failAndStop(73, msg);
				break;
			case WIFI_DIRECT_CONNECTION_FAILED:
				failAndStop(70, msg);
				break;
			case WIFI_DIRECT_DEVICE_NOT_REACHABLE:
				failAndStop(71, msg);
				break;
			default:
				failAndStop(2, msg);
		}
	}

	@Override
	public void onPeersChanged(List<WifiP2pDevice> peers) {
	}

	@Override
	public void onMyDeviceChanged(WifiP2pDevice device) {
	}

	private void showConnectedStatus(String status) {
		// Builds an android.resource Uri pointing at the raw sound inside this package.
		Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.alert_connect_sound);
		int icon = R.drawable.ic_vbus_connected_white_36dp;

		showStatusNotification(status, sound, icon);
	}

	private void showDisconnectedStatus(String status) {
		Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.alert_disconnect_sound);
		int icon = R.drawable.ic_vbus_disconnected_white_36dp;

		showStatusNotification(status, sound, icon);
	}

	private void showStatusNotification(String status, Uri sound, int icon) {
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, VbusServiceDebugActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// The request code is the current millisecond of the day, and FLAG_CANCEL_CURRENT cancels
		// any existing matching PendingIntent before the new one is created.
		PendingIntent intent = PendingIntent.getActivity(
				context, DateTime.now().getMillisOfDay(),
				notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT
		);

		String message = getString(R.string.connection_service_running_format) + status;
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(context, VtApplication.Companion.getServiceChannelId())
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getString(R.string.app_name))
				.setSmallIcon(icon)
				.setContentText(message)
				.setContentIntent(intent)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setOngoing(true)
				.setGroup("SolnoniaConnectionService");

		try {
			// No sound while the driver is in sleeper mode
			boolean isInSleeperStatus = appUtils.isSleeperMode(appState.getForegroundSession());
			boolean isSoundAvailable = sound != null;

			// The previous player is released and a fresh one is created for each sound; prepare
			// runs synchronously, and the completion listener releases the player once playback
			// ends.
			if (!isInSleeperStatus && isSoundAvailable) {
				mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mediaPlayer.setDataSource(context, sound);
				mediaPlayer.prepare();
				mediaPlayer.setOnCompletionListener(MediaPlayer::release);
				mediaPlayer.start();
			}
		} catch (IOException e) {
			// A sound failure is only logged; the notification is still posted below.
			Log.e(TAG, "Error playing sound", e);
		}

		NotificationManagerCompat notifMan = NotificationManagerCompat.from(context);
		notifMan.notify(SOLNONIA_CONNECTION_SERVICE_NOTIFICATION_ID, notificationBuilder.build());
	}

	private void cancelStatusNotification() {
		NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifManager.cancel(SOLNONIA_CONNECTION_SERVICE_NOTIFICATION_ID);
	}

	private int failAndStop(int resultCode, String errorMessage) {
		AbstractReceiver.sendResult(this, intentFromOnStart.getIntExtra("REQUEST_CODE", -1), intentFromOnStart.getAction(), resultCode, errorMessage);
		// Returns START_NOT_STICKY, which onStartCommand hands straight back to the system, while
		// onFailure ignores it.
		stopSelf();
		return START_NOT_STICKY;
	}
}
