/*
 * Saves the cookies a server sets into the Android account named by the request's vt-account
 * header, so later requests can send them again. intercept lets the call proceed, parses the
 * response's Set-Cookie headers, drops JSESSIONID and hands the rest to storeCookies. storeCookies
 * merges them with the account's cached cookie string and writes the result back as user data. An
 * AWSELB cookie is also written under its own key.
 */
package com.solnonia.vtlib.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import com.solnonia.vtlib.authentication.account.AccountHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class CookieStoreInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Read before proceeding because the outgoing request carries the header; when it is
        // absent nothing is stored.
        String accountName = request.header("vt-account");
        Response response = chain.proceed(request);

        // Parsed against the URL of the request that produced the response, so domain and path
        // checks use the URL actually answered.
        List<Cookie> cookieList =
                Cookie.parseAll(response.request().url(), response.headers());

        // JSESSIONID is sent from the account's auth token, so it is not stored here
        List<Cookie> cookies = new ArrayList<>();
        for (Cookie cookie : cookieList) {
            if (!"JSESSIONID".equals(cookie.name())) {
                cookies.add(cookie);
            }
        }

        // Skips the account lookup when the request named no account or the response set no
        // cookies besides JSESSIONID; an account name that matches no account also stores nothing.
        if (accountName != null && !cookies.isEmpty()) {
            Account account = this.accountGeneral.findAccountByName(accountName);
            if (account != null) {
                storeCookies(account, cookies);
            }
        }

        return response;
    }

    private final void storeCookies(Account account, List<Cookie> cookies) {
        AccountManager accountManager = this.accountGeneral.getAccountManager();

        List<String> cookieNames = new ArrayList<>(cookies.size());
        for (Cookie cookie : cookies) {
            cookieNames.add(cookie.name());
        }

        // The cached value is a "; "-separated list of name=value pairs, the same form this method
        // writes below.
        String cachedCookies = accountManager.getUserData(account,
                AccountHelper.keys.getKEY_GENERIC_COOKIES_TOKEN());

        // keep the cached cookies that are not replaced by the new ones
        List<String> finalCookies = new ArrayList<>();
        if (cachedCookies != null) {
            for (String c : cachedCookies.split("; ", -1)) {
                // The name is the text before the first "=", so a cached "b=2" is dropped when the
                // response sets b.
                if (!cookieNames.contains(c.split("=", -1)[0])) {
                    finalCookies.add(c);
                }
            }
        }

        // New cookies go first and surviving cached ones after; the LinkedHashSet keeps that order
        // and drops exact duplicate pairs. For cached "a=1; b=2" and new b=3, c=4 the stored value
        // becomes "b=3; c=4; a=1".
        Set<String> combinedCookies = new LinkedHashSet<>();
        for (Cookie cookie : cookies) {
            combinedCookies.add(cookie.name() + "=" + cookie.value());
        }
        combinedCookies.addAll(finalCookies);

        String cookiesString = TextUtils.join("; ", combinedCookies);

        accountManager.setUserData(account,
                AccountHelper.keys.getKEY_GENERIC_COOKIES_TOKEN(), cookiesString);

        //AWS ELB cookie is stored as a user_data key/value pair
        Cookie awsELBCookie = null;
        // Only the first AWSELB cookie in the response is kept under the separate key.
        for (Cookie cookie : cookies) {
            if (cookie.name().equals("AWSELB")) {
                awsELBCookie = cookie;
                break;
            }
        }

        if (awsELBCookie != null) {
            accountManager.setUserData(account,
                    AccountHelper.keys.getKEY_AWSELB_COOKIE(), awsELBCookie.value());
        }
    }

    public CookieStoreInterceptor(AccountHelper accountGeneral) {
        this.accountGeneral = accountGeneral;
    }

    private final AccountHelper accountGeneral;
}
