/*
 * Immutable event carrying one ConnectionStatus, fixed by the constructor and read back through
 * its single getter.
 */
package com.solnonia.vtlib.events;

import com.solnonia.vtlib.model.impl.ConnectionStatus;

public class ConnectionStatusEvent {

    private final ConnectionStatus connectionStatus;

    public ConnectionStatusEvent(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }
}
