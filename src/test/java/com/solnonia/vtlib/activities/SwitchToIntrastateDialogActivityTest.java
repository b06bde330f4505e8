/*
 * Logs a driver in on the federal 70-hour 8-day cycle, opens the intrastate offer for a given
 * state, clicks one of its buttons and checks that the activity finished. The result is read in
 * two places: the cycle stored in the session's preferences and the home cycle of the daily record
 * the HOS algorithm returns for now. Florida with OK moves both to Florida's 80-hour 8-day cycle.
 * Cancel, and OK for Wyoming, leave the stored cycle federal.
 */
package com.solnonia.vtlib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The offer to switch to the state's intrastate rules (shown by the login event of a driver who
 * never left the state): OK takes the state's cycle of the same length for the driver and today's
 * log; Cancel, or a state without such rules, keeps the federal cycle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class SwitchToIntrastateDialogActivityTest {

    private IUserSession session;

    @Before
    public void aDriverOnTheFederalCycle() {
        session = LoggedInDriver.login("driver@example.com", 5L);
        // Every test starts from this federal cycle, so a change seen afterwards can only come
        // from the dialog.
        session.getPreferenceUtil().setUsaCycle(Cycle.US70hr8days);
    }

    /**
     * The state travels in the intent under the key the activity publishes. Every caller clicks by
     * view id, idles the main looper so the click's work has run, and requires that the dialog
     * finished.
     */
    private Activity offer(IftaState state, int button) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwitchToIntrastateDialogActivity.class)
                .putExtra(SwitchToIntrastateDialogActivity.Companion.getArgStateKey(), state);
        Activity dialog = Robolectric.buildActivity(SwitchToIntrastateDialogActivity.class, intent).setup().get();
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isFinishing());
        return dialog;
    }

    private Cycle todaysCycle() {
        // Today's log as the HOS algorithm holds it at the current instant, so the change must
        // reach the log as well as the preference.
        return session.getHosAlgorithm().getDailyAt(DateTime.now()).getHomeCycle();
    }

    @Test
    public void okTakesTheStatesCycleOfTheSameLength() {
        offer(IftaState.FL, R.id.positive);
        assertEquals(Cycle.Florida80hr8days, session.getPreferenceUtil().getCycleUsa());
        assertEquals(Cycle.Florida80hr8days, todaysCycle());
    }

    @Test
    public void cancelOrAStateWithoutIntrastateRulesKeepsTheFederalCycle() {
        offer(IftaState.FL, R.id.negative);
        assertEquals(Cycle.US70hr8days, session.getPreferenceUtil().getCycleUsa());

        // This runs on the same session as the Florida Cancel above, so it starts from the federal
        // cycle that Cancel left in place.
        offer(IftaState.WY, R.id.positive);
        assertEquals(Cycle.US70hr8days, session.getPreferenceUtil().getCycleUsa());
    }
}
