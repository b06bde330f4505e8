package com.solnonia.vtlib.model;

/**
 * A named place with its state or province and its coordinates (GeoLocation, the nearest-city
 * tables of com.solnonia.geo).
 */
public interface IGeoLocation {

    String getName();

    String getState();

    double getLatitude();

    double getLongitude();
}
