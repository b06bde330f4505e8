/*
 * Opens DateTimePickerFragment at a start instant given in epoch millis, sets its date and time
 * pickers directly, and presses the positive view. It then checks that the listener received
 * exactly one DateTime and that the dialog closed.
 */
package com.solnonia.vtlib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solnonia.vtlib.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The date-and-time picker the log edits use: the chosen day and time come back as one instant,
 * with the picker's 0-based month turned back into the calendar month.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimePickerFragmentTest {

    private final List<DateTime> chosen = new ArrayList<>();

    private Dialog show(DateTime start) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DateTimePickerFragment picker = DateTimePickerFragment.newInstance(start.getMillis());
        picker.setListener((dialog, dateTime) -> chosen.add(dateTime));
        picker.show(activity.getFragmentManager(), "picker");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return picker.getDialog();
    }

    private static void set(Dialog dialog) {
        dialog.findViewById(R.id.positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenDayAndTimeComeBackAsOneInstant() {
        Dialog dialog = show(new DateTime(2026, 3, 2, 10, 15, 30));

        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2026, 11, 24);
        TimePicker time = dialog.findViewById(R.id.timePicker);
        time.setHour(22);
        time.setMinute(5);
        set(dialog);

        // The start had 30 seconds, but the expected instant has none, so the result takes only
        // the hour and minute from the time picker.
        assertEquals(List.of(new DateTime(2026, 12, 24, 22, 5)), chosen);
        assertFalse(dialog.isShowing());
    }
}
