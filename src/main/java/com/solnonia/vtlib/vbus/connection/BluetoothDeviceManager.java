/*
 * Base for managers that build their reader from a Bluetooth device object. connectDevice turns
 * the device into a reader through the abstract createBleDataReader and stores it with
 * setDataReader. Subclasses such as BleDataManager only decide which reader to build. The
 * constructor forwards its dependencies to BluetoothConnection in the order it receives them, then
 * checks each one for null.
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
import com.solnonia.vtlib.vbus.ble.DataReader;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;

import kotlin.jvm.internal.Intrinsics;

public abstract class BluetoothDeviceManager extends BluetoothConnection {

    /**
     * Rejects a null device before the subclass hook runs, so createBleDataReader implementations
     * always get a non-null device. Whatever reader the hook returns replaces the current one
     * through setDataReader.
     */
    @Override
    protected void connectDevice(BluetoothDevice btDevice) {
        Intrinsics.checkParameterIsNotNull(btDevice, "btDevice");

        this.setDataReader(createBleDataReader(btDevice));
    }

    /**
     * Implementations return a reader for the given device. BleDataManager delegates to
     * DataReaderFactory.createBleDataReader and throws rather than return null.
     */
    protected abstract BaseBleDataReader createBleDataReader(BluetoothDevice btDevice);

    public BluetoothDeviceManager(IAsset selectedVehicle, IUserSession userSession, String managerName,
                                  Handler workerHandler, DeviceManagerConnectionTable connectionStatusDbHelper,
                                  MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs,
                                  DataReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper,
                eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(managerName, "managerName");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");
        Intrinsics.checkParameterIsNotNull(connectionStatusDbHelper, "connectionStatusDbHelper");
        Intrinsics.checkParameterIsNotNull(eldMalfunctionDbHelper, "eldMalfunctionDbHelper");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(dataReaderFactory, "dataReaderFactory");

    }
}
