/*
 * Connects the app's accounts to Android's AccountManager. Adding an account, and renewing a token
 * whose credentials are rejected, both return an Intent that opens AuthenticatorActivity.
 * Otherwise getAuthToken serves a cached token or logs in again through
 * SolnoNiaServerAuthenticator. The three public dependency fields are filled by the injection call
 * in the constructor or by AuthenticatorInjector, and must be set before getAuthToken or
 * getAccountRemovalAllowed runs. Renewal stores the returned session as the token and keeps server
 * cookies in the account's user data, while removal of the unidentified driver account is refused
 * unless its flags allow it.
 */
package com.solnonia.vtlib.authentication.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.exception.AccountCreationErrorException;
import com.solnonia.vtlib.exception.AuthenticationException;
import com.solnonia.vtlib.exception.IoErrorException;
import com.solnonia.vtlib.exception.TimeoutException;
import com.solnonia.vtlib.util.AccountKeyDeriver;

import java.io.IOException;

public final class SolnoNiaAccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Public and mutable; written by the constructor's injection and by AuthenticatorInjector, and
     * null until one of them runs.
     */
    public AccountHelper accountGeneral;
    public AccountManager accountManager;
    public SolnoNiaServerAuthenticator solnoNiaServerAuthenticator;

    private final Context context;
    /**
     * The simple class name, used as the tag for every Log call here.
     */
    private final String logTag = getClass().getSimpleName();

    public SolnoNiaAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        // Must run here: accountGeneral, accountManager and solnoNiaServerAuthenticator stay null
        // until injected, and every callback below dereferences at least one of them.
        VtApplication.Companion.getInstance().getAppComponent().authenticatorComponentBuilder().build().inject(this);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Log.d(logTag, "> addAccount");
        // A null account name makes createIntentBundle flag the Intent as adding a new account
        // rather than re-authenticating an existing one.
        return createIntentBundle(response, accountType, null, authTokenType);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        try {
            Bundle result;

            // Only the full and limited access types are served; any other type gets an error
            // bundle with no token. A null authTokenType throws here and leaves through the outer
            // catch.
            if ((!authTokenType.equals(AccountHelper.Companion.getFullAccessTokenType()))
                    && (!authTokenType.equals(AccountHelper.Companion.getLimitedAccessTokenType()))) {
                result = new Bundle();
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
                return result;
            }

            // A cached token is returned as is, without contacting the server; renewal runs only
            // when none is cached, for example after invalidateAuthToken.
            String token = accountManager.peekAuthToken(account, authTokenType);

            if (token != null) {
                Log.d(logTag, "> peekAuthToken returned a token");
                result = createAuthTokenBundle(account, token);
                return result;
            }

            try {
                Log.d(logTag, "> re-authenticating");
                token = renewAuthToken(account);

                // A null or empty token is reported as an unknown error, and nothing is cached.
                if (!TextUtils.isEmpty(token)) {
                    // Caching under the requested type lets the next call for this type return
                    // early through peekAuthToken.
                    accountManager.setAuthToken(account, authTokenType, token);
                    return createAuthTokenBundle(account, token);
                }

                result = new Bundle();
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "An unknown error occurred while renewing the token.");
                return result;
            } catch (IoErrorException e) {
                // An exception thrown inside this catch is not caught by the sibling catches
                // below; it reaches the outer catch and leaves getAuthToken unchecked. The two
                // branches differ only in message: a network message when the wrapped cause is an
                // IOException, a generic one otherwise.
                Throwable cause = e.getCause();

                if (cause instanceof IOException) {
                    final String logMessage = "Authentication Failed. Check your network connection.";
                    throw new AccountCreationErrorException(logMessage, e);
                }

                throw new AccountCreationErrorException("An unknown error has occurred.", e);
            } catch (TimeoutException e) {
                final String logMessage = "Authentication Failed. Check your network connection.";
                Log.e(logTag, logMessage, e);

                result = new Bundle();
                result.putString(AccountManager.KEY_ERROR_MESSAGE, logMessage);
                return result;
            } catch (IOException e) {
                final String logMessage = "Authentication Failed. Check your network connection.";
                Log.e(logTag, logMessage, e);

                result = new Bundle();
                result.putString(AccountManager.KEY_ERROR_MESSAGE, logMessage);
                return result;
            } catch (AuthenticationException e) {
                // Rejected credentials send the user back to AuthenticatorActivity with this
                // account's name, so the Intent is marked as re-authentication rather than adding.
                return createIntentBundle(response, account.type, account.name, authTokenType);
            } catch (Exception e) {
                final String logMessage = "An unknown error occurred while renewing the token.";
                Log.e(logTag, logMessage, e);

                result = new Bundle();
                result.putString(AccountManager.KEY_ERROR_MESSAGE, logMessage);
                return result;
            }
        } catch (Throwable thrown) {
            // Passes on whatever escaped, including the AccountCreationErrorException from above,
            // unchanged and without declaring checked types in the override.
            throw rethrow(thrown);
        }
    }

    /**
     * Success result in the form AccountManager expects: account name, account type and the token
     * under KEY_AUTHTOKEN.
     */
    private Bundle createAuthTokenBundle(Account account, String token) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    /**
     * One Intent serves both adding and re-authenticating; only whether accountName is null
     * decides which extra is set.
     */
    private Bundle createIntentBundle(AccountAuthenticatorResponse response, String accountType, String accountName, String authTokenType) {
        // open a screen for the user to enter their credentials
        final Intent intent = new Intent(context, AuthenticatorActivity.class);

        // Set the account authenticator response in the intent.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // These extras use plain string keys, so AuthenticatorActivity has to read exactly the
        // same spellings to receive them.
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);

        // either re-authenticate the existing account
        if (accountName != null) {
            intent.putExtra("ACCOUNT_NAME", accountName);
        // or add a new account
        } else {
            intent.putExtra("IS_ADDING_ACCOUNT", true);
        }

        // have the authenticator service launch the Authentication Activity so the user
        // can enter their credentials.
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        if (authTokenType.equals(AccountHelper.Companion.getLimitedAccessTokenType())) {
            return AccountHelper.Companion.getLimitedAccessLabel();
        } else if (authTokenType.equals(AccountHelper.Companion.getFullAccessTokenType())) {
            return AccountHelper.Companion.getFullAccessLabel();
        }

        // Unknown types still get a label built from the type, for example "x" gives "x (Label)".
        // A null type throws at the first equals call.
        return authTokenType + " (Label)";
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    // This call is used to query whether the Authenticator supports
    // specific features. We always return false (no) for any queries.
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
        // refuse removal of the unidentified driver account unless the deletion override is set
        // or the account is local only
        boolean isLocalOnly = "true".equals(accountManager.getUserData(account, AccountHelper.Companion.getLocalOnlyKey()));

        // Only the exact string "true" counts as the override; a missing value (null) or anything
        // else refuses removal.
        if (!isLocalOnly && accountGeneral.isUnidentifiedDriver(account)
                && !"true".equals(accountManager.getUserData(account, AccountHelper.Companion.getAllowDeletionOverrideKey()))) {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "The unidentified driver account cannot be deleted.");
            return result;
        }

        // The base class allows removal, so a local-only account, any other account, or an
        // unidentified driver account whose override is "true" can be removed.
        return super.getAccountRemovalAllowed(response, account);
    }

    /**
     * Logs in with the stored password, sending an empty string if none is stored, and returns the
     * session id to use as the auth token. On AuthenticationException only the unidentified driver
     * account gets a second attempt, with a key derived from its stored user name and salt; every
     * other failure propagates to getAuthToken.
     */
    private String renewAuthToken(Account account) throws Throwable {
        String password = accountManager.getPassword(account);

        if (password == null) {
            password = "";
        }

        AuthSession authSession;

        try {
            authSession = solnoNiaServerAuthenticator.authenticate(account.name, password);

            // Cookies are saved after the first attempt succeeds even if the session id is empty;
            // the retry path below saves them only when the session id is non-empty.
            accountManager.setUserData(account, AccountHelper.Companion.getKEY_AWSELB_COOKIE(), authSession.getLoadBalancerCookie());
            accountManager.setUserData(account, AccountHelper.Companion.getKEY_GENERIC_COOKIES_TOKEN(), authSession.getCookies());

        } catch (AuthenticationException e) {
            // if authentication failed for the unidentified driver account, derive its password key and try again
            if (!accountGeneral.isUnidentifiedDriver(account)) {
                throw e;
            }

            String unidentifiedDriverUsername = accountManager.getUserData(account, AccountHelper.Companion.getUserNameKey());
            String unidentifiedDriverPasswordSalt = accountManager.getUserData(account, AccountHelper.Companion.getPasswordSaltKey());
            // For a stored user name u and the domain D from AccountKeyDeriver, the key is derived
            // from "u@D" together with the stored salt.
            String versionedUsernameForUnidentifiedDriver = unidentifiedDriverUsername + "@" + AccountKeyDeriver.instance.getDomain();

            password = AccountKeyDeriver.instance.deriveAccountKey(versionedUsernameForUnidentifiedDriver, unidentifiedDriverPasswordSalt);
            // The retry still logs in with the account name, not the stored user name. A second
            // AuthenticationException is not caught here, so getAuthToken answers it with the
            // credentials Intent.
            authSession = solnoNiaServerAuthenticator.authenticate(account.name, password);

            if (!TextUtils.isEmpty(authSession.getSessionId())) {
                // Storing the derived key as the password makes the next renewal send it on the
                // first attempt instead of deriving it again.
                accountManager.setPassword(account, password);
                accountManager.setUserData(account, AccountHelper.Companion.getKEY_AWSELB_COOKIE(), authSession.getLoadBalancerCookie());
                accountManager.setUserData(account, AccountHelper.Companion.getKEY_GENERIC_COOKIES_TOKEN(), authSession.getCookies());
            }
        }

        // A null or empty value means no session; getAuthToken then returns an error bundle.
        return authSession.getSessionId();
    }

    // lets checked exceptions pass on without being declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so nothing is checked and the original throwable
        // reaches the caller with its own type; the method never returns normally.
        throw (T) thrown;
    }
}
