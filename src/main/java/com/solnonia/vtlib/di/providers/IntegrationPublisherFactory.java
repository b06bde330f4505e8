/*
 * Supplies an IntegrationPointsPublisher by resolving a Context, an AssetRepository and
 * AppPreferences and passing them to AppModule.createIntegrationPublisher. The providers are
 * stored at construction and are read, in argument order, on every call to get() or
 * providePublisher().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.AssetRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class IntegrationPublisherFactory implements Factory {
   private final Provider<Context> context;
   private final Provider<AssetRepository> syncHelper;
   private final Provider<AppPreferences> preferences;

   @Override
   public Object get() {
      return providePublisher();
   }

   public IntegrationPublisherFactory(Provider<Context> contextProvider, Provider<AssetRepository> syncHelperProvider, Provider<AppPreferences> preferencesProvider) {
      this.context = contextProvider;
      this.syncHelper = syncHelperProvider;
      this.preferences = preferencesProvider;
   }

   /**
    * A null from the module is never returned; Preconditions.checkNotNull throws a
    * NullPointerException carrying the fixed message instead.
    */
   public IntegrationPointsPublisher providePublisher() {
      return Preconditions.checkNotNull(AppModule.createIntegrationPublisher(this.context.get(), this.syncHelper.get(),
            this.preferences.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * It takes the same three providers in the same order as the constructor, whose distinct types
    * make a swapped argument a compile error.
    */
   public static IntegrationPublisherFactory create(Provider<Context> contextProvider, Provider<AssetRepository> syncHelperProvider,
         Provider<AppPreferences> preferencesProvider) {
      return new IntegrationPublisherFactory(contextProvider, syncHelperProvider, preferencesProvider);
   }
}
