/*
 * Builds the data reader for a Bluetooth Low Energy device. The constructor passes every
 * dependency unchanged to BluetoothDeviceManager, and createBleDataReader hands the device to the
 * DataReaderFactory returned by getDataReaderFactory(). BluetoothDeviceManager.connectDevice calls
 * createBleDataReader and stores the result with setDataReader, so this class only chooses which
 * reader to build.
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

import kotlin.jvm.internal.Intrinsics;

public final class BleDataManager extends BluetoothDeviceManager {

    public BleDataManager(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler,
                          DeviceManagerConnectionTable connectionStatusDbHelper,
                          MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName,
                          DataReaderFactory dataReaderFactory) {
        // Java requires super(...) to be the first statement, so the superclass receives the
        // arguments before the null checks below run. A null argument therefore fails only after
        // the superclass constructor has returned. managerName moves from seventh to third
        // position here.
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

    @Override
    protected BaseBleDataReader createBleDataReader(BluetoothDevice btDevice) {
        Intrinsics.checkParameterIsNotNull(btDevice, "btDevice");

        BaseBleDataReader reader = getDataReaderFactory().createBleDataReader(btDevice);
        // If the factory returns null, this throws IllegalStateException, so callers never receive
        // a null reader. The string is only the failure message.
        Intrinsics.checkExpressionValueIsNotNull(reader, "dataReaderFactory.createBleDataReader(btDevice)");
        return reader;

    }

}
