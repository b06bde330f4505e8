/*
 * Describes a geographic zone by title and description plus geometry from the JTS library. That
 * geometry is either a shape, or a center point with a radius measured in the chosen Units, which
 * default to meters. The title, description and shape setters return this for chaining, while the
 * center, radius and units setters return void.
 */
package com.solnonia.vtlib.model.impl;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Zone extends Model {

    /**
     * Has no accessor in this class and starts as an empty map.
     */
    private Map<String, String> fields = new HashMap<>();

    private Collection<ZoneTag> zoneTags = new HashSet<>();

    private String title;
    private String description;
    private Geometry shape;
    private Geometry center;
    /**
     * Boxed so that null can mean no radius, for example when only a shape is set.
     */
    private Double radius;
    private Units units = Units.meters;

    public String getTitle() {
        return title;
    }

    public Zone setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Zone setDescription(String description) {
        this.description = description;
        return this;
    }

    public Geometry getShape() {
        return shape;
    }

    public Zone setShape(Geometry shape) {
        this.shape = shape;
        return this;
    }

    public Geometry getCenter() {
        return center;
    }

    public void setCenter(Geometry center) {
        this.center = center;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    /**
     * Lower-case constant names, so their name() strings are exactly "feet", "kilometers", "miles"
     * and "meters".
     */
    public enum Units {

        feet,

        kilometers,

        miles,

        meters;
    }
}
