/*
 * Drives a Bluetooth tracker through the TrackerService singleton. connectDevice starts the link
 * and a 15-second timeout, while the inner observer, registered in onConnecting, reacts to tracker
 * callbacks. A connect callback cancels the timeout, and a sync callback configures periodic
 * events and installs the tracker data reader. Disconnects, errors and timeouts all go through
 * onConnectionError, which closes the service before the base class handles the reset. Firmware
 * callbacks and resume are forwarded to the firmware updater.
 */
package com.solnonia.vtlib.vbus.connection;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.pt.sdk.AbstractTrackerStateObserver;
import com.pt.sdk.TSError;
import com.pt.sdk.TrackerService;
import com.pt.sdk.request.SetSystemVar;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.firmware.VbusFirmwareUpdater;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

public final class TrackerConnection extends BluetoothConnection {

    private final String TAG = TrackerConnection.class.getSimpleName();
    /**
     * Gap between periodic tracker events, set on sync; getStandardSeconds yields 2, which is
     * passed on as an int.
     */
    private final Duration eventRequestInterval = Duration.standardSeconds(2);
    /**
     * How long connectDevice waits for onConnected before failing the attempt; the timer converts
     * this to 15000 ms.
     */
    private final Duration connectionTimeout = Duration.standardSeconds(15);

    private final TrackerStateObserver stateObserver = new TrackerStateObserver();
    /**
     * Receives the firmware upgrade callbacks, plus the disconnect and resume notices from this
     * connection.
     */
    private final VbusFirmwareUpdater statusMonitor = new VbusFirmwareUpdater(getContext());

    /**
     * Pending timeout from the latest connectDevice call; it is disposed when the tracker reports
     * a connection or a new attempt starts.
     */
    private Disposable connectionTimeoutSubscription;

    public TrackerConnection(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler, DeviceManagerConnectionTable connectionStatusDbHelper, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName, DataReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }

    @Override
    public int getConnectionType() {
        return 2;
    }

    @Override
    protected void onConnecting() {
        stateObserver.register(getContext());
    }

    @Override
    protected void connectDevice(BluetoothDevice btDevice) {
        TrackerService.getInstance().connect(btDevice.getAddress());

        // Cancel any earlier timer so that a stale timeout cannot reset this new attempt.
        if (connectionTimeoutSubscription != null) {
            connectionTimeoutSubscription.dispose();
        }
        // Reset the connection if the tracker does not report a connection in time
        connectionTimeoutSubscription = Observable.timer(connectionTimeout.getMillis(), TimeUnit.MILLISECONDS)
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        // Observable.timer emits on RxJava's default computation scheduler, so
                        // this reset runs off the caller's thread.
                        onConnectionError("Connection timeout. Reconnecting...", true);
                    }
                }).subscribe();
    }

    @Override
    public void resume() {
        statusMonitor.onResume();
    }

    @Override
    public void onConnectionError(String message, boolean conditional) {
        // Once the connection is disposed, late timer or observer callbacks do nothing here;
        // otherwise the service is closed before the base class handles the error.
        if (!isDisposed()) {
            TrackerService.getInstance().close();
            super.onConnectionError(message, conditional);
        }
    }

    @Override
    public void connect() {
        // The base connect runs first, and only then is the observer unregistered and the service
        // disconnected.
        super.connect();
        stateObserver.unregister(getContext());
        TrackerService.getInstance().disconnect();
    }

    private final class TrackerStateObserver extends AbstractTrackerStateObserver {

        @Override
        public void onConnected() {
            // A reported connection ends the pending timeout, so the 15-second reset no longer
            // fires.
            if (connectionTimeoutSubscription != null) {
                connectionTimeoutSubscription.dispose();
            }
        }

        @Override
        public void onSynced() {
            // Once synced, the tracker is told to send events every 2 seconds, and only after that
            // request is the tracker data reader installed.
            SetSystemVar request = new SetSystemVar();
            request.setBoolean(SetSystemVar.Key.EVENT, true);
            request.setValue(SetSystemVar.Key.PERIODIC_EVENT_GAP, (int) eventRequestInterval.getStandardSeconds());
            TrackerService.getInstance().sendRequest(request, null, 2000);

            setDataReader(getDataReaderFactory().getTrackerReader());
        }

        @Override
        public void onDisconnected() {
            // The updater is told first, then the connection is reset with a message naming the
            // device address.
            statusMonitor.onDisconnected();
            onConnectionError(String.format("Disconnected from %s. Reconnecting...", getAddress()), true);
        }

        @Override
        public void onDiscovered() {
        }

        @Override
        public void onFwUptodate() {
            Log.d(TAG, "Pacific Track Firmware Up To Date");
        }

        @Override
        public void onFwUpgradeCompleted() {
            statusMonitor.onUpgradeCompleted();
        }

        @Override
        public void onFwUpgradeProgress(Integer integer) {
            statusMonitor.onUpgradeProgress(integer);
        }

        @Override
        public void onFwUpgradeFailed(TSError tsError) {
            Log.e(TAG, "Error: " + tsError.mCode + " " + tsError.mCause);
            statusMonitor.onUpgradeFailed();
        }

        @Override
        public void onError(TSError error) {
            Log.e(TAG, "Error: " + error.mCode + " " + error.mCause);
            // Any tracker error resets the whole connection through the same path as a timeout or
            // disconnect.
            onConnectionError(String.format("Error Occurred. %s connection will be reset.", getAddress()), true);
        }
    }
}
