/*
 * Has the same body as BleVbusDeviceManager and differs only in its name. It is a
 * BluetoothDeviceManager whose constructor forwards every argument, with managerName moved to
 * third position for the superclass. Its createBleDataReader gets a reader for the given
 * BluetoothDevice from the DataReaderFactory, so code choosing between the two classes sees the
 * same behaviour from both.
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

public final class BleVbusDeviceManagerAlt extends BluetoothDeviceManager {

   public BleVbusDeviceManagerAlt(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler,
                                  DeviceManagerConnectionTable connectionStatusDbHelper,
                                  MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName,
                                  DataReaderFactory dataReaderFactory) {
      super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper,
              devicePrefs, dataReaderFactory);
   }

   @Override
   protected BaseBleDataReader createBleDataReader(BluetoothDevice btDevice) {
      return this.getDataReaderFactory().createBleDataReader(btDevice);
   }
}
