/*
 * Connects a vehicle data device by running the base manager's connection steps and then
 * installing the vehicle data reader from the shared factory.
 */
package com.solnonia.vtlib.vbus.connection;

import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;

public final class VehicleDataConnection extends AbstractVbusDeviceManager {

    public VehicleDataConnection(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler, AppPreferences devicePrefs, DeviceManagerConnectionTable connectionStatusDbHelper, MalfunctionTable eldMalfunctionDbHelper, String managerName, DataReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }

    @Override
    protected void doConnect() {
        // The base connection steps must finish before the reader is set, so the vehicle data
        // reader is attached only after them.
        super.doConnect();
        setDataReader(getDataReaderFactory().getVehicleDataReader());
    }
}
