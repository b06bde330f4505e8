/*
 * Supplies VbusDataSyncAdapter by resolving six Providers and passing them to
 * ProvidersModule.provideAttachmentSyncAdapter. The Context, AccountHelper, VbusDataRequest,
 * VbusDataDao, RequestMetricDao and UserPreferenceStore are stored unresolved and fetched only
 * inside provideVbusDataSyncAdapter(). get() just calls that method, and create() wraps the
 * constructor.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.VbusDataRequest;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.sync.VbusDataSyncAdapter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VbusDataSyncAdapterFactory implements Factory<VbusDataSyncAdapter> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountHelper> authProvider;

  /**
   * Supplies the VbusDataRequest passed third to the module method.
   */
  private final Provider<VbusDataRequest> providerProvider;

  /**
   * Supplies the VbusDataDao passed fourth.
   */
  private final Provider<VbusDataDao> provider2Provider;

  /**
   * Supplies the RequestMetricDao passed fifth.
   */
  private final Provider<RequestMetricDao> provider3Provider;

  private final Provider<UserPreferenceStore> preferencesProvider;

  public VbusDataSyncAdapterFactory(
      Provider<Context> contextProvider,
      Provider<AccountHelper> authProvider,
      Provider<VbusDataRequest> providerProvider,
      Provider<VbusDataDao> provider2Provider,
      Provider<RequestMetricDao> provider3Provider,
      Provider<UserPreferenceStore> preferencesProvider) {
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
    this.providerProvider = providerProvider;
    this.provider2Provider = provider2Provider;
    this.provider3Provider = provider3Provider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public VbusDataSyncAdapter get() {
    return provideVbusDataSyncAdapter();
  }

  /**
   * All six Providers are resolved anew on each call and passed positionally, left to right, so
   * their order must match the module method's parameters. A null result throws
   * NullPointerException with the message.
   */
  public VbusDataSyncAdapter provideVbusDataSyncAdapter() {
    return Preconditions.checkNotNull(ProvidersModule.provideAttachmentSyncAdapter(contextProvider.get(), authProvider.get(), providerProvider.get(), provider2Provider.get(), provider3Provider.get(), preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as the constructor, taking the six Providers in the same order.
   */
  public static VbusDataSyncAdapterFactory create(
      Provider<Context> contextProvider,
      Provider<AccountHelper> authProvider,
      Provider<VbusDataRequest> providerProvider,
      Provider<VbusDataDao> provider2Provider,
      Provider<RequestMetricDao> provider3Provider,
      Provider<UserPreferenceStore> preferencesProvider) {
    return new VbusDataSyncAdapterFactory(contextProvider, authProvider, providerProvider, provider2Provider, provider3Provider, preferencesProvider);
  }
}
