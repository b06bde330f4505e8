package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.dialogs.AddExceptionDialog;

public interface DialogComponent{

    void inject(AddExceptionDialog dialog);

    /**
     * setDialog and setAppComponent are both required; build() throws IllegalStateException if
     * either was never called.
     */
    interface Builder {

        Builder setDialog(AddExceptionDialog dialog);

        Builder setAppComponent(AppComponent appComponent);

        DialogComponent build();
    }


}
