/*
 * Supplies RemoveOldAccountsTask instances. get() resolves a Context, AccountHelper,
 * CurrentUserApi and AccountDataRemover from the stored providers and passes them to
 * AccountModule.provideAccountSettings, which also reads the retention days and account type from
 * resources. The result is then checked for null. create() and the constructor only capture the
 * providers, so resolution happens anew on each get().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.CurrentUserApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.services.jobs.AccountDataRemover;
import com.solnonia.vtlib.services.jobs.RemoveOldAccountsTask;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AccountSettingsFactory implements Factory<RemoveOldAccountsTask> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountHelper> accountHelperProvider;

  private final Provider<CurrentUserApi> currentUserApiProvider;

  private final Provider<AccountDataRemover> accountDataRemoverProvider;

  public AccountSettingsFactory(
      Provider<Context> contextProvider,
      Provider<AccountHelper> accountHelperProvider,
      Provider<CurrentUserApi> currentUserApiProvider,
      Provider<AccountDataRemover> accountDataRemoverProvider) {
    this.contextProvider = contextProvider;
    this.accountHelperProvider = accountHelperProvider;
    this.currentUserApiProvider = currentUserApiProvider;
    this.accountDataRemoverProvider = accountDataRemoverProvider;
  }

  @Override
  public RemoveOldAccountsTask get() {
    // provideAccountSettings constructs a new task per call and reads the resource values again
    // each time. A null return makes Preconditions.checkNotNull throw NullPointerException with
    // this message.
    return Preconditions.checkNotNull(
        AccountModule.provideAccountSettings(
            contextProvider.get(),
            accountHelperProvider.get(),
            currentUserApiProvider.get(),
            accountDataRemoverProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AccountSettingsFactory create(
      Provider<Context> contextProvider,
      Provider<AccountHelper> accountHelperProvider,
      Provider<CurrentUserApi> currentUserApiProvider,
      Provider<AccountDataRemover> accountDataRemoverProvider) {
    return new AccountSettingsFactory(
        contextProvider,
        accountHelperProvider,
        currentUserApiProvider,
        accountDataRemoverProvider);
  }
}
