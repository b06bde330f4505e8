package com.solnonia.vtlib.vbus.ble;

/**
 * What a connection needs of a reader: start it once the transport is open, stop it on errors and
 * teardown. Readers that register with a device or a service end that registration in unregister,
 * which stop runs after.
 */
public interface ReaderLifecycle {

    void start();

    void stop();

    /** Some readers name their start connect. */
    default void connect() {
        start();
    }

    /** Ends the reader's registrations with the device or its service. */
    default void unregister() {
    }

    /** Releases what the reader holds once it is no longer used. */
    default void destroy() {
        stop();
    }
}
