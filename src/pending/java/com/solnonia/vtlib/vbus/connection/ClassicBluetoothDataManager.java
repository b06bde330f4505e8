package com.solnonia.vtlib.vbus.connection;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.reader.StreamReader;
import com.solnonia.vtlib.vbus.stream.BluetoothSocketStreams;

import d.e.b.j;

public final class ClassicBluetoothDataManager extends BluetoothVbusDeviceManager {
    public ClassicBluetoothDataManager(IAsset selectedVehicle, IUserSession userSession,
                                       Handler workerHandler,
                                       DeviceManagerConnectionTable connectionStatusDbHelper,
                                       MalfunctionTable eldMalfunctionDbHelper,
                                       AppPreferences devicePrefs,
                                       String managerName,
                                       DataReaderFactory dataReaderFactory) {
        // The super call must come first, so BluetoothVbusDeviceManager gets these arguments
        // before the j.b calls below run.
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper,
                eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);

        j.b(selectedVehicle, "selectedVehicle");
        j.b(userSession, "userSession");
        j.b(workerHandler, "workerHandler");
        j.b(connectionStatusDbHelper, "connectionStatusDbHelper");
        j.b(eldMalfunctionDbHelper, "eldMalfunctionDbHelper");
        j.b(devicePrefs, "devicePrefs");
        j.b(managerName, "managerName");
        j.b(dataReaderFactory, "dataReaderFactory");

    }

    @Override
    public StreamReader createStreamReader(BluetoothSocket btSock) {
        j.b(btSock, "btSock");

        StreamReader reader =
                getDataReaderFactory().a(new BluetoothSocketStreams(btSock));
        // Names the factory call the reader came from.
        j.a((Object) reader, "dataReaderFactory.create\u2026othStreamAdapter(btSock))");
        return reader;

    }
}
