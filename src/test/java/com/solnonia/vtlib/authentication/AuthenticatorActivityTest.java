/*
 * Robolectric tests that drive AuthenticatorActivity, opened through the intent that
 * SolnoNiaAccountAuthenticator.addAccount returns, against a BackendStandIn started for each test
 * with one user. The login helper types the credentials and taps Login. It then idles the main
 * looper until the screen finishes or shows the LoginFailedDialog, so assertions read the settled
 * outcome. Results are checked through AccountManager user data and tokens, the activity's result
 * intent, field errors and dialog arguments. One test reaches the presenter's private
 * accountService by reflection to call completeAccountSetup directly.
 */
package com.solnonia.vtlib.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;
import com.solnonia.vtlib.dialogs.LoginErrorDialog;
import com.solnonia.vtlib.util.AccountKeyDeriver;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendStandIn;
import start.StartApp;

/**
 * Login through the app's own login screen (the authenticator's AuthenticatorActivity, its
 * fragment and presenter, AccountCreator) against the backend stand-in, the masked password, and the
 * errors the screen shows: empty fields, a wrong password, no network.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

    /**
     * Robolectric's application context is used for the authenticator, AccountManager and string
     * lookups alike, so they all see the same account store.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // StartApp.backend starts a backend that knows this one user and its password; every test
        // gets a new one.
        backend = StartApp.backend("driver@example.com", "secret");
    }

    @After
    public void stopBackend() {
        // This also runs after withoutNetworkTheLoginFailsWithTheAuthenticationError, which has
        // already stopped the backend itself.
        backend.stop();
    }

    /** The login screen as the authenticator opens it, with the name and password typed and Login tapped. */
    private AuthenticatorActivity login(String name, String password) throws Exception {
        AuthenticatorActivity activity = open();
        ((EditText) activity.findViewById(R.id.accountNameEt)).setText(name);
        ((EditText) activity.findViewById(R.id.passwordEt)).setText(password);
        activity.findViewById(R.id.loginBtn).performClick();
        // An empty name or password is refused on the screen, so neither a finish nor a dialog
        // will follow, and waiting would only use up the whole timeout.
        boolean refusedOnScreen = name.isEmpty() || password.isEmpty();
        // Up to 200 rounds of 25 ms, about five seconds, for the background login. Each round
        // idles the main looper so the answer posted back to it is delivered. The loop ends early
        // when the activity finishes, which is success, or when the LoginFailedDialog appears,
        // which is failure.
        for (int i = 0; i < 200 && !refusedOnScreen && !activity.isFinishing() && dialog(activity, "LoginFailedDialog") == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    /** The login screen as the authenticator opens it. */
    private AuthenticatorActivity open() {
        // This asks the authenticator for the add-account intent, as AccountManager would, so the
        // screen gets the extras the authenticator sets rather than hand-built ones.
        Intent screen = new SolnoNiaAccountAuthenticator(app)
                .addAccount(null, app.getString(R.string.account_type), AccountHelper.keys.getAuthTokenType(), null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        // setup() runs the activity through create, start and resume, so its views exist before
        // the test types into them.
        return Robolectric.buildActivity(AuthenticatorActivity.class, screen).setup().get();
    }

    private static DialogFragment dialog(AuthenticatorActivity activity, String tag) {
        // Returns null while no fragment has the tag; login's loop relies on this to keep waiting.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private Account account() {
        // A null result means no account with that name was added.
        return new AccountHelper(app, AccountManager.get(app), false).findAccountByName("driver@example.com");
    }

    /** AccountHelper.removeAccount sets the deletion override before asking for the removal. */
    @Test
    public void theUnidentifiedDriverAccountMayBeRemovedWithTheDeletionOverride() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        Account device = new Account("1@unidentifieddriver.example", app.getString(R.string.account_type));
        Account driver = new Account("driver@example.com", app.getString(R.string.account_type));
        // Both accounts are added straight to AccountManager, without the login screen.
        accounts.addAccountExplicitly(device, "key", null);
        accounts.addAccountExplicitly(driver, "secret", null);
        accounts.setUserData(device, AccountHelper.keys.getUnidentifiedDriverKey(), "true");
        accounts.setUserData(device, AccountHelper.keys.getAllowDeletionOverrideKey(), "true");
        SolnoNiaAccountAuthenticator authenticator = new SolnoNiaAccountAuthenticator(app);

        // With the override set, removing the unidentified-driver account is allowed. Removing the
        // ordinary driver account is allowed as well.
        assertTrue(authenticator.getAccountRemovalAllowed(null, device).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertTrue(authenticator.getAccountRemovalAllowed(null, driver).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    @Test
    public void loginCreatesTheAccountWithTheUserAndItsSession() throws Exception {
        AuthenticatorActivity activity = login("driver@example.com", "secret");

        assertTrue(activity.isFinishing());
        Account account = account();
        AccountManager accounts = AccountManager.get(app);
        // The stored user server id must equal the id the backend gave its first user, so the user
        // data came from the server's answer.
        assertEquals(backend.objects("api/users").get(0).get("id").getAsString(),
                accounts.getUserData(account, AccountHelper.keys.getUserServerIdKey()));
        // peekAuthToken reads the cached token without a request; a non-null value means the
        // session token was stored on the account.
        assertNotNull(accounts.peekAuthToken(account, AccountHelper.keys.getAuthTokenType()));
        // The result intent hands the new account's name back to whoever asked AccountManager to
        // add it.
        assertEquals("driver@example.com",
                org.robolectric.Shadows.shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() throws Exception {
        // Name empty, password given: only the name field should carry the required error.
        AuthenticatorActivity activity = login("", "secret");
        assertEquals(app.getString(R.string.error_required_username),
                ((EditText) activity.findViewById(R.id.accountNameEt)).getError().toString());

        // login opens a fresh screen; this time only the password is missing.
        activity = login("driver@example.com", "");
        assertEquals(app.getString(R.string.error_required_password),
                ((EditText) activity.findViewById(R.id.passwordEt)).getError().toString());
        // Neither refusal finishes the screen or adds an account.
        assertFalse(activity.isFinishing());
        assertNull(account());
    }

    @Test
    public void thePasswordIsMaskedUntilShowPasswordIsTicked() {
        AuthenticatorActivity activity = open();
        EditText password = activity.findViewById(R.id.passwordEt);
        CheckBox show = activity.findViewById(R.id.showPasswordCb);

        // The password field starts masked, and the Show password box switches the masking off and
        // back on.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        show.setChecked(true);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        show.setChecked(false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void aSavedPasswordIsKeptWithTheAccountAndFilledInOnTheNextLogin() throws Exception {
        // The credentials are typed by hand rather than through login, so that Save password can
        // be ticked first.
        AuthenticatorActivity first = open();
        ((CheckBox) first.findViewById(R.id.savePasswordCb)).setChecked(true);
        ((EditText) first.findViewById(R.id.accountNameEt)).setText("driver@example.com");
        ((EditText) first.findViewById(R.id.passwordEt)).setText("secret");
        first.findViewById(R.id.loginBtn).performClick();
        // Only finishing ends this wait, because this login is expected to succeed.
        for (int i = 0; i < 200 && !first.isFinishing(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(first.isFinishing());
        // The password must not be stored as a plain value in the default preferences or in the
        // login fragment's account preferences file.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().containsValue("secret"));
        assertFalse(app.getSharedPreferences("com.solnonia.vtlib.authentication.AuthenticatorFragment.ACCOUNT_PREFS",
                Context.MODE_PRIVATE).getAll().containsValue("secret"));
        // A new login screen still fills in the saved password, so it was kept somewhere other
        // than those two files.
        assertEquals("secret", ((EditText) open().findViewById(R.id.passwordEt)).getText().toString());
    }

    @Test
    public void theDeviceAccountFallsBackToTheKeyOfItsAccountNameWhenItsIdKeyIsRefused() throws Exception {
        // Logging in first gives the account its server id, UUID and account name in its user
        // data.
        AuthenticatorActivity screen = login("driver@example.com", "secret");
        Account account = account();
        AccountManager accounts = AccountManager.get(app);
        // The name-based address is the account-name user data followed by the deriver's suffix.
        String name = accounts.getUserData(account, AccountHelper.keys.getAccountNameKey()) + AccountKeyDeriver.instance.getSuffix();
        // A user named after the account server id at the deriver's domain is given a key that
        // won't match, so the id-based login is refused.
        backend.addUser(accounts.getUserData(account, AccountHelper.keys.getAccountServerIdKey()) + "@"
                + AccountKeyDeriver.instance.getDomain(), "an older key");
        // A second user under the name-based address gets the key the deriver produces from that
        // name and the account's UUID, so the fallback login can succeed.
        backend.addUser(name, AccountKeyDeriver.instance.deriveAccountKey(name,
                accounts.getUserData(account, AccountHelper.keys.getAccountUuidKey())));
        // accountService is private in AuthenticatorPresenter; reflection reaches the
        // AccountCreator held by the fragment's presenter.
        Field creator = AuthenticatorPresenter.class.getDeclaredField("accountService");
        creator.setAccessible(true);

        ((AccountCreator) creator.get(((AuthenticatorFragment) screen.getFragmentManager().findFragmentById(android.R.id.content)).presenter))
                .completeAccountSetup(account, account.type, AccountHelper.keys.getAuthTokenType());

        // An account under the name-based address exists, so completeAccountSetup fell back to it
        // after the id-based refusal.
        assertNotNull(new AccountHelper(app, accounts, false).findAccountByName(name));
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception {
        AuthenticatorActivity activity = login("driver@example.com", "wrong");

        assertFalse(activity.isFinishing());
        // The dialog's errorMessage argument carries the backend's refusal text unchanged.
        assertEquals("Invalid user id or password", dialog(activity, "LoginFailedDialog").getArguments().getString("errorMessage"));
        assertNull(account());
    }

    @Test
    public void withoutNetworkTheLoginFailsWithTheAuthenticationError() throws Exception {
        // With the backend stopped before login, the request cannot connect.
        backend.stop();

        AuthenticatorActivity activity = login("driver@example.com", "secret");

        LoginErrorDialog shown = (LoginErrorDialog) dialog(activity, "LoginFailedDialog");
        assertNotNull(shown);
        // A connection failure shows the app's own authentication error string, not any text from
        // the server.
        assertEquals(app.getString(R.string.account_creator_error_authentication), shown.getArguments().getString("errorMessage"));
        assertNull(account());
    }
}
