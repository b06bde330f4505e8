/*
 * Holds one deprecated event record about an asset and an optional zone, with a JTS Geometry as
 * its position. setPosition stores a Point built from two doubles, and getLatLng turns that Point
 * into a Maps LatLng. The Point's y becomes the latitude and its x the longitude. Setters return
 * this so calls chain.
 */
package com.solnonia.vtlib.model.impl;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.joda.time.DateTime;

@Deprecated
public class AssetEvent extends Model implements Serializable {
    private long assetId;
    private String assetName;
    private DateTime date;
    private long deviceId;
    private long factId;
    private String name;
    /**
     * Only setPosition assigns this field in this class, and always to a Point; null until then.
     */
    private Geometry position;
    private String type;
    private String zoneDir;
    private long zoneId;
    private String zoneName;

    public long getAssetId() {
        return this.assetId;
    }

    public AssetEvent setAssetId(long assetId) {
        this.assetId = assetId;
        return this;
    }

    public String getAssetName() {
        return this.assetName;
    }

    public AssetEvent setAssetName(String assetName) {
        this.assetName = assetName;
        return this;
    }

    /**
     * Null until setDate runs.
     */
    public DateTime getDate() {
        return this.date;
    }

    public AssetEvent setDate(DateTime date) {
        this.date = date;
        return this;
    }

    public long getFactId() {
        return this.factId;
    }

    public AssetEvent setFactId(long factId) {
        this.factId = factId;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public AssetEvent setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Hands back the stored Geometry itself; null until setPosition runs.
     */
    public Geometry getPosition() {
        return this.position;
    }

    public String getType() {
        return this.type;
    }

    public AssetEvent setType(String type) {
        this.type = type;
        return this;
    }

    public long getZoneId() {
        return this.zoneId;
    }

    public AssetEvent setZoneId(long zoneId) {
        this.zoneId = zoneId;
        return this;
    }

    public String getZoneName() {
        return this.zoneName;
    }

    public AssetEvent setZoneName(String zoneName) {
        this.zoneName = zoneName;
        return this;
    }

    public String getZoneDir() {
        return this.zoneDir;
    }

    public AssetEvent setZoneDir(String zoneDir) {
        this.zoneDir = zoneDir;
        return this;
    }

    /**
     * When the position is a Point, latitude comes from getY() and longitude from getX(). For any other
     * position, including null before setPosition, both are NaN.
     */
    public LatLng getLatLng() {
        double latitude = Double.NaN;
        double longitude;
        if (getPosition() instanceof Point) {
            Point geoPosition = (Point) getPosition();
            longitude = geoPosition.getX();
            latitude = geoPosition.getY();
        } else {
            longitude = Double.NaN;
        }
        return new LatLng(latitude, longitude);
    }

    /**
     * x is the longitude and y the latitude as getLatLng reads them: setPosition(-79.4, 43.7)
     * gives LatLng(43.7, -79.4). LatLng clamps latitude and wraps longitude, so setPosition(190,
     * 95) reads back as LatLng(90, -170).
     */
    public AssetEvent setPosition(double x, double y) {
        Coordinate geoPoint = new Coordinate(x, y);
        // Each call builds a new GeometryFactory with JTS defaults (floating precision, SRID 0).
        this.position = new GeometryFactory().createPoint(geoPoint);
        return this;
    }
}
