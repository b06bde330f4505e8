/*
 * Declares injection of AddOrEditEquipmentDialog, implemented by DaggerEquipmentComponent; the
 * Builder's default inject only records the dialog for build, while the component's inject is what
 * fills its fields.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.equipment.edit.AddOrEditEquipmentDialog;

public interface EquipmentComponent {

    void inject(AddOrEditEquipmentDialog equipment);

    interface Builder{

        Builder setEquipment(AddOrEditEquipmentDialog equipment);
        Builder setAppComponent(AppComponent appComponent);
        EquipmentComponent build();

        /** The name callers use for setAppComponent. */
        default Builder init(AppComponent appComponent) {
            return setAppComponent(appComponent);
        }

        /** The name callers use for setEquipment. */
        default Builder inject(AddOrEditEquipmentDialog equipment) {
            return setEquipment(equipment);
        }
    }
}
