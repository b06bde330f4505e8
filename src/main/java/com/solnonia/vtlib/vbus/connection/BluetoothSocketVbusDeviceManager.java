/*
 * Supplies the reader for the Bluetooth socket path. BluetoothVbusDeviceManager opens and connects
 * the RFCOMM socket, then calls createStreamReader, which wraps the socket in
 * BluetoothSocketStreams and gets a DataReader over those streams from the factory. The
 * constructor forwards all arguments, moving managerName to third place for the superclass.
 */
package com.solnonia.vtlib.vbus.connection;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.ble.DataReader;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.stream.BluetoothSocketStreams;

public final class BluetoothSocketVbusDeviceManager extends BluetoothVbusDeviceManager {
   public BluetoothSocketVbusDeviceManager(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler,
                                           DeviceManagerConnectionTable connectionStatusDbHelper,
                                           MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName,
                                           DataReaderFactory dataReaderFactory) {
      super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper,
              eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
   }

   @Override
   protected DataReader createStreamReader(BluetoothSocket btSock) {
      // Receives a socket on which connect has already succeeded; the returned reader goes
      // straight to setDataReader, which starts it.
      return this.getDataReaderFactory().createStreamDataReader(new BluetoothSocketStreams(btSock));
   }
}
