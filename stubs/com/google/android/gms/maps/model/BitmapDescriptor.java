/*
 * Stand-in for the Google Maps Android API (play-services-maps is not served here). A renderer is
 * not rebuilt: this keeps the map state the app sets (type, camera, markers, lines, zones) and
 * draws nothing. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
