/*
 * Assembles a JobSiteSyncAdapter from six injected dependencies for
 * ProvidersModule.provideAlertSyncAdapter. The dependencies are Context, AccountHelper,
 * JobSiteApi, JobSiteTable, RequestMetricDao and UserPreferenceStore. The JobSiteTable is the same
 * type ProviderTableFactory hands out. The constructor only stores the providers.
 * provideSyncNotification(), reached through get(), resolves all six again on every call.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.api.JobSiteApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync.JobSiteSyncAdapter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncNotificationFactory implements Factory {
  private final Provider<Context> context;
  private final Provider<AccountHelper> authenticator;
  private final Provider<JobSiteApi> notificationSettings;
  private final Provider<JobSiteTable> notificationStore;
  private final Provider<RequestMetricDao> contentProvider;
  private final Provider<UserPreferenceStore> preferences;
  @Override
  public Object get() {
    return provideSyncNotification();
  }
  
  /**
   * No provider is resolved or null-checked here. A null one fails later, at the first
   * provideSyncNotification() call.
   */
  public SyncNotificationFactory(final Provider<Context> context, final Provider<AccountHelper> authenticator, final Provider<JobSiteApi> notificationSettings, final Provider<JobSiteTable> notificationStore, final Provider<RequestMetricDao> contentProvider, final Provider<UserPreferenceStore> preferences) {
    
    this.context = context;
    this.authenticator = authenticator;
    this.notificationSettings = notificationSettings;
    this.notificationStore = notificationStore;
    this.contentProvider = contentProvider;
    this.preferences = preferences;
  }
  
  /**
   * The arguments resolve in field order: context, authenticator, notificationSettings,
   * notificationStore, contentProvider, preferences. If one get() throws, the rest are skipped and
   * the module is not called. A null result throws NullPointerException with this message.
   */
  public JobSiteSyncAdapter provideSyncNotification() {
    return Preconditions.checkNotNull(ProvidersModule.provideAlertSyncAdapter(context.get(), authenticator.get(), notificationSettings.get(), notificationStore.get(), contentProvider.get(), preferences.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  /**
   * Same as the constructor; no provider is touched until provideSyncNotification() runs.
   */
  public static SyncNotificationFactory create(final Provider<Context> context, final Provider<AccountHelper> authenticator, final Provider<JobSiteApi> notificationSettings, final Provider<JobSiteTable> notificationStore, final Provider<RequestMetricDao> contentProvider, final Provider<UserPreferenceStore> preferences) {
    return new SyncNotificationFactory(context, authenticator, notificationSettings, notificationStore, contentProvider, preferences);
  }
}
