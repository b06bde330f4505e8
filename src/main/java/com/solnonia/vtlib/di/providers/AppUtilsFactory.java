/*
 * Supplies a DvirManager to a Dagger graph by forwarding twelve injected providers to
 * AppModule.createSyncUtil. The providers are stored at construction, either directly or through
 * the static create method, and none is read until get() or provideUtils() runs. At that point
 * eleven providers are resolved in argument order, while the SessionManager provider is passed on
 * unresolved, which leaves resolving it to the module. A null result from the module becomes a
 * NullPointerException with a fixed message instead of reaching the caller.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.contract.DvirAreaProvider;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.provider.contract.DvirPointAdapter;
import com.solnonia.vtlib.provider.contract.DvirProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.EmailUtils;
import com.solnonia.vtlib.util.LocationHelper;
import com.solnonia.vtlib.util.UserPermissions;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppUtilsFactory implements Factory {
   private final Provider<Context> context;
   private final Provider<EmailUtils> settings;
   private final Provider<UserPermissions> timeUtils;
   private final Provider<SyncRequestManager> syncAdapter;
   private final Provider<DvirAreaProvider> dataProvider;
   private final Provider<DvirProvider> database;
   private final Provider<DvirFormProvider> repository;
   private final Provider<DvirPointAdapter> cache;
   private final Provider<AppPreferences> preferences;
   /**
    * This is the only provider that provideUtils does not resolve; it reaches the module as the
    * Provider itself.
    */
   private final Provider<SessionManager> application;
   private final Provider<LocationHelper> utilities;
   private final Provider<DeviceSessionHelper> eventBus;

   @Override
   public Object get() {
      // This is the entry point of Dagger's Factory interface, which is implemented here without a
      // type argument, so the DvirManager comes back typed as Object. Delegating to provideUtils
      // means both paths build the result the same way.
      return provideUtils();
   }

   /**
    * The constructor only stores the providers. Because it calls none of them, building this
    * factory never forces a dependency to exist early.
    */
   public AppUtilsFactory(Provider<Context> contextProvider, Provider<EmailUtils> settingsProvider, Provider<UserPermissions> timeUtilsProvider,
         Provider<SyncRequestManager> syncAdapterProvider, Provider<DvirAreaProvider> dataProviderProvider, Provider<DvirProvider> databaseProvider,
         Provider<DvirFormProvider> repositoryProvider, Provider<DvirPointAdapter> cacheProvider, Provider<AppPreferences> preferencesProvider,
         Provider<SessionManager> applicationProvider, Provider<LocationHelper> utilitiesProvider, Provider<DeviceSessionHelper> eventBusProvider) {
      this.context = contextProvider;
      this.settings = settingsProvider;
      this.timeUtils = timeUtilsProvider;
      this.syncAdapter = syncAdapterProvider;
      this.dataProvider = dataProviderProvider;
      this.database = databaseProvider;
      this.repository = repositoryProvider;
      this.cache = cacheProvider;
      this.preferences = preferencesProvider;
      this.application = applicationProvider;
      this.utilities = utilitiesProvider;
      this.eventBus = eventBusProvider;
   }

   /**
    * Every call reads the eleven providers again, from left to right, so the result reflects
    * whatever their bindings return at that moment. If one provider throws, the later ones are not
    * read and the module is not called.
    */
   public DvirManager provideUtils() {
      // The session manager is handed over as a provider, not as an instance
      return Preconditions.checkNotNull(AppModule.createSyncUtil(this.context.get(), this.settings.get(), this.timeUtils.get(), this.syncAdapter.get(), this.dataProvider.get(), this.database.get(), this.repository.get(), this.cache.get(), this.preferences.get(), this.application, this.utilities.get(), this.eventBus.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static AppUtilsFactory create(Provider<Context> contextProvider, Provider<EmailUtils> settingsProvider, Provider<UserPermissions> timeUtilsProvider,
         Provider<SyncRequestManager> syncAdapterProvider, Provider<DvirAreaProvider> dataProviderProvider, Provider<DvirProvider> databaseProvider,
         Provider<DvirFormProvider> repositoryProvider, Provider<DvirPointAdapter> cacheProvider, Provider<AppPreferences> preferencesProvider,
         Provider<SessionManager> applicationProvider, Provider<LocationHelper> utilitiesProvider, Provider<DeviceSessionHelper> eventBusProvider) {
      // All twelve provider types differ, so passing them in the wrong order fails to compile
      // rather than wiring the wrong dependency.
      return new AppUtilsFactory(contextProvider, settingsProvider, timeUtilsProvider, syncAdapterProvider, dataProviderProvider, databaseProvider, repositoryProvider, cacheProvider, preferencesProvider, applicationProvider, utilitiesProvider, eventBusProvider);
   }
}
