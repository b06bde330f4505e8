package com.solnonia.hos_integration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.provider.adapters.UserDao;

import java.util.ArrayList;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

/**
 * The state a sign-in leaves: the Android account with the user data the account creator stores,
 * the user row the sync stores (server id = user id), then SessionManager adds the session.
 */
public final class SignedIn {

    private SignedIn() {
    }

    /** The driver's Android account and user row carry the given permissions beside PERM_IS_DRIVER. */
    public static IUserSession driver(String name, long userId, UserPermission... permissions) {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setEmail(name);
        user.setUpdatedMillis(userId);
        user.withFirstName(name.substring(0, name.indexOf('@'))).addPermission(UserPermission.PERM_IS_DRIVER);
        for (UserPermission permission : permissions) user.addPermission(permission);
        // Robolectric runs all tests in one JVM: a worker thread of an earlier test may still write its
        // user row into this test's store, which a new app process would never see.
        new UserDao(context).deleteByServerId(userId);
        new UserDao(context).insert2(user);
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(name, context.getString(R.string.account_type));
        accountManager.addAccountExplicitly(account, "secret", null);
        accountManager.setUserData(account, AccountHelper.keys.getUserIdKey(), Long.toString(userId));
        accountManager.setUserData(account, AccountHelper.keys.getAccountIdKey(), "1");
        StringBuilder perms = new StringBuilder(UserPermission.PERM_IS_DRIVER.name());
        for (UserPermission permission : permissions) perms.append(',').append(permission.name());
        accountManager.setUserData(account, AccountHelper.keys.getUserPermissionsKey(), perms.toString());
        SessionManager sessions = VtApplication.Companion.getAppState(context);
        sessions.addSession(name);
        return sessions.getForegroundSession();
    }

    /**
     * A driver who signed in and out again on a set-up device: the device's unidentified-driver
     * account (the primary session the account creator starts) stays, no driver is logged in.
     */
    public static void thenLoggedOut() {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager accountManager = AccountManager.get(context);
        Account device = new Account("device@example.com", context.getString(R.string.account_type));
        accountManager.addAccountExplicitly(device, "secret", null);
        accountManager.setUserData(device, AccountHelper.keys.getUserIdKey(), "1");
        accountManager.setUserData(device, AccountHelper.keys.getAccountIdKey(), "1");
        accountManager.setUserData(device, AccountHelper.keys.getUnidentifiedDriverKey(), "true");
        SessionManager sessions = VtApplication.Companion.getAppState(context);
        sessions.initPrimarySession();
        IUserSession driver = driver("driver@example.com", 41L);
        sessions.logoutAccounts(new ArrayList<>(Collections.singletonList(driver.getAccount())), false);
    }
}
