/*
 * Static setters that each assign one dependency into a package-visible field of an FcmService.
 * FcmService reads these fields while handling messages and errors, so each must be set before the
 * first message arrives.
 */
package com.solnonia.vtlib.gcm;

import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AccountTable;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricDao;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

public final class FcmServiceInjector {
    /**
     * The table's hasAccount check decides whether a non-delete message addressed to an identified
     * account is processed.
     */
    public static void injectMessageFilter(FcmService instance, AccountTable value) {
        instance.messageFilter = value;
    }

    public static void injectAccountHelper(FcmService instance, AccountHelper value) {
        instance.accountHelper = value;
    }

    public static void injectSyncDispatcher(FcmService instance, SyncRequestManager value) {
        instance.syncDispatcher = value;
    }

    public static void injectRequestDataStore(FcmService instance, RequestDataMetricDao value) {
        instance.requestDataStore = value;
    }

    public static void injectDebugPreferences(FcmService instance, AppPreferences value) {
        instance.debugPreferences = value;
    }
}
