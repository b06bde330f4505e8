/*
 * Supplies a DriverStatusApi by passing a context, an OkHttpHelper and a Gson, all fetched from
 * their providers at call time, to ApiModule.provideDriverStatusApi. The providers are only stored
 * when the factory is built, so any failure inside a provider surfaces on get(), not at
 * construction.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.google.gson.Gson;
import com.solnonia.vtlib.api.DriverStatusApi;
import com.solnonia.vtlib.network.OkHttpHelper;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideShiftStoreFactory implements Factory {
   private final Provider<Context> contextProvider;
   private final Provider<OkHttpHelper> settingsProvider;
   private final Provider<Gson> gsonProvider;

   @Override
   public Object get() {
      return this.provideShiftStore();
   }

   public ProvideShiftStoreFactory(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider) {
      this.contextProvider = contextProvider;
      this.settingsProvider = settingsProvider;
      this.gsonProvider = gsonProvider;
   }

   public DriverStatusApi provideShiftStore() {
      // A null DriverStatusApi throws NullPointerException with this message, so get() never
      // returns null.
      return Preconditions.checkNotNull(ApiModule.provideDriverStatusApi(this.contextProvider.get(), this.settingsProvider.get(), this.gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static ProvideShiftStoreFactory create(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider) {
      return new ProvideShiftStoreFactory(contextProvider, settingsProvider, gsonProvider);
   }
}
