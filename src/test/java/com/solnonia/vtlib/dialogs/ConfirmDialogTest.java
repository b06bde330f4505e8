/*
 * Shows ConfirmDialog from a bare activity whose listener writes each callback into answers, then
 * clicks its buttons and checks what was recorded and whether the dialog still shows. The positive
 * callback reads pointId back from the "extras" bundle in the fragment's arguments, which proves
 * the caller's extras reach the listener.
 */
package com.solnonia.vtlib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The dialog library's confirmation: each button reaches its listener once, with the caller's
 * extras, and the dialog closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time; within
     * a test, successive dialogs append in click order.
     */
    private final List<String> answers = new ArrayList<>();

    private final ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onPositiveClicked(DialogFragment dialog) {
            answers.add("yes " + dialog.getArguments().getBundle("extras").getLong("pointId"));
        }

        @Override
        public void onNegativeClicked(DialogFragment dialog) {
            answers.add("no");
        }

        @Override
        public void onNeutralClicked(DialogFragment dialog) {
            answers.add("neutral");
        }
    };

    private AlertDialog show(String neutralText) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putLong("pointId", 7L);
        // Only the neutral text varies between tests. With null, the dialog shows no visible
        // neutral button, which noAndNeutralReachTheirCallbacks checks.
        ConfirmDialog dialog = ConfirmDialog.newInstance("Remove photo", "Remove this photo?", null, neutralText, null, extras);
        dialog.setListener(listener);
        dialog.show(activity.getFragmentManager(), "confirm");
        // Flushing the transaction attaches the fragment now, and idling the main looper runs
        // posted work, so getDialog has a dialog to return.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void yesReachesTheListenerWithTheExtras() {
        AlertDialog dialog = show(null);
        // "Yes" is not among the arguments passed to newInstance, so the dialog supplies this
        // label itself.
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, answers.size());
        assertEquals("yes 7", answers.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noAndNeutralReachTheirCallbacks() {
        AlertDialog withoutNeutral = show(null);
        Button neutral = withoutNeutral.getButton(DialogInterface.BUTTON_NEUTRAL);
        // A neutral button that is either absent or hidden counts as no neutral choice.
        assertTrue(neutral == null || neutral.getVisibility() != Button.VISIBLE);
        click(withoutNeutral, DialogInterface.BUTTON_NEGATIVE);

        // A second dialog, this one with "Later" as its neutral text; its answer is appended after
        // the first dialog's "no".
        click(show("Later"), DialogInterface.BUTTON_NEUTRAL);

        assertEquals(2, answers.size());
        assertEquals("no", answers.get(0));
        assertEquals("neutral", answers.get(1));
    }

    @Test
    public void backLeavesTheQuestionOpen() {
        AlertDialog dialog = show(null);
        // Back does not dismiss the dialog, so the question stays open until a button is pressed.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isShowing());
    }
}
