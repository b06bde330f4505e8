/*
 * Drives the sign-up flow against an in-process backend that StartApp starts and each test stops.
 * Setup asks the account authenticator for its add-account intent and launches the login screen
 * from it. openSignUp clicks the sign-up link and builds SignUpActivity from the intent the login
 * screen started for a result. Backend answers are awaited by polling a condition while idling the
 * main looper. The sign-up result is handed back to the login screen by hand, and dialogs are
 * found by their fragment tags.
 */
package com.solnonia.vtlib.activities.freeregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendStandIn;
import start.StartApp;

/** Signing up from the login screen and sending the activation email again, against the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class SignUpActivityTest {

    private BackendStandIn backend;
    private Activity login;

    @Before
    public void theLoginScreen() throws Exception {
        backend = StartApp.backend();
        Context app = RuntimeEnvironment.getApplication();
        // addAccount is called with a null response, the app's account type and the auth-token
        // type. The returned Bundle carries the login-screen intent under KEY_INTENT.
        Intent screen = new SolnoNiaAccountAuthenticator(app)
                .addAccount(null, app.getString(R.string.account_type), AccountHelper.keys.getAuthTokenType(), null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        login = Robolectric.buildActivity(AuthenticatorActivity.class, screen).setup().get();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aNewDriverSignsUpAndHasTheActivationEmailSentAgain() throws Exception {
        // The success banner starts hidden, so seeing it VISIBLE later proves that the returned
        // result reached the login screen.
        assertEquals(View.GONE, login.findViewById(R.id.signUpSuccessLL).getVisibility());
        Activity signUp = openSignUp();
        fill(signUp, "new.driver@example.com");
        signUp.findViewById(R.id.btnSignUp).performClick();
        await(signUp::isFinishing);
        ShadowActivity result = Shadows.shadowOf(signUp);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The two activities were built separately, so the sign-up's result code and data are
        // delivered to the login screen together with the intent it started for that result.
        Shadows.shadowOf(login).receiveResult(Shadows.shadowOf(login).getNextStartedActivityForResult().intent,
                result.getResultCode(), result.getResultIntent());
        assertEquals(View.VISIBLE, login.findViewById(R.id.signUpSuccessLL).getVisibility());
        assertTrue(((TextView) login.findViewById(R.id.signupNotificationMessageTv)).getText().toString()
                .contains("new.driver@example.com"));

        login.findViewById(R.id.resendTv).performClick();
        // The resend is awaited by polling for the "ResentEmail" fragment, whose message must
        // equal the resource string formatted with the address.
        await(() -> shown(login, "ResentEmail") != null);
        assertEquals(login.getString(R.string.email_resent_message, "new.driver@example.com"),
                shown(login, "ResentEmail").getArguments().getString("ARG_MESSAGE"));
    }

    @Test
    public void anAccountNameTakenOrAnInvalidEmailKeepsTheSignUpOpen() throws Exception {
        // Registering this address first makes the second attempt below collide with an existing
        // account.
        backend.addUser("driver@example.com", "secret");
        Activity signUp = openSignUp();
        fill(signUp, "driver@example");
        signUp.findViewById(R.id.btnSignUp).performClick();
        // The invalid address is checked after a single looper idle, without polling.
        ShadowLooper.idleMainLooper();
        assertNotNull(shown(signUp, "InvalidEmail"));

        fill(signUp, "driver@example.com");
        signUp.findViewById(R.id.btnSignUp).performClick();
        await(() -> shown(signUp, "SignUpActivity") != null);
        // the server's "Error: Account name, and hardware id already exist", shortened
        assertEquals("Already exist", shown(signUp, "SignUpActivity").getArguments().getString("ARG_MESSAGE"));
        assertFalse(signUp.isFinishing());
    }

    private Activity openSignUp() {
        TextView signUp = login.findViewById(R.id.signupTv);
        assertEquals(View.VISIBLE, signUp.getVisibility());
        signUp.performClick();
        // peek leaves the intent queued, so getNextStartedActivityForResult in the first test can
        // still take it.
        Intent next = Shadows.shadowOf(login).peekNextStartedActivityForResult().intent;
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
    }

    /** Types into the sign-up fields as the user finds them: by the hint each one shows. */
    private static void fill(Activity signUp, String email) {
        type(signUp, "First name", "Dana");
        type(signUp, "Last name", "Driver");
        type(signUp, "Phone number", "5551234567");
        type(signUp, "E-mail address", email);
    }

    private static void type(Activity signUp, String hint, String text) {
        // Fields are searched only among the sign-up button's siblings in its parent layout.
        ViewGroup form = (ViewGroup) signUp.findViewById(R.id.btnSignUp).getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            // String.valueOf turns a missing hint into "null", so a field without a hint never
            // matches any label given here.
            if (form.getChildAt(i) instanceof EditText && hint.equals(String.valueOf(((EditText) form.getChildAt(i)).getHint()))) {
                ((EditText) form.getChildAt(i)).setText(text);
                return;
            }
        }
        throw new AssertionError("no field labelled " + hint);
    }

    private static DialogFragment shown(Activity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Polls at most 200 times with 25 ms sleeps, about 5 seconds in all, idling the main looper
     * each round so posted callbacks run. The final assert fails if the condition never held.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
