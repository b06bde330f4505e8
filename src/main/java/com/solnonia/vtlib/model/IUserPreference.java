package com.solnonia.vtlib.model;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.PrefType;

import java.io.Serializable;

/**
 * One typed user preference keyed by a string and a user id. It is Serializable so it can be
 * passed between components.
 */
public interface IUserPreference extends IModel, Serializable {
    String getKey();

    long getUserId();

    PrefType getType();

    String getStringValue();

    boolean getBooleanValue();

    int getIntValue();

    long getLongValue();

    /**
     * The setters return the preference so calls can be chained.
     */
    IUserPreference setLongValue(long j);

    IUserPreference setStringValue(String str);

    /** The value read as a number, e.g. an asset's server id. */
    long getId();
}
