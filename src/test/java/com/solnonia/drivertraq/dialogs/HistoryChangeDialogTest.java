/*
 * Robolectric tests of the duty status change dialog. The dialog is opened either by picking a
 * status in the dashboard spinner or by adding or tapping an event on a day's log screen. The
 * tests cover a change that would shorten recorded ELD driving being refused, and personal
 * conveyance being stored as an off-duty row plus a PersonalUse row. They also check that the
 * oil-field waiting status is offered only under its exception, and when a change counts as an
 * edit. Several tests shift Joda's clock with a millis offset and restore the system clock in
 * finally. The helpers read results back through the UI, the HOS update thread and the trip DAO.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.drivertraq.viewlog.ViewLogActivity;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.eld.event.DutyStatusEvent;
import com.solnonia.vtlib.event.auto.DrivingEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.EnumSet;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.HostSyncManager;

/** The duty status change: no shortening of recorded driving, personal conveyance, an event edited from its day. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class HistoryChangeDialogTest {

    /**
     * Counts every stored history row of the user, inactive ones included, so a refused save shows
     * up as an unchanged count.
     */
    private int historySize(long userId) {
        return VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(userId).size();
    }

    /** The driver's last status once the HOS update manager's thread has done the recalculations it was given. */
    private static EventType lastStatus(IUserSession session) throws Exception {
        // get(60, SECONDS) throws a TimeoutException if the empty task has not run within a
        // minute, which stops the test instead of hanging it; this uses the vtlib LoggedInDriver,
        // not the drivertraq one imported at the top.
        com.solnonia.vtlib.services.LoggedInDriver.hosThread(session).submit(() -> { }).get(60, java.util.concurrent.TimeUnit.SECONDS);
        return session.getHosAlgorithm().getLastHos().getEventType();
    }

    /** The history change dialog for a status picked on the dashboard. */
    private static Dialog pick(Activity activity, EventType type) {
        // Items are compared with ==, which works because the spinner holds EventType enum
        // constants.
        Spinner status = activity.findViewById(R.id.dutyHistorySp);
        for (int i = 0; i < status.getCount(); i++) {
            if (status.getItemAtPosition(i) == type) {
                status.setSelection(i);
                // The selection listener is called directly, so the dialog opens without waiting
                // for the spinner to report the selection; if no item matches, nothing opens and
                // the assertNotNull below fails.
                status.getOnItemSelectedListener().onItemSelected(status, null, i, i);
            }
        }
        // Lets the listener's fragment transaction commit before the dialog is looked up by its
        // tag.
        ShadowLooper.idleMainLooper();
        DialogFragment change = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HistoryChangeDialog");
        assertNotNull(change);
        return change.getDialog();
    }

    @Test
    @Config(shadows = HostSyncManager.class)
    public void recordedDrivingCannotBeShortenedInAnEldVehicle() throws Exception {
        // Joda's clock at 11:00 today: the truck starts driving, recorded as it happens
        DateTime eleven = DateTime.now().withTimeAtStartOfDay().plusHours(11);
        // An offset rather than a fixed instant keeps Joda's clock moving from 11:00; only Joda's
        // clock moves, while System and Android time stay real.
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(eleven.getMillis() - System.currentTimeMillis());
        // This is the vtlib LoggedInDriver, written out in full because a class of the same name
        // is imported; it must be stopped in finally.
        com.solnonia.vtlib.services.LoggedInDriver driver = new com.solnonia.vtlib.services.LoggedInDriver("PERM_IS_DRIVER");
        try {
            IUserSession session = driver.session;
            DriverVehicle.choose(driver, "Truck 7", RegulationMode.ELD);
            // The driving record is stamped 11:00 by the shifted Joda clock.
            new DrivingEvent(session, new VbusData(), DateTime.now()).record();
            // at noon, still driving, the driver picks On Duty
            org.joda.time.DateTimeUtils.setCurrentMillisOffset(eleven.plusHours(1).getMillis() - System.currentTimeMillis());
            Activity activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            Dialog dialog = pick(activity, EventType.OnDuty);
            // The count is taken once the dialog is open, so that the two saves below can be
            // compared against it.
            int before = historySize(driver.userId);

            // On duty from 11:45 would cut the recorded driving short.
            dialog.findViewById(R.id.arrow_leftIB).performClick();
            ((EditText) dialog.findViewById(R.id.noteET)).setText("Fuel stop");
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // A refused save shows an ErrorDialog fragment, leaves the change dialog open, and
            // stores no row.
            assertNotNull(activity.getFragmentManager().findFragmentByTag("ErrorDialog"));
            assertTrue(dialog.isShowing());
            assertEquals(before, historySize(driver.userId));

            // From now on it ends the driving instead, and is saved.
            dialog.findViewById(R.id.arrow_rightIB).performClick();
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // One step right brings the start back to now, 12:00, so On Duty follows the driving
            // instead of overlapping it, and exactly one row is added.
            assertEquals(before + 1, historySize(driver.userId));
            // lastStatus waits for the HOS thread, because the recalculation after the save runs
            // there.
            assertEquals(EventType.OnDuty, lastStatus(session));
        } finally {
            // The clock is reset even when an assertion threw, so no later test inherits the 12:00
            // offset.
            org.joda.time.DateTimeUtils.setCurrentMillisSystem();
            driver.stop();
        }
    }

    @Test
    public void personalConveyanceIsRecordedWithItsOffDutyStatus() {
        // Signs in user 5 through the drivertraq helper; the DAO queries below use the same id.
        LoggedInDriver.login("driver@example.com", 5L);
        Activity activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog dialog = pick(activity, EventType.OnDuty);

        // Personal conveyance excludes yard moves and is an off-duty status.
        ((CheckBox) dialog.findViewById(R.id.personalConveyanceCB)).setChecked(true);
        assertFalse(dialog.findViewById(R.id.yardMoves).isEnabled());
        // Checking the box switches the dialog's status spinner to OffDuty, although OnDuty was
        // picked on the dashboard.
        assertEquals(EventType.OffDuty, ((Spinner) dialog.findViewById(R.id.history_changeSP)).getSelectedItem());
        ((EditText) dialog.findViewById(R.id.noteET)).setText("Home from the yard");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        IDriverHistory personalUse = null;
        IDriverHistory offDuty = null;
        // The off-duty row is matched by its note as well as its type, so that no other off-duty
        // row of this user is taken for it.
        for (IDriverHistory row : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(5L)) {
            if (row.getEventType() == EventType.PersonalUse) personalUse = row;
            if (row.getEventType() == EventType.OffDuty && "Home from the yard".equals(row.getNote())) offDuty = row;
        }
        assertNotNull(personalUse);
        assertNotNull(offDuty);
        // Both rows must carry one event time: the PersonalUse row marks the same moment the
        // off-duty status starts.
        assertEquals(offDuty.getEventTime(), personalUse.getEventTime());
    }

    private static java.util.List<Object> statuses(Dialog dialog) {
        // Reads the dialog's own status spinner, not the dashboard's, and copies every item in
        // adapter order.
        Spinner status = dialog.findViewById(R.id.history_changeSP);
        java.util.List<Object> items = new java.util.ArrayList<>();
        for (int i = 0; i < status.getCount(); i++) items.add(status.getItemAtPosition(i));
        return items;
    }

    @Test
    public void waitingAtTheWellSiteIsOfferedOnlyUnderTheOilFieldException() {
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        Activity activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With no exception on today's daily, the dialog's list must not contain WaitingAtSite.
        assertFalse(statuses(pick(activity, EventType.OnDuty)).contains(EventType.WaitingAtSite));

        IDriverDaily today = session.getHosAlgorithm().getDailyAt(DateTime.now());
        // setExceptions replaces the day's whole exception set with OilFieldOperations alone
        // before the daily is saved.
        today.setExceptions(EnumSet.of(HosException.OilFieldOperations));
        VtApplication.Companion.getAppComponent().getDriverDailyUtil().saveDaily(session, today);
        // A second activity is built after the save, and the dialog picked from it is the one
        // checked.
        activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(statuses(pick(activity, EventType.OnDuty)).contains(EventType.WaitingAtSite));
    }

    @Test
    public void aStatusSteppedBackThenForwardToNowIsNoEdit() throws Exception {
        // noon today on Joda's clock, so the quarter steps stay within the day at any hour
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(DateTime.now().withTimeAtStartOfDay().plusHours(12).getMillis() - System.currentTimeMillis());
        try {
            IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
            Activity activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            Dialog dialog = pick(activity, EventType.OnDuty);
            // One quarter step back and one step forward return the time to the moment the dialog
            // opened.
            dialog.findViewById(R.id.arrow_leftIB).performClick();
            dialog.findViewById(R.id.arrow_rightIB).performClick();
            // back at now: a status change as it happens, which needs no note
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The dialog closes without a note having been typed, which shows the save was
            // accepted.
            assertFalse(dialog.isShowing());
            assertEquals(EventType.OnDuty, lastStatus(session));
            // isEdited false means the row counts as a change made as it happens, not as an edit
            // of the log.
            assertFalse(session.getHosAlgorithm().getLastHos().isEdited());
        } finally {
            org.joda.time.DateTimeUtils.setCurrentMillisSystem();
        }
    }

    /** Opens yesterday's log from the driver's own day view and taps Add event; returns the day's screen. */
    private static Activity addEventToYesterday(IUserSession session) {
        // The day is one log day before the HOS algorithm's log date for now, so yesterday is
        // counted in log days, not calendar days.
        Intent open = new Intent().putExtra(ViewLogActivity.Companion.getViewDateKey(),
                session.getHosAlgorithm().getLogDate(DateTime.now()).minusDays(1));
        Activity day = Robolectric.buildActivity(ViewLogActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        // The tap opens the HistoryChangeDialog on the day screen, and the idle that follows
        // commits it so callers can find it by tag.
        day.findViewById(R.id.addEventBtn).performClick();
        ShadowLooper.idleMainLooper();
        return day;
    }

    /** The stored record of user 5 whose note is the given one. */
    private static IDriverHistory savedWithNote(String note) {
        // If several rows share the note, the last one wins; if none does, the assert stops the
        // test.
        IDriverHistory added = null;
        for (IDriverHistory row : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(5L)) {
            if (note.equals(row.getNote())) added = row;
        }
        assertNotNull(added);
        return added;
    }

    @Test
    public void anEventAddedToYesterdayAtALaterHourIsADriversEdit() {
        // noon today on Joda's clock; the driver adds a status at 15:00 to yesterday's log
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(DateTime.now().withTimeAtStartOfDay().plusHours(12).getMillis() - System.currentTimeMillis());
        try {
            Activity day = addEventToYesterday(LoggedInDriver.login("driver@example.com", 5L));
            Dialog dialog = ((DialogFragment) day.getFragmentManager().findFragmentByTag("HistoryChangeDialog")).getDialog();
            // Tapping the time field opens a TimePickerDialog fragment tagged "Date Picker".
            dialog.findViewById(R.id.event_timeTV).performClick();
            ShadowLooper.idleMainLooper();
            android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ((DialogFragment) day.getFragmentManager().findFragmentByTag("Date Picker")).getDialog();
            // 15:00 is later than Joda's noon, but it is on yesterday's log, so it still lies in
            // the past.
            picker.updateTime(15, 0);
            picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            ((EditText) dialog.findViewById(R.id.noteET)).setText("Forgot the load check");
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            IDriverHistory added = savedWithNote("Forgot the load check");
            // The stored time is converted to the device's zone before the comparison, because
            // Joda's DateTime equality also compares the zone; the expected value is yesterday at
            // 15:00 local time.
            assertEquals(DateTime.now().withTimeAtStartOfDay().minusDays(1).plusHours(15), added.getEventTime().withZone(DateTime.now().getZone()));
            // A row added to a past day at a chosen time is marked edited, unlike the change made
            // as it happens in the previous test.
            assertTrue(added.isEdited());
        } finally {
            org.joda.time.DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void anEventAddedToYesterdayStaysThereAsTheMinutesPass() {
        // noon today on Joda's clock; the dialog for a status on yesterday's log stays open over a minute
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(DateTime.now().withTimeAtStartOfDay().plusHours(12).getMillis() - System.currentTimeMillis());
        try {
            Activity day = addEventToYesterday(LoggedInDriver.login("driver@example.com", 5L));
            Dialog dialog = ((DialogFragment) day.getFragmentManager().findFragmentByTag("HistoryChangeDialog")).getDialog();
            // Advances the main looper's clock by 61 seconds, so any per-minute update the open
            // dialog has scheduled runs before the save.
            ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
            ((EditText) dialog.findViewById(R.id.noteET)).setText("Late entry");
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            IDriverHistory added = savedWithNote("Late entry");
            // Only the date is compared: after the minute has passed, the stored time must still
            // fall on yesterday in the device's zone.
            assertEquals(DateTime.now().minusDays(1).toLocalDate(), added.getEventTime().withZone(DateTime.now().getZone()).toLocalDate());
        } finally {
            org.joda.time.DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void anEventEditedFromItsDayReplacesTheOriginal() {
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        // 08:00 yesterday, on a day already past, so tapping its row edits an earlier event.
        DateTime morning = DateTime.now().withTimeAtStartOfDay().minusDays(1).plusHours(8);
        // Records On Duty at that time directly, with a manual odometer of 1000; the row at
        // position 0 tapped below is expected to be this one.
        new DutyStatusEvent(session, new VbusData(), false, EventType.OnDuty, "", 0, 0, "", "", 1000,
                OdometerSource.Manual, morning).record();
        // The log date comes from the event's own time, so the view opens on the day that holds
        // it.
        Intent open = new Intent().putExtra(ViewLogActivity.Companion.getViewDateKey(), session.getHosAlgorithm().getLogDate(morning));
        Activity day = Robolectric.buildActivity(ViewLogActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ((ListView) day.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) day.getFragmentManager().findFragmentByTag("HistoryChangeDialog")).getDialog();
        // The record's distance since the last GPS fix (none: the sign-in's position), not its odometer
        assertTrue(((android.widget.TextView) dialog.findViewById(R.id.distSinceLastGpsFixET)).getText().toString().startsWith("0.0"));

        // A quarter of an hour earlier, with the note an edit needs.
        dialog.findViewById(R.id.arrow_leftIB).performClick();
        ((EditText) dialog.findViewById(R.id.noteET)).setText("Started early");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        RecordStatus original = null;
        IDriverHistory edited = null;
        for (IDriverHistory row : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(5L)) {
            // The original is found by type and time and must now be InactiveChanged; the
            // replacement is found by its note and must be Active.
            if (row.getEventType() == EventType.OnDuty && row.getEventTime().isEqual(morning)) original = row.getRecordStatus();
            if (row.getEventType() == EventType.OnDuty && "Started early".equals(row.getNote())) edited = row;
        }
        assertEquals(RecordStatus.InactiveChanged, original);
        assertNotNull(edited);
        assertEquals(RecordStatus.Active, edited.getRecordStatus());
        // One left-arrow step moves the event a quarter hour earlier: 08:00 becomes 07:45.
        assertEquals(morning.minusMinutes(15), edited.getEventTime());
    }
}
