/*
 * Builds HosAccountProperties from a Context and an AccountPropertyAdapter through
 * AppModule.createHosAccountProperties, and that result type is one of the inputs
 * DailyLogManagerFactory resolves.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.AccountPropertyAdapter;
import com.solnonia.vtlib.util.HosAccountProperties;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class HosAccountPropertiesFactory implements Factory {

   private final Provider<Context> contextProvider;
   private final Provider<AccountPropertyAdapter> accountPropertyAdapterProvider;


   @Override
    public Object get() {
        return provideHosAccountProperties();
    }

   /**
    * Keeps both providers unresolved; they are called only when provideHosAccountProperties runs.
    */
   public HosAccountPropertiesFactory(Provider<Context> contextProvider, Provider<AccountPropertyAdapter> accountPropertyAdapterProvider) {
      this.contextProvider = contextProvider;
      this.accountPropertyAdapterProvider = accountPropertyAdapterProvider;
   }

   /**
    * Context is read before the adapter; a null from the module method triggers
    * NullPointerException with the fixed message, and no value is cached for later calls.
    */
   public HosAccountProperties provideHosAccountProperties() {
      return Preconditions.checkNotNull(AppModule.createHosAccountProperties(this.contextProvider.get(),
              this.accountPropertyAdapterProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static HosAccountPropertiesFactory create(Provider<Context> contextProvider, Provider<AccountPropertyAdapter> accountPropertyAdapterProvider) {
      return new HosAccountPropertiesFactory(contextProvider, accountPropertyAdapterProvider);
   }
}
