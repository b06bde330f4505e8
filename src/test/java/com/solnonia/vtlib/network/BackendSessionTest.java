package com.solnonia.vtlib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.authentication.authenticator.AuthSession;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator;
import com.solnonia.vtlib.exception.AuthenticationException;
import com.solnonia.vtlib.exception.ObjectNotFoundException;
import com.solnonia.vtlib.mapping.ApiResponseParser;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetProvider;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The HTTP session against the backend stand-in: sign-in, the session cookie on each call, and
 * error answers turned into the project's exceptions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class BackendSessionTest {

    private BackendStandIn server;
    private OkHttpHelper http;
    private AccountManager accountManager;

    @Before
    public void startServer() throws Exception {
        server = new BackendStandIn(0);
        server.addUser("driver@example.com", "secret");
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(context.getResources(), context.getPackageName(),
                PreferenceManager.getDefaultSharedPreferences(context), new AssetProvider(context));
        // The same prefs object is handed to the helper, so this setting is in place before any
        // call is built.
        prefs.setHttpProtocol(true);
        accountManager = AccountManager.get(context);
        // Host and port are joined into one string. Each call names its own path, such as
        // api/assets, relative to it.
        http = new OkHttpHelper("127.0.0.1:" + server.getPort(), "api/query", new OkHttpClient(), prefs,
                accountManager, new ApiResponseParser());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Authenticates against api/login, then registers the account and stores the returned session
     * id under AccountHelper's token type. Calls made later for this account are built from it, so
     * this must run before any of them.
     */
    private Account signIn() {
        AuthSession session = new SolnoNiaServerAuthenticator(http, "api/login", "api/accept-eula")
                .authenticate("driver@example.com", "secret");
        Account account = new Account("driver@example.com",
                RuntimeEnvironment.getApplication().getString(R.string.account_type));
        // The account is added before its token is set, so setAuthToken has a registered account
        // to store it on.
        accountManager.addAccountExplicitly(account, "secret", null);
        accountManager.setAuthToken(account, AccountHelper.keys.getAUTHTOKEN_TYPE(), session.getSessionId());
        return account;
    }

    @Test
    public void signedInCallsCarryTheSessionAndStoreWhatTheySend() throws Exception {
        Account account = signIn();

        Response response = http.executeAndCheck(http.newPutCall(account, "api/assets",
                RequestBody.create(OkHttpHelper.Companion.getJsonMediaType(), "[{\"id\":0,\"name\":\"Truck 7\"}]"), null));
        // The OkHttp response is closed to release its body and connection; nothing else reads it.
        response.close();

        assertEquals("Truck 7", server.objects("api/assets").get(0).get("name").getAsString());
    }

    @Test
    public void errorBodiesBecomeTheProjectsExceptions() {
        Account account = signIn();

        try {
            // Id 99 names an asset that was never stored. executeAndCheck turns the error body
            // into ObjectNotFoundException, and reaching fail means nothing was thrown.
            http.executeAndCheck(http.newPutCall(account, "api/assets",
                    RequestBody.create(OkHttpHelper.Companion.getJsonMediaType(), "[{\"id\":99}]"), null));
            fail("expected ObjectNotFoundException");
        } catch (ObjectNotFoundException expected) {
            // code 3000 in the JSON error body
        }

        server.expireSessions();
        try {
            http.executeAndCheck(http.newGetCall(account, "api/assets", null));
            fail("expected AuthenticationException");
        } catch (AuthenticationException expected) {
            // 401 without a live session
        }
    }

    @Test
    public void wrongPasswordIsRefused() {
        try {
            // Only the password differs from the user added in startServer, so the refusal comes
            // from the password check alone.
            new SolnoNiaServerAuthenticator(http, "api/login", "api/accept-eula").authenticate("driver@example.com", "nope");
            fail("expected AuthenticationException");
        } catch (AuthenticationException expected) {
            // the server answers 401
        }
    }
}
