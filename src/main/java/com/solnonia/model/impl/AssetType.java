/*
 * The kinds of asset: a user, a trailer or a vehicle.
 */
package com.solnonia.model.impl;

public enum AssetType {
    User,
    Trailer,
    Vehicle,
}
