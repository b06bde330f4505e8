/*
 * A BluetoothDeviceManager that adds only reader creation. Its constructor forwards every argument
 * unchanged, moving managerName from seventh to third position to match the superclass signature.
 * createBleDataReader asks the DataReaderFactory for a reader bound to the given BluetoothDevice
 * and returns it as is.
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

public final class BleVbusDeviceManager extends BluetoothDeviceManager {
   public BleVbusDeviceManager(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler,
                               DeviceManagerConnectionTable connectionStatusDbHelper,
                               MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName,
                               DataReaderFactory dataReaderFactory) {
      super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper,
              devicePrefs, dataReaderFactory);
   }

   /**
    * The factory used here is the one passed to the constructor and returned by
    * getDataReaderFactory; this class adds no setup of its own.
    */
   @Override
   protected BaseBleDataReader createBleDataReader(BluetoothDevice btDevice) {
      return this.getDataReaderFactory().createBleDataReader(btDevice);
   }
}
