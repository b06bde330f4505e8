/*
 * Opens the dialog activity with an intent holding a type and a JSON string, checks that its text
 * view shows both, and checks that the close button ends it.
 */
package com.solnonia.vtlib.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.solnonia.vtlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The screen a push notification opens: it shows the message's type and data, and closes on its
 * button.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmActivityDialogTest {

    @Test
    public void showsTypeAndDataOfTheMessageAndClosesOnTheButton() {
        // The type and JSON travel as the "type" and "json" extras, the same keys the activity
        // reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmActivityDialog.class)
                .putExtra("type", "INCREMENTAL_SYNC")
                .putExtra("json", "{\"objectType\":\"DVIR\"}");
        ActivityController<GcmActivityDialog> controller =
                Robolectric.buildActivity(GcmActivityDialog.class, intent).setup();
        GcmActivityDialog activity = controller.get();

        TextView text = activity.findViewById(R.id.gcm_activity_tv);
        // The shown text is the type, a newline, then the JSON, exactly as given.
        assertEquals("INCREMENTAL_SYNC\n{\"objectType\":\"DVIR\"}", text.getText().toString());

        activity.findViewById(R.id.gcm_close_btn).performClick();
        // isFinishing is true only once finish() has been called, so the button click must end the
        // activity.
        assertTrue(activity.isFinishing());
    }
}
