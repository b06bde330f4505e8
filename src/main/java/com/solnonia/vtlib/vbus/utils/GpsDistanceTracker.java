package com.solnonia.vtlib.vbus.utils;

import android.location.Location;

import com.solnonia.vtlib.services.gps.AddressResolver;

/**
 * This is used to compute any significant distance traveled between gps updates
 */
public class GpsDistanceTracker
{
    /**
     * NaN marks that no position has been stored yet.
     */
    private double lastLatitude = Double.NaN;
    private double lastLongitude = Double.NaN;

    public double computeDistance(AddressResolver addressResolver)
    {
        // The negated comparisons also reject NaN coordinates, since any comparison with NaN is
        // false.
        if(!(Math.abs(addressResolver.getLatitude()) <= 180) || !(Math.abs(addressResolver.getLongitude()) <= 180))
            return 0;

        // make sure this location isn't the same as the last one
        boolean sameAsLast = lastLatitude == addressResolver.getLatitude() && lastLongitude == addressResolver.getLongitude();
        if (sameAsLast)
            return 0;

        // verify we have an initial set of last lat/long
        if (Double.isNaN(this.lastLatitude) || Double.isNaN(this.lastLongitude))
        {
            // The first valid fix is only stored, and it reports no distance.
            updateLastLocation(addressResolver);
            return 0;
        }

        // compute the distance
        float[] distanceResults = {0f};
        Location.distanceBetween(lastLatitude, lastLongitude, addressResolver.getLatitude(), addressResolver.getLongitude(), distanceResults);
        // distanceBetween writes meters into the first element. 250 m gives 0.25, while 99 m gives
        // 0. This method never moves the stored point after the first fix, so the caller must call
        // updateLastLocation.
        double distance = distanceResults[0];

        // throw out any distance under 100 m; the result is in kilometers
        if (distance >= 100.0)
            return (distance / 1000.0);
        else
            return 0;
    }

    public void updateLastLocation(AddressResolver addressResolver)
    {
        if(!(Math.abs(addressResolver.getLatitude()) <= 180) || !(Math.abs(addressResolver.getLongitude()) <= 180))
            return;

        lastLatitude = addressResolver.getLatitude();
        lastLongitude = addressResolver.getLongitude();
    }

    /** Starts measuring from this position (the odometer changed). */
    public void reset(AddressResolver addressResolver)
    {
        updateLastLocation(addressResolver);
    }

    /** Distance in km from the position of the last reset, 0 under 100 m. */
    public double getDistance(AddressResolver addressResolver)
    {
        return computeDistance(addressResolver);
    }
}
