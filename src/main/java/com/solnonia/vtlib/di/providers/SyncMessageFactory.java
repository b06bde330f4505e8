/*
 * Assembles an EldMalfunctionSync from six injected dependencies and hands them to
 * ProvidersModule.provideDriverSyncAdapter. The dependencies are Context, AccountHelper,
 * EldMalfunctionApi, MalfunctionTable, RequestMetricDao and UserPreferenceStore.
 * ProviderCacheFactory supplies the same MalfunctionTable type. The constructor only stores the
 * providers. provideSyncMessage(), reached through get(), resolves them on every call, since
 * nothing is cached.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.api.EldMalfunctionApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync.EldMalfunctionSync;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncMessageFactory implements Factory {
  private final Provider<Context> context;
  private final Provider<AccountHelper> authenticator;
  private final Provider<EldMalfunctionApi> messageSettings;
  private final Provider<MalfunctionTable> messageStore;
  private final Provider<RequestMetricDao> contentProvider;
  private final Provider<UserPreferenceStore> preferences;
  @Override
  public Object get() {
    return provideSyncMessage();
  }
  
  /**
   * Keeps the providers unresolved and unchecked. A null one surfaces as a NullPointerException
   * only when provideSyncMessage() runs.
   */
  public SyncMessageFactory(final Provider<Context> context, final Provider<AccountHelper> authenticator, final Provider<EldMalfunctionApi> messageSettings, final Provider<MalfunctionTable> messageStore, final Provider<RequestMetricDao> contentProvider, final Provider<UserPreferenceStore> preferences) {
    
    this.context = context;
    this.authenticator = authenticator;
    this.messageSettings = messageSettings;
    this.messageStore = messageStore;
    this.contentProvider = contentProvider;
    this.preferences = preferences;
  }
  
  /**
   * The argument order is fixed: context, authenticator, messageSettings, messageStore,
   * contentProvider, preferences. It must match the module method's parameters. A provider that
   * throws stops the later ones from being asked. A null module result throws NullPointerException
   * with this message.
   */
  public EldMalfunctionSync provideSyncMessage() {
    return Preconditions.checkNotNull(ProvidersModule.provideDriverSyncAdapter(context.get(), authenticator.get(), messageSettings.get(), messageStore.get(), contentProvider.get(), preferences.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  /**
   * Equivalent to the constructor; nothing is resolved until provideSyncMessage() is called.
   */
  public static SyncMessageFactory create(final Provider<Context> context, final Provider<AccountHelper> authenticator, final Provider<EldMalfunctionApi> messageSettings, final Provider<MalfunctionTable> messageStore, final Provider<RequestMetricDao> contentProvider, final Provider<UserPreferenceStore> preferences) {
    return new SyncMessageFactory(context, authenticator, messageSettings, messageStore, contentProvider, preferences);
  }
}
