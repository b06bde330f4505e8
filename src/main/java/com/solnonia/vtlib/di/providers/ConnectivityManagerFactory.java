/*
 * Hands the provided Context to AppModule.getConnectivityManager and returns the
 * ConnectivityManager it yields, for both get() and provideConnectivityManager().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.net.ConnectivityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ConnectivityManagerFactory implements Factory {

   private final Provider<Context> contextProvider;


   @Override
    public Object get() {
        return provideConnectivityManager();
    }

   public ConnectivityManagerFactory(Provider<Context> contextProvider) {
      this.contextProvider = contextProvider;
   }

   /**
    * Reads the Context anew on each call; if the module returns null, checkNotNull throws
    * NullPointerException with the fixed message instead of passing null on.
    */
   public ConnectivityManager provideConnectivityManager() {
      return Preconditions.checkNotNull(AppModule.getConnectivityManager(this.contextProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static ConnectivityManagerFactory create(Provider<Context> contextProvider) {
      return new ConnectivityManagerFactory(contextProvider);
   }
}
