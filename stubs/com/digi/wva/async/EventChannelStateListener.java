/*
 * Stand-in for the Digi WVA client library (wvalib): only the members the app calls. State of the
 * TCP event channel.
 */
package com.digi.wva.async;

import com.digi.wva.WVA;

public class EventChannelStateListener {

    /** The channel could not be opened, or the device closed it. */
    public void onFailedConnection(WVA device, int port) {
    }

    /** Opens the channel again after the delay. */
    public void reconnectAfter(final WVA device, long delayMillis, final int port) {
        device.reconnectEventChannel(port, this, delayMillis);
    }
}
