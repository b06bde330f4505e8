/*
 * Supplies the tracking service's wait between fixes: returns whatever duration was last set,
 * ignoring the location, and null before setDuration.
 */
package com.solnonia.vtlib.services.location;

import android.location.Location;

import org.joda.time.Duration;

public class FixedDurationProvider implements LocationTrackingService.DurationProvider {
    private Duration duration;

    @Override
    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    @Override
    public Duration getDuration(Location location) {
        return this.duration;
    }
}
