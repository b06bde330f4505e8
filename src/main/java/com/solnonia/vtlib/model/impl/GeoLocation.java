/*
 * Named place (name, country, state and time zone) that is also a JTS Point, so it can be passed
 * wherever a Geometry is expected while its latitude and longitude are also kept as plain fields.
 */
package com.solnonia.vtlib.model.impl;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequenceFactory;
import com.solnonia.vtlib.model.IGeoLocation;

import org.joda.time.DateTimeZone;

public final class GeoLocation extends Point implements IGeoLocation {
    private final String country;
    private final String state;
    private final String name;
    private final double latitude;
    private final double longitude;

    private final DateTimeZone timeZone;

    public String getName() {
        return this.name;
    }

    public String getState() {
        return this.state;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public GeoLocation(String name, String country, String state, DateTimeZone timeZone, double latitude,
            double longitude) {
        // The point is built from one Coordinate with latitude as x and longitude as y.
        // getLatitude and getLongitude return the stored fields, not the point's values.
        super(
                CoordinateArraySequenceFactory.instance().create(new Coordinate[]{new Coordinate(latitude, longitude)}),
                new GeometryFactory());
        this.name = name;
        this.country = country;
        this.state = state;
        this.timeZone = timeZone;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
