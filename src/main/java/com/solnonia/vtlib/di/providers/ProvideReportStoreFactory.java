/*
 * Supplies a DriverDailyDocumentApi built by ApiModule.provideDriverDailyDocumentApi from a
 * context, an OkHttpHelper, a Gson, a DvirPointProvider and a MediaFileManager. The providers are
 * stored at construction and resolved anew on each get(), in argument order. A null result is
 * rejected instead of returned.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.google.gson.Gson;
import com.solnonia.vtlib.api.DriverDailyDocumentApi;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.contract.DvirPointProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideReportStoreFactory implements Factory {
   private final Provider<Context> contextProvider;
   private final Provider<OkHttpHelper> settingsProvider;
   private final Provider<Gson> gsonProvider;
   /**
    * Yields the DvirPointProvider, the fourth argument to ApiModule.
    */
   private final Provider<DvirPointProvider> storeProvider;
   /**
    * Yields the MediaFileManager, passed last.
    */
   private final Provider<MediaFileManager> modelProvider;

   @Override
   public Object get() {
      return this.provideReportStore();
   }

   public ProvideReportStoreFactory(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<DvirPointProvider> storeProvider, Provider<MediaFileManager> modelProvider) {
      this.contextProvider = contextProvider;
      this.settingsProvider = settingsProvider;
      this.gsonProvider = gsonProvider;
      this.storeProvider = storeProvider;
      this.modelProvider = modelProvider;
   }

   public DriverDailyDocumentApi provideReportStore() {
      // If any provider throws, later providers are not resolved and ApiModule is not called; a
      // null result throws NullPointerException with the given message.
      return Preconditions.checkNotNull(ApiModule.provideDriverDailyDocumentApi(this.contextProvider.get(), this.settingsProvider.get(), this.gsonProvider.get(), this.storeProvider.get(), this.modelProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static alternative to the constructor, taking the providers in the same order.
    */
   public static ProvideReportStoreFactory create(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<DvirPointProvider> storeProvider, Provider<MediaFileManager> modelProvider) {
      return new ProvideReportStoreFactory(contextProvider, settingsProvider, gsonProvider, storeProvider, modelProvider);
   }
}
