package com.solnonia.vtlib.vbus.connection;

public interface ConnectionErrorListener {
    /**
     * retry tells the listener whether to attempt the connection again after this error.
     */
    void onConnectionError(String message, boolean retry);

    /** The link is up and data can flow. */
    void onDeviceConnected(String message);
}
