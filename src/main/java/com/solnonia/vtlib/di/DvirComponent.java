/*
 * Declares injection of SelectDvirFormFragment, implemented by DaggerDvirComponent, whose Builder
 * requires the fragment and an AppComponent before build and accepts them under either the setter
 * or the alias name.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.dvir.SelectDvirFormFragment;

public interface DvirComponent {

    void inject(SelectDvirFormFragment dvir);

    interface Builder{
        Builder setDvir(SelectDvirFormFragment dvir);
        Builder setAppComponent(AppComponent appComponent);
        DvirComponent build();

        /** The name callers use for setAppComponent. */
        default Builder appComponent(AppComponent appComponent) {
            return setAppComponent(appComponent);
        }

        /** The name callers use for setDvir. */
        default Builder fragment(SelectDvirFormFragment dvir) {
            return setDvir(dvir);
        }

    }


}
