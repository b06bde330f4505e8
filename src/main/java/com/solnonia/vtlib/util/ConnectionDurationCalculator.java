/*
 * Measures how long an asset's current device-manager connection has been open. The provider is
 * asked for the asset's open connection status, and the result runs from that status's begin
 * timestamp to the present moment. A null asset, or no open status, gives zero.
 */
package com.solnonia.vtlib.util;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.impl.DeviceManagerConnectionStatus;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ConnectionDurationCalculator {

    private final DeviceManagerConnectionTable provider;

    public ConnectionDurationCalculator(DeviceManagerConnectionTable provider) {
        this.provider = provider;
    }

    public Duration getConnectionDuration(IAsset asset) {

        Duration duration;

        if (asset == null) {
            duration = Duration.ZERO;
        } else {
            DeviceManagerConnectionStatus status = provider.findOpenStatusByAsset(asset.getCreatedMillis());

            if (status != null) {
                // Joda gives a negative duration if the begin timestamp lies after the current
                // time.
                duration = new Duration(status.getBeginTimestamp(), DateTime.now());
            } else {
                duration = Duration.ZERO;
            }
        }

        return duration;
    }
}
