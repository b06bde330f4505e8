/*
 * Adds one account holding a saved messaging token, runs the listener service's token refresh, and
 * checks two results: the app preferences now hold the current token, and the account's token key
 * has been removed.
 */
package com.solnonia.vtlib.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Token refresh: the new messaging token is kept for the app and every account's stored token is
 * cleared, so each account registers the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class VtInstanceIdListenerServiceTest {

    @Test
    public void refreshKeepsTheNewTokenAndClearsEachAccountsToken() {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager accountManager = AccountManager.get(context);
        // The account is created with the app's own account type, so it counts among the accounts
        // the refresh goes through.
        Account account = new Account("driver@example.com", context.getString(R.string.account_type));
        accountManager.addAccountExplicitly(account, "secret", null);
        // Seeding "old-token" makes the clearing visible; without it the null check below would
        // pass with no work done.
        accountManager.setUserData(account, AccountHelper.keys.getGcmTokenKey(), "old-token");

        VtInstanceIdListenerService service =
                Robolectric.buildService(VtInstanceIdListenerService.class).create().get();
        service.onTokenRefresh();

        // The expected value is whatever the instance id returns at assert time, so the test does
        // not depend on a fixed token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                VtApplication.Companion.getAppComponent().getPreferencesStore().getGcmRegistrationId());
        // Null, rather than a new value, means the key was cleared and the account has to register
        // again.
        assertNull(accountManager.getUserData(account, AccountHelper.keys.getGcmTokenKey()));
    }
}
