/*
 * Covers LoginErrorDialog and ConnectivityDialog shown over LoginScreen, a test activity that
 * implements the connectivity listener and records each callback as a word in answers. show
 * attaches a fragment, flushes transactions and the main looper, and returns its dialog. The two
 * dialogs use different AlertDialog classes, so button() picks the matching cast. Outcomes of the
 * login error dialog are read from whether the activity is finishing; outcomes of the connectivity
 * dialog are read from answers.
 */
package com.solnonia.vtlib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.solnonia.vtlib.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The login screen's error dialogs: a failed login offers retry or exit, a lost network offers to
 * go on offline with the account (or only to acknowledge) and to retry.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogsTest {

    /** A login screen that hears the connectivity dialog's answers. */
    public static class LoginScreen extends Activity implements ConnectivityDialog.ConnectivityListener {
        /**
         * Package-visible so the tests can read it; offline entries carry the account name given
         * to the dialog.
         */
        final List<String> answers = new ArrayList<>();

        @Override
        public void onRetry(DialogFragment dialog) {
            answers.add("retry");
        }

        @Override
        public void onContinueWithoutNetwork(DialogFragment dialog, String accountName) {
            answers.add("offline " + accountName);
        }

        @Override
        public void onConfirmed(DialogFragment dialog) {
            answers.add("ok");
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            answers.add("cancel");
        }
    }

    private static Dialog show(Activity activity, DialogFragment dialog) {
        dialog.show(activity.getFragmentManager(), "dialog");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog();
    }

    // The login error dialog is the platform's AlertDialog, the connectivity one the support one.
    private static Button button(Dialog dialog, int which) {
        // The support AlertDialog is checked first; any other dialog is cast to the platform one,
        // so a dialog of a third type would fail with ClassCastException.
        return dialog instanceof AlertDialog
                ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
    }

    private static void click(Dialog dialog, int which) {
        button(dialog, which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        // Both dialog kinds keep their message in the view with id android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void failedLoginShowsTheErrorRetryStaysExitLeaves() {
        Activity activity = Robolectric.buildActivity(LoginScreen.class).setup().get();

        Dialog retry = show(activity, LoginErrorDialog.newInstance("Invalid user name or password"));
        assertEquals("Invalid user name or password", message(retry));
        // Retry only dismisses the dialog; the login screen keeps running.
        click(retry, DialogInterface.BUTTON_POSITIVE);
        assertFalse(retry.isShowing());
        assertFalse(activity.isFinishing());

        // A null message falls back to the error_occurred string.
        Dialog exit = show(activity, LoginErrorDialog.newInstance(null));
        assertEquals(activity.getString(R.string.error_occurred), message(exit));
        // The negative button is the exit choice: it finishes the login screen.
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkAtLoginOffersOfflineWithTheAccountOrRetry() {
        LoginScreen activity = Robolectric.buildActivity(LoginScreen.class).setup().get();

        // With both flags true, the message is error_connectivity_no_sync, and the positive button
        // continues offline under "driver1".
        Dialog offline = show(activity,
                ConnectivityDialog.newInstance(activity.getResources(), "driver1", true, true));
        assertEquals(activity.getString(R.string.error_connectivity_no_sync), message(offline));
        click(offline, DialogInterface.BUTTON_POSITIVE);
        assertFalse(offline.isShowing());

        // Neutral on the same setup reports onRetry.
        click(show(activity, ConnectivityDialog.newInstance(activity.getResources(), "driver1", true, true)),
                DialogInterface.BUTTON_NEUTRAL);
        // With the second flag false, the negative button reports onCancelled.
        click(show(activity, ConnectivityDialog.newInstance(activity.getResources(), "driver1", true, false)),
                DialogInterface.BUTTON_NEGATIVE);

        // One list spans all three dialogs, in click order, and holds exactly one entry per click.
        assertEquals(List.of("offline driver1", "retry", "cancel"), activity.answers);
    }

    @Test
    public void withoutOfflineChoiceOkOnlyAcknowledges() {
        LoginScreen activity = Robolectric.buildActivity(LoginScreen.class).setup().get();

        Dialog dialog = show(activity,
                ConnectivityDialog.newInstance(activity.getResources(), "driver1", false, false));
        assertEquals(activity.getString(R.string.error_connectivity), message(dialog));
        assertEquals(activity.getString(R.string.ok),
                button(dialog, DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of("ok"), activity.answers);
    }
}
