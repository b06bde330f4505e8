/*
 * Supplies a DriverCalcApi for injection by handing six resolved dependencies to
 * ApiModule.provideDriverCalcApi: a context, an OkHttpHelper, a Gson, a SessionManager, a
 * DriverHistoryTable and a DriverHistorySync. Every get() repeats the full resolution and the
 * call, since this class caches nothing. A null result is turned into an exception.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.google.gson.Gson;
import com.solnonia.vtlib.api.DriverCalcApi;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.sync.DriverHistorySync;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideEventStoreFactory implements Factory {
   private final Provider<Context> contextProvider;
   private final Provider<OkHttpHelper> settingsProvider;
   private final Provider<Gson> gsonProvider;
   private final Provider<SessionManager> appProvider;
   private final Provider<DriverHistoryTable> storeProvider;
   private final Provider<DriverHistorySync> syncProvider;

   @Override
   public Object get() {
      return this.provideEventStore();
   }

   /**
    * The six providers are stored unresolved, in the same parameter order that provideEventStore
    * passes them on and that create uses.
    */
   public ProvideEventStoreFactory(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<SessionManager> appProvider, Provider<DriverHistoryTable> storeProvider, Provider<DriverHistorySync> syncProvider) {
      this.contextProvider = contextProvider;
      this.settingsProvider = settingsProvider;
      this.gsonProvider = gsonProvider;
      this.appProvider = appProvider;
      this.storeProvider = storeProvider;
      this.syncProvider = syncProvider;
   }

   public DriverCalcApi provideEventStore() {
      // Each provider's get() runs left to right before ApiModule is called; if ApiModule returns
      // null, Preconditions throws NullPointerException with the given message.
      return Preconditions.checkNotNull(ApiModule.provideDriverCalcApi(this.contextProvider.get(), this.settingsProvider.get(), this.gsonProvider.get(), this.appProvider.get(), this.storeProvider.get(), this.syncProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static factory method that simply forwards to the constructor.
    */
   public static ProvideEventStoreFactory create(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<SessionManager> appProvider, Provider<DriverHistoryTable> storeProvider, Provider<DriverHistorySync> syncProvider) {
      return new ProvideEventStoreFactory(contextProvider, settingsProvider, gsonProvider, appProvider, storeProvider, syncProvider);
   }
}
