package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import com.solnonia.drivertraq.LoggedInDriver;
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
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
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

    private void openToday() {
        Intent open = new Intent().putExtra(ViewLogActivity.Companion.getViewDateKey(),
                session.getHosAlgorithm().getLogDate(DateTime.now()));
        day = Robolectric.buildActivity(ViewLogActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        events = day.findViewById(android.R.id.list);
    }

    private AlertDialog longTap(EventType type, String tag) {
        for (int i = 0; i < events.getCount(); i++) {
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
        for (int i = 0; i < 500 && !note.equals(last(type).getNote()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return last(type).getNote();
    }

    @Test
    public void anEventsNoteIsEditedWhenLongEnough() throws InterruptedException {
        session = LoggedInDriver.login("driver@example.com", 5L);
        new DutyStatusEvent(session, new VbusData(), false, EventType.OnDuty, "", 0, 0, "", "", 0,
                OdometerSource.Manual, DateTime.now().minusHours(1)).record();
        openToday();

        AlertDialog note = longTap(EventType.OnDuty, "EditNoteDialog");
        ((EditText) note.findViewById(R.id.noteET)).setText(" ok ");
        note.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(day.getFragmentManager().findFragmentByTag("ErrorDialog"));
        assertEquals("", last(EventType.OnDuty).getNote());

        note = longTap(EventType.OnDuty, "EditNoteDialog");
        ((EditText) note.findViewById(R.id.noteET)).setText("Waiting for load");
        note.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("Waiting for load", noteOnceIn(EventType.OnDuty, "Waiting for load"));
    }

    @Test
    public void drivingTimeIsOfferedToTheCoDriver() {
        LoggedInDriver.login("codriver@example.com", 6L);
        session = LoggedInDriver.login("driver@example.com", 5L);
        new DutyStatusEvent(session, new VbusData(), false, EventType.Driving, "", 0, 0, "", "", 0,
                OdometerSource.Manual, DateTime.now().minusHours(1)).record();
        openToday();

        AlertDialog reassign = longTap(EventType.Driving, "ReassignDrivingTimeDialog");
        Spinner coDrivers = reassign.findViewById(R.id.co_drivers);
        assertTrue(coDrivers.isEnabled());
        assertEquals(2, coDrivers.getCount());
        coDrivers.setSelection(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a driver's tap, not a rapid repeat
        reassign.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (Fragment f : day.getFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) {
                ((AlertDialog) ((ConfirmDialog) f).getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
        }
        ShadowLooper.idleMainLooper();

        // The driving goes to the co-driver as the driver's change request, no longer in force
        // for the driver.
        IDriverHistory offered = null;
        for (IDriverHistory row : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(6L)) {
            if (row.getEventType() == EventType.Driving) {
                offered = row;
            }
        }
        assertNotNull(offered);
        assertEquals(RecordStatus.InactiveChangeRequested, offered.getRecordStatus());
        assertEquals(RecordOrigin.Driver, offered.getRecordOrigin());
        for (IDriverHistory row : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(5L)) {
            assertTrue(row.getEventType() != EventType.Driving || row.getRecordStatus() != RecordStatus.Active);
        }
    }
}
