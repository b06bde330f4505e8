/*
 * Declares injection of SwitchEquipmentDialog, implemented by
 * DaggerSwitchEquipmentDialogComponent, whose Builder needs the dialog and an AppComponent, each
 * settable by setter or alias, before build succeeds.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;

public interface SwitchEquipmentDialogComponent {
    void inject(SwitchEquipmentDialog dialog);

    interface Builder{
        Builder setDialog(SwitchEquipmentDialog dialog);
        Builder setAppComponent(AppComponent appComponent);
        SwitchEquipmentDialogComponent build();

        /** The name callers use for setAppComponent. */
        default Builder appComponent(AppComponent appComponent) {
            return setAppComponent(appComponent);
        }

        /** The name callers use for setDialog. */
        default Builder fragment(SwitchEquipmentDialog dialog) {
            return setDialog(dialog);
        }
    }

}
