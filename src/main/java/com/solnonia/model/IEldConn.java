/*
 * ELD connection members that IAsset extends: device details (firmware, model, version, serial),
 * session strings, and lookup and lifecycle calls that each take one string and return an IAsset.
 * IAsset's defaults reuse them for its device settings, e.g. setVbusDevice calls disconnectAsset.
 */
package com.solnonia.model;

public interface IEldConn {
    String getEldFirmware();

    String getEldModel();

    String getEldVersion();

    String getEldSerial();

    IAsset lookupAsset(String eldSerial);
    IAsset pairAsset(String eldMac);
    IAsset connectAsset(String eldMac);
    IAsset selectAsset(String eldMac);
    IAsset disconnectAsset(String eldMac);
    IAsset unpairAsset(String eldMac);

    IAsset findAsset(String driverId);
    IAsset renameAsset(String driverId);
    IAsset removeAsset(String vehicleId);
    IAsset updateAsset(String vehicleId);
    IAsset syncAsset(String vehicleId);

    String getSessionId();
    String getConnectionId();
    String getConnectionState();
    String getTransportType();
    String getLastError();
    String getEndpoint();
}
