/*
 * Builds data readers for a classic Bluetooth socket. createStreamReader wraps the socket in
 * BluetoothSocketStreams and hands the streams to the injected DataReaderFactory, so the factory's
 * generic stream reader runs over the socket. The rest of the connection handling is inherited
 * from BluetoothVbusDeviceManager.
 */
package com.solnonia.vtlib.vbus.connection;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.vbus.ble.DataReader;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.stream.BluetoothSocketStreams;

public final class BluetoothSocketConnection extends BluetoothVbusDeviceManager {

    public DataReader createStreamReader(BluetoothSocket btSocket) {
        DataReader dataReader = this.getDataReaderFactory().createStreamDataReader(new BluetoothSocketStreams(btSocket));
        return dataReader;
    }

    /**
     * The connection type this manager reports. The value 2 is fixed for every instance, whatever
     * device is used.
     */
    public int getConnectionType() {
        return 2;
    }

    public BluetoothSocketConnection(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler, EldDeviceType vbusDevice, DeviceManagerConnectionTable connectionStatusDbHelper, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName, DataReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }
}
