/*
 * Assembles a DvirFormRecordSync from six injected dependencies and hands them to
 * ProvidersModule.provideLogSyncAdapter. The dependencies are Context, AccountHelper, DvirFormApi,
 * DvirTemplateFormProvider, RequestMetricDao and UserPreferenceStore. The constructor only keeps
 * the providers. provideSyncSession(), which get() calls, resolves each of them afresh every time
 * because no result is stored.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.api.DvirFormApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.contract.DvirTemplateFormProvider;
import com.solnonia.vtlib.sync.DvirFormRecordSync;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncSessionFactory implements Factory {
  private final Provider<Context> context;
  private final Provider<AccountHelper> authenticator;
  private final Provider<DvirFormApi> settings;
  private final Provider<DvirTemplateFormProvider> database;
  private final Provider<RequestMetricDao> contentProvider;
  private final Provider<UserPreferenceStore> preferences;
  @Override
  public Object get() {
    return provideSyncSession();
  }
  
  /**
   * The providers are stored without being called or null-checked. A null provider shows up only
   * when provideSyncSession() runs.
   */
  public SyncSessionFactory(final Provider<Context> context, final Provider<AccountHelper> authenticator, final Provider<DvirFormApi> settings, final Provider<DvirTemplateFormProvider> database, final Provider<RequestMetricDao> contentProvider, final Provider<UserPreferenceStore> preferences) {
    
    this.context = context;
    this.authenticator = authenticator;
    this.settings = settings;
    this.database = database;
    this.contentProvider = contentProvider;
    this.preferences = preferences;
  }
  
  /**
   * The order is context, authenticator, settings, database, contentProvider, then preferences,
   * matching the module's parameters. An exception from one get() stops the rest. A null result
   * throws NullPointerException with this message.
   */
  public DvirFormRecordSync provideSyncSession() {
    return Preconditions.checkNotNull(ProvidersModule.provideLogSyncAdapter(context.get(), authenticator.get(), settings.get(), database.get(), contentProvider.get(), preferences.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  /**
   * Equivalent to calling the constructor; resolution is deferred to provideSyncSession().
   */
  public static SyncSessionFactory create(final Provider<Context> context, final Provider<AccountHelper> authenticator, final Provider<DvirFormApi> settings, final Provider<DvirTemplateFormProvider> database, final Provider<RequestMetricDao> contentProvider, final Provider<UserPreferenceStore> preferences) {
    return new SyncSessionFactory(context, authenticator, settings, database, contentProvider, preferences);
  }
}
