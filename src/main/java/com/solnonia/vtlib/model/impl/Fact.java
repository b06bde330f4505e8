/*
 * Location sample for an account: a JTS point, an event time, an optional asset and device id, and
 * a string map of extra fields such as altitude, heading and speed. The full constructor fills the
 * point and those fields, and chainable setters and addField/putField change them later.
 * isInvalidGps combines a coordinate check built on getLatLng with the __invalidGPS field.
 */
package com.solnonia.vtlib.model.impl;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.google.android.gms.maps.model.LatLng;
import com.solnonia.model.IFields;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class Fact extends Model implements Serializable, IFields {
    private long assetId;
    private String accountName;
    private Geometry position;
    private String externalDeviceId;
    private DateTime eventTime;

    /**
     * Callers only get a read-only view of this map, so writes go through addField, addFields or
     * putField.
     */
    private Map<String, String> fields = new HashMap<>();

    /**
     * Speed arrives in m/s and is stored as a string, for example 10 m/s becomes "36.0".
     * externalDeviceId starts as an empty string here, while the no-arg constructor leaves it
     * null.
     */
    public Fact(String accountName, String deviceType, double latitude, double longitude, double altitude,
                float speed, float heading, DateTime positionTimestamp) {
        this.accountName = accountName;
        this.externalDeviceId = "";

        this.eventTime = positionTimestamp;

        Coordinate coord = new Coordinate(latitude, longitude);
        this.position = new GeometryFactory().createPoint(coord);

        fields.put("altitude", String.valueOf(altitude));
        fields.put("deviceType", deviceType);
        fields.put("heading", String.valueOf(heading));
        // m/s to km/h
        fields.put("speed", String.valueOf(speed * 3.6));
    }

    /**
     * Leaves position, account, device id and event time null; getLatLng then yields NaN for both
     * values.
     */
    public Fact() {}

    public long getAssetId() {
        return assetId;
    }

    public Fact setAssetId(long assetId) {
        this.assetId = assetId;
        return this;
    }

    public String getAccountName() {
        return accountName;
    }

    public Fact setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public Geometry getPosition() {
        return position;
    }

    public String getExternalDeviceId() {
        return externalDeviceId;
    }

    public Fact setExternalDeviceId(String externalDeviceId) {
        this.externalDeviceId = externalDeviceId;
        return this;
    }

    public DateTime getEventTime() {
        return eventTime;
    }

    public Fact setEventTime(DateTime eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    @Override
    public Map<String, String> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    public Fact addFields(Map<String, String> fields) {
        this.fields.putAll(fields);
        return this;
    }

    @Override
    public IFields putField(String key, String value) {
        return addField(key, value);
    }

    public Fact addField(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public boolean isInvalidGps() {
        // Invalid when isDefaultLocation holds or the map holds exactly "true" under __invalidGPS;
        // any other value, or none, counts as valid.
        return isDefaultLocation() || "true".equals(getFields().get("__invalidGPS"));
    }

    public boolean isDefaultLocation() {
        // A value equal to 0 or 1 counts as a default. A missing position gives NaN, which equals
        // neither, so that case is not treated as a default.
        LatLng loc = getLatLng();
        return loc.latitude == 0d || loc.latitude == 1d || loc.longitude == 0d || loc.longitude == 1d;
    }

    public LatLng getLatLng() {
        double lat = Double.NaN;
        double lon = Double.NaN;

        // A null or non-Point geometry fails this check and leaves both values NaN.
        if (getPosition() instanceof Point) {
            lat = ((Point)getPosition()).getY();
            lon = ((Point)getPosition()).getX();
        }

        return new LatLng(lat, lon);
    }

    public Fact setPosition(double lat, double lon) {
        Coordinate coord = new Coordinate(lat, lon);
        this.position = new GeometryFactory().createPoint(coord);
        return this;
    }
}
