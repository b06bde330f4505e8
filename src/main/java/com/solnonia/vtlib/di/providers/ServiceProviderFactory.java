/*
 * Supplies AccountDataRemover objects to Dagger. AppModule.createAccountDataRemover builds them
 * from an AccountHelper and twelve table, adapter and provider objects. The constructor or create
 * stores thirteen providers, which are queried only when get runs, one after another in argument
 * order. The static provideAccountDataRemover takes the thirteen values already resolved and calls
 * the same module method, so callers holding the objects skip the providers. Both paths reject a
 * null from the module method with a NullPointerException carrying the same message.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.DriverCalcTable;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentAdapter;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.provider.contract.DvirProvider;
import com.solnonia.vtlib.services.jobs.AccountDataRemover;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Implements Dagger's Factory, so get is the single method through which this class hands out an
 * AccountDataRemover.
 */
public final class ServiceProviderFactory implements Factory<AccountDataRemover> {
   /**
    * One provider per parameter of AppModule.createAccountDataRemover, in that parameter order. A
    * new module parameter needs a field here plus a matching argument in the constructor, create,
    * get and provideAccountDataRemover.
    */
   private final Provider<AccountHelper> accountHelperProvider;
   private final Provider<DeviceManagerConnectionTable> deviceManagerConnectionTableProvider;
   private final Provider<DriverCalcTable> driverCalcTableProvider;
   private final Provider<DriverDailyAdapter> driverDailyAdapterProvider;
   private final Provider<DriverDailyDocumentAdapter> driverDailyDocumentAdapterProvider;
   private final Provider<DriverHistoryTable> driverHistoryTableProvider;
   private final Provider<DvirProvider> dvirProviderProvider;
   private final Provider<DvirFormProvider> dvirFormProviderProvider;
   private final Provider<MalfunctionTable> malfunctionTableProvider;
   private final Provider<RequestMetricDao> requestMetricDaoProvider;
   private final Provider<UserPreferenceDao> userPreferenceDaoProvider;
   private final Provider<VbusDataDao> vbusDataDaoProvider;
   private final Provider<WorkOrderProvider> workOrderProviderProvider;

   /**
    * Only stores the thirteen providers. A failing or circular dependency behind any of them shows
    * up at the first get, not here.
    */
   public ServiceProviderFactory(Provider<AccountHelper> accountHelperProvider, Provider<DeviceManagerConnectionTable> deviceManagerConnectionTableProvider, Provider<DriverCalcTable> driverCalcTableProvider, Provider<DriverDailyAdapter> driverDailyAdapterProvider, Provider<DriverDailyDocumentAdapter> driverDailyDocumentAdapterProvider, Provider<DriverHistoryTable> driverHistoryTableProvider, Provider<DvirProvider> dvirProviderProvider, Provider<DvirFormProvider> dvirFormProviderProvider, Provider<MalfunctionTable> malfunctionTableProvider, Provider<RequestMetricDao> requestMetricDaoProvider, Provider<UserPreferenceDao> userPreferenceDaoProvider, Provider<VbusDataDao> vbusDataDaoProvider, Provider<WorkOrderProvider> workOrderProviderProvider) {
      this.accountHelperProvider = accountHelperProvider;
      this.deviceManagerConnectionTableProvider = deviceManagerConnectionTableProvider;
      this.driverCalcTableProvider = driverCalcTableProvider;
      this.driverDailyAdapterProvider = driverDailyAdapterProvider;
      this.driverDailyDocumentAdapterProvider = driverDailyDocumentAdapterProvider;
      this.driverHistoryTableProvider = driverHistoryTableProvider;
      this.dvirProviderProvider = dvirProviderProvider;
      this.dvirFormProviderProvider = dvirFormProviderProvider;
      this.malfunctionTableProvider = malfunctionTableProvider;
      this.requestMetricDaoProvider = requestMetricDaoProvider;
      this.userPreferenceDaoProvider = userPreferenceDaoProvider;
      this.vbusDataDaoProvider = vbusDataDaoProvider;
      this.workOrderProviderProvider = workOrderProviderProvider;
   }

