/*
 * Declares injection of VbusService through a Builder, obtained from AppComponent, that needs only
 * build.
 */
package com.solnonia.vtlib.di;

import com.solnonia.vtlib.services.service_vbus.VbusService;

public interface VbusServiceComponent {

    void inject(VbusService vbusService);
    interface Builder {

        VbusServiceComponent build();
    }

}
