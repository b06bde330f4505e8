/*
 * Stand-in for the Google Maps Android API (play-services-maps is not served here). A renderer is
 * not rebuilt: this keeps the map state the app sets (type, camera, markers, lines, zones) and
 * draws nothing. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final PolylineOptions options;

    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public boolean isVisible() {
        return options.visible;
    }

    public void setVisible(boolean visible) {
        options.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
