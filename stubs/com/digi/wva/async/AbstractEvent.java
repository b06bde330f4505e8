/*
 * Stand-in for the Digi WVA client library (wvalib): only the members the app calls. An event
 * received on the WVA event channel.
 */
package com.digi.wva.async;

public abstract class AbstractEvent<R> {

    public enum Type { SUBSCRIPTION, ALARM }

    private final Type type;
    private final String uri;
    private final R response;

    protected AbstractEvent(Type type, String uri, R response) {
        this.type = type;
        this.uri = uri;
        this.response = response;
    }

    public Type getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public R getResponse() {
        return response;
    }
}
