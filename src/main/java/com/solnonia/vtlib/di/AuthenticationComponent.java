package com.solnonia.vtlib.di;

import com.solnonia.vtlib.authentication.AuthenticatorFragment;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;

public interface AuthenticationComponent {

    void inject(AuthenticatorFragment authenticatorFragment);

    /**
     * SolnoNiaAccountAuthenticator is injected through authenticatorComponentBuilder too, with no
     * fragment set.
     */
    void inject(SolnoNiaAccountAuthenticator authenticator);

    /**
     * Obtained from AppComponent; setAuthentication supplies the fragment and the parent supplies
     * the rest.
     */
    interface Builder{
        AuthenticationComponent build();

        Builder setAuthentication(AuthenticatorFragment authenticator);

        /** The name callers use for setAuthentication. */
        default Builder fragment(AuthenticatorFragment authenticator) {
            return setAuthentication(authenticator);
        }
    }
}
