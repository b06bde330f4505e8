/*
 * Syncs user records through ModelSync from the epoch with user-id filtering turned off. runSync
 * is wrapped so that any Exception is sent to the crash logger and the log, instead of reaching
 * the caller.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.solnonia.vtlib.api.UserAccountApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.UserDao;
import com.solnonia.vtlib.sync2.SyncRequest;
import com.solnonia.vtlib.sync2.SyncObjectType;

import org.joda.time.DateTime;

public class UserSyncAdapter extends ModelSync<User> {

    private static final String TAG = UserSyncAdapter.class.getSimpleName();

    public UserSyncAdapter(Context context, AccountHelper accountHelper, UserAccountApi userAccountApi, UserDao userProvider, RequestMetricDao providerMetrics, UserPreferenceStore preferences) {
        super(context, accountHelper, SyncObjectType.USER, userAccountApi, userProvider, providerMetrics, preferences);
        setUserIdEnabled(false);
    }

    @Override
    protected DateTime getSyncSince(Account activeAccount) {
        return new DateTime(0L);
    }

    @Override
    public void runSync(Account account, SyncRequest syncJob) {
        // The caller sees a normal return even when the sync failed. Error subclasses are not
        // caught here.
        try {
            super.runSync(account, syncJob);
        } catch (Exception ex) {
            CrashLogger.logException(ex);
            Log.e(TAG, "Unknown Exception Occurred", ex);
        }
    }
}
