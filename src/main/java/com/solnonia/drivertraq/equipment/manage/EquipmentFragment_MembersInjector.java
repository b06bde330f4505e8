package com.solnonia.drivertraq.equipment.manage;

import com.solnonia.drivertraq.equipment.manage.contract.EquipmentPresenter;

/**
 * Members injector the Dagger component calls for EquipmentFragment: it sets the presenter.
 */
public final class EquipmentFragment_MembersInjector {

    public static void injectPresenter(EquipmentFragment fragment, EquipmentPresenter presenter) {
        fragment.equipmentPresenter = presenter;
    }
}
