/*
 * Registers ExternalValueAdapter for Geometry and its subtypes, then checks that a WKT JSON string
 * is read into a geometry and written back unchanged, and that unparsable WKT reads as null.
 */
package com.solnonia.vtlib.serialization.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vividsolutions.jts.geom.Geometry;

import org.junit.Test;

/**
 * Zone shapes and asset positions travel as WKT strings; the adapter reads and writes them.
 */
public class ExternalValueAdapterTest {

    private final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Geometry.class, new ExternalValueAdapter())
            .create();

    @Test
    public void geometryRoundTripsThroughItsWktText() {
        Geometry point = gson.fromJson("\"POINT (-97.5 35.25)\"", Geometry.class);

        // Both coordinates are exact binary fractions, so a zero tolerance holds.
        assertEquals(-97.5, point.getCoordinate().x, 0.0);
        assertEquals(35.25, point.getCoordinate().y, 0.0);
        assertEquals("\"POINT (-97.5 35.25)\"", gson.toJson(point, Geometry.class));
    }

    @Test
    public void unreadableTextGivesNullInsteadOfFailing() {
        assertNull(gson.fromJson("\"POINT (oops)\"", Geometry.class));
    }
}
