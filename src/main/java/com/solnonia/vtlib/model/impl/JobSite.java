/*
 * Job location: postal address parts, an optional full address string, a name, an image, a note, a
 * JTS point and a string map of extra fields. All setters return this for chaining. The field map
 * is read through a read-only view and written through addField, putField or setFields.
 */
package com.solnonia.vtlib.model.impl;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.solnonia.model.IFields;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JobSite extends Model implements Serializable, IFields {
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private Geometry location;
    private String name;
    private String image;
    private String note;
    private String fullAddress;
    private Map<String, String> fields = new HashMap<>();

    @Override
    public IFields putField(String key, String value) {
        return addField(key, value);
    }

    public String getStreet() {
        return street;
    }

    public JobSite setStreet(String street) {
        this.street = street;
        return this;
    }

    public String getCity() {
        return city;
    }

    public JobSite setCity(String city) {
        this.city = city;
        return this;
    }

    public String getState() {
        return state;
    }

    public JobSite setState(String state) {
        this.state = state;
        return this;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public JobSite setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public JobSite setCountry(String country) {
        this.country = country;
        return this;
    }

    @Override
    public Map<String, String> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Replaces the whole field map with a copy of the given entries; null just empties it. The
     * identity check matters: clearing first and then copying from that same map would leave it
     * empty.
     */
    public JobSite setFields(Map<String, String> fields) {
        if (this.fields != fields) {
            this.fields.clear();

            if (fields != null) {
                this.fields.putAll(fields);
            }
        }
        return this;
    }

    public JobSite addField(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public String getImage() {
        return image;
    }

    public JobSite setImage(String image) {
        this.image = image;
        return this;
    }

    /**
     * Each call replaces the point with a new one built from Coordinate(lat, lon). Only this
     * method sets location, so the getters below can cast it to Point.
     */
    public JobSite setLocation(double lat, double lon) {
        this.location = new GeometryFactory().createPoint(new Coordinate(lat, lon));
        return this;
    }

    public double getLatitude() {
        // Before setLocation is called this returns 0.0 instead of failing; the same holds for
        // getLongitude.
        return location != null ? ((Point)location).getY() : 0.0d;
    }

    public double getLongitude() {
        return location != null ? ((Point)location).getX() : 0.0d;
    }

    public String getName() {
        return name;
    }

    public JobSite setName(String name) {
        this.name = name;
        return this;
    }

    public String getNote() {
        return note;
    }

    public JobSite setNote(String note) {
        this.note = note;
        return this;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public JobSite setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
        return this;
    }
}
