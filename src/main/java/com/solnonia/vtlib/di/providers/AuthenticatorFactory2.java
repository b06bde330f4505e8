/*
 * Produces an AccountHelper by passing Context, AccountManager and NetworkHelper values from its
 * three providers to AppModule.createAuthenticatorService on every call. The AccountManager input
 * is the type AccountManagerFactory yields, and AccountHelper is in turn one of the inputs
 * AppFactory feeds into its SessionManager.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;
import android.content.Context;

import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.util.NetworkHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AuthenticatorFactory2 implements Factory {

   private final Provider<Context> contextProvider;
   private final Provider<AccountManager> accountManagerProvider;
   private final Provider<NetworkHelper> utilProvider;


   @Override
    public Object get() {
        return provideAuthenticator();
    }

   public AuthenticatorFactory2(Provider<Context> contextProvider, Provider<AccountManager> accountManagerProvider, Provider<NetworkHelper> utilProvider) {
      this.contextProvider = contextProvider;
      this.accountManagerProvider = accountManagerProvider;
      this.utilProvider = utilProvider;
   }

   /**
    * Providers are read in argument order, context first; a null result from the module method
    * raises NullPointerException with the fixed message.
    */
   public AccountHelper provideAuthenticator() {
      return Preconditions.checkNotNull(AppModule.createAuthenticatorService(this.contextProvider.get(),
              this.accountManagerProvider.get(), this.utilProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static AuthenticatorFactory2 create(Provider<Context> contextProvider, Provider<AccountManager> accountManagerProvider, Provider<NetworkHelper> utilProvider) {
      return new AuthenticatorFactory2(contextProvider, accountManagerProvider, utilProvider);
   }
}
