/*
 * A UsbConnection variant whose only addition is turning a ParcelFileDescriptor into a stream data
 * reader. createConnection wraps the descriptor in ParcelFileDescriptorStreams and asks the
 * injected DataReaderFactory for a stream reader. Everything else, including when createConnection
 * is called, is inherited.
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

public final class ParcelFileDescriptorConnection extends UsbConnection {
    public ParcelFileDescriptorConnection(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler, DeviceManagerConnectionTable connectionStatusDbHelper, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName, DataReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }

    /**
     * The descriptor is only wrapped here, not read. The returned reader uses it through the
     * streams.
     */
    protected DataReader createConnection(ParcelFileDescriptor parcelFileDescriptor) {
        DataReader dataReader = this.getDataReaderFactory().createStreamDataReader(new ParcelFileDescriptorStreams(parcelFileDescriptor));
        return dataReader;
    }
}
