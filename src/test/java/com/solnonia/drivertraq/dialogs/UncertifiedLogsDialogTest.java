/*
 * Checks the uncertified-logs reminder, and uncertifying a day from the logs list. Before each
 * test a driver is signed in as user 5 and today is fixed at midnight. drive records two hours of
 * driving from 08:00 on a past day and waits for the HOS calculation to list the off-duty record.
 * certify marks a daily certified and saves it with a start time and a drive time. Two tests send
 * the reminder's intent action to ExportedActivity and inspect its dialog fragment, while the
 * third opens the logs cards and confirms uncertifying yesterday. shownText collects dialog titles
 * and messages, so tests can find an error or success message.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.hos_integration.main.ExportedActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.eld.event.DutyStatusEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The uncertified-logs reminder (as a partner app asks for it), and uncertifying a certified day
 * from its card in the logs list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class UncertifiedLogsDialogTest {

    private IUserSession session;
    /**
     * Midnight of the current day, set before each test; drive and day count back from it.
     */
    private DateTime today;

    private void drive(int daysAgo) {
        // 08:00 on the chosen day; driving ends with off-duty at 10:00.
        DateTime morning = today.minusDays(daysAgo).plusHours(8);
        new DutyStatusEvent(session, new VbusData(), false, EventType.Driving, "", 0, 0, "", "", 0, OdometerSource.Manual, morning).record();
        new DutyStatusEvent(session, new VbusData(), false, EventType.OffDuty, "", 0, 0, "", "", 0, OdometerSource.Manual, morning.plusHours(2)).record();
        // the HOS calculation takes the new records in on its own thread
        for (int i = 0; i < 100 && !calculated(morning.plusHours(2)); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private boolean calculated(DateTime eventTime) {
        for (com.solnonia.model.IDriverHos h : session.getHosAlgorithm().getHosList()) {
            // isEqual compares instants, so a record stored in another time zone still matches.
            if (eventTime.isEqual(h.getEventTime())) return true;
        }
        return false;
    }

    private IDriverDaily day(int daysAgo) {
        // Noon of today is mapped to its log date by the HOS algorithm, then stepped back daysAgo
        // days.
        return session.getHosAlgorithm().getDailyForDate(session.getHosAlgorithm().getLogDate(today.plusHours(12)).minusDays(daysAgo));
    }

    private void certify(int daysAgo) {
        IDriverDaily daily = day(daysAgo);
        // As the certification stores it: the flag, the certify time and the day's totals.
        daily.setCertified(true);
        // Stored as the certify time, one minute in the past.
        daily.setStartDateTime(DateTime.now().minusMinutes(1));
        daily.setDriveTime(Duration.standardHours(2));
        VtApplication.Companion.getAppComponent().getDriverDailyUtil().saveDaily(session, daily);
    }

    /** The titles and messages of the dialogs on screen. */
    private static String shownText(Activity activity) {
        StringBuilder text = new StringBuilder();
        // Only dialog fragments whose dialog has been created are read; other fragments are
        // skipped.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                // Both the message and the appcompat title are read, and views a dialog lacks are
                // skipped.
                for (int id : new int[] {android.R.id.message, android.support.v7.appcompat.R.id.alertTitle}) {
                    TextView shown = ((DialogFragment) f).getDialog().findViewById(id);
                    if (shown != null) text.append(shown.getText()).append('\n');
                }
            }
        }
        return text.toString();
    }

    @Before
    public void signIn() {
        session = LoggedInDriver.login("driver@example.com", 5L);
        today = DateTime.now().withTimeAtStartOfDay();
    }

    /** A partner app's request for the reminder, resolved through the manifest as Android does. */
    private Activity askForTheReminder() {
        Intent intent = new Intent("com.solnonia.intent.action.HOS_UNCERTIFIED_LOGS_DIALOG");
        // The package manager resolves the action through the manifest; the assert below checks
        // that it lands on ExportedActivity.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(ExportedActivity.class, intent).setup().get();
        assertEquals(ExportedActivity.class.getName(), name);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void theReminderListsPastDaysDrivenAndNotCertified() {
        // Days 3, 2 and 1 are driven and day 2 is certified, so the reminder should list day 3
        // then day 1, oldest first.
        drive(3);
        drive(2);
        drive(1);
        certify(2);

        Activity host = askForTheReminder();
        DialogFragment reminder = (DialogFragment) host.getFragmentManager().findFragmentByTag("HosUncertifiedLogsDialog");
        assertNotNull(reminder);
        ListView rows = reminder.getDialog().findViewById(android.R.id.list);
        assertEquals(2, rows.getCount());
        assertEquals(day(3).getLocalDate(), ((IDriverDaily) rows.getItemAtPosition(0)).getLocalDate());
        assertEquals(day(1).getLocalDate(), ((IDriverDaily) rows.getItemAtPosition(1)).getLocalDate());

        // A day is certified oldest first: yesterday waits for the older day, which may be certified.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.btCertify).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(host.getFragmentManager().findFragmentByTag("CertifyLogDialog"));
        assertTrue(shownText(host).contains(host.getString(R.string.error_connot_certify_log_message)));
        // Row 0 is the oldest uncertified day, so certifying it opens the certify dialog.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btCertify).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(host.getFragmentManager().findFragmentByTag("CertifyLogDialog"));

        // Each day certified leaves the list; the reminder closes with the last one.
        certify(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows.getAdapter().getCount());
        certify(3);
        ShadowLooper.idleMainLooper();
        // Passes whether the dialog was destroyed or only hidden.
        assertTrue(reminder.getDialog() == null || !reminder.getDialog().isShowing());
    }

    @Test
    public void noReminderWhenEveryDayDrivenIsCertified() {
        // With the only driven day certified, the activity shows nothing and finishes with result
        // code 110.
        drive(1);
        certify(1);

        Activity host = askForTheReminder();
        assertNull(host.getFragmentManager().findFragmentByTag("HosUncertifiedLogsDialog"));
        assertTrue(host.isFinishing());
        assertEquals(110, Shadows.shadowOf(host).getResultCode());
    }

    @Test
    public void aCertifiedDayIsOfferedToBeUncertifiedWhichClearsItsTotals() throws InterruptedException {
        drive(1);
        certify(1);
        Activity logs = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView cards = logs.findViewById(R.id.recyclerView);
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 40000);
        // Child 1 is yesterday's card, the certified one; child 0 is today.
        cards.getChildAt(1).findViewById(R.id.certifyBT).performClick();
        ShadowLooper.idleMainLooper();

        DialogFragment confirm = (DialogFragment) logs.getFragmentManager().findFragmentByTag("ConfirmUncertifyDialog");
        assertNotNull(confirm);
        ((AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        IDriverDaily yesterday = day(1);
        // Uncertifying clears the day's stored totals, so the drive time set by certify reads back
        // null.
        assertFalse(yesterday.isOffDuty());
        assertNull(yesterday.getDriveTime());
        // A success message must appear among the dialogs on the logs screen.
        assertTrue(shownText(logs).contains(logs.getString(R.string.uncertify_log_success_message)));
    }
}
