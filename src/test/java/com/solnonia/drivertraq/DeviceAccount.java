package com.solnonia.drivertraq;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;

import org.robolectric.RuntimeEnvironment;

/**
 * Test state of a set-up device: its unidentified-driver account, which the account creator
 * starts as the session manager's primary session.
 */
public final class DeviceAccount {

    private DeviceAccount() {
    }

    public static void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(context);
        Account device = new Account("device@example.com", context.getString(R.string.account_type));
        accounts.addAccountExplicitly(device, "secret", null);
        accounts.setUserData(device, AccountHelper.keys.getUserIdKey(), "1");
        accounts.setUserData(device, AccountHelper.keys.getAccountIdKey(), "1");
        accounts.setUserData(device, AccountHelper.keys.getUnidentifiedDriverKey(), "true");
        VtApplication.Companion.getAppState(context).initPrimarySession();
    }
}
