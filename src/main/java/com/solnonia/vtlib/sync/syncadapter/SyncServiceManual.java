/*
 * Runs a sync pass outside the sync framework. Each intent, handled on the IntentService worker
 * thread, supplies an account and a nested extras bundle. The stored server user id is parsed
 * before a SyncPerformer runs with a fresh SyncResult. Unlike SyncAdapter, there is no check for
 * empty extras, and SyncPerformer replaces a missing bundle with an empty one.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.solnonia.vtlib.authentication.account.AccountHelper;

public class SyncServiceManual extends IntentService {
    private static final String TAG = SyncServiceManual.class.getSimpleName();

    public SyncServiceManual() {
        super(SyncServiceManual.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Account account = (Account) extras.getParcelable("extra_account");
        Bundle syncExtras = extras.getBundle("extra_sync_extras");
        // Without an account, or without a numeric user id stored under the user id key,
        // nothing runs and only an error is logged.
        if (account == null)
            Log.e(TAG, "Sync called without an account");
        else {
            String firstLoginValue = AccountManager.get(this).getUserData(account, AccountHelper.keys.getUserServerIdKey());
            if (firstLoginValue != null) {
                try {
                    long userId = Long.parseLong(firstLoginValue);
                    // The result is not returned; callers see its stats only through the
                    // performer's progress and completed broadcasts.
                    SyncResult syncResult = new SyncResult();
                    SyncPerformer syncPerformer = new SyncPerformer(this, account, userId, syncExtras, syncResult);
                    syncPerformer.performSync();
                } catch (NumberFormatException numberFormatException) {
                    Log.e(TAG, "Invalid user id for account: " + account.name, numberFormatException);
                }
            } else Log.e(TAG, "Skipping sync due to missing user id for account: " + account.name);
        }
    }
}
