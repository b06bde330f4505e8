/*
 * Sends each request without its internal "vt-account" header. When the reply is a 401, or a 500
 * that the response parser reads as a session timeout, it gets a fresh auth token from
 * AccountManager for the named account and retries once. The retry copies the failed request with
 * a Cookie header built from the new session token plus a stored load-balancer cookie. Other
 * failures, and requests without the header, come back unchanged.
 */
package com.solnonia.vtlib.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import com.solnonia.vtlib.mapping.ApiResponseParser;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.exception.SessionTimeoutException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SessionCookieInterceptor implements Interceptor {
    private static final String LOG_TAG = SessionCookieInterceptor.class.getSimpleName();

    private final AccountHelper authenticator;
    private final String accountType;
    private final ApiResponseParser sessionStore;

    public SessionCookieInterceptor(String accountType, AccountHelper authenticator, ApiResponseParser sessionStore) {
        this.accountType = accountType;
        this.authenticator = authenticator;
        this.sessionStore = sessionStore;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        String accountName = request.header("vt-account");
        // The header only carries the account name to this interceptor; removing it keeps it out
        // of the request sent to the server.
        request = request.newBuilder().removeHeader("vt-account").build();

        Response response = chain.proceed(request);
        if (!response.isSuccessful()) {
            // Only 401 and 500 can lead to a retry; any other error response is returned as
            // received.
            if (response.code() != 500 && response.code() != 401) {
                return response;
            }

            // A request without the header (the login itself) has no account to refresh.
            response = retryWithRefreshedSession(response, accountName == null ? null : authenticator.findAccountByName(accountName), chain);
        }
        return response;
    }

    /**
     * Returns the retry's response when a retry happens and the original otherwise. At most one
     * retry is made, and its response is returned even if it fails again.
     */
    private Response retryWithRefreshedSession(Response response, Account account, Chain chain) throws IOException {
        boolean retried = false;
        try {
            // A 401 retries without reading the body; a 500 retries only when parseResponse yields
            // a SessionTimeoutException.
            boolean shouldRetry = response.code() == 401;

            if (!shouldRetry) {
                shouldRetry = sessionStore.parseResponse(response, true) instanceof SessionTimeoutException;
            }

            if (account != null && shouldRetry) {
                final String sessionToken = refreshAuthToken(account);

                if (sessionToken != null) {
                    // A stored full cookie takes priority; otherwise a stored load-balancer value
                    // is wrapped as AWSELB=value.
                    String loadBalancerCookie = authenticator.getAccountManager().getUserData(account, AccountHelper.Companion.getCookieKey());

                    if (loadBalancerCookie == null) {
                        String cookie = authenticator.getAccountManager().getUserData(account, AccountHelper.Companion.getLoadBalancerCookieKey());
                        loadBalancerCookie = cookie == null ? null : String.format("AWSELB=%s", cookie);
                    }

                    // Example: token abc with no stored cookie gives "JSESSIONID=abc; ", and with
                    // load-balancer value x it gives "JSESSIONID=abc; AWSELB=x".
                    final String cookie = String.format("JSESSIONID=%1$s; %2$s", sessionToken, loadBalancerCookie == null ? "" : loadBalancerCookie);
                    Request retryRequest = response.request().newBuilder()
                            .header("Cookie", cookie).build();
                    // OkHttp makes a new request on this chain only once the failed response is closed.
                    response.close();
                    retried = true;
                    response = chain.proceed(retryRequest);
                }
            }
        } catch (IOException e) {
            // An IO failure while parsing leaves the original response as the result; one while
            // retrying is the caller's error, as the original response is closed by then.
            Log.e(LOG_TAG, "Error reading server response.", e);
            if (retried) {
                throw e;
            }
        }
        return response;
    }

    /**
     * The cached token is invalidated first, so AccountManager has to fetch a new token rather
     * than hand back the stale one. Returns null on any exception. blockingGetAuthToken blocks, so
     * this must not run on the main thread.
     */
    private String refreshAuthToken(Account account) {
        Log.w(LOG_TAG, "Token has expired. Attempting to get a new one.");

        String sessionToken = null;

        try {
            AccountManager am = authenticator.getAccountManager();
            String oldToken = am.peekAuthToken(account, AccountHelper.Companion.getAuthTokenType());
            am.invalidateAuthToken(accountType, oldToken);
            sessionToken = am.blockingGetAuthToken(account, AccountHelper.Companion.getAuthTokenType(), true);

            // Only whether each token exists is logged, not its value.
            Log.w(LOG_TAG, String.format("Old Token: %s, New Token: %s",
                    oldToken == null ? "none" : "<hidden>", sessionToken == null ? "none" : "<hidden>"));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting new token", e);
        }
        return sessionToken;
    }
}
