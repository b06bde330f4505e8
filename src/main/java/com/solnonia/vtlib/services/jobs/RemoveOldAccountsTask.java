/*
 * Removes accounts that have been inactive too long or whose server-side user no longer matches.
 * Removal itself goes through AccountDataRemover, so local records go along with the account. An
 * account is removed by inactivity when its stored last-logout time is before a cutoff and it is
 * not the unidentified driver. Only when that test fails is the slower staleness check made. That
 * check refreshes the auth token and compares the stored user server id with the first user the
 * server returns. run reports 0 in every case that completes.
 */
package com.solnonia.vtlib.services.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.util.Log;

import com.solnonia.vtlib.api.CurrentUserApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.User;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.joda.time.DateTime;

public final class RemoveOldAccountsTask implements Task {
    public static final Companion Companion = new Companion(null);
    private static String taskName = "TASK_REMOVE_OLD_ACCOUNTS";
    private final CurrentUserApi userApiRequest;
    private final AccountHelper accountGeneral;
    private final AccountDataRemover removeAccountTask;
    private final String logTag = RemoveOldAccountsTask.class.getSimpleName();
    private final DateTime inactiveCutoff;
    private final AccountManager accountManager;
    private final String accountType;

    public RemoveOldAccountsTask(AccountHelper accountGeneral, CurrentUserApi myUserApiRequest, AccountDataRemover removeAccountTask, int inactiveDays, String accountType) {
        Intrinsics.checkParameterIsNotNull(accountGeneral, "accountGeneral");
        Intrinsics.checkParameterIsNotNull(myUserApiRequest, "myUserApiRequest");
        Intrinsics.checkParameterIsNotNull(removeAccountTask, "removeAccountTask");
        Intrinsics.checkParameterIsNotNull(accountType, "accountType");
        this.accountGeneral = accountGeneral;
        this.userApiRequest = myUserApiRequest;
        this.removeAccountTask = removeAccountTask;
        this.accountType = accountType;
        // The cutoff is fixed when the task is built, not when it runs. With inactiveDays 30 and
        // construction at time T, the inactivity test removes accounts whose last logout is before
        // T minus 30 days.
        DateTime cutoff = DateTime.now().minusDays(inactiveDays);
        Intrinsics.checkExpressionValueIsNotNull(cutoff, "DateTime.now().minusDays(inactiveDays)");
        this.inactiveCutoff = cutoff;
        this.accountManager = this.accountGeneral.getAccountManager();
    }

    @Override
    public int run(Bundle bundle) {
        for (Account account : this.accountGeneral.getAccounts()) {
            String lastLogoutMillis = this.accountManager.getUserData(account, AccountHelper.AccountGeneralKeys.getLastLogoutTimeKey());
            // The logout time is parsed outside any try block, so a non-numeric value throws out
            // of run and leaves the remaining accounts unchecked.
            boolean remove = lastLogoutMillis != null && !this.accountGeneral.isUnidentifiedDriver(account) && this.inactiveCutoff.isAfter(Long.parseLong(lastLogoutMillis));
            // Short-circuit evaluation means the network-bound staleness check runs only for
            // accounts not already chosen for removal.
            if (remove || this.isStaleAccount(account)) {
                this.removeAccountTask.removeAccount(account);
            }
        }

        return 0;
    }

    /**
     * Any exception, including a missing user server id, reports the account as not stale, so
     * it is kept.
     */
    private final boolean isStaleAccount(Account account) {
        try {
            // The cached token is invalidated and a fresh one fetched with blockingGetAuthToken.
            // This blocks, so the task must run off the main thread; passing true lets the
            // framework post an auth-failure notification.
            String authtoken = this.accountManager.peekAuthToken(account, AccountHelper.AccountGeneralKeys.getAuthTokenType());
            this.accountManager.invalidateAuthToken(this.accountType, authtoken);
            this.accountManager.blockingGetAuthToken(account, AccountHelper.AccountGeneralKeys.getAuthTokenType(), true);
            long userServerId = Long.parseLong(this.accountGeneral.getAccountManager().getUserData(account, AccountHelper.AccountGeneralKeys.getUserServerIdKey()));
            // A null or empty body falls through to return false, keeping the account.
            List<User> currentUsers = this.userApiRequest.getList(account, null).getBody();
            if (currentUsers != null && !currentUsers.isEmpty()) {
                // Stale when the first user's server id no longer equals the stored user
                // server id; an empty or null list keeps the account.
                return currentUsers.get(0).getServerId() != userServerId;
            }
        } catch (Exception e) {
            Log.e(this.logTag, "Error getting user details.", e);
        }

        return false;
    }

    public static final class Companion {
        public final String getTaskTag() {
            return RemoveOldAccountsTask.taskName;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
