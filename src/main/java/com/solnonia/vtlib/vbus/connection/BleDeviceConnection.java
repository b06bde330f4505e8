/*
 * Specializes BluetoothDeviceManager for BLE devices and adds no state of its own. The manager's
 * behaviour is inherited unchanged, apart from createBleDataReader, which delegates building the
 * reader for a given BluetoothDevice to the injected DataReaderFactory. The constructor passes its
 * arguments straight through, moving managerName ahead of workerHandler to match the superclass
 * signature.
 */
package com.solnonia.vtlib.vbus.connection;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.ble.BaseBleDataReader;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;

public final class BleDeviceConnection extends BluetoothDeviceManager {
    /**
     * The reader's type and behaviour come entirely from the factory given at construction, so
     * reader changes belong in DataReaderFactory.
     */
    protected BaseBleDataReader createBleDataReader(BluetoothDevice btDevice) {
        BaseBleDataReader dataReader = this.getDataReaderFactory().createBleDataReader(btDevice);
        return dataReader;
    }

    public BleDeviceConnection(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler, DeviceManagerConnectionTable connectionStatusDbHelper, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName, DataReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }

}
