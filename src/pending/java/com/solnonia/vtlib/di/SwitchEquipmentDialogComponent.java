package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;

public interface SwitchEquipmentDialogComponent {
    void inject(SwitchEquipmentDialog dialog);

    /**
     * setDialog and setAppComponent are both required; build() throws IllegalStateException if
     * either is missing.
     */
    interface Builder{
        Builder setDialog(SwitchEquipmentDialog dialog);
        Builder setAppComponent(AppComponent appComponent);
        SwitchEquipmentDialogComponent build();
    }

}
