/*
 * Declares injection of TransferDataDialog, implemented by DaggerTransferDataComponent, whose
 * Builder requires the dialog and an AppComponent before build, with transferDataModule and
 * appComponent as forwarding aliases.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.elddatatransfer.TransferDataDialog;

public interface TransferDataComponent {
    void inject(TransferDataDialog transferData);

    interface Builder{
        Builder setTransferData(TransferDataDialog transferData);
        Builder setAppComponent(AppComponent appComponent);
        TransferDataComponent build();

        /** The name callers use for setAppComponent. */
        default Builder appComponent(AppComponent appComponent) {
            return setAppComponent(appComponent);
        }

        /** The name callers use for setTransferData. */
        default Builder transferDataModule(TransferDataDialog transferData) {
            return setTransferData(transferData);
        }
    }
}
