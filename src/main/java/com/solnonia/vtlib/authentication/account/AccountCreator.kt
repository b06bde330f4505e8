/*
 * Signs a user in on the device. It authenticates with the server, adds or reuses an
 * AccountManager account, and writes tokens, account details, user data, permissions and a private
 * key onto it. createAccount runs authenticate, addAccount, storeCredentials and then
 * handleAccountChange, in that order. handleAccountChange wipes the previous account's local data
 * when the stored account id differs. completeAccountSetup authenticates again with derived
 * credentials, retrying once with a second derived name, then stores everything and starts sync.
 * Every failure surfaces as AccountCreationErrorException. Fetch failures first remove the account
 * if it was freshly added, which is marked by "true" under newAccountKey.
 */
package com.solnonia.vtlib.authentication.account

import android.accounts.Account
import android.content.Context
import android.text.TextUtils
import com.solnonia.model.IUser
import com.solnonia.model.impl.UserPermission
import com.solnonia.vtlib.R
import com.solnonia.vtlib.api.AccountDetailsRequest
import com.solnonia.vtlib.api.AccountPropertyRequest
import com.solnonia.vtlib.api.CurrentUserApi
import com.solnonia.vtlib.api.UserAccountApi
import com.solnonia.vtlib.app.SessionManager
import com.solnonia.vtlib.authentication.authenticator.AuthSession
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator
import com.solnonia.vtlib.exception.AccountCreationErrorException
import com.solnonia.vtlib.exception.AuthenticationException
import com.solnonia.vtlib.exception.IoErrorException
import com.solnonia.vtlib.exception.TimeoutException
import com.solnonia.vtlib.model.impl.AccountDetails
import com.solnonia.vtlib.model.impl.User
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.provider.VtProvider
import com.solnonia.vtlib.services.VtJobService
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.sync2.SyncObjectType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AccountKeyDeriver
import com.solnonia.vtlib.util.CertificateUtil
import com.solnonia.vtlib.util.DeviceSessionHelper
import java.io.IOException
import java.util.EnumSet

