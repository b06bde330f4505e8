/*
 * Removes a device account together with the local records stored for its user. Records are
 * deleted first, across every model adapter supplied, by the user server id kept in the account's
 * user data. Then the account itself is removed through AccountHelper. removeAccountById only
 * looks up the account and delegates.
 */
package com.solnonia.vtlib.services.jobs;

import android.accounts.Account;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.Set;

public final class AccountDataRemover {

    private final AccountHelper accountGeneral;
    /**
     * Each adapter is asked to delete rows by user server id, so every table covered must be in
     * this set.
     */
    private final Set<ModelAdapter<? extends IModel>> dbHelpers;
    private final String logTag;

    public AccountDataRemover(Set<? extends ModelAdapter<? extends IModel>> dbHelpers, AccountHelper accountGeneral) {
        Intrinsics.checkParameterIsNotNull(dbHelpers, "dbHelpers");
        Intrinsics.checkParameterIsNotNull(accountGeneral, "accountGeneral");
        this.dbHelpers = (Set<ModelAdapter<? extends IModel>>) dbHelpers;
        this.accountGeneral = accountGeneral;
        this.logTag = AccountDataRemover.class.getSimpleName();
    }

    /**
     * Records go first because deleteRecords reads the user server id from the account's user
     * data, which is gone once the account is removed.
     */
    public final void removeAccount(Account account) {
        Intrinsics.checkParameterIsNotNull(account, "account");
        this.deleteRecords(account);
        this.accountGeneral.removeAccount(account);
    }

    /**
     * When no account matches the id, nothing is deleted or removed.
     */
    public final void removeAccountById(long userId) {
        Account userAccount = this.accountGeneral.findAccountByUserId(userId);
        if (userAccount != null) {
            this.removeAccount(userAccount);
        }

    }

    /**
     * With no user server id stored, no records are deleted, though removeAccount still removes
     * the account.
     */
    private final void deleteRecords(Account account) {
        String userServerIdStr = this.accountGeneral.getAccountManager().getUserData(account, AccountHelper.AccountGeneralKeys.getUserServerIdKey());
        if (!TextUtils.isEmpty(userServerIdStr)) {
            // A non-numeric stored id throws NumberFormatException here, and because this runs
            // before account removal, the account is then kept.
            long userServerId = Long.parseLong(userServerIdStr);
            Iterator iterator = this.dbHelpers.iterator();

            while (iterator.hasNext()) {
                ModelAdapter dbHelper = (ModelAdapter) iterator.next();
                // The per-adapter count is only logged, not returned or summed.
                int count = dbHelper.deleteByUserId(userServerId);
                Log.d(this.logTag, String.format("%s records deleted from %s", count, dbHelper.getUri()));
            }
        }

    }
}
