/*
 * Names the three ways an odometer reading can be obtained.
 */
package com.solnonia.model.impl;

public enum OdometerSource {
    ECU, Manual, GPS
}
