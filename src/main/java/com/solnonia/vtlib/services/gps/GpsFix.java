/*
 * Holds one immutable position sample: its coordinates, the source that produced it, the fix time
 * that source reported, and the local time this object was created.
 */
package com.solnonia.vtlib.services.gps;

import com.solnonia.model.impl.GpsSource;

import org.joda.time.DateTime;

public final class GpsFix {

    private final double latitude;
    private final double longitude;
    private final GpsSource source;
    private final DateTime fixTimestamp;
    private final DateTime receivedAt;

    public GpsFix(double latitude, double longitude, GpsSource gpsSource, DateTime gpsFixTimestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.source = gpsSource;
        this.fixTimestamp = gpsFixTimestamp;

        // receivedAt is stamped at construction, so it records when the fix reached this code,
        // apart from fixTimestamp.
        DateTime now = DateTime.now();

        this.receivedAt = now;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final GpsSource getSource() {
        return this.source;
    }

    /**
     * Alias of getSource.
     */
    public final GpsSource getGpsSource() {
        return getSource();
    }

    public final DateTime getFixTimestamp() {
        return this.fixTimestamp;
    }

    public final DateTime getReceivedAt() {
        return this.receivedAt;
    }
}
