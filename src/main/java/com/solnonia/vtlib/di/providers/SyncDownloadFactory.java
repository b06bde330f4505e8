/*
 * Assembles a DvirSync from six dependencies: Context, AccountHelper, DvirApi, DvirProvider,
 * RequestMetricDao and UserPreferenceStore. Each comes through its own Provider and all are handed
 * to ProvidersModule.provideMessageSyncAdapter. The constructor only stores the providers.
 * Resolution happens inside provideSyncDownload(), which get() calls, and repeats on every call
 * because the factory keeps no result.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.api.DvirApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.contract.DvirProvider;
import com.solnonia.vtlib.sync.DvirSync;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncDownloadFactory implements Factory {
  private final Provider<Context> context;
  private final Provider<AccountHelper> authenticator;
  private final Provider<DvirApi> settings;
  private final Provider<DvirProvider> cursorStore;
  private final Provider<RequestMetricDao> contentProvider;
  private final Provider<UserPreferenceStore> preferences;
  @Override
  public Object get() {
    return provideSyncDownload();
  }
  
  /**
   * No provider is called here and none is null-checked. A null provider fails only when
   * provideSyncDownload() calls get() on it.
   */
  public SyncDownloadFactory(final Provider<Context> context, final Provider<AccountHelper> authenticator, final Provider<DvirApi> settings, final Provider<DvirProvider> cursorStore, final Provider<RequestMetricDao> contentProvider, final Provider<UserPreferenceStore> preferences) {
    
    this.context = context;
    this.authenticator = authenticator;
    this.settings = settings;
    this.cursorStore = cursorStore;
    this.contentProvider = contentProvider;
    this.preferences = preferences;
  }
  
  /**
   * The arguments resolve in field order, from context through preferences, and the module
   * receives them in that same order. If one get() throws, the later providers are not asked. A
   * null result throws NullPointerException with this message.
   */
  public DvirSync provideSyncDownload() {
    return Preconditions.checkNotNull(ProvidersModule.provideMessageSyncAdapter(context.get(), authenticator.get(), settings.get(), cursorStore.get(), contentProvider.get(), preferences.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  /**
   * Does the same as calling the constructor directly; the providers are not resolved here.
   */
  public static SyncDownloadFactory create(final Provider<Context> context, final Provider<AccountHelper> authenticator, final Provider<DvirApi> settings, final Provider<DvirProvider> cursorStore, final Provider<RequestMetricDao> contentProvider, final Provider<UserPreferenceStore> preferences) {
    return new SyncDownloadFactory(context, authenticator, settings, cursorStore, contentProvider, preferences);
  }
}
