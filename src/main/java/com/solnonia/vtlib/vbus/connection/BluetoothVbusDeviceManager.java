/*
 * When connectDevice is called with a device, it opens an RFCOMM socket to that device, waits in
 * connect until the link is up or fails, then passes the socket to the subclass's
 * createStreamReader and hands the result to setDataReader, which starts reading. On an
 * IOException it closes the socket and, unless the manager is disposed or the phone has no
 * Bluetooth adapter, routes the failure to onConnectionError with the dialog enabled, which
 * schedules the next attempt.
 */
package com.solnonia.vtlib.vbus.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.vbus.ble.DataReader;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;

import java.io.IOException;
import java.util.UUID;

/**
 * Connects to the ELD device over a Bluetooth RFCOMM socket. Subclasses create the DataReader that reads/writes the VBUS
 * messages over the socket streams.
 */
public abstract class BluetoothVbusDeviceManager extends BluetoothConnection {

    private final String tag = BluetoothVbusDeviceManager.class.getSimpleName();
    /**
     * The well-known Serial Port Profile UUID, used to ask the device for its serial-port service
     * record.
     */
    private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth; every use below checks for
     * that.
     */
    private final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothVbusDeviceManager(IAsset selectedVehicle, IUserSession userSession, String managerName,
                                      Handler workerHandler, DeviceManagerConnectionTable connectionStatusDbHelper,
                                      MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, DataReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }

    @Override
    protected void connectDevice(BluetoothDevice btDevice) {
        Log.d(tag, "Starting Bluetooth connection..");

        // Without an adapter only a toast is shown. The connect below is still attempted, but a
        // failure then ends without a retry because of the adapter check in the catch block.
        if (getDevicePrefs().isDebugMode() && btAdapter != null) {
            CrashLogger.logMessage(tag,"startBluetoothConnection  Starting BLuetooth connection btAdapter.getState()=" + btAdapter.getState());
        } else if (btAdapter == null) {
            Toast.makeText(getContext(), "Error: device does not support bluetooth", Toast.LENGTH_LONG).show();
        }

        BluetoothSocket btSock = null;
        try {
            btSock = btDevice.createRfcommSocketToServiceRecord(sppUuid);
            // A blocking call that returns only once the link is up or throws IOException, so it
            // ties up the calling thread for the whole attempt.
            btSock.connect();
            // If the manager was disposed while connect was blocking, startDataReader stops this
            // reader instead of starting it.
            setDataReader(createStreamReader(btSock));

            if (getDevicePrefs().isDebugMode() && btAdapter != null) {
                CrashLogger.logMessage(tag,"startBluetoothConnection  Bluetooth connection success btAdapter.getState()=" + btAdapter.getState());
            }
        } catch (IOException e) {
            Log.w(tag, "Bluetooth connection failed.", e);
            // The socket can exist even when connect failed, so it is closed here; a failure to
            // close is only logged.
            if (btSock != null) {
                try {
                    btSock.close();
                } catch (IOException closeError) {
                    Log.w(tag, "Could not close the Bluetooth socket.", closeError);
                }
            }

            // After dispose the error is dropped, so a failed attempt during teardown schedules no
            // retry.
            if (!isDisposed() && btAdapter != null) {
                EldDeviceType2 eldDevice = AssetRepository.Companion.getEldDevice(getAsset());
                String message = "startBluetoothConnection IOException: " + e.getMessage() + " device=" + eldDevice.getLabel() + " btAdapter.getState()=" + btAdapter.getState();

                if (getDevicePrefs().isDebugMode()) {
                    CrashLogger.logMessage(tag, message);
                    // The crash report is sent only in debug mode.
                    FirebaseCrash.report(new ReportException(tag + "." + message, e));
                }

                // show is true, so the failure dialog opens unless the session is stale, and
                // another attempt is posted two seconds later.
                onConnectionError("Cannot connect to the Bluetooth device. Retrying", true);
            }
        }
    }

    /**
     * Called only with a socket that is already connected; the reader it returns is started
     * through setDataReader.
     */
    protected abstract DataReader createStreamReader(BluetoothSocket btSock);
}
