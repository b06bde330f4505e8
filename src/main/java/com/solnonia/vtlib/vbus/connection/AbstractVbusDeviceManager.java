/*
 * Tracks the connection state of one vehicle bus device and schedules connection attempts on a
 * worker Handler. startScan posts reconnectRunnable, whose doConnect notifies the connect listener
 * and moves the state to CONNECTING. A subclass then hands a ReaderLifecycle to setDataReader,
 * which starts it. Success arrives through onDeviceConnected, and stream errors reach
 * onConnectionError because the constructor registers this object as the factory's error handler;
 * onConnectionError stops the reader and reposts the runnable two seconds later. Each transition
 * to CONNECTING, CONNECTED or DISCONNECTED runs under lock, writes a row to the connection table,
 * posts a sticky ConnectionStatusEvent and publishes the change to the integration points; after
 * dispose no new retries are scheduled.
 */
package com.solnonia.vtlib.vbus.connection;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.activities.VbusConnectionFailedActivityDialog;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.services.service_vbus.VbusService;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.ble.ReaderLifecycle;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class AbstractVbusDeviceManager implements ConnectionErrorListener, VbusConnection {
    private final AppPreferences devicePrefs;
    private VbusDeviceConnectListener connectListener;
    private ReaderLifecycle dataReader;
    private final DataReaderFactory dataReaderFactory;
    private final DeviceManagerConnectionTable connectionStatusDb;
    /**
     * Volatile so the checks made outside lock, in startScan and isDisposed, see the write from
     * dispose; nothing here sets it back to false.
     */
    private volatile boolean disposed;
    /**
     * Written only inside synchronized(lock) blocks or the constructor, but read without the lock
     * by the is* checks and the log lines, hence volatile; starts as DISCONNECTED.
     */
    private volatile ConnectionStatus connectionStatus;
    private final IAsset vehicle;
    /**
     * Set by startScan before it posts the first attempt, so later calls that find it true post
     * nothing; retries come from onConnectionError instead.
     */
    private volatile boolean connectPending;
    private final IUserSession userSession;
    private final String managerName;
    private final Handler workerHandler;
    private final MalfunctionTable eldMalfunctionDb;
    private final String tag;
    /**
     * Two seconds, passed as 2000 ms to postDelayed in onConnectionError before each retry.
     */
    private final Duration reconnectionDelay;
    /**
     * Fixed at 2 in the constructor and returned as is by getConnectionType.
     */
    private final int retryCount;
    /**
     * Guards every status transition, dispose and the reader start. onConnectionError and dispose
     * call onDeviceDisconnected while already holding it, which works because Java monitors are
     * reentrant.
     */
    private final Object lock;
    /**
     * A single shared instance, so removeCallbacks can cancel a pending attempt before a new one
     * is posted.
     */
    private final Runnable reconnectRunnable;
    private final IntegrationPointsPublisher integrationPointsPublisher;
    private final Context context;

    @Override
    public IAsset getAsset() {
        return this.vehicle;
    }

    @Override
    public String getAddress() {
        return this.managerName;
    }

    public final Handler getWorkerHandler() {
        return this.workerHandler;
    }

    public final AppPreferences getDevicePrefs() {
        return this.devicePrefs;
    }

    public final Context getContext() {
        return this.context;
    }

    protected final DataReaderFactory getDataReaderFactory() {
        return this.dataReaderFactory;
    }

    protected final ConnectionStatus getConnectionStatus() {
        return this.connectionStatus;
    }

    public final boolean isDisposed() {
        return this.disposed;
    }

    @Override
    public int getConnectionType() {
        return this.retryCount;
    }

    /**
     * Taken from the factory, not from the current dataReader field.
     */
    @Override
    public io.reactivex.Observable<VbusData> getDataObservable() {
        return this.dataReaderFactory.getObservable();
    }

    private IUserPreferenceUtil getUserPreferences() {
        return this.userSession.getPreferenceUtil();
    }

    /**
     * These checks read the volatile status without taking lock, so the answer can be stale by the
     * time the caller acts on it; inside the lock they are exact.
     */
    public final boolean isConnected() {
        return this.connectionStatus == ConnectionStatus.CONNECTED;
    }

    public final boolean isConnecting() {
        return this.connectionStatus == ConnectionStatus.CONNECTING;
    }

    public final boolean isDisconnected() {
        return this.connectionStatus == ConnectionStatus.DISCONNECTED;
    }

    protected final ReaderLifecycle getDataReader() {
        return this.dataReader;
    }

    /**
     * The field must be assigned first because startDataReader reads it. A null argument makes it
     * throw IllegalStateException, and a reader set after dispose is stopped at once instead of
     * started.
     */
    protected final void setDataReader(ReaderLifecycle dataReader) {
        this.dataReader = dataReader;
        this.startDataReader();
    }

    @Override
    public void startScan() {
        // The checks run without lock; the onConnecting hook runs on the caller's thread, while
        // doConnect runs later on the worker thread.
        if (!this.connectPending && !this.disposed) {
            this.connectPending = true;
            this.onConnecting();
            this.workerHandler.post(this.reconnectRunnable);
        }
    }

    /**
     * Empty hook for subclasses, called once for each accepted startScan.
     */
    protected void onConnecting() {
    }

    @Override
    public void setConnectListener(VbusDeviceConnectListener vbusDeviceConnectListener) {
        this.connectListener = vbusDeviceConnectListener;
    }

    /**
     * Runs on the worker thread through reconnectRunnable, both for the first attempt and for
     * every retry posted by onConnectionError.
     */
    protected void doConnect() {
        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "CONNECT connect starting connectionStatus=" + this.connectionStatus);
        }
        // Copied to a local so a concurrent setConnectListener(null) between the check and the
        // call cannot cause a NullPointerException.
        VbusDeviceConnectListener listener = this.connectListener;
        if (listener != null) {
            listener.onConnectRequested();
        }
        // A device labelled "X" gives "Connecting to X", which becomes the notification text for
        // the CONNECTING status.
        String message = "Connecting to " + AssetRepository.Companion.getEldDevice(this.getAsset()).getLabel();
        this.onDeviceConnecting(message);
        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "connect finishing connectionStatus: " + this.connectionStatus);
        }
    }

    /**
     * Called by the data reader factory as its stream error handler and by subclasses when a
     * connect fails; show decides whether the failure dialog opens.
     */
    @Override
    public void onConnectionError(String message, boolean show) {
        Log.d(this.tag, "resetConnection: " + message);
        EldDeviceType2 eldDevice = AssetRepository.Companion.getEldDevice(this.getAsset());
        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "RESET CONNECTION starting. device=" + eldDevice.getLabel() + " connectionStatus=" + this.connectionStatus + " message=" + message);
        }
        synchronized (this.lock) {
            if (this.disposed) {
                return;
            }
            // Only CONNECTED moves to DISCONNECTED here. An error during CONNECTING leaves that
            // status, so the retry's onDeviceConnecting returns early: no new table row is written
            // and only the listener is notified again.
            if (this.isConnected()) {
                this.onDeviceDisconnected("Disconnected");
            }
            if (show) {
                this.showConnectionFailedDialog();
            }
            this.stopDataReader();
            // Shows the message in the notification under the current status, which is
            // DISCONNECTED if the transition above ran.
            this.sendMessage(message);
            // Removing before posting keeps at most one retry pending. Three errors within two
            // seconds leave a single attempt, which runs 2000 ms after the last one.
            this.workerHandler.removeCallbacks(this.reconnectRunnable);
            this.workerHandler.postDelayed(this.reconnectRunnable, this.reconnectionDelay.getMillis());
        }

        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "resetConnection finishing. connectionStatus=" + this.connectionStatus + " message=" + message);
        }
    }

    /**
     * Ignored when the status is already CONNECTED or the manager is disposed, so duplicate
     * reports add no second table row or sound.
     */
    @Override
    public void onDeviceConnected(String message) {
        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "onDeviceConnected starting connectionStatus=" + this.connectionStatus + " message=" + message);
        }
        synchronized (this.lock) {
            if (this.isConnected()) {
                return;
            }
            if (this.disposed) {
                return;
            }
            // Set before the notification below, because showStatusNotification sends the current
            // status along with the message.
            this.connectionStatus = ConnectionStatus.CONNECTED;
            // The asset's created-millis value is passed as the last argument to the connection
            // table and to logConnectionEvent, which calls that parameter assetId.
            long createdMillis = this.getAsset().getCreatedMillis();
            this.connectionStatusDb.insertStatus(ConnectionStatus.CONNECTED, this.getUserPreferences().getRefreshMillis(), Long.valueOf(createdMillis));
            EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.CONNECTED));
            this.integrationPointsPublisher.sendVbusConnectionChanged(ConnectionStatus.CONNECTED);
            this.logConnectionEvent(createdMillis);
            // An android.resource URI built from the package name and a raw resource id lets the
            // notification play the bundled connect sound.
            Uri sound = Uri.parse("android.resource://" + this.context.getPackageName() + '/' + R.raw.alert_connect_sound);
            this.showStatusNotification(message, sound);
        }

        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "onDeviceConnected finishing connectionStatus=" + this.connectionStatus);
        }
    }

    /**
     * Unlike the other transitions this does not check disposed, which lets dispose call it after
     * setting the flag; it returns only when the status is already DISCONNECTED. When called from
     * CONNECTING, as a dispose during an attempt would do, the row and the events are still
     * written, but no sound plays because wasConnected is false.
     */
    private void onDeviceDisconnected(String message) {
        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "onDeviceDisconnected starting connectionStatus=" + this.connectionStatus + " message=" + message);
        }
        synchronized (this.lock) {
            if (this.isDisconnected()) {
                return;
            }
            long createdMillis = this.getAsset().getCreatedMillis();
            this.connectionStatusDb.insertStatus(ConnectionStatus.DISCONNECTED, this.getUserPreferences().getRefreshMillis(), Long.valueOf(createdMillis));
            EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.DISCONNECTED));
            this.integrationPointsPublisher.sendVbusConnectionChanged(ConnectionStatus.DISCONNECTED);
            this.clearMalfunctions();
            // The old status is kept so the sound plays only when leaving CONNECTED; the new
            // status is assigned before the notification so it reports DISCONNECTED.
            boolean wasConnected = this.isConnected();
            this.connectionStatus = ConnectionStatus.DISCONNECTED;
            if (wasConnected) {
                Uri sound = Uri.parse("android.resource://" + this.context.getPackageName() + '/' + R.raw.alert_disconnect_sound);
                this.showStatusNotification(message, sound);
            }
        }

        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "onDeviceDisconnected finishing connectionStatus=" + this.connectionStatus + " message=" + message);
        }
    }

    /**
     * Called only from doConnect; the notification is updated without a sound.
     */
    private void onDeviceConnecting(String message) {
        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "onDeviceConnecting starting connectionStatus=" + this.connectionStatus + " message=" + message);
        }
        synchronized (this.lock) {
            if (this.isConnecting()) {
                return;
            }
            if (this.isConnected()) {
                return;
            }
            if (this.disposed) {
                return;
            }
            this.connectionStatus = ConnectionStatus.CONNECTING;
            long createdMillis = this.getAsset().getCreatedMillis();
            this.connectionStatusDb.insertStatus(ConnectionStatus.CONNECTING, this.getUserPreferences().getRefreshMillis(), Long.valueOf(createdMillis));
            EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.CONNECTING));
            this.integrationPointsPublisher.sendVbusConnectionChanged(ConnectionStatus.CONNECTING);
            this.showStatusNotification(message, null);
        }

        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "onDeviceConnecting finishing connectionStatus=" + this.connectionStatus + " message=" + message);
        }
    }

    @Override
    public void resume() {
    }

    /**
     * Records a VbusConnected entry in the malfunction table that begins now. DateTime.now() is
     * read twice, so the begin timestamp and the second timestamp argument can differ slightly.
     */
    private void logConnectionEvent(long assetId) {
        MalfunctionTable malfunctionDb = this.eldMalfunctionDb;
        EldMalfunction.Builder builder = (new EldMalfunction.Builder()).setEventType(EventType.VbusConnected);
        DateTime now = DateTime.now();
        malfunctionDb.insertVbusConnected(builder.setBeginTimestamp(now).build(), DateTime.now(), this.getUserPreferences().getRefreshMillis(), Long.valueOf(assetId));
    }

    private void clearMalfunctions() {
        this.eldMalfunctionDb.markVbusDisconnected();
    }

    /**
     * Changes only the notification text; the status is left as it is and no sound plays.
     */
    public final void sendMessage(String message) {
        this.showStatusNotification(message, null);
    }

    /**
     * The status is read at call time, so callers must assign connectionStatus first for the
     * notification to show the new state.
     */
    private void showStatusNotification(String message, Uri sound) {
        VbusService.Companion.showNotification(this.context, message, sound, this.connectionStatus);
    }

    /**
     * disposed is set first inside lock, so any onConnectionError or onDeviceConnected that takes
     * the lock afterwards returns early. The open status row is closed, a pending retry is
     * cancelled, a CONNECTED or CONNECTING status moves to DISCONNECTED and the reader is stopped.
     * An attempt already running on the worker thread can still finish, but its onDeviceConnecting
     * returns because of the flag.
     */
    @Override
    public void dispose() {
        Log.d(this.tag, "AbstractVbusDeviceManager.Dispose");
        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "dispose starting connectionStatus=" + this.connectionStatus);
        }
        synchronized (this.lock) {
            this.disposed = true;
            this.connectionStatusDb.closeOpenStatus();
            this.workerHandler.removeCallbacks(this.reconnectRunnable);
            if (this.isConnected() || this.isConnecting()) {
                this.onDeviceDisconnected("Disconnected");
            }

            this.stopDataReader();
        }

        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "dispose finishing connectionStatus=" + this.connectionStatus);
        }
    }

    /**
     * The null check comes before the lock is taken, so the exception is thrown without holding
     * it. DEVICE_FOUND is only posted as a sticky event; it is neither stored in the connection
     * table nor assigned to connectionStatus.
     */
    private void startDataReader() {
        if (this.dataReader == null) {
            throw new IllegalStateException("A data reader must be assigned first before calling this method.");
        }
        synchronized (this.lock) {
            if (this.disposed) {
                // Covers a reader handed over after dispose, for example when a socket connect
                // finishes during teardown.
                this.stopDataReader();
            } else {
                EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.DEVICE_FOUND));
                ReaderLifecycle reader = this.dataReader;
                if (reader != null) {
                    reader.start();
                }
            }
        }
    }

    /**
     * Runs with or without lock held. The field is not cleared, so a later stop calls unregister
     * and destroy again on the same reader.
     */
    private void stopDataReader() {
        if (this.devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(this.tag, "stopDataReader");
        }
        ReaderLifecycle reader = this.dataReader;
        if (reader != null) {
            reader.unregister();
            reader.destroy();
        }
    }

    /**
     * Skipped when the session is stale. NEW_TASK is required because context is the application
     * context, not an Activity; the extra carries the label of the vehicle's device from
     * preferences.
     */
    private void showConnectionFailedDialog() {
        if (!this.userSession.isStale()) {
            Intent intent = new Intent(this.context, VbusConnectionFailedActivityDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ERROR_MESSAGE", this.devicePrefs.getVehicleEldDevice().getLabel());
            this.context.startActivity(intent);
        }
    }

    /**
     * Context and the integration publisher come from the application component rather than from
     * parameters, and the preference file for the failed-connection dialog is cleared every time a
     * manager is constructed.
     */
    public AbstractVbusDeviceManager(IAsset selectedVehicle, IUserSession userSession, String managerName, Handler workerHandler, DeviceManagerConnectionTable connectionStatusDbHelper, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, DataReaderFactory dataReaderFactory) {
        super();
        this.vehicle = selectedVehicle;
        this.userSession = userSession;
        this.managerName = managerName;
        this.workerHandler = workerHandler;
        this.connectionStatusDb = connectionStatusDbHelper;
        this.eldMalfunctionDb = eldMalfunctionDbHelper;
        this.devicePrefs = devicePrefs;
        this.tag = AbstractVbusDeviceManager.class.getSimpleName();
        this.reconnectionDelay = Duration.standardSeconds(2L);
        this.retryCount = 2;
        this.lock = new Object();
        // Posted on the worker handler to (re)start the connection attempt.
        this.reconnectRunnable = new Runnable() {
            @Override
            public final void run() {
                AbstractVbusDeviceManager.this.doConnect();
            }
        };
        // getAddress returns managerName, which must already be assigned above for the factory to
        // receive the right name.
        this.dataReaderFactory = dataReaderFactory.setManagerName(this.getAddress()).setDataStreamErrorHandler(this);
        AppComponent app = VtApplication.Companion.getInstance().getAppComponent();
        this.context = app.getApplicationContext();
        this.integrationPointsPublisher = app.getIntegrationPointsPublisher();
        this.context.getSharedPreferences("PREF_VBUS_CONNECTION_FAILED_DIALOG", Context.MODE_PRIVATE).edit().clear().apply();
        // Initial state: until the first transition, isDisconnected is true, so
        // onDeviceDisconnected would return early.
        this.connectionStatus = ConnectionStatus.DISCONNECTED;
    }

    /**
     * Its single callback is invoked by doConnect at the start of every attempt, including
     * retries.
     */
    public interface VbusDeviceConnectListener {
        void onConnectRequested();
    }

    // The interface names of the same actions. Teardown runs disconnect -> connect2 -> connect ->
    // dispose, so each subclass's own teardown override runs along the way.

    @Override
    public void disconnect() {
        connect2();
    }

    @Override
    public void connect2() {
        connect();
    }

    public void connect() {
        dispose();
    }

    /**
     * The processing's first record past its position check reports the link up under this name
     * (the only interface method with a String, as onDeviceConnected is the only such override).
     */
    @Override
    public void setStatusMessage(String message) {
        onDeviceConnected(message);
    }

    @Override
    public void setListener(VbusDeviceConnectListener listener) {
        setConnectListener(listener);
    }

    @Override
    public void suspend() {
        startScan();
    }
}
