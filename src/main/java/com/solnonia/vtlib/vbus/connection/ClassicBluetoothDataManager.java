/*
 * Builds a stream-based data reader for a classic Bluetooth socket, in the same way as
 * BluetoothSocketDataManager. The socket is wrapped in BluetoothSocketStreams and passed to the
 * DataReaderFactory from getDataReaderFactory(). The constructor forwards its dependencies to
 * BluetoothVbusDeviceManager with managerName moved to third place, then null-checks each one.
 * Unlike that class, createStreamReader is public, so code outside the package can build a reader
 * from a socket directly.
 */
package com.solnonia.vtlib.vbus.connection;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.ble.DataReader;
import com.solnonia.vtlib.vbus.stream.BluetoothSocketStreams;

import kotlin.jvm.internal.Intrinsics;

public final class ClassicBluetoothDataManager extends BluetoothVbusDeviceManager {
    public ClassicBluetoothDataManager(IAsset selectedVehicle, IUserSession userSession,
                                       Handler workerHandler,
                                       DeviceManagerConnectionTable connectionStatusDbHelper,
                                       MalfunctionTable eldMalfunctionDbHelper,
                                       AppPreferences devicePrefs,
                                       String managerName,
                                       DataReaderFactory dataReaderFactory) {
        // Runs before the null checks below, as Java requires, so a null reaches the superclass
        // constructor first.
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper,
                eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);

        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");
        Intrinsics.checkParameterIsNotNull(connectionStatusDbHelper, "connectionStatusDbHelper");
        Intrinsics.checkParameterIsNotNull(eldMalfunctionDbHelper, "eldMalfunctionDbHelper");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(managerName, "managerName");
        Intrinsics.checkParameterIsNotNull(dataReaderFactory, "dataReaderFactory");

    }

    /**
     * Each call creates a new BluetoothSocketStreams and a new reader, and nothing is cached here.
     * Calling it twice therefore yields two readers over the same socket.
     */
    @Override
    public DataReader createStreamReader(BluetoothSocket btSock) {
        Intrinsics.checkParameterIsNotNull(btSock, "btSock");

        DataReader reader =
                getDataReaderFactory().createStreamDataReader(new BluetoothSocketStreams(btSock));
        // Fails with IllegalStateException if the factory returns null, so the method never
        // returns null.
        Intrinsics.checkExpressionValueIsNotNull(reader, "dataReaderFactory.create\u2026othStreamAdapter(btSock))");
        return reader;

    }
}
