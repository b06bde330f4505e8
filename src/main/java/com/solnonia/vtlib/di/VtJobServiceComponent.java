/*
 * Declares injection of VtJobService through a Builder, obtained from AppComponent, that needs
 * only build.
 */
package com.solnonia.vtlib.di;

import com.solnonia.vtlib.services.VtJobService;

public interface VtJobServiceComponent {
    void inject(VtJobService vtJobService);

    interface Builder{
        VtJobServiceComponent build();
    }

}
