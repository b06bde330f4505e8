/*
 * Maps each AssetType ordinal to a small case number: Trailer to 1, Vehicle to 2, and any other
 * constant stays at Java's default of 0.
 */
package com.solnonia.drivertraq.dialogs;

import com.solnonia.model.impl.AssetType;

// Ordinal lookup table for switch statements over AssetType
public final class AssetTypeSwitchMap {
    public static final int[] $SwitchMap$com$solnonia$model$impl$AssetType = new int[AssetType.values().length];

    static {
        $SwitchMap$com$solnonia$model$impl$AssetType[AssetType.Trailer.ordinal()] = 1;
        $SwitchMap$com$solnonia$model$impl$AssetType[AssetType.Vehicle.ordinal()] = 2;
    }
}
