/*
 * Holds, without setters, one tracking cycle's outcome: the reported Location (null when none),
 * its FixStatus and the Fact built from it, passed to fix listeners.
 */
package com.solnonia.vtlib.services.location;

import android.location.Location;

import com.solnonia.vtlib.model.impl.Fact;

public class LocationFix {
    private Location location;
    private LocationFinder.FixStatus status;
    private Fact fact;

    public LocationFix(Location location, LocationFinder.FixStatus status, Fact fact) {
        this.location = location;
        this.status = status;
        this.fact = fact;
    }

    public Location getLocation() {
        return this.location;
    }

    public LocationFinder.FixStatus getStatus() {
        return this.status;
    }
}
