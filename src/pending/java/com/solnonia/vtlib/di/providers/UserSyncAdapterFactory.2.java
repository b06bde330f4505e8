package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.UserAccountApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.UserDao;
import com.solnonia.vtlib.sync.UserSyncAdapter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds UserSyncAdapter through ProvidersModule.provideFormSyncAdapter. Every get() resolves all
 * six providers again, in argument order, and no adapter is kept between calls.
 */
public final class UserSyncAdapterFactory implements Factory<UserSyncAdapter> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountHelper> authProvider;

  private final Provider<UserAccountApi> providerProvider;

  private final Provider<UserDao> provider2Provider;

  private final Provider<RequestMetricDao> provider3Provider;

  private final Provider<UserPreferenceStore> preferencesProvider;

  public UserSyncAdapterFactory(
      Provider<Context> contextProvider,
      Provider<AccountHelper> authProvider,
      Provider<UserAccountApi> providerProvider,
      Provider<UserDao> provider2Provider,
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
  public UserSyncAdapter get() {
    return provideUserSyncAdapter();
  }

  public UserSyncAdapter provideUserSyncAdapter() {
    // Arguments are passed by position in provideFormSyncAdapter's parameter order. A null result
    // throws a NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideFormSyncAdapter(contextProvider.get(), authProvider.get(), providerProvider.get(), provider2Provider.get(), provider3Provider.get(), preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static alternative to the constructor. It stores the providers without calling get() on any of
   * them.
   */
  public static UserSyncAdapterFactory create(
      Provider<Context> contextProvider,
      Provider<AccountHelper> authProvider,
      Provider<UserAccountApi> providerProvider,
      Provider<UserDao> provider2Provider,
      Provider<RequestMetricDao> provider3Provider,
      Provider<UserPreferenceStore> preferencesProvider) {
    return new UserSyncAdapterFactory(contextProvider, authProvider, providerProvider, provider2Provider, provider3Provider, preferencesProvider);
  }
}
