package com.solnonia.vtlib.vbus.connection;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.impl.VbusData;

import b.a.c_2;

/**
 * Common surface that callers use to drive any vbus connection manager.
 */
public interface VbusConnection {
    void connect2();

    void setStatusMessage(String message);

    c_2<VbusData> getDataObservable();

    void setListener(AbstractVbusDeviceManager.VbusDeviceConnectListener listener);

    int getConnectionType();

    void suspend();

    void resume();

    IAsset getAsset();

    String getAddress();

}
