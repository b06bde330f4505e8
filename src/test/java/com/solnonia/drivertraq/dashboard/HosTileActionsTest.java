package com.solnonia.drivertraq.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.drivertraq.dialogs.HistoryChangeDialog;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.circularprogressbar.ArcProgress;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.event.auto.AutoOnDutyEvent;
import com.solnonia.vtlib.event.auto.DrivingEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The dashboard's time remaining, its break buttons and the dialogs its default buttons open
 * (clocks, cycle recap), for a driver who drove two hours and is now on duty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class HosTileActionsTest {

    private IUserSession session;
    private Activity activity;

    @Before
    public void droveTwoHours() {
        // Joda's clock runs from noon today, so the two hours before and after stay in today's log
        // day at any hour of the run (the recap counts hours from the day's start).
        DateTime noon = DateTime.now().withTimeAtStartOfDay().plusHours(12);
        DateTimeUtils.setCurrentMillisOffset(noon.getMillis() - System.currentTimeMillis());
        session = LoggedInDriver.login("driver@example.com", 5L);
        DateTime now = DateTime.now();
        new DrivingEvent(session, new VbusData(), now.minusHours(2)).record();
        new AutoOnDutyEvent(session, new VbusData(), now.minusMinutes(1)).record();
    }

    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private void openDashboard() {
        activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void tap(View view) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a driver's tap, not a rapid repeat
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private View dashboardButton(int tagRes) {
        return activity.findViewById(android.R.id.content).findViewWithTag(activity.getString(tagRes));
    }

    private void confirm() {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog && ((ConfirmDialog) f).getDialog().isShowing()) {
                ((AlertDialog) ((ConfirmDialog) f).getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void timeRemainingIsLabelledByTheLimitItComesFrom() {
        // With the 30-minute break rule lifted, the 11 h driving limit is the nearest one.
        IDriverDaily today = session.getHosAlgorithm().getDailyAt(DateTime.now());
        today.setExceptions(EnumSet.of(HosException.ShortHaulNoBreak));
        VtApplication.Companion.getAppComponent().getDriverDailyUtil().saveDaily(session, today);
        openDashboard();

        assertEquals(activity.getString(R.string.drive_time_in_shift), text(R.id.timeConstraintTV));
        assertTrue(text(R.id.timeRemainingTV), text(R.id.timeRemainingTV).startsWith("09:0"));
    }

    @Test
    public void aBreakStartedOnTheDashboardCanBeEnded() throws InterruptedException {
        openDashboard();
        assertEquals(View.GONE, activity.findViewById(R.id.endBreakBtn).getVisibility());

        tap(activity.findViewById(R.id.startBreakBtn));
        confirm();

        // The update manager recalculates on its own thread: wait for the recorded break to arrive.
        IDriverHistory last = session.getHosAlgorithm().getLastHistory();
        for (int i = 0; i < 200 && last.getEventType() != EventType.OffDuty; i++) {
            Thread.sleep(25);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            last = session.getHosAlgorithm().getLastHistory();
        }
        assertEquals(EventType.OffDuty, last.getEventType());
        assertEquals("Break Time", last.getNote());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.endBreakBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.startBreakBtn).getVisibility());

        // Ending the break early asks for the on-duty change through the history change dialog.
        tap(activity.findViewById(R.id.endBreakBtn));
        confirm();
        HistoryChangeDialog change = (HistoryChangeDialog) activity.getFragmentManager().findFragmentByTag("HistoryChangeDialog");
        assertNotNull(change);
        assertEquals(EventType.OnDuty, ((android.widget.Spinner) change.getDialog().findViewById(R.id.history_changeSP)).getSelectedItem());
    }

    /** The current record's note once the update manager's thread has taken in what was recorded. */
    private String awaitCurrentNote(java.util.function.Predicate<String> done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.test(session.getHosAlgorithm().getCurrentHos().getNote()); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return session.getHosAlgorithm().getCurrentHos().getNote();
    }

    /**
     * A driver at the wheel under an on-duty break exception starts a break on the dashboard: on
     * duty, with the break's beginning remarked, and the break ends with End break.
     */
    private void onDutyBreakStartsAndEnds(HosException exception, String beginning) throws InterruptedException {
        IDriverDaily today = session.getHosAlgorithm().getDailyAt(DateTime.now());
        today.setExceptions(EnumSet.of(exception));
        VtApplication.Companion.getAppComponent().getDriverDailyUtil().saveDaily(session, today);
        new DrivingEvent(session, new VbusData(), DateTime.now().minusSeconds(30)).record();
        openDashboard();
        tap(activity.findViewById(R.id.startBreakBtn));
        confirm();
        assertEquals(beginning, awaitCurrentNote(beginning::equals));
        assertEquals(EventType.OnDuty, session.getHosAlgorithm().getLastHistory().getEventType());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.endBreakBtn).getVisibility());

        tap(activity.findViewById(R.id.endBreakBtn));
        confirm();
        assertNotEquals(beginning, awaitCurrentNote(note -> !beginning.equals(note)));
        assertEquals(View.GONE, activity.findViewById(R.id.endBreakBtn).getVisibility());
    }

    @Test
    public void aHazMatAttendanceBreakIsTakenOnDutyAndEnds() throws InterruptedException {
        onDutyBreakStartsAndEnds(HosException.HazMatInAttendanceBreak, "Beginning HazMat 30 Minute In-attendance Break");
    }

    @Test
    public void anAsphaltBreakIsTakenOnDutyAndEnds() throws InterruptedException {
        onDutyBreakStartsAndEnds(HosException.Asphalt30MinOnDutyBreak, "Beginning Asphalt 30 Minute OnDuty Break");
    }

    @Test
    public void clocksNestWithinTheShiftAndTheCycle() {
        openDashboard();
        tap(dashboardButton(R.string.main_dashboard_btn5_tag));
        DialogFragment clocks = (DialogFragment) activity.getFragmentManager().findFragmentByTag("TimeRemainingClocks");
        assertNotNull(clocks);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog dialog = clocks.getDialog();
        ArcProgress cycle = dialog.findViewById(R.id.cycle_arcprogress);
        ArcProgress shift = dialog.findViewById(R.id.shift_arcprogress);
        ArcProgress drive = dialog.findViewById(R.id.drive_arcprogress);
        ArcProgress rest = dialog.findViewById(R.id.break_arcprogress);

        // 70 h cycle, 14 h shift window, 11 h driving, each less the two hours driven.
        assertEquals(TimeUnit.HOURS.toSeconds(70), cycle.getMax());
        assertEquals(TimeUnit.HOURS.toSeconds(14), shift.getMax());
        assertEquals(TimeUnit.HOURS.toSeconds(11), drive.getMax());
        assertTrue(drive.getProgress() < shift.getProgress() && shift.getProgress() < cycle.getProgress());
        // The break is due after 8 h on duty: about six hours are left.
        assertEquals(View.VISIBLE, rest.getVisibility());
        assertEquals(TimeUnit.HOURS.toSeconds(8), rest.getMax());
        assertEquals(TimeUnit.HOURS.toSeconds(6), rest.getProgress(), 120);
        // The off-road and toll-road boxes belong to the locked clocks only.
        assertFalse(dialog.findViewById(R.id.cbOffRoad).isShown());
        assertFalse(dialog.findViewById(R.id.cbTollRoad).isShown());
    }

    @Test
    public void strictModeChecksRunOnlyInDebugMode() {
        try {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            openDashboard();
            assertEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());

            VtApplication.Companion.getAppComponent().getPreferencesStore().setDebugMode(true);
            activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            assertNotEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
        } finally {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }

    /** Joda's clock from the given instant, a millisecond further at each reading, as a running clock. */
    private static void clock(DateTime at) {
        java.util.concurrent.atomic.AtomicLong millis = new java.util.concurrent.atomic.AtomicLong(at.getMillis());
        DateTimeUtils.setCurrentMillisProvider(millis::getAndIncrement);
    }

    /**
     * Off duty picked on the dashboard, then one of the dialog's boxes checked, which sets the
     * status the box goes with (yard moves on duty, personal conveyance off duty).
     */
    private void saveStatus(EventType type, int box) throws InterruptedException {
        android.widget.Spinner status = activity.findViewById(R.id.dutyHistorySp);
        for (int i = 0; i < status.getCount(); i++) {
            if (status.getItemAtPosition(i) == EventType.OffDuty) {
                status.setSelection(i);
                status.getOnItemSelectedListener().onItemSelected(status, null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("HistoryChangeDialog")).getDialog();
        ((android.widget.CheckBox) dialog.findViewById(box)).setChecked(true);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The update manager recalculates on its own thread.
        for (int i = 0; i < 400 && session.getHosAlgorithm().getLastHistory().getEventType() != type; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(type, session.getHosAlgorithm().getLastHistory().getEventType());
    }

    /** Hours worked today in minutes, as the recap shows them at the given instant. */
    private int workedMinutes(DateTime at) {
        clock(at);
        tap(dashboardButton(R.string.main_dashboard_btn0_tag));
        DialogFragment recap = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HosRecapDialog");
        String[] worked = ((TextView) recap.getDialog().findViewById(R.id.tvTotalHoursWorkedToday)).getText().toString().split(":");
        recap.dismiss();
        ShadowLooper.idleMainLooper();
        return Integer.parseInt(worked[0]) * 60 + Integer.parseInt(worked[1]);
    }

    @Test
    public void theRecapCountsYardMovesAsWorkAndPersonalConveyanceAsRest() throws InterruptedException {
        DateTime start = DateTime.now().plusMinutes(1);
        // A driver whose logs are shown: the dashboard keeps the states in the preferences.
        com.solnonia.vtlib.model.impl.UserPreferenceUtil prefs = (com.solnonia.vtlib.model.impl.UserPreferenceUtil) session.getPreferenceUtil();
        prefs.getPrefsDataStore().putBoolean(VtApplication.instance.getString(R.string.preference_show_driverlogs_key), true);
        prefs.clearCache();
        try {
            clock(start);
            openDashboard();
            saveStatus(EventType.OnDuty, R.id.yardMoves);
            for (int i = 0; i < 200 && !prefs.isYardMoves(); i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(30, workedMinutes(start.plusMinutes(60)) - workedMinutes(start.plusMinutes(30)));

            clock(start.plusMinutes(60));
            saveStatus(EventType.OffDuty, R.id.personalConveyanceCB);
            assertEquals(workedMinutes(start.plusMinutes(90)), workedMinutes(start.plusMinutes(120)));
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void recapCountsTodaysHours() {
        openDashboard();
        tap(dashboardButton(R.string.main_dashboard_btn0_tag));
        DialogFragment recap = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HosRecapDialog");
        assertNotNull(recap);
        TextView workedToday = recap.getDialog().findViewById(R.id.tvTotalHoursWorkedToday);
        TextView availableToday = recap.getDialog().findViewById(R.id.tvTotalHoursAvailableToday);
        assertTrue(workedToday.getText().toString(), workedToday.getText().toString().startsWith("02:0") || workedToday.getText().toString().startsWith("01:59"));
        assertTrue(availableToday.getText().toString(), availableToday.getText().toString().startsWith("67:5"));
        // No cycle reset today: its block is not shown.
        assertFalse(recap.getDialog().findViewById(R.id.tvRecapCycleResetToday).isShown());
    }
}
