/*
 * Static setters that assign the three public dependency fields of a SolnoNiaAccountAuthenticator
 * from outside the class; each call overwrites any earlier value and does no null check.
 */
package com.solnonia.vtlib.authentication.authenticator;

import android.accounts.AccountManager;

import com.solnonia.vtlib.authentication.account.AccountHelper;

public final class AuthenticatorInjector {
    /**
     * The authenticator dereferences these fields in getAuthToken, renewAuthToken and
     * getAccountRemovalAllowed, so they must be set before those run.
     */
    public static void setAccountGeneral(SolnoNiaAccountAuthenticator authenticator, AccountHelper accountGeneral) {
        authenticator.accountGeneral = accountGeneral;
    }

    public static void setAccountManager(SolnoNiaAccountAuthenticator authenticator, AccountManager accountManager) {
        authenticator.accountManager = accountManager;
    }

    public static void setSolnoNiaServerAuthenticator(SolnoNiaAccountAuthenticator authenticator, SolnoNiaServerAuthenticator solnoNiaServerAuthenticator) {
        authenticator.solnoNiaServerAuthenticator = solnoNiaServerAuthenticator;
    }
}
