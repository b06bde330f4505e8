/*
 * Looks up the device's last known position from the app's location provider and pairs its
 * coordinates with a nearby address description. The result is wrapped in a small immutable
 * holder, or is null when no fix is available.
 */
package com.solnonia.vtlib.util;

import android.location.Location;

import com.solnonia.geo.LocationFinder;
import com.solnonia.vtlib.app.VtApplication;

class CurrentLocation {

    static LocationData getCurrentLocation() {
        LocationData result;

        // A null last location means no fix yet, and the method then returns null, so callers must
        // check for it.
        final Location current = VtApplication.instance.getAppComponent().getLocationProvider().getLastLocation();

        if (current != null) {
            final double latitude = current.getLatitude();
            final double longitude = current.getLongitude();

            // The address comes from LocationFinder's nearest-place lookup for these exact
            // coordinates.
            final String address =  LocationFinder.describeNearest(latitude, longitude);
            result = new LocationData(address, latitude, longitude);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Holds the values it is built with; only the address has a getter.
     */
    static class LocationData {
        private final String address;
        private final double latitude;
        private final double longitude;

        LocationData(String address, double latitude, double longitude) {
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }
    }

}
