/*
 * A name/value pair with setters that return this for chaining; value starts as an empty string
 * while name stays null until setName.
 */
package com.solnonia.vtlib.model.impl;

import java.io.Serializable;

public final class AccountProperty extends Model implements Serializable {
    private String name;
    private String value = "";

    public final AccountProperty setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Passing null stores null, replacing the empty default.
     */
    public final AccountProperty setValue(String value) {
        this.value = value;
        return this;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }
}
