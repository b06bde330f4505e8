/*
 * Wraps a single tag name, and toString returns that name, which is null if unset.
 */
package com.solnonia.vtlib.model.impl;

public class ZoneTag {

    private String name;

    @Override
    public String toString() {
        return name;
    }
}
