/*
 * Records duty-status events for a logged-in driver, then opens a day's log, either by tapping the
 * grid on its card in the logs list or directly from an intent, and checks the event list, the
 * drawn grid and the dialogs. record() waits until the HOS algorithm lists a record at the event's
 * time, because that calculation runs on another thread. draws() lays the grid out at a fixed size
 * and captures its drawLine calls on a recording Canvas. The second test covers the Back guard:
 * once an event type is picked, Back does not finish the activity until the event has been added
 * and listed.
 */
package com.solnonia.drivertraq.viewlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.eld.event.DutyStatusEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** One day's log opened from its card in the logs list: its grid, its events, and the unsaved-change guard. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class ViewLogActivityTest {

    /**
     * Records the event, then polls up to 100 times, 20 ms apart (about two seconds), draining the
     * main looper each time.
     */
    static void record(IUserSession session, EventType type, DateTime at) throws InterruptedException {
        new DutyStatusEvent(session, new VbusData(), false, type, "", 0, 0, "", "", 0, OdometerSource.Manual, at).record();
        // the HOS calculation takes the new record in on its own thread
        boolean in = false;
        // If the record never shows up, the loop ends after the last try without failing, and the
        // caller's later assertions fail instead.
        for (int i = 0; i < 100 && !in; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            // isEqual compares instants, so a record counts whatever zone its time carries.
            for (com.solnonia.model.IDriverHos h : session.getHosAlgorithm().getHosList()) in |= at.isEqual(h.getEventTime());
        }
    }

    /**
     * Whether the day's grid draws a status line along the given row (0 off duty .. 3 on duty) over
     * the given hours of its day: laid out 24 px an hour, 10 px a row, after the 28 px of labels.
     */
    public static boolean draws(com.solnonia.drivertraq.grid.GridView grid, int row, int fromHour, int toHour) {
        // Collects the endpoints of every line the grid draws; other drawing calls go to the plain
        // Canvas.
        java.util.List<float[]> lines = new java.util.ArrayList<>();
        // The width is 28 + 24 × 24 = 604 px and the height 40 px: four rows of 10 px.
        grid.layout(0, 0, 28 + 24 * 24, 40);
        grid.draw(new android.graphics.Canvas() {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, android.graphics.Paint paint) {
                lines.add(new float[] {x1, y1, x2, y2});
            }
        });
        for (float[] l : lines) {
            // A match is a horizontal line at the row's centre, y = row × 10 + 5, running exactly
            // from the start hour's x to the end hour's x; for row 3 from 8 to 9 that is y 35, x
            // 220 to 244. Equality is exact, so a line drawn in pieces would not match.
            if (l[1] == row * 10 + 5 && l[3] == l[1] && l[0] == 28 + 24 * fromHour && l[2] == 28 + 24 * toHour) return true;
        }
        return false;
    }

    @Test
    public void yesterdaysGridOpensItsDayWithItsEvents() throws InterruptedException {
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        // Yesterday at 08:00 in the default zone: on duty from then, and driving from an hour
        // later.
        DateTime morning = DateTime.now().withTimeAtStartOfDay().minusDays(1).plusHours(8);
        record(session, EventType.OnDuty, morning);
        record(session, EventType.Driving, morning.plusHours(1));

        Activity logs = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView cards = logs.findViewById(R.id.recyclerView);
        // Measured and laid out tall enough for the RecyclerView to create its child cards before
        // one is tapped.
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 40000);
        // The card at index 1 is taken as yesterday's; the date check on the started intent
        // confirms it.
        cards.getChildAt(1).findViewById(R.id.gridView).performClick();
        Intent open = Shadows.shadowOf(logs).getNextStartedActivity();
        assertEquals(ViewLogActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries the log date of the first event, as computed by the HOS algorithm.
        assertEquals(session.getHosAlgorithm().getLogDate(morning), open.getSerializableExtra(ViewLogActivity.Companion.getViewDateKey()));

        Activity day = Robolectric.buildActivity(ViewLogActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ListView events = day.findViewById(android.R.id.list);
        assertEquals(2, events.getCount());
        // Each list item is the event time as HH:mm, two spaces, then the event type's label.
        assertEquals(morning.plusHours(1).toString("HH:mm") + "  " + EventType.Driving.getLabel(), events.getItemAtPosition(1));
        // The grid draws the same day: on duty 08:00 to 09:00, then driving to its end.
        com.solnonia.drivertraq.grid.GridView grid = day.findViewById(R.id.gridView);
        // Row 3 from 08:00 to 09:00 is on duty; row 2 from 09:00 to the day's end (x 244 to 604)
        // is driving.
        assertTrue(draws(grid, 3, 8, 9));
        assertTrue(draws(grid, 2, 9, 24));

        // A tap edits that event; a long tap on driving offers it to a co-driver.
        events.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertNotNull(day.getFragmentManager().findFragmentByTag("HistoryChangeDialog"));
        ((DialogFragment) day.getFragmentManager().findFragmentByTag("HistoryChangeDialog")).dismiss();
        // The long-click listener is called directly for position 1, the driving event.
        events.getOnItemLongClickListener().onItemLongClick(events, null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertNotNull(day.getFragmentManager().findFragmentByTag("ReassignDrivingTimeDialog"));
    }

    /**
     * True when any list item's text ends with the type's label, which is the form each item
     * takes.
     */
    private static boolean lists(ListView events, EventType type) {
        for (int i = 0; i < events.getCount(); i++) {
            if (events.getItemAtPosition(i).toString().endsWith(type.getLabel())) return true;
        }
        return false;
    }

    @Test
    public void aPickedEventTypeKeepsTheDayOpenUntilTheEventIsAddedAndListed() throws InterruptedException {
        LoggedInDriver.login("driver@example.com", 5L);
        // Opens today's log straight from an intent carrying today's date, without the card list.
        Intent open = new Intent().putExtra(ViewLogActivity.Companion.getViewDateKey(), org.joda.time.LocalDate.now());
        Activity day = Robolectric.buildActivity(ViewLogActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        Spinner types = day.findViewById(R.id.eventTypeSpinner);
        // The on-duty entry is found by its label, so the spinner's order does not matter.
        int onDuty = -1;
        for (int i = 0; i < types.getCount(); i++) {
            if (EventType.OnDuty.getLabel().equals(types.getItemAtPosition(i))) onDuty = i;
        }
        types.setSelection(onDuty);
        // Drained so that the selection listener runs before Back is pressed.
        ShadowLooper.idleMainLooper();

        // With a type picked and no event added yet, Back leaves the activity open.
        day.onBackPressed();
        assertFalse(day.isFinishing());

        // Adding the event hands the picked type to the new event and ends the guard; the day
        // lists the event once it is recorded.
        day.findViewById(R.id.addEventBtn).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment add = (DialogFragment) day.getFragmentManager().findFragmentByTag("HistoryChangeDialog");
        // The add dialog receives the picked type under its "eventType" argument.
        assertEquals(EventType.OnDuty, add.getArguments().getSerializable("eventType"));
        ((EditText) add.getDialog().findViewById(R.id.noteET)).setText("Fuel stop");
        ((AlertDialog) add.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ListView events = day.findViewById(android.R.id.list);
        // Polls up to 200 times, 20 ms apart (about four seconds), until the recorded on-duty
        // event is listed.
        for (int i = 0; i < 200 && !lists(events, EventType.OnDuty); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(lists(events, EventType.OnDuty));
        // Once the event is listed, Back finishes the activity.
        day.onBackPressed();
        assertTrue(day.isFinishing());
    }
}
