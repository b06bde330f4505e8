/*
 * Holds the static builder methods used by the auth factories. One method makes the server
 * authenticator from an HTTP helper and two endpoint strings read from app resources. The other
 * wraps ten collaborators into an AccountCreator. The class is abstract and holds no state, so its
 * methods are only used statically.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.AccountDetailsRequest;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.api.CurrentUserApi;
import com.solnonia.vtlib.api.UserAccountApi;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

public abstract class AuthModule {
    /**
     * Reads both endpoint strings from resources on every call, so a per-build or per-locale
     * resource override changes them without code changes. The login value is passed before the
     * EULA-acceptance value, matching the authenticator's parameter order.
     */
    static SolnoNiaServerAuthenticator provideAuthenticator(Context context, OkHttpHelper okHttpHelper) {
        return new SolnoNiaServerAuthenticator(okHttpHelper,
                context.getResources().getString(R.string.api_login),
                context.getResources().getString(R.string.api_accept_eula));
    }

    /**
     * Passes every argument straight through to the constructor in the same order. The names
     * sessionPersister and vtDevicePrefs are only local names for the SessionManager and
     * AppPreferences.
     */
    static AccountCreator provideAccountManager(
            Context context,
            AccountHelper accountHelper,
            SolnoNiaServerAuthenticator authenticator,
            UserAccountApi userAccountApi,
            AccountDetailsRequest accountDetailsRequest,
            AccountPropertyRequest accountPropertyRequest,
            CurrentUserApi currentUserApi,
            SessionManager sessionPersister,
            SyncRequestManager syncRequestManager,
            AppPreferences vtDevicePrefs) {
        return new AccountCreator(
                context,
                accountHelper,
                authenticator,
                userAccountApi,
                accountDetailsRequest,
                accountPropertyRequest,
                currentUserApi,
                sessionPersister,
                syncRequestManager,
                vtDevicePrefs);
    }
}
