/*
 * Stand-in for the Google Maps Android API (play-services-maps is not served here). A renderer is
 * not rebuilt: this keeps the map state the app sets (type, camera, markers, lines, zones) and
 * draws nothing. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final MarkerOptions options;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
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
