/*
 * Supplies an AssetRepository from four providers. The AssetProvider, DvirFormProvider and
 * SyncRequestManager are resolved at call time, while the DailyLogManager provider is passed
 * through unread, which leaves its resolution to the module. The providers are captured at
 * construction, either directly or through create, and nothing is read until provideSyncHelper
 * runs. A null from the module becomes a NullPointerException with a fixed message.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DailyLogManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Builds the AssetRepository via AppModule.createAssetRepository, calling the module again on each
 * get().
 */
public final class SyncHelperFactory implements Factory {
   private final Provider<AssetProvider> dataProvider;
   private final Provider<DvirFormProvider> database;
   private final Provider<SyncRequestManager> syncAdapter;
   /**
    * The field named clock holds the DailyLogManager provider, and it is the only one of the four
    * that this class never resolves.
    */
   private final Provider<DailyLogManager> clock;

   @Override
   public Object get() {
      return provideSyncHelper();
   }

   public SyncHelperFactory(Provider<AssetProvider> dataProviderProvider, Provider<DvirFormProvider> databaseProvider,
         Provider<SyncRequestManager> syncAdapterProvider, Provider<DailyLogManager> clockProvider) {
      this.dataProvider = dataProviderProvider;
      this.database = databaseProvider;
      this.syncAdapter = syncAdapterProvider;
      this.clock = clockProvider;
   }

   public AssetRepository provideSyncHelper() {
      // The daily log manager is handed over as a provider, not as an instance
      return Preconditions.checkNotNull(AppModule.createAssetRepository(this.dataProvider.get(), this.database.get(), this.syncAdapter.get(), this.clock), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * All four provider types differ, so swapping two arguments fails to compile instead of
    * silently miswiring the repository.
    */
   public static SyncHelperFactory create(Provider<AssetProvider> dataProviderProvider, Provider<DvirFormProvider> databaseProvider,
         Provider<SyncRequestManager> syncAdapterProvider, Provider<DailyLogManager> clockProvider) {
      return new SyncHelperFactory(dataProviderProvider, databaseProvider, syncAdapterProvider, clockProvider);
   }
}
