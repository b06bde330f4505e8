/*
 * Supplies the Android WifiManager to Dagger by handing a Context from its provider to
 * AppModule.getWifiManager on each get. If that method returns null, get throws a
 * NullPointerException instead of injecting null.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.net.wifi.WifiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class WifiManagerFactory implements Factory<WifiManager> {
   private final Provider<Context> contextProvider;

   public WifiManagerFactory(Provider<Context> contextProvider) {
      this.contextProvider = contextProvider;
   }

   @Override
   public WifiManager get() {
      return (WifiManager)Preconditions.checkNotNull(AppModule.getWifiManager((Context)this.contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static WifiManagerFactory create(Provider<Context> contextProvider) {
      return new WifiManagerFactory(contextProvider);
   }
}
