/*
 * Registers the current messaging token with the server for every account whose stored token
 * differs from it. After a successful upload, the token is written into that account's user data,
 * so later runs skip it. Failed accounts keep their old stored value and are retried on the next
 * run. run returns 0 when the token is empty or every needed registration succeeded, and 1 if any
 * failed.
 */
package com.solnonia.vtlib.services.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.api.MessagingTokenApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.MessagingToken;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FcmRegistrationTask implements Task {

    public static final Companion Companion = new Companion(null);
    /**
     * TaskFactory compares incoming tags against this value to pick this task.
     */
    private static String taskTag = "TASK_GCM_REGISTRATION";
    private final AccountManager accountManager;
    private final AccountHelper accountGeneral;
    private final MessagingTokenApi messagingTokenApiRequest;
    private final String token;
    private final String logTag;
    private final String tokenType;

    public FcmRegistrationTask(AccountHelper accountGeneral, AccountManager accountManager, MessagingTokenApi messagingTokenApiRequest, String token) {
        Intrinsics.checkParameterIsNotNull(accountGeneral, "accountGeneral");
        Intrinsics.checkParameterIsNotNull(accountManager, "accountManager");
        Intrinsics.checkParameterIsNotNull(messagingTokenApiRequest, "messagingTokenApiRequest");
        Intrinsics.checkParameterIsNotNull(token, "token");
        this.accountGeneral = accountGeneral;
        this.accountManager = accountManager;
        this.messagingTokenApiRequest = messagingTokenApiRequest;
        this.token = token;
        this.logTag = FcmRegistrationTask.class.getSimpleName();
        // Every token is sent with this fixed type.
        this.tokenType = "gcm";
    }

    @Override
    public int run(Bundle bundle) {
        boolean result = true;
        // An empty token skips all accounts and still reports success.
        if (!TextUtils.isEmpty(this.token)) {
            Account[] accounts = this.accountGeneral.getAccounts();
            int i = 0;
            int length = accounts.length;

            while (i < length) {
                Account account = accounts[i];
                String lastRegisteredGcmToken = this.accountManager.getUserData(account, AccountHelper.AccountGeneralKeys.getGcmTokenKey());
                // A missing stored token counts as different, so accounts never registered are
                // always attempted.
                if (!Intrinsics.areEqual(this.token, lastRegisteredGcmToken)) {
                    if (this.registerToken(account)) {
                        // Stored only after the server accepted it; on failure the loop continues
                        // with the next account.
                        this.accountManager.setUserData(account, AccountHelper.AccountGeneralKeys.getGcmTokenKey(), this.token);
                    } else {
                        result = false;
                    }
                }
                ++i;
            }
        }
        // 0 for success and 1 for failure.
        return result ? 0 : 1;
    }

    /**
     * Any exception, whether from looking up the user id or from the request, is logged and
     * reported as false rather than thrown.
     */
    private boolean registerToken(Account account) {
        Log.d(this.logTag, String.format("Sending GCM token '%s' for account '%s': ", this.token, account.name));
        boolean registered;

        try {
            long userId = this.accountGeneral.getUserId(account);
            MessagingToken messagingToken = new MessagingToken(this.token, this.tokenType, userId);
            this.messagingTokenApiRequest.update(account, messagingToken);
            registered = true;
        } catch (Exception e) {
            Log.e(this.logTag, "Error registering GCM token with SolnoNia server:", e);
            registered = false;
        }

        return registered;
    }

    public static final class Companion {

        public final String getTaskTag() {
            return FcmRegistrationTask.taskTag;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
