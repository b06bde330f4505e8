/*
 * Builds a SessionManager by reading sixteen providers and handing their values, in declaration
 * order, to AppModule.buildSessionManager. get() and provideApp() take the same path, but because
 * the Factory interface is used raw, get() returns Object and the caller must cast. No instance is
 * kept: every call reads each provider again and calls the module method again, so any sharing of
 * instances rests on the providers themselves. Several inputs are types that other factories here
 * produce, such as AccountHelper from AuthenticatorFactory2, DailyLogManager from
 * DailyLogManagerFactory and SharedPreferences from SharedPreferencesFactory.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.api.UserAccountApi;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.session.UserSessionFactory;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AccountTable;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.UserPermissions;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppFactory implements Factory {

   /**
    * Each field is a Provider, not a value, so a dependency is resolved only when provideApp runs,
    * not when the factory is built.
    */
   private final Provider<Context> contextProvider;
   private final Provider<AccountPropertyRequest> accountPropertyRequestProvider;
   private final Provider<AccountHelper> accountHelperProvider;
   private final Provider<DeviceSessionHelper> deviceSessionHelperProvider;
   private final Provider<AssetStatusSync> assetStatusSyncProvider;
   private final Provider<DailyLogManager> dailyLogManagerProvider;
   private final Provider<DriverHistoryTable> driverHistoryTableProvider;
   private final Provider<AssetRepository> assetRepositoryProvider;
   private final Provider<IntegrationPointsPublisher> integrationPointsPublisherProvider;
   private final Provider<AccountTable> accountTableProvider;
   private final Provider<SharedPreferences> sharedPreferencesProvider;
   private final Provider<SyncRequestManager> syncRequestManagerProvider;
   private final Provider<UserAccountApi> userAccountApiProvider;
   /**
    * This is the session package's UserSessionFactory, a different class from UserSessionFactory2
    * in this package, which itself takes a SessionManager as input.
    */
   private final Provider<UserSessionFactory> userSessionFactoryProvider;
   private final Provider<UserPermissions> userPermissionsProvider;
   private final Provider<AppPreferences> appPreferencesProvider;


   /**
    * Delegates to provideApp so the generic Factory path and the typed method give the same
    * result.
    */
   @Override
    public Object get() {
        return provideApp();
    }

   /**
    * Stores the providers without calling them or checking for null; a null provider shows up only
    * later, as a NullPointerException inside provideApp.
    */
   public AppFactory(Provider<Context> contextProvider, Provider<AccountPropertyRequest> accountPropertyRequestProvider, Provider<AccountHelper> accountHelperProvider, Provider<DeviceSessionHelper> deviceSessionHelperProvider, Provider<AssetStatusSync> assetStatusSyncProvider, Provider<DailyLogManager> dailyLogManagerProvider, Provider<DriverHistoryTable> driverHistoryTableProvider, Provider<AssetRepository> assetRepositoryProvider, Provider<IntegrationPointsPublisher> integrationPointsPublisherProvider, Provider<AccountTable> accountTableProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<SyncRequestManager> syncRequestManagerProvider, Provider<UserAccountApi> userAccountApiProvider, Provider<UserSessionFactory> userSessionFactoryProvider, Provider<UserPermissions> userPermissionsProvider, Provider<AppPreferences> appPreferencesProvider) {
      this.contextProvider = contextProvider;
      this.accountPropertyRequestProvider = accountPropertyRequestProvider;
      this.accountHelperProvider = accountHelperProvider;
      this.deviceSessionHelperProvider = deviceSessionHelperProvider;
      this.assetStatusSyncProvider = assetStatusSyncProvider;
      this.dailyLogManagerProvider = dailyLogManagerProvider;
      this.driverHistoryTableProvider = driverHistoryTableProvider;
      this.assetRepositoryProvider = assetRepositoryProvider;
      this.integrationPointsPublisherProvider = integrationPointsPublisherProvider;
      this.accountTableProvider = accountTableProvider;
      this.sharedPreferencesProvider = sharedPreferencesProvider;
      this.syncRequestManagerProvider = syncRequestManagerProvider;
      this.userAccountApiProvider = userAccountApiProvider;
      this.userSessionFactoryProvider = userSessionFactoryProvider;
      this.userPermissionsProvider = userPermissionsProvider;
      this.appPreferencesProvider = appPreferencesProvider;
   }

   /**
    * Java evaluates the arguments left to right, so the providers are called in the order listed,
    * from contextProvider to appPreferencesProvider; if one throws, the later ones are not called
    * and no SessionManager is built. After AppModule.buildSessionManager returns, checkNotNull
    * throws NullPointerException with the fixed message when the result is null, so callers never
    * receive null from here.
    */
   public SessionManager provideApp() {
      return Preconditions.checkNotNull(AppModule.buildSessionManager(this.contextProvider.get(),
              this.accountPropertyRequestProvider.get(),
              this.accountHelperProvider.get(),
              this.deviceSessionHelperProvider.get(),
              this.assetStatusSyncProvider.get(),
              this.dailyLogManagerProvider.get(),
              this.driverHistoryTableProvider.get(),
              this.assetRepositoryProvider.get(),
              this.integrationPointsPublisherProvider.get(),
              this.accountTableProvider.get(),
              this.sharedPreferencesProvider.get(),
              this.syncRequestManagerProvider.get(),
              this.userAccountApiProvider.get(),
              this.userSessionFactoryProvider.get(),
              this.userPermissionsProvider.get(),
              this.appPreferencesProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static counterpart of the constructor, taking the same sixteen providers in the same order
    * and adding no checks of its own.
    */
   public static AppFactory create(Provider<Context> contextProvider, Provider<AccountPropertyRequest> accountPropertyRequestProvider, Provider<AccountHelper> accountHelperProvider, Provider<DeviceSessionHelper> deviceSessionHelperProvider, Provider<AssetStatusSync> assetStatusSyncProvider, Provider<DailyLogManager> dailyLogManagerProvider, Provider<DriverHistoryTable> driverHistoryTableProvider, Provider<AssetRepository> assetRepositoryProvider, Provider<IntegrationPointsPublisher> integrationPointsPublisherProvider, Provider<AccountTable> accountTableProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<SyncRequestManager> syncRequestManagerProvider, Provider<UserAccountApi> userAccountApiProvider, Provider<UserSessionFactory> userSessionFactoryProvider, Provider<UserPermissions> userPermissionsProvider, Provider<AppPreferences> appPreferencesProvider) {
      return new AppFactory(contextProvider, accountPropertyRequestProvider, accountHelperProvider, deviceSessionHelperProvider, assetStatusSyncProvider, dailyLogManagerProvider, driverHistoryTableProvider, assetRepositoryProvider, integrationPointsPublisherProvider, accountTableProvider, sharedPreferencesProvider, syncRequestManagerProvider, userAccountApiProvider, userSessionFactoryProvider, userPermissionsProvider, appPreferencesProvider);
   }
}
