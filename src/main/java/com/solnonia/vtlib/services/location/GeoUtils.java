package com.solnonia.vtlib.services.location;

import com.vividsolutions.jts.geom.Coordinate;
import com.solnonia.vtlib.model.impl.Zone;

public class GeoUtils {
    public static boolean containsPoint(double longitude, double latitude, Zone zone) {
        Coordinate[] zonePoints = zone.getShape().getCoordinates();
        int size = zonePoints.length;
        // Starting from the last vertex makes the first edge the one that closes the shape. An
        // empty vertex array yields false.
        int zoneSpot = size - 1;
        boolean containsPoint = false;

        // Ray casting: every zone edge crossed by the ray from the point toggles the result
        for(int i = 0; i < size; ++i) {
            // This half-open test counts a shared vertex only once, and it guarantees the two x
            // values differ before the division below.
            if (zonePoints[i].x < longitude && zonePoints[zoneSpot].x >= longitude || zonePoints[zoneSpot].x < longitude && zonePoints[i].x >= longitude) {
                if (zonePoints[i].y + (longitude - zonePoints[i].x) / (zonePoints[zoneSpot].x - zonePoints[i].x) * (zonePoints[zoneSpot].y - zonePoints[i].y) < latitude) {
                    containsPoint = !containsPoint;
                }
            }

            zoneSpot = i;
        }

        return containsPoint;
    }
}
