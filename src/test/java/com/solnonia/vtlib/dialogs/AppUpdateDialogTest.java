/*
 * Drives a login through the account authenticator's login screen against the backend from
 * StartApp, after overwriting the account's minimum app version property. Each test sleeps and
 * idles the main looper in turns until the login finishes or the version dialog appears, so work
 * posted back to the main thread gets to run. An equal version ends with RESULT_OK and no dialog.
 * A higher minimum shows the AppVersionTooOldDialog fragment, and its Exit button finishes the
 * screen without RESULT_OK. The backend is stopped after every test.
 */
package com.solnonia.vtlib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;
import com.solnonia.vtlib.util.AppUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendStandIn;
import start.StartApp;

/** Signing in with an app older than the account's minimum version. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class AppUpdateDialogTest {

    private BackendStandIn backend;

    /**
     * Each test here calls logInWithMinimumVersion, which sets backend before this runs.
     */
    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The driver logs in on the login screen while the account asks for the given minimum app version. */
    private Activity logInWithMinimumVersion(String minimum) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        backend = StartApp.backend("driver@example.com", "secret");
        String properties = app.getString(R.string.api_account_properties);
        // Only the property named app.version.minimum is changed: a deep copy gets the new value
        // and is stored back, and the listed object itself is left as it was.
        for (JsonObject property : backend.objects(properties)) {
            if ("app.version.minimum".equals(property.get("name").getAsString())) {
                JsonObject raised = property.deepCopy();
                raised.addProperty("value", minimum);
                backend.store(properties, raised);
            }
        }
        // addAccount returns a bundle whose KEY_INTENT entry is the intent that opens the login
        // activity, so the test starts the same screen the authenticator would.
        Intent screen = new SolnoNiaAccountAuthenticator(app)
                .addAccount(null, app.getString(R.string.account_type), AccountHelper.keys.getAuthTokenType(), null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        // setup takes the activity through create, start and resume, so its views exist before the
        // fields are filled in.
        Activity login = Robolectric.buildActivity(AuthenticatorActivity.class, screen).setup().get();
        ((EditText) login.findViewById(R.id.accountNameEt)).setText("driver@example.com");
        ((EditText) login.findViewById(R.id.passwordEt)).setText("secret");
        // The click only starts the login; each caller waits for the outcome by idling the looper.
        login.findViewById(R.id.loginBtn).performClick();
        return login;
    }

    @Test
    public void anAppAtTheAccountsMinimumVersionWrittenWithMorePartsLogsIn() throws Exception {
        // the app is 1.0: versions are compared by their numbers, not as text
        Activity login = logInWithMinimumVersion("1.0.0");
        // Up to 200 rounds of 25 ms, about 5 seconds, stopping early as soon as the activity is
        // finishing.
        for (int i = 0; i < 200 && !login.isFinishing(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // 1.0 and 1.0.0 count as equal, so no version dialog is added and the activity hands back
        // RESULT_OK.
        assertNull(login.getFragmentManager().findFragmentByTag("AppVersionTooOldDialog"));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
    }

    @Test
    public void anAppBelowTheAccountsMinimumVersionDoesNotLogInAndOffersTheUpdate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity login = logInWithMinimumVersion("99.0");
        DialogFragment update = null;
        // Polls the same way, stopping as soon as the fragment with the dialog's tag is attached.
        for (int i = 0; i < 200 && update == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            update = (DialogFragment) login.getFragmentManager().findFragmentByTag("AppVersionTooOldDialog");
        }
        assertNotNull(update);
        AlertDialog dialog = (AlertDialog) update.getDialog();
        // The expected message is error_version_unsupported, filled with the app name, the
        // installed version name and the required "99.0".
        assertEquals(app.getString(R.string.error_version_unsupported, app.getString(R.string.app_name),
                AppUtil.instance.getVersionName(app), "99.0"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // the account is made before the check, but the login doesn't hand it back
        assertFalse(login.isFinishing());

        // Exit leaves the login screen
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the click's handling run before the finishing check.
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        // Without RESULT_OK, the caller of the login screen gets no account.
        assertNotEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
    }
}
