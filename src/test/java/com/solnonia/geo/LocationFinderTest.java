package com.solnonia.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.junit.Test;

/** Nearest-city text for a GPS point, over the in-code place tables. */
public class LocationFinderTest {

    @Test
    public void describesDistanceDirectionAndPlace() {
        String text = LocationFinder.findLocation(41.88, -87.63);
        assertTrue(text, text.matches("\\d+mi [NESW]{1,3} .+, IL"));
    }

    @Test
    public void bearingRunsFromThePlaceToThePoint() {
        assertEquals("0mi N Edna, TX", LocationFinder.describeNearest(28.97859, -96.64609));
        // About 1.6 mi east and then 1.4 mi south of Paducah, KY (the table's entry).
        assertEquals("2mi E Paducah, KY", LocationFinder.describeNearest(37.08339, -88.57));
        assertEquals("1mi S Paducah, KY", LocationFinder.describeNearest(37.063, -88.60005));
    }

    @Test
    public void distanceToARouteIsInMiles() {
        // A route along the equator (x = longitude, y = latitude); one degree north is ~69.1 mi.
        GeometryFactory factory = new GeometryFactory();
        double miles = LocationFinder.distanceAlongRoute(1.0, 10.0, factory.createLineString(
                new Coordinate[]{new Coordinate(0, 0), new Coordinate(20, 0)}));
        assertEquals(69.1, miles, 0.1);
    }
}
