/*
 * Holds the static construction methods for the account jobs, each called from its matching
 * factory in this package. provideAccountSettings and provideAccountAuthenticator take
 * already-resolved dependencies and build one task apiece. provideAccountSync takes providers for
 * both task types, so TaskFactory can build tasks later instead of when it is itself constructed.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;
import android.content.Context;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.CurrentUserApi;
import com.solnonia.vtlib.api.MessagingTokenApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.jobs.AccountDataRemover;
import com.solnonia.vtlib.services.jobs.FcmRegistrationTask;
import com.solnonia.vtlib.services.jobs.RemoveOldAccountsTask;
import com.solnonia.vtlib.services.jobs.TaskFactory;

import javax.inject.Provider;

public abstract class AccountModule {
    static RemoveOldAccountsTask provideAccountSettings(Context context, AccountHelper accountHelper,
                                                        CurrentUserApi currentUserApi, AccountDataRemover accountDataRemover)
    {
        // Both values come from app resources through the Context. Changing the retention period
        // or the account type means changing resources, not this code.
        int daysKeepInactiveAccount = context.getResources().getInteger(R.integer.num_days_keep_inactive_account);
        String accountType = context.getString(R.string.account_type);

        return new RemoveOldAccountsTask(accountHelper, currentUserApi, accountDataRemover,
                daysKeepInactiveAccount, accountType);
    }

    static FcmRegistrationTask provideAccountAuthenticator(
            AccountHelper accountHelper, AccountManager accountManager,
            AppPreferences appPreferences, MessagingTokenApi messagingTokenApi) {
        // The registration id is read from AppPreferences once, while the task is built, and the
        // task receives that value rather than the preferences object. A later change to the
        // stored id therefore reaches only tasks built after it.
        return new FcmRegistrationTask(
                accountHelper,
                accountManager,
                messagingTokenApi,
                appPreferences.getGcmRegistrationId()
        );
    }

    static TaskFactory provideAccountSync(Provider<RemoveOldAccountsTask> removeOldAccountsTaskProvider,
                                          Provider<FcmRegistrationTask> fcmRegistrationTaskProvider)
    {
        // Providers, not instances, are handed over, so neither a RemoveOldAccountsTask nor an
        // FcmRegistrationTask is created when the TaskFactory is.
        return new TaskFactory(removeOldAccountsTaskProvider, fcmRegistrationTaskProvider);
    }
}
