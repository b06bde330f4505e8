/*
 * Supplies an IntegrationPointsDvirHelper by resolving a DvirFormProvider, a DvirManager and an
 * AssetRepository and handing them to AppModule.createDvirHelper. The three providers are kept
 * from construction and are read, in argument order, only when get() or provideDvirHelper() runs.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.hos_integration.util.IntegrationPointsDvirHelper;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DvirManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DvirHelperFactory implements Factory {
   private final Provider<DvirFormProvider> database;
   private final Provider<DvirManager> appUtils;
   private final Provider<AssetRepository> syncHelper;

   @Override
   public Object get() {
      return provideDvirHelper();
   }

   public DvirHelperFactory(Provider<DvirFormProvider> databaseProvider, Provider<DvirManager> appUtilsProvider, Provider<AssetRepository> syncHelperProvider) {
      this.database = databaseProvider;
      this.appUtils = appUtilsProvider;
      this.syncHelper = syncHelperProvider;
   }

   /**
    * A null from the module surfaces as a NullPointerException with the fixed message, so callers
    * never receive null. Each call resolves all three providers again, and if one of them throws,
    * the module is not called.
    */
   public IntegrationPointsDvirHelper provideDvirHelper() {
      return Preconditions.checkNotNull(AppModule.createDvirHelper(this.database.get(), this.appUtils.get(),
            this.syncHelper.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static DvirHelperFactory create(Provider<DvirFormProvider> databaseProvider, Provider<DvirManager> appUtilsProvider,
         Provider<AssetRepository> syncHelperProvider) {
      return new DvirHelperFactory(databaseProvider, appUtilsProvider, syncHelperProvider);
   }
}
