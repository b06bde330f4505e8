/*
 * Declares injection of AddExceptionDialog, implemented by DaggerDialogComponent, whose Builder
 * needs both the dialog and an AppComponent before build, with default aliases that forward to
 * those two setters.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.dialogs.AddExceptionDialog;

public interface DialogComponent{

    void inject(AddExceptionDialog dialog);

    interface Builder {

        Builder setDialog(AddExceptionDialog dialog);

        Builder setAppComponent(AppComponent appComponent);

        DialogComponent build();

        /** The name callers use for setAppComponent. */
        default Builder appComponent(AppComponent appComponent) {
            return setAppComponent(appComponent);
        }

        /** The name callers use for setDialog. */
        default Builder dialogFragment(AddExceptionDialog dialog) {
            return setDialog(dialog);
        }
    }


}
