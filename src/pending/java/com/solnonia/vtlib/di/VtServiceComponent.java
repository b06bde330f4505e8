package com.solnonia.vtlib.di;

import com.solnonia.vtlib.services.VtService;

public interface VtServiceComponent {

    void inject(VtService vtService);

    /**
     * Takes no arguments because it is obtained from AppComponent, which supplies all bindings.
     */
    interface Builder{

        VtServiceComponent build();

    }

}
