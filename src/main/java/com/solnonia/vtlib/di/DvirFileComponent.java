/*
 * Declares injection of DvirHistoryFragment through a Builder, reached from
 * AppComponent.getDvirFileComponentBuilder, that takes the fragment and then builds.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.dvir.DvirHistoryFragment;

public interface DvirFileComponent {

    void inject(DvirHistoryFragment vtTrips);

    interface Builder{

        Builder setDvirFile(DvirHistoryFragment vtTrips);
        DvirFileComponent build();
    }
}
