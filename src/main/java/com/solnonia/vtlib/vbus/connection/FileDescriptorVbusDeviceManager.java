/*
 * Built on UsbConnection. createConnection wraps the given ParcelFileDescriptor in
 * ParcelFileDescriptorStreams and asks the DataReaderFactory for the same kind of stream reader
 * the Bluetooth socket manager uses, so only the stream source differs between the two. The
 * constructor forwards every argument, with managerName moved to third position for the
 * superclass.
 */
package com.solnonia.vtlib.vbus.connection;

import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.ble.DataReader;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.stream.ParcelFileDescriptorStreams;

public final class FileDescriptorVbusDeviceManager extends UsbConnection {
   public FileDescriptorVbusDeviceManager(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler,
                                          DeviceManagerConnectionTable connectionStatusDbHelper,
                                          MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs,
                                          String managerName, DataReaderFactory dataReaderFactory) {
      super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper,
              eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
   }

   @Override
   protected DataReader createConnection(ParcelFileDescriptor parcelFileDescriptor) {
      return this.getDataReaderFactory().createStreamDataReader(new ParcelFileDescriptorStreams(parcelFileDescriptor));
   }
}
