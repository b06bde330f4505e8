/*
 * Supplies two sync objects to Dagger from ProvidersModule. The outer factory builds an
 * AccountPropertySync through provideUserSyncAdapter, and the nested ForUserSyncAdapter builds a
 * UserSyncAdapter through provideFormSyncAdapter. Each holds six providers, resolves all of them
 * on every get() in field order and passes the values by position, so each call constructs a new
 * object. Both sets end with the RequestMetricDao and UserPreferenceStore providers, which both
 * sync classes take.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.api.UserAccountApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.AccountPropertyAdapter;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.UserDao;
import com.solnonia.vtlib.sync.AccountPropertySync;
import com.solnonia.vtlib.sync.UserSyncAdapter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Its type argument, AccountPropertySync, is what get() returns; UserSyncAdapter comes from the
 * nested ForUserSyncAdapter instead.
 */
public final class UserSyncAdapterFactory implements Factory<AccountPropertySync> {
  private final Provider<Context> contextProvider;

  /**
   * Supplies the AccountHelper passed second to the module method.
   */
  private final Provider<AccountHelper> userHelperProvider;

  private final Provider<AccountPropertyRequest> dataManagerProvider;

  private final Provider<AccountPropertyAdapter> eventTableProvider;

  private final Provider<RequestMetricDao> settingsTableProvider;

  private final Provider<UserPreferenceStore> prefsProvider;

  public UserSyncAdapterFactory(Provider<Context> contextProvider,
      Provider<AccountHelper> userHelperProvider,
      Provider<AccountPropertyRequest> dataManagerProvider, Provider<AccountPropertyAdapter> eventTableProvider,
      Provider<RequestMetricDao> settingsTableProvider, Provider<UserPreferenceStore> prefsProvider) {
    this.contextProvider = contextProvider;
    this.userHelperProvider = userHelperProvider;
    this.dataManagerProvider = dataManagerProvider;
    this.eventTableProvider = eventTableProvider;
    this.settingsTableProvider = settingsTableProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public AccountPropertySync get() {
    return provideUserSyncAdapter();
  }

  public AccountPropertySync provideUserSyncAdapter() {
    // The argument order matches provideUserSyncAdapter's parameters: context, account helper,
    // request, adapter, metric DAO, preferences. A null result throws NullPointerException with
    // the given message.
    return Preconditions.checkNotNull(ProvidersModule.provideUserSyncAdapter(contextProvider.get(), userHelperProvider.get(), dataManagerProvider.get(), eventTableProvider.get(), settingsTableProvider.get(), prefsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as the constructor; the parameter order must match the six fields.
   */
  public static UserSyncAdapterFactory create(Provider<Context> contextProvider,
      Provider<AccountHelper> userHelperProvider,
      Provider<AccountPropertyRequest> dataManagerProvider,
      Provider<AccountPropertyAdapter> eventTableProvider,
      Provider<RequestMetricDao> settingsTableProvider,
      Provider<UserPreferenceStore> prefsProvider) {
    return new UserSyncAdapterFactory(contextProvider, userHelperProvider, dataManagerProvider, eventTableProvider, settingsTableProvider, prefsProvider);
  }

  /**
   * A separate Factory for UserSyncAdapter. As a static nested class it needs no outer instance
   * and shares no providers with it.
   */
  public static final class ForUserSyncAdapter implements Factory<UserSyncAdapter> {
    private final Provider<Context> contextProvider;

    private final Provider<AccountHelper> authProvider;

    /**
     * Supplies the UserAccountApi. provider2Provider supplies the UserDao and provider3Provider
     * the RequestMetricDao, matched by position in provideFormSyncAdapter.
     */
    private final Provider<UserAccountApi> providerProvider;

    private final Provider<UserDao> provider2Provider;

    private final Provider<RequestMetricDao> provider3Provider;

    private final Provider<UserPreferenceStore> preferencesProvider;

    public ForUserSyncAdapter(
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
      // Calls provideFormSyncAdapter, not provideUserSyncAdapter, in ProvidersModule; the name of
      // this method does not decide which module method runs.
      return Preconditions.checkNotNull(ProvidersModule.provideFormSyncAdapter(contextProvider.get(), authProvider.get(), providerProvider.get(), provider2Provider.get(), provider3Provider.get(), preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Mirrors the nested constructor with the same six providers in the same order.
     */
    public static ForUserSyncAdapter create(
        Provider<Context> contextProvider,
        Provider<AccountHelper> authProvider,
        Provider<UserAccountApi> providerProvider,
        Provider<UserDao> provider2Provider,
        Provider<RequestMetricDao> provider3Provider,
        Provider<UserPreferenceStore> preferencesProvider) {
      return new ForUserSyncAdapter(contextProvider, authProvider, providerProvider, provider2Provider, provider3Provider, preferencesProvider);
    }
  }
}
