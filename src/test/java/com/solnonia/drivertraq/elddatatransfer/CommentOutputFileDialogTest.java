/*
 * Shows the output-file comment dialog over the driver-logs screen and sets the comment text three
 * times. It checks that the counter shows the resource limit minus the typed length, turns red
 * with its label at zero, and loses the red once the text is shorter again.
 */
package com.solnonia.drivertraq.elddatatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The output file comment's counter: characters left of the limit, red when none are left. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class CommentOutputFileDialogTest {

    @Test
    public void theCounterShowsTheCharactersLeftAndTurnsRedAtTheLimit() {
        LoggedInDriver.login("driver@example.com", 5L);
        Activity screen = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        // The dialog is shown through the screen's fragment manager and found again by the same
        // tag after idling commits it.
        CommentOutputFileDialog.Companion.newInstance().show(screen.getFragmentManager(), "CommentOutputFileDialog");
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((CommentOutputFileDialog) screen.getFragmentManager().findFragmentByTag("CommentOutputFileDialog")).getDialog();
        EditText comment = dialog.findViewById(R.id.fileCommentET);
        TextView left = dialog.findViewById(R.id.charsLeftTv);
        // The limit comes from resources, so the test follows any change to it.
        int limit = screen.getResources().getInteger(R.integer.comment_annotation_max_length);

        comment.setText("Weigh station");
        // "Weigh station" has 13 characters, so the counter reads limit - 13.
        assertEquals(String.valueOf(limit - 13), left.getText().toString());
        assertNotEquals(Color.RED, left.getCurrentTextColor());

        // A char array of limit NUL characters turned into 'x' gives exactly limit characters,
        // leaving 0.
        comment.setText(new String(new char[limit]).replace('\0', 'x'));
        assertEquals("0", left.getText().toString());
        assertEquals(Color.RED, left.getCurrentTextColor());
        // The label beside the counter turns red along with it.
        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.charsLeftLabel)).getCurrentTextColor());

        comment.setText("x");
        // Going back to one character must clear the red, not only set it.
        assertNotEquals(Color.RED, left.getCurrentTextColor());
    }
}
