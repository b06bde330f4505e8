/*
 * Opens one day's log in ViewLogActivity under Robolectric and long-taps events in its list to
 * edit notes and to reassign driving time within a team. Setup moves Joda's clock to noon so
 * events an hour back stay on today's log. openToday builds the activity for today's log date and
 * keeps its list. longTap matches rows by the event label, calls the long-click listener and
 * returns the dialog found by its fragment tag. The HOS calculation runs on its own thread, so
 * noteOnceIn polls with looper idling, while stored rows are read straight from the trip DAO.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.solnonia.drivertraq.viewlog.ViewLogActivity;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.eld.event.DutyStatusEvent;
import com.solnonia.vtlib.event.auto.DrivingEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A long tap on an event of one day's log: its note is edited, and driving time is handed to the
 * co-driver of a team.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class DayEventDialogsTest {

    private IUserSession session;
    private Activity day;
    private ListView events;

    /** Joda's clock from noon today, so the hour-old events fall on today's log at any hour. */
    @Before
    public void noon() {
        // An offset, not a fixed instant, keeps the clock running. At 08:00 real time the offset
        // is plus four hours, so now() reads 12:00 and an hour earlier is still today.
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(DateTime.now().withTimeAtStartOfDay().plusHours(12).getMillis() - System.currentTimeMillis());
    }

    @After
    public void realClock() {
        // Restoring the system clock keeps the offset from reaching later tests in the same JVM.
        org.joda.time.DateTimeUtils.setCurrentMillisSystem();
    }

    private void openToday() {
        Intent open = new Intent().putExtra(ViewLogActivity.Companion.getViewDateKey(),
                session.getHosAlgorithm().getLogDate(DateTime.now()));
        day = Robolectric.buildActivity(ViewLogActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        events = day.findViewById(android.R.id.list);
    }

    private AlertDialog longTap(EventType type, String tag) {
        for (int i = 0; i < events.getCount(); i++) {
            // Rows end with the event label, and a replaced row ends with its status label
            // instead, so only current rows match here.
            if (events.getItemAtPosition(i).toString().endsWith(type.getLabel())) {
                events.getOnItemLongClickListener().onItemLongClick(events, null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) day.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return (AlertDialog) dialog.getDialog();
    }

    private IDriverHos last(EventType type) {
        // Keeps the last match in the HOS list, so the latest event of that type wins; with no
        // match it returns null, and callers that read its note then fail.
        IDriverHos found = null;
        for (IDriverHos h : session.getHosAlgorithm().getHosList()) {
            if (h.getEventType() == type) {
                found = h;
            }
        }
        return found;
    }

    /** Waits until the HOS calculation, on its own thread, shows the event's note. */
    private String noteOnceIn(EventType type, String note) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds. The note is returned even if it
        // never arrived, which leaves the failure to the caller's assertion.
        for (int i = 0; i < 500 && !note.equals(last(type).getNote()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return last(type).getNote();
    }

    @Test
    public void anEventsNoteIsEditedWhenLongEnough() throws InterruptedException {
        session = LoggedInDriver.login("driver@example.com", 5L).session;
        // Recorded with an empty note an hour before noon, so the event is on today's log before
        // the activity opens.
        new DutyStatusEvent(session, new VbusData(), false, EventType.OnDuty, "", 0, 0, "", "", 0,
                OdometerSource.Manual, DateTime.now().minusHours(1)).record();
        openToday();

        AlertDialog note = longTap(EventType.OnDuty, "EditNoteDialog");
        ((EditText) note.findViewById(R.id.noteET)).setText(" ok ");
        // The short note padded with spaces is refused: an error dialog shows and the stored note
        // stays empty.
        note.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(day.getFragmentManager().findFragmentByTag("ErrorDialog"));
        assertEquals("", last(EventType.OnDuty).getNote());

        note = longTap(EventType.OnDuty, "EditNoteDialog");
        ((EditText) note.findViewById(R.id.noteET)).setText("Waiting for load");
        note.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The accepted note shows in the HOS list only after the background calculation, so it is
        // polled for.
        assertEquals("Waiting for load", noteOnceIn(EventType.OnDuty, "Waiting for load"));
    }

    /** The driving row of the user's stored log with the given status. */
    private static IDriverHistory driving(long userId, RecordStatus status) {
        // Returns the first match in DAO order and fails the test when the user has no driving row
        // with that status.
        for (IDriverHistory row : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(userId)) {
            if (row.getEventType() == EventType.Driving && row.getRecordStatus() == status) {
                return row;
            }
        }
        throw new AssertionError("no " + status + " driving of user " + userId);
    }

    /** Types the note in the reassign dialog, picks the co-driver (0: none) and taps OK and Yes. */
    private void reassign(String note, int coDriver) {
        AlertDialog reassign = longTap(EventType.Driving, "ReassignDrivingTimeDialog");
        ((EditText) reassign.findViewById(R.id.noteET)).setText(note);
        ((Spinner) reassign.findViewById(R.id.co_drivers)).setSelection(coDriver);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a driver's tap, not a rapid repeat
        reassign.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Every ConfirmDialog fragment present is confirmed, which answers the Yes step that
        // follows OK.
        for (Fragment f : day.getFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) {
                ((AlertDialog) ((ConfirmDialog) f).getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drivingTimeIsReassignedToTheCoDriverWithTheTypedNote() throws InterruptedException {
        // Both drivers log in with driver1 last, and the test uses driver1's session; driver2's
        // handle is kept for its sync and backend.
        LoggedInDriver driver2 = LoggedInDriver.login("driver2@example.com", 6L);
        session = LoggedInDriver.login("driver1@example.com", 5L).session;
        // the automatic driving the vehicle-bus processing records, driver2 the co-driver
        new DrivingEvent(session, new VbusData(), DateTime.now().minusHours(1)).recordEvent();
        openToday();

        AlertDialog opened = longTap(EventType.Driving, "ReassignDrivingTimeDialog");
        assertEquals("Automatic Transition", ((EditText) opened.findViewById(R.id.noteET)).getText().toString());
        Spinner coDrivers = opened.findViewById(R.id.co_drivers);
        // Two spinner rows: the none entry at 0 and the one co-driver at 1.
        assertEquals(2, coDrivers.getCount());
        assertEquals("driver2@example.com", coDrivers.getItemAtPosition(1));
        opened.dismiss();

        // A note-only save changes the note and nothing else.
        reassign("Left the yard", 0);
        assertEquals("Left the yard", noteOnceIn(EventType.Driving, "Left the yard"));
        // After the note-only save, driver1 still holds an Active driving row with origin Auto and
        // driver2 in its notes.
        IDriverHistory kept = driving(5L, RecordStatus.Active);
        assertEquals("Left the yard", kept.getNote());
        assertEquals("driver1@example.com", kept.getUsername());
        assertEquals(Collections.singletonList("driver2@example.com"), kept.getNotes());
        assertEquals(RecordOrigin.Auto, kept.getRecordOrigin());

        // The day lists the replaced row with its status, as the daily log does, and opens nothing on it.
        openToday();
        // Row text is the time as HH:mm, two spaces and the label. A replaced row adds a slash and
        // the InactiveChanged label.
        String at = kept.getEventTime().toString("HH:mm") + "  " + EventType.Driving.getLabel();
        int replaced = -1, current = -1;
        for (int i = 0; i < events.getCount(); i++) {
            if (events.getItemAtPosition(i).equals(at + "/" + RecordStatus.InactiveChanged.getLabel())) replaced = i;
            if (events.getItemAtPosition(i).equals(at)) current = i;
        }
        // Both rows must be listed: the note save kept the old row as InactiveChanged and added
        // the current one.
        assertTrue(replaced >= 0 && current >= 0);
        // Neither a plain nor a long tap on the replaced row may open any of the three dialogs.
        events.performItemClick(null, replaced, replaced);
        events.getOnItemLongClickListener().onItemLongClick(events, null, replaced, replaced);
        ShadowLooper.idleMainLooper();
        for (String tag : new String[] {"HistoryChangeDialog", "ReassignDrivingTimeDialog", "EditNoteDialog"}) {
            assertNull(tag, day.getFragmentManager().findFragmentByTag(tag));
        }

        // The driving goes to driver2 as driver1's change request, no longer in force for driver1.
        reassign("Co-driver was at the wheel", 1);
        // Reassigning puts the row under user 6 as InactiveChangeRequested, with origin Driver and
        // driver1 in its notes.
        IDriverHistory offered = driving(6L, RecordStatus.InactiveChangeRequested);
        assertEquals("driver2@example.com", offered.getUsername());
        assertEquals(Collections.singletonList("driver1@example.com"), offered.getNotes());
        assertEquals("Co-driver was at the wheel", offered.getNote());
        assertEquals(RecordOrigin.Driver, offered.getRecordOrigin());
        // No driving row of driver1 may still be Active.
        for (IDriverHistory row : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(5L)) {
            assertTrue(row.getEventType() != EventType.Driving || row.getRecordStatus() != RecordStatus.Active);
        }

        // driver2's history sync sends it so.
        driver2.sync(SyncObjectType.DRIVER_HISTORY);
        JsonObject sent = null;
        // If several sent objects have the requested status, the last one is checked.
        for (JsonObject o : driver2.backend.objects("api/driver-history")) {
            if ("InactiveChangeRequested".equals(o.get("recordStatus").getAsString())) {
                sent = o;
            }
        }
        assertNotNull(sent);
        assertEquals(6L, sent.get("userId").getAsLong());
        assertEquals("driver2@example.com", sent.get("username").getAsString());
        // The co-driver names go out as one string, here holding driver1 alone.
        assertEquals("driver1@example.com", sent.get("coDriverUsernames").getAsString());
        assertEquals("Co-driver was at the wheel", sent.get("note").getAsString());
    }
}
