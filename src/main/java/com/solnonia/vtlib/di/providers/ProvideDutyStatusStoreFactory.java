/*
 * Builds an EldMalfunctionApi from five injected pieces: a context, an OkHttpHelper, a Gson, an
 * AssetProvider and an AssetSync. Each get() resolves all five providers and calls
 * ApiModule.provideEldMalfunctionApi, then rejects a null result. The order in which providers
 * resolve and fail follows the argument list.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.google.gson.Gson;
import com.solnonia.vtlib.api.EldMalfunctionApi;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.sync.AssetSync;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideDutyStatusStoreFactory implements Factory {
   private final Provider<Context> contextProvider;
   private final Provider<OkHttpHelper> settingsProvider;
   private final Provider<Gson> gsonProvider;
   private final Provider<AssetProvider> recordProvider;
   private final Provider<AssetSync> syncProvider;

   @Override
   public Object get() {
      return this.provideDutyStatusStore();
   }

   /**
    * Only stores the providers and resolves none of them until provideDutyStatusStore runs, so
    * building this factory cannot fail on a dependency.
    */
   public ProvideDutyStatusStoreFactory(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<AssetProvider> recordProvider, Provider<AssetSync> syncProvider) {
      this.contextProvider = contextProvider;
      this.settingsProvider = settingsProvider;
      this.gsonProvider = gsonProvider;
      this.recordProvider = recordProvider;
      this.syncProvider = syncProvider;
   }

   public EldMalfunctionApi provideDutyStatusStore() {
      // A provider that throws stops the call before ApiModule is reached; a null from ApiModule
      // throws NullPointerException with the given message.
      return Preconditions.checkNotNull(ApiModule.provideEldMalfunctionApi(this.contextProvider.get(), this.settingsProvider.get(), this.gsonProvider.get(), this.recordProvider.get(), this.syncProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static ProvideDutyStatusStoreFactory create(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<AssetProvider> recordProvider, Provider<AssetSync> syncProvider) {
      return new ProvideDutyStatusStoreFactory(contextProvider, settingsProvider, gsonProvider, recordProvider, syncProvider);
   }
}
