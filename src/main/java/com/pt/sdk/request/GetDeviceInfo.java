package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * RIF: asks for product, VIN, serial and version info (answered by SIF)
 */
public class GetDeviceInfo extends BaseRequest {

    public GetDeviceInfo() {
        super(Type.GET_DEV_INFO);
    }
}
