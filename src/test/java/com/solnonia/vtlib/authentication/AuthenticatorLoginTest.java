/*
 * Robolectric tests of the login flow against a BackendStandIn on port 8089 that knows user
 * driver1. loginScreen builds AuthenticatorActivity from an explicit intent, and logIn types the
 * credentials and taps Login. waitForDialog and signIn's loop then alternate main-looper idling
 * with sleeps, so answers from the background login get delivered. Outcomes are read from field
 * errors, the latest dialog's message, AccountManager's accounts and the activity's result.
 */
package com.solnonia.vtlib.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.activities.EulaActivity;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendStandIn;

/**
 * Logging in from the app's start: a fresh install shows the EULA first, the login screen checks
 * its fields, shows the backend's answer to wrong credentials adding no account, and with the
 * right ones adds the account and hands it back.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorLoginTest {

    /**
     * The unreachable-server test sets this to null after stopping it, and stopBackend checks for
     * that.
     */
    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // The server setting points at this machine (R.string.preference_server).
        backend = new BackendStandIn(8089);
        // The backend is started before any user is added to it.
        backend.start();
        backend.addUser("driver1", "secret");
    }

    @After
    public void stopBackend() {
        // Skips the backend that the unreachable-server test already stopped and cleared.
        if (backend != null) {
            backend.stop();
        }
    }

    /** The login screen as the account authenticator opens it when an account is added. */
    private static Activity loginScreen() {
        // The three extras given here take the place of the authenticator's intent;
        // IS_ADDING_ACCOUNT is set to true.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticatorActivity.class)
                .putExtra("ACCOUNT_TYPE", RuntimeEnvironment.getApplication().getString(R.string.account_type))
                .putExtra("AUTH_TYPE", AccountHelper.Companion.getAUTHTOKEN_TYPE())
                .putExtra("IS_ADDING_ACCOUNT", true);
        Activity activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        // Runs the work posted during setup before the test types anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void logIn(Activity screen, String name, String password) {
        ((EditText) screen.findViewById(R.id.accountNameEt)).setText(name);
        ((EditText) screen.findViewById(R.id.passwordEt)).setText(password);
        screen.findViewById(R.id.loginBtn).performClick();
    }

    /** Waits for the background login and delivers its answer on the main thread. */
    private static Dialog waitForDialog(String message) throws InterruptedException {
        // 100 rounds of 50 ms, about five seconds. Each round idles first, so a dialog posted by
        // the background login is shown before it is checked.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog whose message text equals the expected one exactly counts; an
            // earlier dialog with other text keeps the loop going.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.message) != null
                    && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())) {
                return dialog;
            }
            Thread.sleep(50);
        }
        // The failure names the awaited message, so a timeout shows which dialog never came.
        throw new AssertionError("no dialog saying: " + message);
    }

    @Test
    public void freshInstallShowsTheEulaFirst() {
        StartMainActivity start = Robolectric.buildActivity(StartMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity returns the first activity the start screen launched; on a fresh
        // install it must be the EULA.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAreRequiredBeforeAnyRequest() {
        Activity screen = loginScreen();

        // A name of a single space gets the required error, so blank text counts as empty.
        logIn(screen, " ", "secret");
        assertEquals(screen.getString(R.string.error_required_username),
                String.valueOf(((EditText) screen.findViewById(R.id.accountNameEt)).getError()));

        // The same screen is reused; the name is now valid and the password is empty.
        logIn(screen, "driver1", "");
        assertEquals(screen.getString(R.string.error_required_password),
                String.valueOf(((EditText) screen.findViewById(R.id.passwordEt)).getError()));
        // No dialog is showing, so both refusals stopped before any request was sent.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndAddsNoAccount() throws InterruptedException {
        Activity screen = loginScreen();

        logIn(screen, "driver1", "wrong");

        waitForDialog("Invalid user id or password");
        // The refused login leaves the device with no account at all.
        assertEquals(0, AccountManager.get(screen).getAccounts().length);
    }

    @Test
    public void unreachableServerWithoutAccountOnDeviceCannotLogIn() throws InterruptedException {
        // The backend is stopped before the screen opens, and the field is cleared so stopBackend
        // skips it.
        backend.stop();
        backend = null;
        Activity screen = loginScreen();

        logIn(screen, "driver1", "secret");

        // Going on offline is offered only to an account already on the device.
        waitForDialog(screen.getString(R.string.account_creator_error_authentication));
        // No account was added, so nothing remains on the device to continue offline with.
        assertEquals(0, AccountManager.get(screen).getAccounts().length);
    }

    /** Signs in with the right password, the account holding the properties sign-in reads. */
    private Activity signIn() throws InterruptedException {
        // The account properties sign-in reads: minimum app version and the reseller keys.
        for (String[] property : new String[][]{{"app.version.minimum", "0"},
                {"hos.eld.reseller.certificate", "CERT"}, {"hos.eld.reseller.private.key", "KEY"}}) {
            // Each property is stored under api/account-properties as an object with name and
            // value, before the screen opens, so the login can read them.
            JsonObject object = new JsonObject();
            object.addProperty("name", property[0]);
            object.addProperty("value", property[1]);
            backend.store("api/account-properties", object);
        }
        Activity screen = loginScreen();

        logIn(screen, "driver1", "secret");
        // Waits up to about five seconds for the screen to finish and returns it either way;
        // callers do the asserting.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return screen;
    }

    @Test
    public void signingInForAnotherAccountRemovesTheFormerAccountsUsers() throws InterruptedException {
        // the device was last used by a user (server id 5) of another account (server id 999)
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The former account is added straight to AccountManager with account id 999 and user id
        // 5.
        Account former = new Account("former", RuntimeEnvironment.getApplication().getString(R.string.account_type));
        accounts.addAccountExplicitly(former, "secret", null);
        accounts.setUserData(former, AccountHelper.keys.getAccountIdKey(), "999");
        accounts.setUserData(former, AccountHelper.keys.getUserIdKey(), "5");
        // The preferences store records 999 as the device's account id, matching the former
        // account.
        VtApplication.Companion.getAppComponent().getPreferencesStore().setSolnoniaAccountId(999);

        signIn();

        // Only driver1 remains, so signing in for another account removed the former one.
        assertEquals("driver1", accounts.getAccounts()[0].name);
        assertEquals(1, accounts.getAccounts().length);
    }

    @Test
    public void rightPasswordAddsTheAccountAndReturnsIt() throws InterruptedException {
        Activity screen = signIn();

        Account[] accounts = AccountManager.get(screen).getAccounts();
        assertEquals(1, accounts.length);
        assertEquals("driver1", accounts[0].name);
        assertTrue(screen.isFinishing());
        // The screen finishes with RESULT_OK and hands back the new account's name.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("driver1", shadowOf(screen).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }
}
