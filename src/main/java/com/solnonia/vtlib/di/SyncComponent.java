/*
 * Declares injection of ConnectVehicleDialogFragment, implemented by DaggerSyncComponent, whose
 * Builder requires both the fragment and an AppComponent, where module is only an alias for
 * setFormView.
 */
package com.solnonia.vtlib.di;

import com.solnonia.vtlib.dialogs.device.ConnectVehicleDialogFragment;

public interface SyncComponent {
    void inject(ConnectVehicleDialogFragment formView);

    interface Builder{
        Builder setFormView(ConnectVehicleDialogFragment formView);
        Builder setAppComponent(AppComponent appComponent);
        SyncComponent build();

        /** The name callers use for setAppComponent. */
        default Builder appComponent(AppComponent appComponent) {
            return setAppComponent(appComponent);
        }

        /** The name callers use for setFormView. */
        default Builder module(ConnectVehicleDialogFragment formView) {
            return setFormView(formView);
        }
    }

}
