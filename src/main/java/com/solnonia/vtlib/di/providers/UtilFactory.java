/*
 * Builds a LocationHelper from the provided Context and FactTable using
 * AppModule.createLocationHelper, with get() and provideUtil() sharing one path.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.FactTable;
import com.solnonia.vtlib.util.LocationHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UtilFactory implements Factory {

   private final Provider<Context> contextProvider;
   private final Provider<FactTable> factTableProvider;


   @Override
    public Object get() {
        return provideUtil();
    }

   public UtilFactory(Provider<Context> contextProvider, Provider<FactTable> factTableProvider) {
      this.contextProvider = contextProvider;
      this.factTableProvider = factTableProvider;
   }

   /**
    * Context is read before the fact table, both on every call, and the module method runs again
    * each time since this class caches nothing; a null helper throws NullPointerException with the
    * fixed message.
    */
   public LocationHelper provideUtil() {
      return
              Preconditions.checkNotNull(AppModule.createLocationHelper(this.contextProvider.get(),
                      this.factTableProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static UtilFactory create(Provider<Context> contextProvider, Provider<FactTable> factTableProvider) {
      return new UtilFactory(contextProvider, factTableProvider);
   }
}
