/*
 * Wraps Android's AccountManager for accounts of the type named by the app's account_type string
 * resource, reading the per-account user data stored under the companion's string keys: user id,
 * account id, permissions, visibility-set ids, token and the unidentified-driver flag. Every
 * lookup goes through the accounts getter, which asks AccountManager again on each access instead
 * of caching a list. enableSync registers automatic and periodic syncs with ContentResolver unless
 * the helper was built localOnly. removeAccount writes the deletion-override flag before removing
 * the account.
 */
package com.solnonia.vtlib.authentication.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.solnonia.model.impl.UserPermission
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.impl.User
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.sync2.RequestType
import java.util.EnumSet

/**
 * Deprecation warnings are silenced for the whole class; the three-argument removeAccount used on
 * older SDKs below is one of the deprecated calls this covers.
 */
@Suppress("DEPRECATION")
class AccountHelper(context: Context, val accountManager: AccountManager, private val localOnly: Boolean) {
    private val context: Context

    /**
     * Queried afresh on every access, so it reflects accounts added or removed since the last
     * call; it yields an empty array when none exist.
     */
    val accounts: Array<Account>
        get() = accountManager.getAccountsByType(context.getString(R.string.account_type))

    // First account flagged as the unidentified driver account
    val activeAccount: Account?
        get() {
            // Copies the getter's result to a local so AccountManager is queried only once per
            // call.
            val accounts = accounts
            return accounts.firstOrNull { isUnidentifiedDriver(it) }
        }

    // The name callers use for activeAccount
    fun findActiveAccount(): Account? = activeAccount

    /**
     * Keeps only the application context, so a helper built from an Activity does not hold that
     * Activity.
     */
    init {
        this.context = context.applicationContext
    }

    fun findAccountByName(accountName: String): Account? {
        // An empty name returns null without querying AccountManager.
        if (TextUtils.isEmpty(accountName))
            return null

        // The match ignores case, so if two accounts differ only in case, the first one returned
        // by AccountManager wins.
        return accounts.firstOrNull { it.name.equals(accountName, true) }
    }

    fun findAccountByUserId(userId: Long): Account? {
        val allAccounts = accounts

        for (account in allAccounts) {
            // An account whose USER_ID is missing or not numeric keeps this -1. A caller asking
            // for userId -1 would therefore match such an account.
            var accountUserId: Long = -1

            // getUserId throws NumberFormatException for missing data as well as for bad text,
            // because Long.parseLong(null) throws that exception. Catching it here lets the loop
            // go on to the next account.
            try {
                accountUserId = getUserId(account)
            } catch (e: NumberFormatException) {
                Log.e(tag, "Invalid user id in account", e)
            }

            if (accountUserId == userId)
                return account
        }

        return null
    }

    fun getPassword(account: Account?): String {
        return accountManager.getPassword(account)
    }

    fun isUnidentifiedDriver(account: Account): Boolean {
        // Only the exact string "true" counts; missing user data reads as null and gives false.
        return "true" == accountManager.getUserData(account, AccountKeys.unidentifiedDriverKey)
    }

    fun getUserId(account: Account): Long {
        // Throws NumberFormatException when USER_ID is absent or not a number; findAccountByUserId
        // catches it, but other callers must.
        return java.lang.Long.parseLong(accountManager.getUserData(account, AccountKeys.userIdKey))
    }

    fun getAccountId(account: Account): Long {
        return java.lang.Long.parseLong(accountManager.getUserData(account, AccountKeys.accountIdKey))
    }

    fun getUserPermissions(account: Account): EnumSet<UserPermission> {
        val userData = accountManager.getUserData(account, AccountKeys.userPermissionsKey)
        val permissionSet = EnumSet.noneOf(UserPermission::class.java)
        // Null or empty user data yields an empty set.
        if (!userData.isNullOrEmpty()) {
            val permissionNames = TextUtils.split(userData, User.getPermissionsDelimiter())

            for (permissionName in permissionNames) {
                try {
                    // valueOf needs the exact, case-sensitive enum name; unknown names are logged
                    // and skipped, so one bad entry does not discard the valid ones.
                    val permission = UserPermission.valueOf(permissionName)
                    permissionSet.add(permission)
                } catch (e: IllegalArgumentException) {
                    Log.e(tag, "Invalid UserPermission :$permissionName", e)
                }
            }
        }
        return permissionSet
    }

