/*
 * Builds a DvirApi for injection. On each get() it pulls a context, an OkHttpHelper, a Gson, an
 * AlternateMediaAdapter and a MediaFileManager from their providers and passes them, in that
 * order, to ApiModule.provideDvirApi. No instance is kept here, so whether callers share one
 * DvirApi depends on the providers and on ApiModule, not on this class.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.google.gson.Gson;
import com.solnonia.vtlib.api.DvirApi;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.contract.AlternateMediaAdapter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideClockStoreFactory implements Factory {
   private final Provider<Context> contextProvider;
   private final Provider<OkHttpHelper> settingsProvider;
   private final Provider<Gson> gsonProvider;
   private final Provider<AlternateMediaAdapter> dbProvider;
   private final Provider<MediaFileManager> modelProvider;

   @Override
   public Object get() {
      return this.provideClockStore();
   }

   public ProvideClockStoreFactory(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<AlternateMediaAdapter> dbProvider, Provider<MediaFileManager> modelProvider) {
      this.contextProvider = contextProvider;
      this.settingsProvider = settingsProvider;
      this.gsonProvider = gsonProvider;
      this.dbProvider = dbProvider;
      this.modelProvider = modelProvider;
   }

   public DvirApi provideClockStore() {
      // Providers are resolved left to right in argument order; a null result from ApiModule
      // throws NullPointerException with this message.
      return Preconditions.checkNotNull(ApiModule.provideDvirApi(this.contextProvider.get(), this.settingsProvider.get(), this.gsonProvider.get(), this.dbProvider.get(), this.modelProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static entry point that does the same as the constructor; it only stores the providers and
    * resolves none of them.
    */
   public static ProvideClockStoreFactory create(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<AlternateMediaAdapter> dbProvider, Provider<MediaFileManager> modelProvider) {
      return new ProvideClockStoreFactory(contextProvider, settingsProvider, gsonProvider, dbProvider, modelProvider);
   }
}
