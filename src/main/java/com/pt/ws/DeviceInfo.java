/*
 * Holds a device's identity for the firmware lookup in final fields: product name, VIN, serial
 * number and two version infos. UID is fixed to "deprecated" and model mirrors product.
 */
package com.pt.ws;

@SuppressWarnings("unused")
public class DeviceInfo {

    @Deprecated
    public final String UID;
    @Deprecated
    public final String model;
    public final String product;
    public final String VIN;
    public final String SN;
    public final VersionInfo mvi;
    public final VersionInfo bvi;

    public DeviceInfo(String product, String vinStr, String serialNumber, VersionInfo mviStr, VersionInfo bviStr) {
        UID = "deprecated";
        model = product;
        this.product = model;
        VIN = vinStr;
        SN = serialNumber;
        mvi = mviStr;
        bvi = bviStr;
    }
}