    fun getVisibilitySetIds(account: Account): LongArray {
        val userData = accountManager.getUserData(account, AccountKeys.visibilitySetIdsKey)
        if (!userData.isNullOrEmpty()) {
            val ids =
                userData.split(User.getVisibilitySetIdDelimiter().toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val idLongs = LongArray(ids.size)

            for (i in ids.indices) {
                idLongs[i] = java.lang.Long.parseLong(ids[i])
            }

            return idLongs
        }
        return LongArray(0)
    }

    /**
     * Set up the sync schedule for an account
     */
    fun enableSync(account: Account) {
        // In local-only mode no syncable flag, automatic sync or periodic sync is registered.
        if (!localOnly) {
            ContentResolver.setIsSyncable(account, VtContract.AUTHORITY, 1)

            //enable automatic sync
            ContentResolver.setSyncAutomatically(account, VtContract.AUTHORITY, true)

            //add periodic full sync every 12 hours
            val requestBundle = Bundle()
            // These extras are passed with every periodic sync, marking it as a full sync with
            // request id -1.
            requestBundle.putString("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TYPE", RequestType.FULL_SYNC.requestName)
            requestBundle.putInt("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1)

            // The period is in seconds: 43200 / 3600 = 12 hours. Calling this again with the same
            // account, authority and extras updates the existing period rather than adding a
            // second sync.
            ContentResolver.addPeriodicSync(
                account,
                VtContract.AUTHORITY,
                requestBundle,
                43200L
            )
        }
    }

    fun removeAccountsForUser(accountId: Long) {
        // Uses toLongOrNull, so accounts with a missing or non-numeric ACCOUNT_ID are skipped
        // here; getAccountId would throw on them instead. The list is built first, then removed
        // from.
        val userAccounts = accounts.filter { accountManager.getUserData(it, AccountKeys.accountIdKey)?.toLongOrNull() == accountId }

        for (account in userAccounts) {
            removeAccount(account)
        }
    }

    fun removeAccount(account: Account) {
        // The override flag is written before removal starts, so it is already set while the
        // removal runs.
        accountManager.setUserData(account, AccountKeys.allowDeletionOverrideKey, "true")
        // removeAccountExplicitly (API 22+) removes the account immediately. The older call is
        // asynchronous with no callback, and its result is not awaited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            accountManager.removeAccountExplicitly(account)
        } else {
            accountManager.removeAccount(account, null, null)
        }
    }

    fun setPassword(account: Account, password: String) {
        accountManager.setPassword(account, password)
    }

    fun getAccountToken(account: Account): String {
        return accountManager.getUserData(account, AccountKeys.accountTokenKey)
    }

    /**
     * Returns true if an account with the given name is found and its password matches, otherwise false
     */
    fun checkPassword(accountName: String, password: String): Boolean {
        // The return inside run exits checkPassword itself, since run is inline; a missing account
        // falls through to false.
        findAccountByName(accountName)?.run {
            return password == accountManager.getPassword(this)
        }
        return false
    }

    /**
     * Naming the companion AccountKeys lets the class read keys as AccountKeys.userIdKey and use
     * tag unqualified.
     */
    companion object AccountKeys {
        private val tag: String = AccountHelper::class.java.simpleName.toString()
        val appName: String = "RoadLog"
        val accountLabel: String = "$appName Acme Account"
        val accessLabel: String = "Full access"
        val accessDescription: String = "Full access to an Example account"

        val accountIdKey: String = "ACCOUNT_ID"
        val accountNameKey: String = "ACCOUNT_NAME"
        val accountTokenKey: String = "ACCOUNT_TOKEN"
        val allowDeletionOverrideKey: String = "ALLOW_DELETION_OVERRIDE"
        val gcmRegistrationIdKey: String = "GCM_REGISTRATION_ID"
        val firstLoginKey: String = "SOLNONIA_FIRST_LOGIN"
        val unidentifiedDriverKey: String = "IS_UNIDENTIFIED_DRIVER"
        val lastLogoutTimeKey: String = "LAST_LOGOUT_TIME"
        val userIdKey: String = "USER_ID"
        private const val assetIdKey = "ASSET_ID"
        private const val userPassKey = "USER_PASS"
        val uuidKey: String = "UUID"
        val visibilitySetIdsKey: String = "VISIBILITY_SET_IDS"
        val userPermissionsKey: String = "KEY_USER_PERMISSIONS"
        val loadBalancerSessionTokenKey: String = "LOAD_BALANCER_SESSION_TOKEN"
        val genericCookiesTokenKey: String = "GENERIC_COOKIES_TOKEN"

        // The key holder as callers reach it: AccountHelper.keys, .Companion, .AccountGeneralKeys
        @JvmField val keys: AccountKeys = this
        @JvmField val Companion: AccountKeys = this
        @JvmField val AccountGeneralKeys: AccountKeys = this

        val fullAccessTokenType: String = "Full access"
        val limitedAccessTokenType: String = "Read only"
        val fullAccessLabel: String = accessDescription
        val limitedAccessLabel: String = "Read only access to an Example account"
        /**
         * These aliases are get()-backed, so each reads its target at access time. That is why
         * userDataFlagKey can name newAccountKey, declared later, without seeing an uninitialized
         * value. Note that accountType here resolves to "Full access" and is separate from the
         * resource string the accounts getter uses.
         */
        val authTokenType: String get() = fullAccessTokenType
        val AUTHTOKEN_TYPE: String get() = authTokenType
        val accountType: String get() = authTokenType
        val KEY_GENERIC_COOKIES_TOKEN: String get() = genericCookiesTokenKey
        val cookieKey: String get() = genericCookiesTokenKey
        val KEY_AWSELB_COOKIE: String get() = loadBalancerSessionTokenKey
        val loadBalancerCookieKey: String get() = loadBalancerSessionTokenKey
        val refreshTokenKey: String get() = loadBalancerSessionTokenKey
        val sessionIdKey: String = "SESSION_ID"
        // the new-account flag: StartMainActivity and the partner login set up the account's syncs once, as
        // completeAccountSetup does for the device account
        val userDataFlagKey: String get() = newAccountKey
        val newAccountKey: String = "NEW_ACCOUNT"
        // completeAccountSetup marks the device account it logs in with key-derived credentials
        // (<account server id>@AccountKeyDeriver.domain): the unidentified-driver account
        val setupCompleteKey: String get() = unidentifiedDriverKey
        val resetOnLoginKey: String = "RESET_ON_LOGIN"
        val localOnlyKey: String = "LOCAL_ONLY"
        // The unidentified-driver account's key login (renewAuthToken) reads the account server id
        // and uuid that storeCredentials wrote, as completeAccountSetup derived them
        val userNameKey: String get() = accountServerIdKey
        val passwordSaltKey: String get() = accountUuidKey
        val gcmTokenKey: String = "GCM_TOKEN"
        val accountUuidKey: String = "ACCOUNT_UUID"
        val phoneKey: String = "USER_PHONE"
        val userPhoneKey: String get() = phoneKey
        /**
         * The aliases chain through here, so userNameKey resolves to "ACCOUNT_ID" and
         * userServerIdKey to "USER_ID"; passwordSaltKey resolves to "ACCOUNT_UUID".
         */
        val accountServerIdKey: String get() = accountIdKey
        val userServerIdKey: String get() = userIdKey
        val permissionsKey: String get() = userPermissionsKey
    }
}
