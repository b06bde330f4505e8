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

public final class BluetoothSocketDataManager extends BluetoothVbusDeviceManager {
    public BluetoothSocketDataManager(IAsset selectedVehicle, IUserSession userSession,
                                      Handler workerHandler, DeviceManagerConnectionTable connectionStatusDbHelper,
                                      MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName,
                                      DataReaderFactory dataReaderFactory) {
        // Java needs the super call first, so the base constructor gets these arguments before the
        // j.b calls below run.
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
    protected StreamReader createStreamReader(BluetoothSocket btSock) {
        j.b(btSock, "btSock");

        StreamReader reader =
                getDataReaderFactory().a(new BluetoothSocketStreams(btSock));
        // The message text names the factory call this reader came from.
        j.a((Object) reader, "dataReaderFactory.create\u2026othStreamAdapter(btSock))");
        return reader;

    }
}
