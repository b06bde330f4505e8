/*
 * Assembles a DvirFormTemplateSync from six injected dependencies via
 * ProvidersModule.provideRecordSyncAdapter. The dependencies are Context, AccountHelper,
 * DvirFormApi, DeletingDvirFormProvider, RequestMetricDao and UserPreferenceStore.
 * ProviderAdapterFactory supplies the same DeletingDvirFormProvider type. The constructor only
 * stores the providers. provideSyncUpload(), reached through get(), resolves them on every call.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.api.DvirFormApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.contract.DeletingDvirFormProvider;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncUploadFactory implements Factory {
  private final Provider<Context> context;
  private final Provider<AccountHelper> authenticator;
  private final Provider<DvirFormApi> settings;
  private final Provider<DeletingDvirFormProvider> adapter;
  private final Provider<RequestMetricDao> contentProvider;
  private final Provider<UserPreferenceStore> preferences;
  @Override
  public Object get() {
    return provideSyncUpload();
  }
  
  /**
   * Nothing is resolved or null-checked here. A null provider fails only at provideSyncUpload().
   */
  public SyncUploadFactory(final Provider<Context> context, final Provider<AccountHelper> authenticator, final Provider<DvirFormApi> settings, final Provider<DeletingDvirFormProvider> adapter, final Provider<RequestMetricDao> contentProvider, final Provider<UserPreferenceStore> preferences) {
    
    this.context = context;
    this.authenticator = authenticator;
    this.settings = settings;
    this.adapter = adapter;
    this.contentProvider = contentProvider;
    this.preferences = preferences;
  }
  
  /**
   * The arguments go in field order: context, authenticator, settings, adapter, contentProvider,
   * preferences. If one get() throws, the later providers are never asked. A null result throws
   * NullPointerException with this message.
   */
  public DvirFormTemplateSync provideSyncUpload() {
    return Preconditions.checkNotNull(ProvidersModule.provideRecordSyncAdapter(context.get(), authenticator.get(), settings.get(), adapter.get(), contentProvider.get(), preferences.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  /**
   * Same as the constructor; no provider is called until provideSyncUpload() runs.
   */
  public static SyncUploadFactory create(final Provider<Context> context, final Provider<AccountHelper> authenticator, final Provider<DvirFormApi> settings, final Provider<DeletingDvirFormProvider> adapter, final Provider<RequestMetricDao> contentProvider, final Provider<UserPreferenceStore> preferences) {
    return new SyncUploadFactory(context, authenticator, settings, adapter, contentProvider, preferences);
  }
}
