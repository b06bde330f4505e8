/*
 * Answers role checks for a user by finding the user's Android account and testing its permission
 * set. It also looks up user records and names through the user DAO. Every admin check goes
 * through one any-of test over the account's permissions. That set is empty when no account is
 * found, so the admin checks return false for unknown users. The driver check instead falls back
 * to the auto-drive preference when there is no account.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;

import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.provider.adapters.UserDao;

import java.util.EnumSet;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Answers permission questions for a user from the permissions stored on the user's account.
 */
public final class UserPermissions {

	private final UserDao userDbHelper;
	private final AccountHelper accountGeneral;

	/**
	 * Both collaborators are required; a null one makes construction fail immediately.
	 */
	public UserPermissions(UserDao userDbHelper, AccountHelper accountGeneral) {
		Intrinsics.checkParameterIsNotNull(userDbHelper, "userDbHelper");
		Intrinsics.checkParameterIsNotNull(accountGeneral, "accountGeneral");
		this.userDbHelper = userDbHelper;
		this.accountGeneral = accountGeneral;
	}

	final public boolean hasDriverPermission(IUserPreferenceUtil userPrefs) {
		Intrinsics.checkParameterIsNotNull(userPrefs, "userPrefs");
		// The value passed as the user id is the preferences' getRefreshMillis. With a matching
		// account, only PERM_IS_DRIVER decides the result; without one, the auto-drive preference
		// does.
		Account account = accountGeneral.findAccountByUserId(userPrefs.getRefreshMillis());

		if (account != null) {
			EnumSet accountPermissions = accountGeneral.getUserPermissions(account);
			return accountPermissions.contains(UserPermission.PERM_IS_DRIVER);
		} else {
			return userPrefs.isAutoDrive();
		}
	}

	final public boolean isAccountAdmin(long userId) {
		return hasPermission(EnumSet.of(UserPermission.PERM_IS_ACCOUNT_ADMIN), userId);
	}

	public final boolean isDriver(IUserPreferenceUtil userPrefs) {
		Intrinsics.checkParameterIsNotNull(userPrefs, "userPrefs");
		return hasDriverPermission(userPrefs);
	}

	final public boolean isFleetOrAssetAdmin(long userId) {
		// For example, an account holding only PERM_IS_ASSET_ADMIN passes this check, because
		// hasPermission needs just one match.
		return hasPermission(EnumSet.of(UserPermission.PERM_IS_FLEET_MANAGER, UserPermission.PERM_IS_ASSET_ADMIN), userId);
	}

	final public boolean isAccountOrUserAdmin(long userId) {
		return hasPermission(EnumSet.of(UserPermission.PERM_IS_ACCOUNT_ADMIN, UserPermission.PERM_IS_USER_ADMIN), userId);
	}

	// True when the user's account holds any of the given permissions.
	final private boolean hasPermission(EnumSet perms, long userId) {
		EnumSet accountPermissions = this.getPermissions(userId);

        // An empty set of requested permissions returns false, not true.
        if (perms.isEmpty()) {
            return false;
        } else {

            Iterator permIterator = ((Iterable)perms).iterator();

            while (permIterator.hasNext()) {
                UserPermission perm = (UserPermission)permIterator.next();
                if (accountPermissions.contains(perm)) {
                    return true;
                }
            }

            return false;
        }
	}

	final private EnumSet getPermissions(long userId) {

		Account account = accountGeneral.findAccountByUserId(userId);
		EnumSet setOfPermissions;

		// No account yields an empty set, so every contains test in hasPermission fails.
		if (account == null) {
			setOfPermissions = EnumSet.noneOf(UserPermission.class);
			Intrinsics.checkExpressionValueIsNotNull(setOfPermissions, "EnumSet.noneOf(UserPermission::class.java)");
		} else {
			setOfPermissions = this.accountGeneral.getUserPermissions(account);
		}

		return setOfPermissions;
	}

	/** The name the history screens look a co-driver's name up under; same as getUserName. */
	public final String getNameById(Long userId) {
		// A null id returns an empty string without a lookup.
		if (userId == null) {
			return "";
		}
		return getUserName(userId);
	}

	final public String getUserName(long userId) {
		User user = this.loadUser(userId);
		// A missing user and a user without a name both give an empty string, never null.
		if (user != null) {
			String userName = user.getUsername();
			if (userName != null) {
				return userName;
			}
		}
		return "";
	}

	/**
	 * Returns whatever the DAO finds for this server id, which can be null.
	 */
	final public User getUser(long userId) {
		return this.loadUser(userId);
	}

	final private User loadUser(long userId) {
		return (User)this.userDbHelper.getByServerId(userId);
	}
}
