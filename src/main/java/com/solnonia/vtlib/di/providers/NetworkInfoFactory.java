/*
 * Supplies a NetworkHelper built by AppModule.createNetworkStatus from the ConnectivityManager and
 * WifiManager providers. Both providers are read again on each get() or provideNetworkInfo() call,
 * in that order, and a null module result is rejected with a NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.solnonia.vtlib.util.NetworkHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class NetworkInfoFactory implements Factory {
   private final Provider<ConnectivityManager> connectivityManager;
   private final Provider<WifiManager> wifiManager;

   @Override
   public Object get() {
      return provideNetworkInfo();
   }

   public NetworkInfoFactory(Provider<ConnectivityManager> connectivityManagerProvider, Provider<WifiManager> wifiManagerProvider) {
      this.connectivityManager = connectivityManagerProvider;
      this.wifiManager = wifiManagerProvider;
   }

   /**
    * Both system services come from the graph as providers rather than from a Context here, so
    * this factory needs no Context binding of its own.
    */
   public NetworkHelper provideNetworkInfo() {
      return Preconditions.checkNotNull(AppModule.createNetworkStatus(this.connectivityManager.get(), this.wifiManager.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static NetworkInfoFactory create(Provider<ConnectivityManager> connectivityManagerProvider, Provider<WifiManager> wifiManagerProvider) {
      return new NetworkInfoFactory(connectivityManagerProvider, wifiManagerProvider);
   }
}
