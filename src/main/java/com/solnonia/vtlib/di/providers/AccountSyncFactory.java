/*
 * Supplies TaskFactory instances by passing the two stored task providers straight to
 * AccountModule.provideAccountSync. It never calls get() on either provider, so building a
 * TaskFactory creates no RemoveOldAccountsTask or FcmRegistrationTask. Those are created only when
 * the TaskFactory itself asks its providers.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.services.jobs.FcmRegistrationTask;
import com.solnonia.vtlib.services.jobs.RemoveOldAccountsTask;
import com.solnonia.vtlib.services.jobs.TaskFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AccountSyncFactory implements Factory<TaskFactory> {
  private final Provider<RemoveOldAccountsTask> removeOldAccountsTaskProvider;

  private final Provider<FcmRegistrationTask> fcmRegistrationTaskProvider;

  public AccountSyncFactory(
      Provider<RemoveOldAccountsTask> removeOldAccountsTaskProvider,
      Provider<FcmRegistrationTask> fcmRegistrationTaskProvider) {
    this.removeOldAccountsTaskProvider = removeOldAccountsTaskProvider;
    this.fcmRegistrationTaskProvider = fcmRegistrationTaskProvider;
  }

  @Override
  public TaskFactory get() {
    // A null from provideAccountSync becomes a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        AccountModule.provideAccountSync(removeOldAccountsTaskProvider, fcmRegistrationTaskProvider), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AccountSyncFactory create(
      Provider<RemoveOldAccountsTask> removeOldAccountsTaskProvider,
      Provider<FcmRegistrationTask> fcmRegistrationTaskProvider) {
    return new AccountSyncFactory(removeOldAccountsTaskProvider, fcmRegistrationTaskProvider);
  }
}
