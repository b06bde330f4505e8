/*
 * Starts the driver violation alert under Robolectric with a rule title, a message and an image
 * passed as intent extras. It then reads the results back from the live activity: the title ends
 * up as the window title, the message in the warning text view, and the OK button finishes the
 * activity. The extra keys come from the activity's own accessors, so the test does not hard-code
 * their strings.
 */
package com.solnonia.vtlib.services.service_violation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.solnonia.vtlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The driver violation alert shows the rule and message it is started with and closes on OK.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverViolationActivityDialogTest {

    @Test
    public void showsTheViolationUntilOk() {
        // One key is read through the activity's companion object and the other two through static
        // getters; all three must be on the intent before it is handed to buildActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriverViolationActivityDialog.class)
                .putExtra(DriverViolationActivityDialog.getRuleTitleKey(), "11 hour driving limit")
                .putExtra(DriverViolationActivityDialog.companion.getMessageKey(), "Driving limit reached")
                .putExtra(DriverViolationActivityDialog.getRuleImageKey(), R.drawable.vt_alert);

        // setup() runs create, start, resume and makes the activity visible, so its views are laid
        // out and can be found before any assertion reads them.
        DriverViolationActivityDialog activity =
                Robolectric.buildActivity(DriverViolationActivityDialog.class, intent).setup().get();

        assertEquals("11 hour driving limit", activity.getTitle().toString());
        assertEquals("Driving limit reached",
                ((TextView) activity.findViewById(R.id.hosWarningMessageTv)).getText().toString());
        // Checked before the click, so the isFinishing() that follows can only have been caused by
        // the OK button.
        assertFalse(activity.isFinishing());
        // The "do not show again" box belongs to the connection-failed warning only.
        assertFalse(activity.findViewById(R.id.dontShowAgainCb).isShown());

        activity.findViewById(R.id.hosWarningOkButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
