/*
 * Builds an equipment presenter wired to the given view and asset repository. Each call returns a
 * new EquipmentPresenter, and nothing is cached.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.drivertraq.equipment.edit.EquipmentContract;
import com.solnonia.drivertraq.equipment.edit.EquipmentPresenter;
import com.solnonia.vtlib.util.AssetRepository;

public abstract class EquipmentProviders {
    public static EquipmentContract.Presenter provideEquipmentHandler(EquipmentContract.View2 view, AssetRepository assetRepository) {
        return new EquipmentPresenter(view, assetRepository);
    }
}