   @Override
   public AccountDataRemover get() {
      // A single get makes thirteen provider calls, from accountHelperProvider through
      // workOrderProviderProvider, before the module method runs. If any of those calls throws,
      // the module method is never reached and no AccountDataRemover is built.
      return (AccountDataRemover)Preconditions.checkNotNull(AppModule.createAccountDataRemover((AccountHelper)this.accountHelperProvider.get(), (DeviceManagerConnectionTable)this.deviceManagerConnectionTableProvider.get(), (DriverCalcTable)this.driverCalcTableProvider.get(), (DriverDailyAdapter)this.driverDailyAdapterProvider.get(), (DriverDailyDocumentAdapter)this.driverDailyDocumentAdapterProvider.get(), (DriverHistoryTable)this.driverHistoryTableProvider.get(), (DvirProvider)this.dvirProviderProvider.get(), (DvirFormProvider)this.dvirFormProviderProvider.get(), (MalfunctionTable)this.malfunctionTableProvider.get(), (RequestMetricDao)this.requestMetricDaoProvider.get(), (UserPreferenceDao)this.userPreferenceDaoProvider.get(), (VbusDataDao)this.vbusDataDaoProvider.get(), (WorkOrderProvider)this.workOrderProviderProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static equivalent of the constructor, taking the providers in the same order.
    */
   public static ServiceProviderFactory create(Provider<AccountHelper> accountHelperProvider, Provider<DeviceManagerConnectionTable> deviceManagerConnectionTableProvider, Provider<DriverCalcTable> driverCalcTableProvider, Provider<DriverDailyAdapter> driverDailyAdapterProvider, Provider<DriverDailyDocumentAdapter> driverDailyDocumentAdapterProvider, Provider<DriverHistoryTable> driverHistoryTableProvider, Provider<DvirProvider> dvirProviderProvider, Provider<DvirFormProvider> dvirFormProviderProvider, Provider<MalfunctionTable> malfunctionTableProvider, Provider<RequestMetricDao> requestMetricDaoProvider, Provider<UserPreferenceDao> userPreferenceDaoProvider, Provider<VbusDataDao> vbusDataDaoProvider, Provider<WorkOrderProvider> workOrderProviderProvider) {
      return new ServiceProviderFactory(accountHelperProvider, deviceManagerConnectionTableProvider, driverCalcTableProvider, driverDailyAdapterProvider, driverDailyDocumentAdapterProvider, driverHistoryTableProvider, dvirProviderProvider, dvirFormProviderProvider, malfunctionTableProvider, requestMetricDaoProvider, userPreferenceDaoProvider, vbusDataDaoProvider, workOrderProviderProvider);
   }

   /**
    * Static path that skips the providers: the caller passes the already-resolved objects and
    * receives the result of the same module call that get makes.
    */
   public static AccountDataRemover provideAccountDataRemover(AccountHelper accountHelper, DeviceManagerConnectionTable deviceManagerConnectionTable, DriverCalcTable driverCalcTable, DriverDailyAdapter driverDailyAdapter, DriverDailyDocumentAdapter driverDailyDocumentAdapter, DriverHistoryTable driverHistoryTable, DvirProvider dvirProvider, DvirFormProvider dvirFormProvider, MalfunctionTable malfunctionTable, RequestMetricDao requestMetricDao, UserPreferenceDao userPreferenceDao, VbusDataDao vbusDataDao, WorkOrderProvider workOrderProvider) {
      // Applies the same null check as get, so both ways in fail the same way when the module
      // method returns null.
      return (AccountDataRemover)Preconditions.checkNotNull(AppModule.createAccountDataRemover(accountHelper, deviceManagerConnectionTable, driverCalcTable, driverDailyAdapter, driverDailyDocumentAdapter, driverHistoryTable, dvirProvider, dvirFormProvider, malfunctionTable, requestMetricDao, userPreferenceDao, vbusDataDao, workOrderProvider), "Cannot return null from a non-@Nullable @Provides method");
   }
}
