/*
 * Drives the HOS dashboard under Robolectric as a signed-in driver and checks duty status changes
 * made from its status spinner. Setup logs in and opens the dashboard before each test. A picked
 * status then opens the history change dialog, or the uncertify confirmation on a certified day.
 * The user's stored history is counted before and after to see whether a row was saved. The main
 * looper is idled after each UI step so posted work and fragment transactions run before anything
 * is asserted.
 */
package com.solnonia.drivertraq.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The HOS dashboard as a signed-in driver sees it, and a duty status change made from its status
 * list through the history change dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class HosTileFragmentTest {

    private Activity activity;
    private IUserSession session;

    @Before
    public void openDashboard() {
        // User id 5 must match the id history() queries, so the counts see this driver's rows.
        session = LoggedInDriver.login("driver@example.com", 5L);
        activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void pickStatus(EventType type) {
        Spinner status = activity.findViewById(R.id.dutyHistorySp);
        assertTrue(status.isEnabled());
        // Every row whose item is the given EventType is selected; items are compared by identity,
        // as enum constants.
        for (int i = 0; i < status.getCount(); i++) {
            if (status.getItemAtPosition(i) == type) {
                // What the spinner does once the driver picks the row.
                status.setSelection(i);
                status.getOnItemSelectedListener().onItemSelected(status, null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private DialogFragment chooseStatus(EventType type) {
        pickStatus(type);
        // The dialog is found by its fragment tag; null means the pick went elsewhere, as on a
        // certified day.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HistoryChangeDialog");
        assertNotNull(dialog);
        return dialog;
    }

    private List<IDriverHistory> history() {
        return VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(5L);
    }

    @Test
    public void onDutyChosenOnTheDashboardIsSaved() {
        assertEquals("driver@example.com", ((TextView) activity.findViewById(R.id.driverNameTV)).getText().toString());
        // Counted first, so the assertion checks for exactly one new row, whatever setup already
        // stored.
        int before = history().size();

        Dialog dialog = chooseStatus(EventType.OnDuty).getDialog();
        ((EditText) dialog.findViewById(R.id.noteET)).setText("Pre-trip");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        List<IDriverHistory> rows = history();
        assertEquals(before + 1, rows.size());
        boolean saved = false;
        for (IDriverHistory row : rows) {
            // Any row with both the type and the typed note counts, since other rows may also be
            // on duty.
            saved |= row.getEventType() == EventType.OnDuty && "Pre-trip".equals(row.getNote());
        }
        assertTrue(saved);
    }

    @Test
    public void anEditedTimeWithoutANoteIsRefused() {
        int before = history().size();
        Dialog dialog = chooseStatus(EventType.OnDuty).getDialog();
        // The left arrow moves the event time off its default while the note field stays empty.
        dialog.findViewById(R.id.arrow_leftIB).performClick();
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.getFragmentManager().findFragmentByTag("ErrorDialog"));
        // The refused save shows an error dialog, keeps the change dialog open and stores no row.
        assertTrue(dialog.isShowing());
        assertEquals(before, history().size());
    }

    @Test
    public void aStatusChangeOnACertifiedDayAsksToUncertifyFirst() {
        IDriverDaily today = session.getHosAlgorithm().getDailyAt(DateTime.now());
        today.setCertified(true);
        // Saved through the daily util so the dashboard sees the day as certified when the status
        // is picked.
        VtApplication.Companion.getAppComponent().getDriverDailyUtil().saveDaily(session, today);

        pickStatus(EventType.OnDuty);

        // The uncertify confirmation comes instead of the change dialog, not before it.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ConfirmUncertifyDialog"));
        assertNull(activity.getFragmentManager().findFragmentByTag("HistoryChangeDialog"));
    }
}
