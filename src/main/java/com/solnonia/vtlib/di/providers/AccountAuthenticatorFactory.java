/*
 * Builds an FcmRegistrationTask on demand. get() resolves the four stored providers and passes the
 * results to AccountModule.provideAccountAuthenticator, then rejects a null result. create() and
 * the constructor only capture the providers, so no AccountHelper, AccountManager, AppPreferences
 * or MessagingTokenApi is obtained until get() runs.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;

import com.solnonia.vtlib.api.MessagingTokenApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.jobs.FcmRegistrationTask;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AccountAuthenticatorFactory implements Factory<FcmRegistrationTask> {
  private final Provider<AccountHelper> accountHelperProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<MessagingTokenApi> messagingTokenApiProvider;

  public AccountAuthenticatorFactory(
      Provider<AccountHelper> accountHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<MessagingTokenApi> messagingTokenApiProvider) {
    this.accountHelperProvider = accountHelperProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.messagingTokenApiProvider = messagingTokenApiProvider;
  }

  @Override
  public FcmRegistrationTask get() {
    // All four providers are resolved on every get(), and provideAccountAuthenticator constructs a
    // new task each time. Each call therefore yields a separate FcmRegistrationTask holding the
    // registration id stored at that moment. If the module method returns null,
    // Preconditions.checkNotNull throws NullPointerException with the given message.
    return Preconditions.checkNotNull(
        AccountModule.provideAccountAuthenticator(
            accountHelperProvider.get(),
            accountManagerProvider.get(),
            appPreferencesProvider.get(),
            messagingTokenApiProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AccountAuthenticatorFactory create(
      Provider<AccountHelper> accountHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<MessagingTokenApi> messagingTokenApiProvider) {
    return new AccountAuthenticatorFactory(
        accountHelperProvider,
        accountManagerProvider,
        appPreferencesProvider,
        messagingTokenApiProvider);
  }
}
