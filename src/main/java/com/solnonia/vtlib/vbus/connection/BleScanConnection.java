/*
 * Connects to an OBD reader over Bluetooth LE and requests measurements once the reader is ready.
 * connectDevice either hands the device straight to a new ObdDataReader or, on older API levels,
 * starts an LE scan. The scan callback does the same reader setup on the worker handler once it
 * sees an advertisement from the same address. Two static handlers hold the manager weakly.
 * deviceHandler turns reader disconnects into retryable errors and answers MESSAGE_READY by
 * sending request id 2. obdHandler reports a failure of that request as a retryable error.
 * connect2 also stops any scan in progress.
 */
package com.solnonia.vtlib.vbus.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.util.DeviceFeatureUtils;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.ble.ObdDataReader;

import java.lang.ref.WeakReference;

public class BleScanConnection extends BluetoothConnection {
    /**
     * Assigned by connectDevice or the scan callback just before the reader connects.
     * DeviceMessageHandler dereferences it on MESSAGE_READY, so a ready message expects it to be
     * set already.
     */
    private ObdDataReader obdReader;
    /**
     * Remembered only on the scan path, so the scan callback can match advertisements against this
     * device's address.
     */
    private BluetoothDevice bluetoothDevice;
    private final Handler deviceHandler = new DeviceMessageHandler(this);
    private final Handler obdHandler = new ObdMessageHandler(this);
    /**
     * Invoked on a Bluetooth callback thread. All work, including the state checks and reader
     * creation, is reposted to the worker handler so it is serialized with the manager's other
     * posted work.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) -> {
        getWorkerHandler().post(() -> {
            // Scanning stops once the manager is connected or disposed. The address check below
            // is then skipped.
            if (isConnected() || isDisposed()) {
                stopLeScan();
                return;
            }

            // Only an exact address match starts the connection, and the scan is stopped before
            // the reader is created. Advertisements from other devices are ignored and the scan
            // keeps running.
            if (device.getAddress().equals(bluetoothDevice.getAddress())) {
                Log.e("TEST", "equal");
                stopLeScan();
                obdReader = getDataReaderFactory().createObdDataReader();
                obdReader.setVbusData(null);
                obdReader.connect(device, deviceHandler);
                setDataReader(obdReader);
            }
        });

    };

    private final static String TAG = BleScanConnection.class.getSimpleName();

    @Override
    protected void connectDevice(BluetoothDevice device) {
        if (getDevicePrefs().isDebugMode()) {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            CrashLogger.logMessage(TAG, "startBluetoothConnection starting btAdapter.getState()=" + defaultAdapter.getState());
        }
        // On API 19 and lower the device is first located by an LE scan
        if (Build.VERSION.SDK_INT <= 19) {
            bluetoothDevice = device;
            startLeScan();
        } else {
            // Same reader setup as the scan callback, done immediately because the device is
            // already known.
            obdReader = getDataReaderFactory().createObdDataReader();
            obdReader.setVbusData(null);
            obdReader.connect(device, deviceHandler);
            setDataReader(obdReader);
        }

    }

    /**
     * The inherited teardown runs first, then any LE scan started by connectDevice is stopped, so
     * the scan callback no longer fires for a torn-down manager.
     */
    public void connect2() {
        super.connect2();
        stopLeScan();
    }

    private void startLeScan() {
        Log.e("TEST", "startScanLeDevice");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without LE support the only effect is a long toast. With a null or disabled adapter
        // nothing happens at all. In both cases no scan starts and connectDevice ends without a
        // reader or a connection error.
        if (!DeviceFeatureUtils.INSTANCE.hasBluetoothLe(getContext())) {
            Toast.makeText(getContext(), getContext().getString(R.string.error_bluetooth_not_supported) + " LE", Toast.LENGTH_LONG).show();
        } else if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.startLeScan(scanCallback);
        }

    }

    private void stopLeScan() {
        Log.e("TEST", "stopScanLeDevice");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    BleScanConnection(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler, DeviceManagerConnectionTable connectionStatusDbHelper, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName, DataReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }

    /**
     * Receives results of requests sent by obdReader. The WeakReference keeps a queued message
     * from holding the manager alive, and messages that arrive after the manager is collected are
     * dropped.
     */
    private static class ObdMessageHandler extends Handler {
        private final WeakReference<BleScanConnection> ownerRef;

        ObdMessageHandler(BleScanConnection owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            BleScanConnection owner = ownerRef.get();
            if (owner != null) {
                switch (msg.what) {
                    case ObdDataReader.MESSAGE_REQUEST_FAILED:
                        Bundle err = msg.getData();
                        int clientRequestId = err.getInt(ObdDataReader.CLIENT_REQUEST_ID);
                        // Only request id 2, the id DeviceMessageHandler sends on MESSAGE_READY,
                        // is mapped to an error. Failures for any other id are ignored.
                        switch (clientRequestId) {
                            case 2:
                                owner.onConnectionError("Request OBD Measurement failed", true);
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Receives the reader lifecycle messages for the handler passed to obdReader.connect. Like
     * ObdMessageHandler, it drops messages once the owner is gone.
     */
    private static class DeviceMessageHandler extends Handler {
        private final WeakReference<BleScanConnection> ownerRef;


        DeviceMessageHandler(BleScanConnection owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            BleScanConnection owner = ownerRef.get();
            if (owner != null) {
                switch (msg.what) {
                    case ObdDataReader.MESSAGE_DISCONNECTED:
                        String logMessage = "ClientDeviceHandler.handleMessage GeometrisBleSmartDataReader.MESSAGE_DISCONNECTED btAdapter.getState()=" + BluetoothAdapter.getDefaultAdapter().getState();
                        if (owner.getDevicePrefs().isDebugMode()) {
                            CrashLogger.logMessage(TAG, logMessage);
                        }
                        owner.onConnectionError("ClientDeviceHandler.MESSAGE_DISCONNECTED", true);
                        break;
                    // When the reader is ready, request id 2 is sent with a payload of a single
                    // byte 1, and its replies are routed to obdHandler.
                    case ObdDataReader.MESSAGE_READY:
                        owner.obdReader.setVbusData(null);
                        owner.obdReader.sendRequest(2, ObdDataReader.ObdCommand.OBD_SERVICE.getCode(), ObdDataReader.ObdCommand.OBD_MEASUREMENT.getCode(), owner.obdHandler, new byte[]{1});
                }
            }
        }
    }


}
