/*
 * Fixed set of area kinds, each constant holding a lowercase string in a private field that no
 * accessor reads.
 */
package com.solnonia.vtlib.model.impl;

public enum DvirAreaType {
    TRUCK("truck"),
    TRAILER("trailer"),
    DOLLY("dolly");

    private String type;

    DvirAreaType(String type) {
        this.type = type;
    }

}
