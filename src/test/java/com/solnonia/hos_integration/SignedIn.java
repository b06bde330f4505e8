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

import org.robolectric.RuntimeEnvironment;

/**
 * The state a sign-in leaves: the Android account with the user data the account creator stores,
 * the user row the sync stores (server id = user id), then SessionManager adds the session.
 */
public final class SignedIn {

    private SignedIn() {
    }

    public static IUserSession driver(String name, long userId, UserPermission... permissions) {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setEmail(name);
        user.setUpdatedMillis(userId);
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
}
