package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.dvir.SelectDvirFormFragment;

public interface DvirComponent {

    void inject(SelectDvirFormFragment dvir);

    /**
     * Both setters are required; build() throws IllegalStateException naming whichever one is
     * missing.
     */
    interface Builder{
        Builder setDvir(SelectDvirFormFragment dvir);
        Builder setAppComponent(AppComponent appComponent);
        DvirComponent build();

    }


}
