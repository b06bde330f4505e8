/*
 * Connection states with helper checks that chain up to GPS_ACQUIRED. isAtLeastConnecting is true
 * for CONNECTING, DEVICE_FOUND, DATA_RECEIVED and GPS_ACQUIRED, and false for CONNECTED and
 * DISCONNECTED, which lie outside the chain. isConnected tests for CONNECTED alone.
 */
package com.solnonia.vtlib.model.impl;

import kotlin.jvm.internal.Intrinsics;

public enum ConnectionStatus {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    DEVICE_FOUND,
    DATA_RECEIVED,
    GPS_ACQUIRED;

    public final boolean isAtLeastConnecting() {
        return Intrinsics.areEqual(this, CONNECTING) || isAtLeastDeviceFound();
    }

    public final boolean isConnected() {
        return Intrinsics.areEqual(this, CONNECTED);
    }

    public final boolean isAtLeastDeviceFound() {
        return Intrinsics.areEqual(this, DEVICE_FOUND) || isAtLeastDataReceived();
    }

    public final boolean isAtLeastDataReceived() {
        return Intrinsics.areEqual(this, DATA_RECEIVED) || isGpsAcquired();
    }

    public final boolean isGpsAcquired() {
        return Intrinsics.areEqual(this, GPS_ACQUIRED);
    }
}
