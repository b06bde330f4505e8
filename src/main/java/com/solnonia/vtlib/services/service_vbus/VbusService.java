package com.solnonia.vtlib.services.service_vbus;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.pt.sdk.Sdk;
import com.pt.sdk.TrackerService;
import com.pt.ws.PtClient;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.UserPermissions;

/**
 * The Android service that keeps the vehicle-bus connection of the selected vehicle running in the
 * foreground. DeviceSessionHelper starts it with the vehicle in the intent; it builds a
 * VbusService2 (connection + processing) for that vehicle and stops it when the service stops.
 * The connection managers post their status through {@link Companion#showNotification}.
 */
public class VbusService extends Service {

    private static final String TAG = VbusService.class.getSimpleName();
    static final int NOTIFICATION_ID = 4721;

    public static final String extraDriverStarts = "extraDriverStarts";
    public static final String extraSelectedVehicle = "extraSelectedVehicle";
    public static final String extraShowProgressDialog = "extraShowProgressDialog";

    public static final Companion Companion = new Companion();

    // Set by VbusServiceInjector.
    IUserSession backgroundSession;
    AssetRepository equipmentUtil;
    HandlerThread workerThread;
    AppPreferences devicePrefs;
    UserPermissions userUtils;
    VbusServiceFactory vbusCoreFactory;

    private VbusService2 vbusCore;
    private boolean trackerSdkStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        VtApplication.Companion.getAppComponent().getVbusServiceComponentBuilder().build().inject(this);
        if (workerThread != null && !workerThread.isAlive()) {
            workerThread.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, Companion.buildNotification(this,
                getString(R.string.app_name), null, ConnectionStatus.DISCONNECTED));
        IAsset asset = intent == null ? null : (IAsset) intent.getSerializableExtra(extraSelectedVehicle);
        if (asset == null) {
            Log.w(TAG, "No vehicle to connect to; stopping.");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Each start (a new vehicle, or the same one again) replaces the running connection.
        stopCore();
        EldDeviceType kind = AssetRepository.Companion.getEldDevice(asset).getVbusDevice();
        if (kind == EldDeviceType.PACIFIC_TRACK || kind == EldDeviceType.ATLAS
                || kind == EldDeviceType.MGNOBDBA) {
            initTrackerSdk();
        }
        vbusCore = vbusCoreFactory.createService(asset);
        vbusCore.start();
        if (intent != null && intent.getBooleanExtra(extraShowProgressDialog, false)) {
            Intent progress = new Intent(this, com.solnonia.vtlib.util.VbusProgressDialogActivity.class);
            progress.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(progress);
        }
        // Restarted by the system with the same intent, so with the same vehicle.
        return START_REDELIVER_INTENT;
    }

    /**
     * The Pacific Track SDK runs inside this service: its UART link and message thread are created
     * once, before the tracker connection connects.
     */
    private void initTrackerSdk() {
        if (trackerSdkStarted) {
            return;
        }
        try {
            PtClient.SCHEME = getString(R.string.pt_ws_scheme);
            PtClient.HOST = getString(R.string.pt_ws_host);
            Sdk.getInstance().setApiKey(getString(R.string.pt_api_key)).initialize(this);
            TrackerService.getInstance().initialize(this);
            trackerSdkStarted = true;
        } catch (IllegalArgumentException e) {
            // No Bluetooth on this device: the tracker connection reports the failure.
            Log.w(TAG, "Tracker SDK not started: " + e.getMessage());
        }
    }

    private void stopCore() {
        if (vbusCore != null) {
            vbusCore.stop();
            vbusCore = null;
        }
    }

    @Override
    public void onDestroy() {
        stopCore();
        if (trackerSdkStarted) {
            TrackerService.getInstance().destroy(this);
            trackerSdkStarted = false;
        }
        stopForeground(true);
        if (workerThread != null) {
            workerThread.quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Shows the connection status in the service's notification, with the sound of a change
         * (connect, disconnect) when one is given.
         */
        public final void showNotification(Context context, String message, Uri sound,
                                           ConnectionStatus status) {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID,
                    buildNotification(context, message, sound, status));
        }

        final Notification buildNotification(Context context, String message, Uri sound,
                                             ConnectionStatus status) {
            Intent open = new Intent(context, StartMainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            int icon = status == ConnectionStatus.CONNECTED ? R.drawable.ic_signal_bar_4
                    : status == ConnectionStatus.CONNECTING ? R.drawable.ic_signal_bar_2
                    : R.drawable.ic_signal_bar_0;
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, VtApplication.serviceChannelId)
                            .setSmallIcon(icon)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(message)
                            .setContentIntent(pending)
                            .setOnlyAlertOnce(sound == null)
                            .setOngoing(true);
            if (sound != null) {
                builder.setSound(sound);
            }
            return builder.build();
        }
    }
}
