/*
 * Supplies a JobSiteApi by resolving a context, an OkHttpHelper and a Gson and passing them to
 * ApiModule.provideJobSiteApi. The providers are stored at construction and resolved on each
 * get(). Nothing is cached here, and provider failures surface only when an instance is requested.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.google.gson.Gson;
import com.solnonia.vtlib.api.JobSiteApi;
import com.solnonia.vtlib.network.OkHttpHelper;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideVehicleStoreFactory implements Factory {
   private final Provider<Context> contextProvider;
   private final Provider<OkHttpHelper> settingsProvider;
   private final Provider<Gson> gsonProvider;

   @Override
   public Object get() {
      return this.provideVehicleStore();
   }

   public ProvideVehicleStoreFactory(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider) {
      this.contextProvider = contextProvider;
      this.settingsProvider = settingsProvider;
      this.gsonProvider = gsonProvider;
   }

   public JobSiteApi provideVehicleStore() {
      // Throws NullPointerException with the given message when ApiModule returns null; otherwise
      // returns its result unchanged.
      return Preconditions.checkNotNull(ApiModule.provideJobSiteApi(this.contextProvider.get(), this.settingsProvider.get(), this.gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static ProvideVehicleStoreFactory create(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider) {
      return new ProvideVehicleStoreFactory(contextProvider, settingsProvider, gsonProvider);
   }
}
