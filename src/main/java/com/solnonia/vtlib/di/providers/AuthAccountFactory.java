/*
 * Supplies AccountCreator objects to Dagger by pulling ten dependencies from their own providers
 * and passing them to AuthModule.provideAccountManager. The constructor and the static create
 * shortcut only store the providers. No dependency is resolved until get runs, and each get asks
 * every provider again. So whether an AccountCreator and its parts are shared or fresh depends on
 * how the providers passed in are scoped. If the module method returns null, get throws a
 * NullPointerException with a fixed message instead of injecting null.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.AccountDetailsRequest;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.api.CurrentUserApi;
import com.solnonia.vtlib.api.UserAccountApi;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AuthAccountFactory implements Factory<AccountCreator> {
   /**
    * One provider per parameter of AuthModule.provideAccountManager, kept in that parameter order.
    * A new parameter on the module method needs a matching field, constructor argument, create
    * argument and get argument here.
    */
   private final Provider<Context> contextProvider;
   private final Provider<AccountHelper> accountHelperProvider;
   private final Provider<SolnoNiaServerAuthenticator> authenticatorProvider;
   private final Provider<UserAccountApi> userAccountApiProvider;
   private final Provider<AccountDetailsRequest> accountDetailsRequestProvider;
   private final Provider<AccountPropertyRequest> accountPropertyRequestProvider;
   private final Provider<CurrentUserApi> currentUserApiProvider;
   private final Provider<SessionManager> sessionManagerProvider;
   private final Provider<SyncRequestManager> syncRequestManagerProvider;
   private final Provider<AppPreferences> appPreferencesProvider;

   /**
    * Only assigns the fields and calls no provider. A provider that cannot produce its value yet
    * is not touched until the first get.
    */
   public AuthAccountFactory(Provider<Context> contextProvider, Provider<AccountHelper> accountHelperProvider, Provider<SolnoNiaServerAuthenticator> authenticatorProvider, Provider<UserAccountApi> userAccountApiProvider, Provider<AccountDetailsRequest> accountDetailsRequestProvider, Provider<AccountPropertyRequest> accountPropertyRequestProvider, Provider<CurrentUserApi> currentUserApiProvider, Provider<SessionManager> sessionManagerProvider, Provider<SyncRequestManager> syncRequestManagerProvider, Provider<AppPreferences> appPreferencesProvider) {
      this.contextProvider = contextProvider;
      this.accountHelperProvider = accountHelperProvider;
      this.authenticatorProvider = authenticatorProvider;
      this.userAccountApiProvider = userAccountApiProvider;
      this.accountDetailsRequestProvider = accountDetailsRequestProvider;
      this.accountPropertyRequestProvider = accountPropertyRequestProvider;
      this.currentUserApiProvider = currentUserApiProvider;
      this.sessionManagerProvider = sessionManagerProvider;
      this.syncRequestManagerProvider = syncRequestManagerProvider;
      this.appPreferencesProvider = appPreferencesProvider;
   }

   @Override
   public AccountCreator get() {
      // Providers are read left to right, from context to app preferences, so any side effects of
      // their get calls happen in that order. For example, if sessionManagerProvider is unscoped,
      // two calls to this method build two AccountCreator objects holding two different
      // SessionManager instances.
      return (AccountCreator)Preconditions.checkNotNull(AuthModule.provideAccountManager((Context)this.contextProvider.get(), (AccountHelper)this.accountHelperProvider.get(), (SolnoNiaServerAuthenticator)this.authenticatorProvider.get(), (UserAccountApi)this.userAccountApiProvider.get(), (AccountDetailsRequest)this.accountDetailsRequestProvider.get(), (AccountPropertyRequest)this.accountPropertyRequestProvider.get(), (CurrentUserApi)this.currentUserApiProvider.get(), (SessionManager)this.sessionManagerProvider.get(), (SyncRequestManager)this.syncRequestManagerProvider.get(), (AppPreferences)this.appPreferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static equivalent of the constructor, taking the providers in the same order.
    */
   public static AuthAccountFactory create(Provider<Context> contextProvider, Provider<AccountHelper> accountHelperProvider, Provider<SolnoNiaServerAuthenticator> authenticatorProvider, Provider<UserAccountApi> userAccountApiProvider, Provider<AccountDetailsRequest> accountDetailsRequestProvider, Provider<AccountPropertyRequest> accountPropertyRequestProvider, Provider<CurrentUserApi> currentUserApiProvider, Provider<SessionManager> sessionManagerProvider, Provider<SyncRequestManager> syncRequestManagerProvider, Provider<AppPreferences> appPreferencesProvider) {
      return new AuthAccountFactory(contextProvider, accountHelperProvider, authenticatorProvider, userAccountApiProvider, accountDetailsRequestProvider, accountPropertyRequestProvider, currentUserApiProvider, sessionManagerProvider, syncRequestManagerProvider, appPreferencesProvider);
   }
}
