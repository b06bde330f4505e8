/*
 * Declares injection of LoginTaskActivityDialog and of SolnoNiaAccountAuthenticator through a
 * Builder that needs no arguments and comes from AppComponent.getLoginComponentBuilder.
 */
package com.solnonia.vtlib.di;

import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;

public interface LoginComponent {
    void inject(LoginTaskActivityDialog loginTask);

    /**
     * AuthenticationComponent also declares an inject method for SolnoNiaAccountAuthenticator, so
     * either component can fill it.
     */
    void injectAuthenticator(SolnoNiaAccountAuthenticator authenticator);

    interface Builder{
        LoginComponent build();
    }
}
