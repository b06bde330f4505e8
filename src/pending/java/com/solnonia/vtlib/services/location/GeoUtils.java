package com.solnonia.vtlib.services.location;

import com.c.a.b.a_2;
import com.solnonia.vtlib.model.impl.Zone;

public class GeoUtils {
    public static boolean containsPoint(double longitude, double latitude, Zone zone) {
        a_2[] zonePoints = zone.getShape().j();
        int size = zonePoints.length;
        // Starting from the last vertex makes the first edge the one that closes the shape. An
        // empty vertex array yields false.
        int zoneSpot = size - 1;
        boolean containsPoint = false;

        // Ray casting: every zone edge crossed by the ray from the point toggles the result
        for(int i = 0; i < size; ++i) {
            // This half-open test counts a shared vertex only once, and it guarantees the two a
            // values differ before the division below.
            if (zonePoints[i].a < longitude && zonePoints[zoneSpot].a >= longitude || zonePoints[zoneSpot].a < longitude && zonePoints[i].a >= longitude) {
                if (zonePoints[i].b + (longitude - zonePoints[i].a) / (zonePoints[zoneSpot].a - zonePoints[i].a) * (zonePoints[zoneSpot].b - zonePoints[i].b) < latitude) {
                    containsPoint = !containsPoint;
                }
            }

            zoneSpot = i;
        }

        return containsPoint;
    }
}
