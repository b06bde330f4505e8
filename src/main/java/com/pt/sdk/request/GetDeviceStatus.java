package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * RGD: asks for the device status: position, date/time, odometer (answered by SGD)
 */
public class GetDeviceStatus extends BaseRequest {

    public GetDeviceStatus() {
        super(Type.GET_DEVICE);
    }
}
