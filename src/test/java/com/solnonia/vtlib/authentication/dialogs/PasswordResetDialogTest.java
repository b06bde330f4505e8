/*
 * Robolectric tests of the forgot-password dialog against a BackendStandIn on port 8089 that knows
 * driver1. requestReset opens the login screen with a name typed in and taps forgotPasswordTv. It
 * checks that the dialog took over the name and shows neither progress nor an error, then taps the
 * positive button. settle then polls until the progress bar goes or the dialog closes.
 */
package com.solnonia.vtlib.authentication.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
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
 * "Forgot password" on the login screen: the reset is requested from the backend for the typed
 * name (the dialog opens without a progress bar or error line); a known user gets the
 * confirmation, an unknown one the server's message in the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetDialogTest {

    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // A new backend on port 8089 for every test; stopBackend stops it again.
        backend = new BackendStandIn(8089);
        backend.start();
        backend.addUser("driver1", "secret");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Opens the reset dialog from the login screen with name typed in, and submits it. */
    private static AlertDialog requestReset(String name) throws InterruptedException {
        // Unlike the login tests, no IS_ADDING_ACCOUNT extra is passed here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticatorActivity.class)
                .putExtra("ACCOUNT_TYPE", RuntimeEnvironment.getApplication().getString(R.string.account_type))
                .putExtra("AUTH_TYPE", AccountHelper.Companion.getAUTHTOKEN_TYPE());
        Activity screen = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.accountNameEt)).setText(name);
        screen.findViewById(R.id.forgotPasswordTv).performClick();
        // Idling lets the click's dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();

        // The reset dialog must be the latest dialog shown; any other type fails the cast.
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's username field is filled from the name typed on the login screen.
        assertEquals(name, ((EditText) reset.findViewById(R.id.username)).getText().toString());
        // no request runs yet and none failed
        assertFalse(reset.findViewById(R.id.progressBar).isShown() || reset.findViewById(R.id.errorMessage).isShown());
        // The positive button sends the request; the method returns without waiting for the
        // answer.
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return reset;
    }

    private static void settle(AlertDialog reset) throws InterruptedException {
        // Up to 100 rounds of 50 ms while the progress bar is visible and the dialog is still
        // showing; either change ends the wait. Sleeping before idling gives the background
        // request time to answer.
        for (int i = 0; i < 100 && reset.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE
                && reset.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void knownUserGetsTheConfirmation() throws InterruptedException {
        AlertDialog reset = requestReset("driver1");
        settle(reset);

        // A successful reset closes the dialog and opens the confirmation as the latest dialog.
        assertFalse(reset.isShowing());
        Dialog confirmation = ShadowDialog.getLatestDialog();
        // The confirmation text is the app's format string filled with the requested name.
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.reset_password_success_message_format), "driver1"),
                ((TextView) confirmation.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void unknownUserSeesTheServersMessageAndCanRetry() throws InterruptedException {
        AlertDialog reset = requestReset("nobody");
        settle(reset);

        TextView error = reset.findViewById(R.id.errorMessage);
        // The dialog stays open with the server's text visible and the progress bar gone, so the
        // user can try again.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("User not found", error.getText().toString());
        assertEquals(View.GONE, reset.findViewById(R.id.progressBar).getVisibility());
    }
}
