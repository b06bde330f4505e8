/*
 * Stand-in for the Digi WVA client library (wvalib): only the members the app calls. A fault code
 * (diagnostic trouble code) value as the WVA reports it.
 */
package com.digi.wva.async;

public class FaultCodeResponse {

    private final String value;

    public FaultCodeResponse(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
