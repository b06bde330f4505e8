package com.solnonia.vtlib.vbus.connection;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.impl.VbusData;

import io.reactivex.Observable;

/**
 * Common surface that callers use to drive any vbus connection manager.
 */
public interface VbusConnection {
    void connect2();

    void setStatusMessage(String message);

    Observable<VbusData> getDataObservable();

    void setListener(AbstractVbusDeviceManager.VbusDeviceConnectListener listener);

    int getConnectionType();

    void suspend();

    void resume();

    IAsset getAsset();

    String getAddress();

    // What the managers implement under their own names.

    void startScan();

    void setConnectListener(AbstractVbusDeviceManager.VbusDeviceConnectListener listener);

    void dispose();

    /** Ends the connection for good; the same teardown as connect2 and dispose. */
    void disconnect();

    default IAsset getSelectedVehicle() {
        return getAsset();
    }
}
