/*
 * Supplies AppPreferences to Dagger from a Context, a SharedPreferences and an AssetProvider.
 * These are read from their providers on each get and passed to AppModule.createAppPreferences.
 * Nothing is cached here, and a null result throws a NullPointerException with the fixed message.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class PreferencesFactory implements Factory<AppPreferences> {
   private final Provider<Context> contextProvider;
   private final Provider<SharedPreferences> sharedPreferencesProvider;
   private final Provider<AssetProvider> assetProviderProvider;

   public PreferencesFactory(Provider<Context> contextProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<AssetProvider> assetProviderProvider) {
      this.contextProvider = contextProvider;
      this.sharedPreferencesProvider = sharedPreferencesProvider;
      this.assetProviderProvider = assetProviderProvider;
   }

   @Override
   public AppPreferences get() {
      // The three providers are asked in argument order (context, shared preferences, asset
      // provider) every time get runs. An unscoped SharedPreferences provider is therefore called
      // once more for each AppPreferences built.
      return (AppPreferences)Preconditions.checkNotNull(AppModule.createAppPreferences((Context)this.contextProvider.get(), (SharedPreferences)this.sharedPreferencesProvider.get(), (AssetProvider)this.assetProviderProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static PreferencesFactory create(Provider<Context> contextProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<AssetProvider> assetProviderProvider) {
      return new PreferencesFactory(contextProvider, sharedPreferencesProvider, assetProviderProvider);
   }
}
