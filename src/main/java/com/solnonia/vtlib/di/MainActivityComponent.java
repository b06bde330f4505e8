/*
 * Declares injection of SplashScreenFragment through a Builder, reached from AppComponent, that
 * takes the fragment before build.
 */
package com.solnonia.vtlib.di;

import com.solnonia.hvat.main_activity.SplashScreenFragment;

public interface MainActivityComponent {

    void inject(SplashScreenFragment mainActivity);

    interface Builder{
        Builder setMainActivity(SplashScreenFragment mainActivity);
        MainActivityComponent build();
    }
}
