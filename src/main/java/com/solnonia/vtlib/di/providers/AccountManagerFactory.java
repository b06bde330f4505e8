/*
 * Supplies an AccountManager by passing the Context from its provider to
 * AppModule.getAccountManager each time get() or provideAccountManager() runs. Nothing is cached
 * here, and a null result raises NullPointerException with the fixed message.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AccountManagerFactory implements Factory {

   private final Provider<Context> contextProvider;


   @Override
    public Object get() {
        return provideAccountManager();
    }

   public AccountManagerFactory(Provider<Context> contextProvider) {
      this.contextProvider = contextProvider;
   }

   public AccountManager provideAccountManager() {
      return Preconditions.checkNotNull(AppModule.getAccountManager(this.contextProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static entry point equal to calling the constructor, with no extra checks.
    */
   public static AccountManagerFactory create(Provider<Context> contextProvider) {
      return new AccountManagerFactory(contextProvider);
   }
}
