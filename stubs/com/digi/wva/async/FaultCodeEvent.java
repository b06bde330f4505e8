/*
 * Stand-in for the Digi WVA client library (wvalib): only the members the app calls.
 */
package com.digi.wva.async;

public class FaultCodeEvent extends AbstractEvent<FaultCodeResponse> {

    public FaultCodeEvent(Type type, String uri, FaultCodeResponse response) {
        super(type, uri, response);
    }
}
