/*
 * Declares injection of EquipmentFragment through a Builder, reached from AppComponent, that takes
 * the fragment before build.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.equipment.manage.EquipmentFragment;

public interface EquipmentManageComponent {

    void inject(EquipmentFragment equipmentManage);

    interface Builder {

        Builder setEquipmentManage(EquipmentFragment equipmentManage);
        EquipmentManageComponent build();
    }

}
