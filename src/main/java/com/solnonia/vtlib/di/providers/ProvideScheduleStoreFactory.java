/*
 * Supplies a DvirFormApi by resolving six providers and passing them in order to
 * ApiModule.provideDvirFormApi: a context, an OkHttpHelper, a Gson, a DvirFormProvider, a
 * DvirPointMediaAdapter and a MediaFileManager. Nothing is cached, so every get() repeats the
 * resolution and the call. A null result from ApiModule is turned into an exception instead of
 * being injected.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.google.gson.Gson;
import com.solnonia.vtlib.api.DvirFormApi;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.provider.contract.DvirPointMediaAdapter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideScheduleStoreFactory implements Factory {
   private final Provider<Context> contextProvider;
   private final Provider<OkHttpHelper> settingsProvider;
   private final Provider<Gson> gsonProvider;
   /**
    * Yields the DvirFormProvider, passed fourth.
    */
   private final Provider<DvirFormProvider> dbProvider;
   /**
    * Yields the DvirPointMediaAdapter, passed fifth.
    */
   private final Provider<DvirPointMediaAdapter> recordProvider;
   private final Provider<MediaFileManager> modelProvider;

   @Override
   public Object get() {
      return this.provideScheduleStore();
   }

   public ProvideScheduleStoreFactory(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<DvirFormProvider> dbProvider, Provider<DvirPointMediaAdapter> recordProvider, Provider<MediaFileManager> modelProvider) {
      this.contextProvider = contextProvider;
      this.settingsProvider = settingsProvider;
      this.gsonProvider = gsonProvider;
      this.dbProvider = dbProvider;
      this.recordProvider = recordProvider;
      this.modelProvider = modelProvider;
   }

   public DvirFormApi provideScheduleStore() {
      // Providers resolve left to right in the order that ApiModule's parameters expect, and
      // Preconditions throws NullPointerException with the given message on a null result.
      return Preconditions.checkNotNull(ApiModule.provideDvirFormApi(this.contextProvider.get(), this.settingsProvider.get(), this.gsonProvider.get(), this.dbProvider.get(), this.recordProvider.get(), this.modelProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Builds the factory without resolving any provider.
    */
   public static ProvideScheduleStoreFactory create(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<DvirFormProvider> dbProvider, Provider<DvirPointMediaAdapter> recordProvider, Provider<MediaFileManager> modelProvider) {
      return new ProvideScheduleStoreFactory(contextProvider, settingsProvider, gsonProvider, dbProvider, recordProvider, modelProvider);
   }
}
