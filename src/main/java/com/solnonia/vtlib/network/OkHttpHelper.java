/*
 * Builds OkHttp calls to the configured server and runs them, turning transport failures and HTTP
 * error statuses into the library's exception types. Requests from buildRequest or newPageCall
 * carry the same headers: a source label with the device model, the app version, a Cookie header
 * from buildCookieHeader, and vt-account, the header CookieStoreInterceptor reads to pick the
 * account for returned cookies. buildUrl assembles URLs from the scheme and port preferences and
 * the host setting. PDF calls use a derived client with longer timeouts, and the execute methods
 * return only successful responses, which the caller must close.
 */
package com.solnonia.vtlib.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

import com.solnonia.vtlib.mapping.ApiResponseParser;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.exception.AccessDeniedException;
import com.solnonia.vtlib.exception.AuthenticationException;
import com.solnonia.vtlib.exception.InterruptedErrorException;
import com.solnonia.vtlib.exception.IoErrorException;
import com.solnonia.vtlib.exception.RequestExecutionException;
import com.solnonia.vtlib.exception.TimeoutException;
import com.solnonia.vtlib.exception.VtlibException;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.AppUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpHelper {

    /**
     * Exposes the static media types and error messages through the single Companion instance; the
     * private constructor keeps it the only one.
     */
    public static final class MediaTypes {

        private MediaTypes() {
        }

        public final MediaType getJpegMediaType() {
            return OkHttpHelper.jpegMediaType;
        }

        public final MediaType getPdfMediaType() {
            return OkHttpHelper.pdfMediaType;
        }

        public final MediaType getJsonMediaType() {
            return OkHttpHelper.jsonMediaType;
        }

        public final MediaType getXmlMediaType() {
            return OkHttpHelper.xmlMediaType;
        }

        public final String getAccessDeniedMessage() {
            return OkHttpHelper.accessDeniedMessage;
        }

        public final String getNoLicenseMessage() {
            return OkHttpHelper.noLicenseMessage;
        }

        public final String getLicenseExpiredMessage() {
            return OkHttpHelper.licenseExpiredMessage;
        }

        public final String getInvalidCredentialsMessage() {
            return OkHttpHelper.invalidCredentialsMessage;
        }

    }

    private final String host;

    private final String queryApiPath;

    private final OkHttpClient okHttpClient;

    /**
     * newBuilder derives from the shared client, so interceptors, connection pool and dispatcher
     * are shared and only the 180-second read and write timeouts and the retry flag differ. A new
     * client is derived on every call.
     */
    private final OkHttpClient buildLongTimeoutClient() {
        OkHttpClient pdfClient = this.okHttpClient.newBuilder()
                .readTimeout(180L, TimeUnit.SECONDS)
                .writeTimeout(180L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        return pdfClient;
    }

    private final AppPreferences devicePrefs;
    private final AccountManager accountManager;
    private final ApiResponseParser exceptionParser;

    public final Call newGetCall(Account account, String api, Map<String, String> params) {
        Call newCall = this.okHttpClient.newCall(buildRequest(account, api, params).build());
        return newCall;
    }


    //NOTE this is used to follow the next link, it does not prepend the rootUrl or the queryApiPath
    public final Call newPageCall(Account account, String pageUrl) {
        // url(String) throws IllegalArgumentException when pageUrl is not a valid http or https
        // URL. The headers match those of buildRequest, so paged requests send the same cookies
        // and account name.
        Request req = new Request.Builder()
                .url(pageUrl)
                .header("X-Source", "Android App " + Build.MODEL)
                .addHeader("X-Source-Version", AppUtil.instance.getVersionName((Context) VtApplication.Companion.getInstance()))
                .addHeader("Cookie", buildCookieHeader(account))
                .addHeader("vt-account", account != null ? account.name : "")
                .build();

        Call newCall = this.okHttpClient.newCall(req);

        return newCall;
    }

    public final Call newPdfPostCall(Account account, String api, RequestBody body, Map<String, String> params) {
        // Uses the long-timeout client; the body is sent as a POST to the URL built from api and
        // params.
        OkHttpClient pdfClient = buildLongTimeoutClient();

        Call newCall = pdfClient.newCall(buildRequest(account, api, params).post(body).build());
        return newCall;
    }

    public final Call newPostCall(Account account, String api, RequestBody body, Map<String, String> params) {
        OkHttpClient pdfClient = this.okHttpClient;

        Call newCall = pdfClient.newCall(buildRequest(account, api, params).post(body).build());
        return newCall;
    }

    public final Call newPutCall(Account account, String api, RequestBody body, Map<String, String> params) {
        Call newCall = this.okHttpClient.newCall(buildRequest(account, api, params).put(body).build());
        return newCall;
    }

    public final Call newSimpleGetCall(Account account, String api) {
        // Null params leave the URL without a query string.
        Call newCall = this.okHttpClient.newCall(buildRequest(account, api, (Map<String, String>) null).get().build());
        return newCall;
    }

    /**
     * The caller chooses the method afterwards; GET is the Request.Builder default, so newGetCall,
     * which never calls get(), still sends a GET.
     */
    private final Request.Builder buildRequest(Account account, String api, Map<String, String> map) {
        HttpUrl buildUrl = buildUrl(api, map);

        Request.Builder requestBuilder = new Request.Builder()
                .url(buildUrl)
                .header("X-Source", "Android App " + Build.MODEL)
                .addHeader("X-Source-Version", AppUtil.instance.getVersionName((Context) VtApplication.Companion.getInstance()))
                .addHeader("Cookie", buildCookieHeader(account))
                .addHeader("vt-account", account != null ? account.name : "");

        return requestBuilder;
    }

    /**
     * Builds "JSESSIONID=<auth token>; <stored cookies>". peekAuthToken returns only the cached
     * token and never prompts an authenticator. With token "t1" and stored "AWSELB=x; a=1" the
     * header is "JSESSIONID=t1; AWSELB=x; a=1"; with a null account or nothing stored the missing
     * parts become empty, giving "JSESSIONID=; ".
     */
    public final String buildCookieHeader(Account account) {
        String sessionId = null;
        String elbId = sessionId;
        if (account != null) {
            sessionId = this.accountManager.peekAuthToken(account, AccountHelper.keys.getAUTHTOKEN_TYPE());
            elbId = this.accountManager.getUserData(account, AccountHelper.keys.getKEY_GENERIC_COOKIES_TOKEN());
            // Falls back to the single AWSELB value only when no merged cookie string exists.
            if (elbId == null) {
                // older accounts only have the AWS ELB cookie stored
                String userData = this.accountManager.getUserData(account, AccountHelper.keys.getKEY_AWSELB_COOKIE());
                if (userData != null) {
                    Object[] args = new Object[]{userData};

                    String format = String.format("AWSELB=%s", Arrays.copyOf(args, args.length));
                    elbId = format;
                }
            }
        }

        Object[] args = new Object[]{sessionId == null ? "" : sessionId, elbId == null ? "" : elbId};

        String format = String.format("JSESSIONID=%1$s; %2$s", Arrays.copyOf(args, args.length));
        return format;
    }

    /**
     * addPathSegments splits api on "/", so "a/b" becomes two segments; query parameters are added
     * in the map's iteration order and encoded by HttpUrl, and a null map adds none.
     */
    public final HttpUrl buildUrl(String api, Map<String, String> map) {
        String scheme = this.devicePrefs.getScheme();

        HttpUrl.Builder requestUriBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(serverHost())
                .port(serverPort(scheme))
                .addPathSegments(api);

        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                requestUriBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        HttpUrl build = requestUriBuilder.build();
        return build;
    }

    public final Response executeWithPdfClient(Request request) {
        OkHttpClient pdfClient = buildLongTimeoutClient();
        Call newCall = pdfClient.newCall(request);
        return executeAndCheck(newCall);
    }

    public final Response execute(Request request) {
        Call newCall = this.okHttpClient.newCall(request);
        return executeAndCheck(newCall);
    }

    /**
     * Returns the response only for a 2xx status; every other path throws.
     */
    public final Response executeAndCheck(Call call) {
        try {
            Response response;
            try {
                // SocketTimeoutException extends InterruptedIOException, which extends
                // IOException, so the catches must go from most to least specific or timeouts
                // would be reported as interruptions.
                response = call.execute();
            } catch (SocketTimeoutException e) {
                throw new TimeoutException("A timeout error has occurred while executing this request.", e);
            } catch (InterruptedIOException e) {
                throw new InterruptedErrorException("Request interrupted", e);
            } catch (IOException e) {
                throw new IoErrorException("Error reading response from server", e);
            }

            // 500 goes to the response parser, 401 and 403 to checkAuthError, and 400 and 502
            // become an IoErrorException after closing the response. Any other non-2xx status,
            // such as 404 or an unfollowed redirect, becomes a RequestExecutionException that
            // keeps the open response.
            if (!response.isSuccessful()) {
                if (response.code() == 500) {
                    handleErrorResponse(response);
                } else if (response.code() != 401 && response.code() != 403) {
                    if (response.code() == 400 || response.code() == 502) {
                        response.close();
                        throw new IoErrorException("Error executing request. Server likely undergoing temporary maintenance.", null);
                    }
                    throw new RequestExecutionException(response, "Request completed with code: " + response.code(), null);
                } else {
                    checkAuthError(response);
                }
            }

            return response;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Always throws. The body is read in full, and the license messages take precedence over the
     * status: a 401 or 403 whose body contains one becomes an AuthenticationException with that
     * message. Otherwise a 401 means invalid credentials and a 403 access denied.
     */
    private final void checkAuthError(Response response) throws Throwable {
        try {

            ResponseBody body = response.body();

            String responseBodyContent = body.string();

            if (responseBodyContent.contains(OkHttpHelper.noLicenseMessage)) {
                throw new AuthenticationException(response, OkHttpHelper.noLicenseMessage);
            }
            if (responseBodyContent.contains(OkHttpHelper.licenseExpiredMessage)) {
                throw new AuthenticationException(response, OkHttpHelper.licenseExpiredMessage);
            }

            if (response.code() == 401) {
                throw new AuthenticationException(response, OkHttpHelper.invalidCredentialsMessage);
            }

            throw new AccessDeniedException(OkHttpHelper.accessDeniedMessage, null);

        } catch (IOException e) {
            throw new IoErrorException("Error reading authentication error from server", e);
        }
    }

    /**
     * Always throws the exception the parser builds from the 500 response; failing to read the
     * body becomes an IoErrorException.
     */
    private final void handleErrorResponse(Response response) throws Throwable {
        try {
            VtlibException exception = this.exceptionParser.parseResponse(response, false);
            throw exception;
        } catch (IOException e) {
            throw new IoErrorException("Error reading error response from server", e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the original throwable
        // propagates; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

    public OkHttpHelper(String host, String queryApiPath, OkHttpClient okHttpClient, AppPreferences devicePrefs, AccountManager accountManager, ApiResponseParser exceptionParser) {
        this.host = host;
        this.queryApiPath = queryApiPath;
        this.okHttpClient = okHttpClient;
        this.devicePrefs = devicePrefs;
        this.accountManager = accountManager;
        this.exceptionParser = exceptionParser;
    }

    private static final MediaType jpegMediaType;
    private static final MediaType pdfMediaType;
    private static final MediaType jsonMediaType;
    private static final MediaType textMediaType;
    private static final MediaType xmlMediaType;
    private static final MediaType xmlUtf8MediaType;

    public static final OkHttpHelper.MediaTypes Companion = new MediaTypes();

    private static String accessDeniedMessage;
    private static String noLicenseMessage;
    private static String licenseExpiredMessage;
    private static String invalidCredentialsMessage;

    static {
        jpegMediaType = MediaType.parse("image/jpeg");
        pdfMediaType = MediaType.parse("application/pdf");
        jsonMediaType = MediaType.parse("application/json; charset=utf-8");
        textMediaType = MediaType.parse("text/plain; charset=utf-8");
        xmlMediaType = MediaType.parse("text/xml");
        xmlUtf8MediaType = MediaType.parse("application/xml; charset=utf-8");
        // The license and credential messages are matched as substrings of error bodies in
        // checkAuthError, so changing one changes which responses are recognised.
        accessDeniedMessage = "Access denied";
        noLicenseMessage = "No user license found";
        licenseExpiredMessage = "User license expired or deactivated";
        invalidCredentialsMessage = "Invalid user id or password";
    }

    public final Call newDeleteCall(Account account, String api) {
        return this.okHttpClient.newCall(buildRequest(account, api, (Map<String, String>) null).delete().build());
    }

    /**
     * The server setting is a host name, optionally followed by ":port" (e.g. "127.0.0.1:8089").
     */
    private String serverHost() {
        // Splits at the last colon, so "myhost:8089" gives host "myhost"; with no colon the whole
        // setting is the host.
        int colon = this.host.lastIndexOf(':');
        return colon < 0 ? this.host : this.host.substring(0, colon);
    }

    /**
     * A non-empty port preference wins over a port in the host setting; without either, the
     * scheme's default is used (443 for https, 80 for http). Integer.parseInt throws
     * NumberFormatException for a non-numeric port.
     */
    private int serverPort(String scheme) {
        String typed = this.devicePrefs.getServerPort();
        if (typed != null && !typed.isEmpty()) return Integer.parseInt(typed);
        int colon = this.host.lastIndexOf(':');
        return colon < 0 ? HttpUrl.defaultPort(scheme) : Integer.parseInt(this.host.substring(colon + 1));
    }
}
