/*
 * Opens the DVIR start screen for a logged-in driver, checks that the inspection type spinner is
 * there, and checks that the history button starts the history activity. Only the launch intent is
 * checked, not the screen it opens.
 */
package com.solnonia.drivertraq.dvir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Starting a DVIR: the inspection choices, and the way to the defect history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class SelectDvirFormFragmentTest {

    @Test
    public void theStartScreenOffersTheDefectHistory() {
        LoggedInDriver.login("driver@example.com", 5L);
        Activity activity = Robolectric.buildActivity(SelectDvirFormActivity.class).setup().get();
        // Advances the looper by one second so delayed posts from setup run before the views are
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(activity.findViewById(R.id.inspectionTypeSpinner));

        activity.findViewById(R.id.dvirHistoryBtn).performClick();
        // The history screen is not built here; the launch intent's target class is enough.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(DvirHistoryActivity.class.getName(), next.getComponent().getClassName());
    }
}
