/*
 * Declares injection of VtService and also VtJobService, which VtJobServiceComponent can inject as
 * well, through a Builder from AppComponent that needs only build.
 */
package com.solnonia.vtlib.di;

import com.solnonia.vtlib.services.VtJobService;
import com.solnonia.vtlib.services.VtService;

public interface VtServiceComponent {

    void inject(VtService vtService);

    /**
     * VtJobService builds its component through AppComponent.serviceComponentBuilder too.
     */
    void inject(VtJobService vtJobService);

    interface Builder{

        VtServiceComponent build();

    }

}
