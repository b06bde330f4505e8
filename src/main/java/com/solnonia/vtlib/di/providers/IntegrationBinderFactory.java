/*
 * Supplies a HosAlgUpdateManagerFactory to the Dagger graph from ten providers covering context,
 * sync requests, preferences, the daily log, the driver tables, and the driver status and
 * integration points publishers. Construction, whether direct or through create, only stores the
 * providers, and the work happens in provideIntegrationBinder, to which get() delegates. The
 * resolved instances go to AppModule.createHosAlgUpdateManagerFactory in the fixed order of its
 * parameters. A null return is turned into a NullPointerException with a fixed message.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.session.HosAlgUpdateManagerFactory;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverCalcTable;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Builds the HosAlgUpdateManagerFactory via AppModule.createHosAlgUpdateManagerFactory. All ten
 * dependencies are resolved on each get() and none is deferred, so each call pulls a full set of
 * instances from the graph.
 */
public final class IntegrationBinderFactory implements Factory {
   private final Provider<Context> context;
   private final Provider<SyncRequestManager> syncAdapter;
   private final Provider<DeviceSessionHelper> timeUtils;
   private final Provider<AppPreferences> preferences;
   private final Provider<DailyLogManager> utilities;
   private final Provider<DriverDailyAdapter> dataStore;
   private final Provider<DriverHistoryTable> repository;
   private final Provider<DriverCalcTable> cache;
   private final Provider<DriverStatusPublisher> serviceBinder;
   private final Provider<IntegrationPointsPublisher> publisher;

   @Override
   public Object get() {
      // Dagger's Factory interface is implemented without a type argument, so the result is
      // returned as Object. Forwarding to provideIntegrationBinder keeps a single construction
      // path.
      return provideIntegrationBinder();
   }

   /**
    * The constructor stores the ten providers without calling any of them, so creating this
    * factory does not require any dependency to exist yet.
    */
   public IntegrationBinderFactory(Provider<Context> contextProvider, Provider<SyncRequestManager> syncAdapterProvider, Provider<DeviceSessionHelper> timeUtilsProvider,
         Provider<AppPreferences> preferencesProvider, Provider<DailyLogManager> utilitiesProvider, Provider<DriverDailyAdapter> dataStoreProvider, Provider<DriverHistoryTable> repositoryProvider,
         Provider<DriverCalcTable> cacheProvider, Provider<DriverStatusPublisher> serviceBinderProvider, Provider<IntegrationPointsPublisher> publisherProvider) {
      this.context = contextProvider;
      this.syncAdapter = syncAdapterProvider;
      this.timeUtils = timeUtilsProvider;
      this.preferences = preferencesProvider;
      this.utilities = utilitiesProvider;
      this.dataStore = dataStoreProvider;
      this.repository = repositoryProvider;
      this.cache = cacheProvider;
      this.serviceBinder = serviceBinderProvider;
      this.publisher = publisherProvider;
   }

   /**
    * Arguments are evaluated from left to right, so the providers are read in order from context
    * through publisher. If one of them throws, the later ones are not read and the module is never
    * reached.
    */
   public HosAlgUpdateManagerFactory provideIntegrationBinder() {
      return Preconditions.checkNotNull(AppModule.createHosAlgUpdateManagerFactory(this.context.get(), this.syncAdapter.get(),
            this.timeUtils.get(), this.preferences.get(), this.utilities.get(), this.dataStore.get(),
            this.repository.get(), this.cache.get(), this.serviceBinder.get(),
            this.publisher.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * This static entry point is equivalent to the constructor. Because all ten provider types
    * differ, a wrong argument order fails to compile instead of wiring the wrong dependency.
    */
   public static IntegrationBinderFactory create(Provider<Context> contextProvider, Provider<SyncRequestManager> syncAdapterProvider,
         Provider<DeviceSessionHelper> timeUtilsProvider, Provider<AppPreferences> preferencesProvider, Provider<DailyLogManager> utilitiesProvider,
         Provider<DriverDailyAdapter> dataStoreProvider, Provider<DriverHistoryTable> repositoryProvider, Provider<DriverCalcTable> cacheProvider,
         Provider<DriverStatusPublisher> serviceBinderProvider, Provider<IntegrationPointsPublisher> publisherProvider) {
      return new IntegrationBinderFactory(contextProvider, syncAdapterProvider, timeUtilsProvider, preferencesProvider, utilitiesProvider, dataStoreProvider, repositoryProvider,
            cacheProvider, serviceBinderProvider, publisherProvider);
   }
}
