/*
 * Static setters that assign values directly into the package-visible fields of an
 * AuthenticatorFragment, one field per method, with no checks or other effects. Because onAttach
 * also assigns accountPrefs, whichever of the two assignments runs last decides the preferences
 * file the fragment uses.
 */
package com.solnonia.vtlib.authentication;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.AppPreferences;

/**
 * Sets the injected fields of {@link AuthenticatorFragment}.
 */
public final class AuthenticatorFragmentInjector {

    public static void setContext(final AuthenticatorFragment raw, final Context value) {
        raw.context = (Context) value;
    }

    public static void setPresenter(final AuthenticatorFragment raw, final AuthCallbacks.CredentialsCallback value) {
        raw.presenter = (AuthCallbacks.CredentialsCallback) value;
    }

    public static void setPreferences(final AuthenticatorFragment raw, final AppPreferences value) {
        raw.preferences = (AppPreferences) value;
    }

    public static void setApiClient(final AuthenticatorFragment raw, final OkHttpHelper value) {
        raw.apiClient = (OkHttpHelper) value;
    }

    public static void setAccountPrefs(final AuthenticatorFragment raw, final SharedPreferences value) {
        raw.accountPrefs = (SharedPreferences) value;
    }

}
