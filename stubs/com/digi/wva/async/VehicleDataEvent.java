/*
 * Stand-in for the Digi WVA client library (wvalib): only the members the app calls.
 */
package com.digi.wva.async;

public class VehicleDataEvent extends AbstractEvent<VehicleDataResponse> {

    public VehicleDataEvent(Type type, String uri, VehicleDataResponse response) {
        super(type, uri, response);
    }
}
