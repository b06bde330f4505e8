/*
 * What the driver carries: property or passengers.
 */
package com.solnonia.model.impl;

public enum Cargo {
    PROPERTY,
    PASSENGER,
}
