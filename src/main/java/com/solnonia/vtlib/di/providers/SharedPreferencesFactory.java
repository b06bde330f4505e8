/*
 * Obtains SharedPreferences through AppModule.getDefaultSharedPreferences from the provided
 * Context; AppFactory and ServiceFactory both take this type as an input.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SharedPreferencesFactory implements Factory {

   private final Provider<Context> contextProvider;


   @Override
    public Object get() {
        return provideSharedPreferences();
    }

   public SharedPreferencesFactory(Provider<Context> contextProvider) {
      this.contextProvider = contextProvider;
   }

   /**
    * Resolves the Context on every call, with nothing cached in this class; a null from the module
    * method becomes a NullPointerException with the fixed message.
    */
   public SharedPreferences provideSharedPreferences() {
      return Preconditions.checkNotNull(AppModule.getDefaultSharedPreferences(this.contextProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static SharedPreferencesFactory create(Provider<Context> contextProvider) {
      return new SharedPreferencesFactory(contextProvider);
   }
}