class AccountCreator(
        context: Context,
        private val accountGeneral: AccountHelper,
        private val serverAuthenticator: SolnoNiaServerAuthenticator,
        private val userApiRequest: UserAccountApi,
        private val accountDetailsApiRequest: AccountDetailsRequest,
        private val accountPropertyApiRequest: AccountPropertyRequest,
        private val myUserApiRequest: CurrentUserApi,
        private val appState: SessionManager,
        private val syncHelper: SyncRequestManager,
        private val devicePrefs: AppPreferences
) {
    
    /**
     * Only the application context is kept, so an activity passed in is not held.
     */
    private val appContext = context.applicationContext
    private val accountManager = accountGeneral.accountManager

    /**
     * Creates new account, or returns existing one if success
     * @return The account that was created
     */
    fun createAccount(name: String, password: String, accountType: String, authTokenType: String): Account {
        val credentials = authenticate(name, password, accountType, authTokenType)
        val account = addAccount(credentials)
        storeCredentials(account, credentials)
        // If any earlier step throws, this is never reached and devicePrefs keeps the previous
        // account id.
        handleAccountChange(account)
        return account
    }

    /**
     * Failures map to messages as follows: timeouts, IOException, and IoErrorException with an
     * IOException cause get the authentication message. AuthenticationException keeps the server's
     * message. Anything else gets the unknown message. The original exception is always the cause,
     * which completeAccountSetup checks to decide whether to retry.
     */
    private fun authenticate(accountName: String, password: String, accountType: String, authTokenType: String) =
        try {
            val sessionTokens = serverAuthenticator.authenticate(accountName, password)
            AccountCredentials(accountName, password, sessionTokens, authTokenType, accountType)
        } catch (e: IoErrorException) {
            // The message depends only on the wrapped cause. An IOException cause gets the
            // authentication message, and any other cause gets the unknown message.
            when (e.cause) {
                is IOException -> {
                    val msg = appContext.getString(R.string.account_creator_error_authentication)
                    throw AccountCreationErrorException(msg, e)
                }
                else -> {
                    val msg = appContext.getString(R.string.account_creator_error_unknown)
                    throw AccountCreationErrorException(msg, e)
                }
            }
        } catch (e: TimeoutException) {
            val msg = appContext.getString(R.string.account_creator_error_authentication)
            throw AccountCreationErrorException(msg, e)
        } catch (e: IOException) {
            val msg = appContext.getString(R.string.account_creator_error_authentication)
            throw AccountCreationErrorException(msg, e)
        } catch (e: AuthenticationException) {
            throw AccountCreationErrorException(e.message, e)
        } catch (e: Exception) {
            val msg = appContext.getString(R.string.account_creator_error_unknown)
            throw AccountCreationErrorException(msg, e)
        }

    /**
     * Add the authenticated account to the account manager.
     */
    @Suppress("DEPRECATION")
    private fun addAccount(credentials: AccountCredentials): Account {
        // An account with the same name is reused as it is, not marked new and not rescheduled.
        // Its password is overwritten later in storeCredentials.
        var account = accountGeneral.findAccountByName(credentials.accountName)
        if (account == null) {
            account = Account(credentials.accountName, credentials.accountType)
            if (!accountManager.addAccountExplicitly(account, credentials.password, null)) {
                val msg = appContext.getString(R.string.account_creator_error_creating_account)
                throw AccountCreationErrorException(msg, null)
            }
            // This flag lets deleteAccountIfNew remove the account if a later fetch fails.
            // completeAccountSetup sets it to "false".
            accountManager.setUserData(account, AccountHelper.keys.newAccountKey, "true")

            // Jobs are scheduled only when the account is first added, not when it is reused.
            if (DeviceSessionHelper.isJobServiceSupported(appContext)) VtJobService.scheduleJobs(appContext)
        }

        return account
    }

    private fun handleAccountChange(account: Account) {
        // -1L means no account is stored. Example: stored 5, new 7 clears sessions, the private
        // key and the accounts for 5, resets the database, then stores 7. Stored -1 stores 7 and
        // clears nothing. Stored 7 does nothing.
        val accountId = accountGeneral.getAccountId(account)
        val existingAccount = devicePrefs.solnoniaAccountId

        if (existingAccount != accountId) {
            if (existingAccount != -1L) {
                appState.clearSessions()
                CertificateUtil.clearPrivateKey(appContext)
                accountGeneral.removeAccountsForUser(existingAccount)
                // If no provider client is returned, the database reset is skipped but the new id
                // is still saved.
                appContext.contentResolver.acquireContentProviderClient(VtContract.AUTHORITY)?.let {
                    val provider = it.localContentProvider as VtProvider
                    provider.resetDatabase()
                    @Suppress("DEPRECATION")
                    it.release()
                }
            }
            devicePrefs.solnoniaAccountId = accountId
        }
    }

    /**
     * Call this after account is created and authenticated to store the tokens and details
     */
    @Suppress("DEPRECATION")
    private fun storeCredentials(account: Account, credentials: AccountCredentials) {
        // Tokens and password are saved before the fetches below, each of which is given this
        // account.
        accountManager.setUserData(account, AccountHelper.keys.refreshTokenKey, credentials.sessionTokens.refreshToken)
        accountManager.setUserData(account, AccountHelper.keys.sessionIdKey, credentials.sessionTokens.sessionId)

        accountManager.setPassword(account, credentials.password)
        accountManager.setAuthToken(account, credentials.authTokenType, credentials.sessionTokens.authToken)

        // Order matters: permissions need user.serverId, and storePrivateKey needs the details'
        // serverId and accountToken.
        val accountDetails = fetchAccountDetails(account)

        val user = fetchUser(account)

        val permissions = fetchUserPermissions(account, user)

        val primaryKey = fetchPrimaryAccountKey(account)
        val secondaryKey = fetchSecondaryAccountKey(account)
        // The secondary key is passed before the primary key.
        storePrivateKey(account, accountDetails, secondaryKey, primaryKey)

        accountManager.setUserData(account, AccountHelper.keys.accountServerIdKey, accountDetails.serverId.toString())
        accountManager.setUserData(account, AccountHelper.keys.accountNameKey, accountDetails.name)
        accountManager.setUserData(account, AccountHelper.keys.accountTokenKey, accountDetails.accountToken)
        // Writing null clears any reset-on-login value left on a reused account.
        accountManager.setUserData(account, AccountHelper.keys.resetOnLoginKey, null)

        accountManager.setUserData(account, AccountHelper.keys.userServerIdKey, user.serverId.toString())
        accountManager.setUserData(account, AccountHelper.keys.accountUuidKey, accountDetails.uuid)
        accountManager.setUserData(account, AccountHelper.keys.userPhoneKey, user.phone)
        accountManager.setUserData(account, AccountHelper.keys.visibilitySetIdsKey, user.visibilitySetIdsString)
        // Permissions are stored as one string joined with User's delimiter.
        accountManager.setUserData(account, AccountHelper.keys.permissionsKey, TextUtils.join(User.getPermissionsDelimiter(), permissions))
    }

    /**
     * There are three failure outcomes: the request throws (details message), the body is null, or
     * the list is empty (both give the no-data message). Otherwise only the first element is used,
     * so with two results the second is ignored.
     */
    private fun fetchAccountDetails(account: Account) =
        (try {
            accountDetailsApiRequest.getList(account, null).body
        } catch (e: Exception) {
            deleteAccountIfNew(account)
            val msg = appContext.getString(R.string.account_creator_error_requesting_account_details)
            throw AccountCreationErrorException(msg, e)
        })?.let {
            if (it.isEmpty()) {
                deleteAccountIfNew(account)
                val msg = appContext.getString(R.string.account_creator_error_no_data_from_server)
                throw AccountCreationErrorException(msg, null)
            } else {
                it[0]
            }
        } ?: run {
            deleteAccountIfNew(account)
            val msg = appContext.getString(R.string.account_creator_error_no_data_from_server)
            throw AccountCreationErrorException(msg, null)
        }

    /**
     * Any failure, including a server error, gets the account-details message and removes a new
     * account.
     */
    private fun fetchPrimaryAccountKey(account: Account): String =
        try {
            accountPropertyApiRequest.getResellerCertificate(account)
        } catch (e: Exception) {
            deleteAccountIfNew(account)
            val msg = appContext.getString(R.string.account_creator_error_requesting_account_details)
            throw AccountCreationErrorException(msg, e)
        }

    private fun fetchSecondaryAccountKey(account: Account): String =
        try {
            accountPropertyApiRequest.getResellerPrivateKey(account)
        } catch (e: Exception) {
            deleteAccountIfNew(account)
            val msg = appContext.getString(R.string.account_creator_error_requesting_account_details)
            throw AccountCreationErrorException(msg, e)
        }

    /**
     * Unlike the other failures here, this message is a literal, not a string resource.
     */
    private fun storePrivateKey(account: Account, accountDetails: AccountDetails, secondaryKey: String, primaryKey: String) {
        try {
            CertificateUtil.storePrivateKey(
                    appContext,
                    accountDetails.serverId,
                    accountDetails.accountToken,
                    secondaryKey,
                    primaryKey)
        } catch (e: Exception) {
            deleteAccountIfNew(account)
            throw AccountCreationErrorException("An error occurred while storing private key.", e)
        }
    }

    /**
     * Follows the same null, empty and first-element rules as fetchAccountDetails, with the
     * user-details message when the request throws.
     */
    private fun fetchUser(account: Account) =
        (try {
            myUserApiRequest.getList(account, null).body
        } catch (e: Exception) {
            deleteAccountIfNew(account)
            val msg = appContext.getString(R.string.account_creator_error_retrieving_user_details)
            throw AccountCreationErrorException(msg, e)
        })?.let {
            if (it.isEmpty()) {
                deleteAccountIfNew(account)
                val msg = appContext.getString(R.string.account_creator_error_no_data_from_server)
                throw AccountCreationErrorException(msg, null)
            } else {
                it[0]
            }
        } ?: run {
            deleteAccountIfNew(account)
            val msg = appContext.getString(R.string.account_creator_error_no_data_from_server)
            throw AccountCreationErrorException(msg, null)
        }

    /**
     * Needs the fetched user's serverId, so it must run after fetchUser.
     */
    private fun fetchUserPermissions(account: Account, user: User): EnumSet<UserPermission> =
        try {
            userApiRequest.fetchPermissions(user.serverId, account)
        } catch (e: Exception) {
            deleteAccountIfNew(account)
            throw AccountCreationErrorException("An error occurred while requesting your permissions.", e)
        }

    /**
     * Only the exact string "true" triggers removal. A reused account has no flag and a completed
     * setup has "false", so neither is removed.
     */
    private fun deleteAccountIfNew(account: Account) {
        if ("true" == accountManager.getUserData(account, AccountHelper.keys.newAccountKey)) {
            accountGeneral.removeAccount(account)
        }
    }

    /**
     * Reads the name, uuid and server id that storeCredentials wrote. If any is missing, setup
     * fails before any network call.
     */
    fun completeAccountSetup(account: Account, accountType: String, authTokenType: String) {
        val credentials: AccountCredentials

        val accountName: String? = accountManager.getUserData(account, AccountHelper.keys.accountNameKey)
        val accountUuid: String? = accountManager.getUserData(account, AccountHelper.keys.accountUuidKey)
        val accountServerId: String? = accountManager.getUserData(account, AccountHelper.keys.accountServerIdKey)
        if (accountName == null || accountUuid == null || accountServerId == null) {
            val msg = appContext.getString(R.string.account_creator_error_setting_up_account)
            throw AccountCreationErrorException(msg, null)
        } else {
            // Example: server id "42" gives the username "42@" followed by the deriver's domain.
            // The password is derived from that username and the account uuid.
            val accountKeyUsername = accountServerId + "@" + AccountKeyDeriver.instance.domain
            val accountKeyPassword = AccountKeyDeriver.instance.deriveAccountKey(accountKeyUsername, accountUuid)

            credentials = try {
                authenticate(accountKeyUsername, accountKeyPassword, accountType, authTokenType)
            } catch (e: AccountCreationErrorException) {
                // Only a rejection from the server triggers the second attempt. Any error from the
                // retry propagates unchanged.
                if (e.cause is AuthenticationException) {

                    // retry with a username made from the account name and the password derived from it
                    val newUsername = accountName + AccountKeyDeriver.instance.suffix
                    val newPassword = AccountKeyDeriver.instance.deriveAccountKey(newUsername, accountUuid)
                    authenticate(newUsername, newPassword, accountType, authTokenType)
                } else {
                    throw e
                }
            }

            // addAccount looks up by the authenticated name, so newAccount is a different account
            // from the one passed in unless the names match.
            val newAccount = addAccount(credentials)
            storeCredentials(newAccount, credentials)
            // Marked not new so that later failures can no longer delete it through
            // deleteAccountIfNew.
            accountManager.setUserData(newAccount, AccountHelper.keys.newAccountKey, "false")
            accountManager.setUserData(newAccount, AccountHelper.keys.setupCompleteKey, "true")
            accountGeneral.enableSync(newAccount)
            syncHelper.requestAccountSync(newAccount, SyncObjectType.ALL, RequestType.INCREMENTAL_SYNC)
            // Sync is enabled and requested before the primary session is initialized.
            appState.initPrimarySession()
        }
    }

    private class AccountCredentials(
            val accountName: String,
            val password: String,
            val sessionTokens: AuthSession,
            val authTokenType: String,
            val accountType: String
    )
}
