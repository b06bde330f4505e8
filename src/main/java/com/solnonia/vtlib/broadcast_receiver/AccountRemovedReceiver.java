package com.solnonia.vtlib.broadcast_receiver;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.provider.adapters.AccountTable;

/**
 * Receives AccountManager.ACTION_ACCOUNT_REMOVED. When an account of this app's type is removed
 * from the device, its session is closed and its logged-in row is deleted. The fields are filled
 * by AppComponent.injectAccountRemovedReceiver on each broadcast.
 */
public class AccountRemovedReceiver extends BroadcastReceiver {
    public AccountTable accountTable;
    public SessionManager appState;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AccountManager.ACTION_ACCOUNT_REMOVED.equals(intent.getAction())) {
            return;
        }
        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName == null || !context.getString(R.string.account_type).equals(accountType)) {
            return;
        }
        VtApplication.Companion.getAppComponent(context).injectAccountRemovedReceiver(this);
        appState.removeSession(accountName);
        accountTable.deleteAccount(accountName);
    }
}
