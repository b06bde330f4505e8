/*
 * Logs a user in to the server with two Basic-auth HTTP requests made through OkHttpHelper. The
 * first goes to the validation URL, and the second goes to the base URL and turns the reply's
 * Set-Cookie headers into an AuthSession. The client and both URLs are fixed at construction, and
 * no other state is shared between calls. An exception from the first request stops authenticate
 * before the second is sent.
 */
package com.solnonia.vtlib.authentication.authenticator;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import com.solnonia.vtlib.exception.IoErrorException;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.io.IOException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;

public class SolnoNiaServerAuthenticator {

    private final String baseUrl;
    private final String validationUrl;

    private final OkHttpHelper httpClient;

    public SolnoNiaServerAuthenticator(OkHttpHelper httpClient, String baseUrl, String validationUrl) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
        this.validationUrl = validationUrl;
    }

    // Checks the login credentials, then fetches a session for them
    public AuthSession authenticate(String username, String password) {
        // The returned body is discarded; this call matters only for the exceptions it can throw.
        validateCredentials(username, password);
        return fetchSession(username, password);
    }

    private AuthSession fetchSession(String username, String password) {
        // Credentials.basic builds the standard Basic header value, the base64 of
        // "username:password" with a "Basic " prefix.
        Request request = new Request.Builder()
                .url(httpClient.buildUrl(baseUrl, null)) // Query to fetch session token
                .header("Authorization", Credentials.basic(username, password))
                .build();

        Response response = httpClient.execute(request);
        // Closing right away is possible because only the headers, already held in memory, are
        // read below; the body is never used.
        response.close();

        // Picks the JSESSIONID and AWSELB cookies and joins all cookies but JSESSIONID into one header value.
        final List<Cookie> cookies = Cookie.parseAll(request.url(), response.headers());
        final Cookie jSessionCookie = StreamSupport.stream(cookies)
                .filter((Predicate<Cookie>) cookie -> cookie.name().equalsIgnoreCase("JSESSIONID"))
                .findFirst()
                .orElse(null);
        final Cookie awsElbCookie = StreamSupport.stream(cookies)
                .filter((Predicate<Cookie>) cookie -> cookie.name().equalsIgnoreCase("AWSELB"))
                .findFirst()
                .orElse(null);
        // Name matching ignores case and the first match wins. For example, JSESSIONID=a, AWSELB=b
        // and X=c give session id "a", load-balancer cookie "b" and cookies string "AWSELB=b;
        // X=c". With no cookies, both values are null and the string is empty.
        final String cookiesValue = StreamSupport.stream(cookies)
                .filter((Predicate<Cookie>) cookie -> !cookie.name().equalsIgnoreCase("JSESSIONID"))
                .map((Function<Cookie, String>) cookie -> String.format("%1$s=%2$s", cookie.name(), cookie.value()))
                .collect(Collectors.joining("; "));

        return new AuthSession(
                jSessionCookie != null ? jSessionCookie.value() : null,
                awsElbCookie != null ? awsElbCookie.value() : null,
                cookiesValue
        );
    }

    private String validateCredentials(String username, String password) {
        Request request = new Request.Builder()
                .url(httpClient.buildUrl(validationUrl, null)) // Credential check url
                .header("Authorization", Credentials.basic(username, password))
                .build();

        Response response = httpClient.execute(request);

        // A body that can't be read counts as an I/O error, like a failed request.
        try {
            // Reads the whole body into one string.
            return response.body().string();
        } catch (IOException e) {
            throw new IoErrorException("Error reading response from server", e);
        }
    }

}
