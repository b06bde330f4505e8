package com.solnonia.vtlib.services.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnonia.vtlib.model.impl.Zone;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.junit.Test;

/**
 * Zone containment (a plant's or job site's geofence) by ray casting over the zone's outline,
 * x = longitude, y = latitude.
 */
public class GeoUtilsTest {

    private static Zone zone(double... lonLat) {
        Coordinate[] ring = new Coordinate[lonLat.length / 2 + 1];
        for (int i = 0; i < lonLat.length / 2; i++) {
            ring[i] = new Coordinate(lonLat[2 * i], lonLat[2 * i + 1]);
        }
        ring[ring.length - 1] = ring[0];
        return new Zone().setShape(new GeometryFactory().createPolygon(ring));
    }

    @Test
    public void pointInsideSquareIsContainedAndOutsideIsNot() {
        Zone plant = zone(-80.0, 40.0, -79.0, 40.0, -79.0, 41.0, -80.0, 41.0);

        assertTrue(GeoUtils.containsPoint(-79.5, 40.5, plant));
        assertFalse(GeoUtils.containsPoint(-78.5, 40.5, plant));
        assertFalse(GeoUtils.containsPoint(-79.5, 41.5, plant));
    }

    @Test
    public void notchOfConcaveZoneIsOutside() {
        // A U shape: the notch between its arms lies inside the bounding box but outside the zone.
        Zone site = zone(0, 0, 3, 0, 3, 3, 2, 3, 2, 1, 1, 1, 1, 3, 0, 3);

        assertTrue(GeoUtils.containsPoint(0.5, 2.5, site));
        assertTrue(GeoUtils.containsPoint(2.5, 2.5, site));
        assertTrue(GeoUtils.containsPoint(1.5, 0.5, site));
        assertFalse(GeoUtils.containsPoint(1.5, 2.0, site));
    }
}
