package com.solnonia.drivertraq;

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
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.VtProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test state as the app leaves it after a driver signs in: the Android account with the user data
 * the account creator stores and the user row the sync stores (server id = user id), then the
 * app's SessionManager adds the session.
 */
public final class LoggedInDriver {

    private LoggedInDriver() {
    }

    public static IUserSession login(String name, long userId) {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(VtProvider.class, VtContract.AUTHORITY);
        User user = new User();
        user.setEmail(name);
        user.setUpdatedMillis(userId);
        // Robolectric runs all tests in one JVM: a worker thread of an earlier test may still write its
        // user row into this test's store, which a new app process would never see.
        new UserDao(context).deleteByServerId(userId);
        new UserDao(context).insert2(user);
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(name, context.getString(R.string.account_type));
        accountManager.addAccountExplicitly(account, "secret", null);
        accountManager.setUserData(account, AccountHelper.keys.getUserIdKey(), Long.toString(userId));
        accountManager.setUserData(account, AccountHelper.keys.getAccountIdKey(), "1");
        accountManager.setUserData(account, AccountHelper.keys.getUserPermissionsKey(), UserPermission.PERM_IS_DRIVER.name());
        SessionManager sessions = VtApplication.Companion.getAppState(context);
        sessions.addSession(name);
        return sessions.getForegroundSession();
    }
}
