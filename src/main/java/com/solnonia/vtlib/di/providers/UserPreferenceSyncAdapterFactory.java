/*
 * Supplies UserPreferenceSyncAdapter by resolving six Providers and passing their values to
 * ProvidersModule.provideNoteSyncAdapter. The Context, AccountHelper, UserPreferenceApi,
 * UserPreferenceDao, RequestMetricDao and UserPreferenceStore are held as Providers and resolved
 * only inside provideUserPreferenceSyncAdapter(). get() just calls that method, and create() wraps
 * the constructor.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.UserPreferenceApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.sync.UserPreferenceSyncAdapter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserPreferenceSyncAdapterFactory implements Factory<UserPreferenceSyncAdapter> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountHelper> authProvider;

  /**
   * Supplies the UserPreferenceApi passed third to the module method.
   */
  private final Provider<UserPreferenceApi> providerProvider;

  /**
   * Supplies the UserPreferenceDao passed fourth.
   */
  private final Provider<UserPreferenceDao> provider2Provider;

  /**
   * Supplies the RequestMetricDao passed fifth.
   */
  private final Provider<RequestMetricDao> provider3Provider;

  private final Provider<UserPreferenceStore> preferencesProvider;

  public UserPreferenceSyncAdapterFactory(
      Provider<Context> contextProvider,
      Provider<AccountHelper> authProvider,
      Provider<UserPreferenceApi> providerProvider,
      Provider<UserPreferenceDao> provider2Provider,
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
  public UserPreferenceSyncAdapter get() {
    return provideUserPreferenceSyncAdapter();
  }

  /**
   * Every call resolves all six Providers again, left to right in argument order, and passes them
   * positionally. The argument order must match the module method's parameter list. A null result
   * throws NullPointerException with the message.
   */
  public UserPreferenceSyncAdapter provideUserPreferenceSyncAdapter() {
    return Preconditions.checkNotNull(ProvidersModule.provideNoteSyncAdapter(contextProvider.get(), authProvider.get(), providerProvider.get(), provider2Provider.get(), provider3Provider.get(), preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to the constructor. It takes the same six Providers in the same order.
   */
  public static UserPreferenceSyncAdapterFactory create(
      Provider<Context> contextProvider,
      Provider<AccountHelper> authProvider,
      Provider<UserPreferenceApi> providerProvider,
      Provider<UserPreferenceDao> provider2Provider,
      Provider<RequestMetricDao> provider3Provider,
      Provider<UserPreferenceStore> preferencesProvider) {
    return new UserPreferenceSyncAdapterFactory(contextProvider, authProvider, providerProvider, provider2Provider, provider3Provider, preferencesProvider);
  }
}
