/*
 * Builds a ConnectionDurationCalculator from the device manager connection table by calling
 * AppModule.createConnectionDurationCalculator each time it is asked, with no caching in this
 * class.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.util.ConnectionDurationCalculator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ConnectionDurationCalculatorFactory implements Factory {

   private final Provider<DeviceManagerConnectionTable> connectionTableProvider;


   @Override
    public Object get() {
        return provideConnectionDurationCalculator();
    }

   public ConnectionDurationCalculatorFactory(Provider<DeviceManagerConnectionTable> connectionTableProvider) {
      this.connectionTableProvider = connectionTableProvider;
   }

   /**
    * The table provider is read on each call, so the calculator gets whatever table instance the
    * provider returns at that moment; a null calculator raises NullPointerException with the fixed
    * message.
    */
   public ConnectionDurationCalculator provideConnectionDurationCalculator() {
      return Preconditions.checkNotNull(AppModule.createConnectionDurationCalculator(this.connectionTableProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static ConnectionDurationCalculatorFactory create(Provider<DeviceManagerConnectionTable> connectionTableProvider) {
      return new ConnectionDurationCalculatorFactory(connectionTableProvider);
   }
}
