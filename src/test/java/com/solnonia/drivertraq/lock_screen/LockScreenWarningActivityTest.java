/*
 * Tests the lock screen shown while driving and the violation alert raised from moving vehicle
 * samples. Each test logs in a driver locally and records a driving event. One test checks the
 * countdown, the off-road confirmation and closing on the finish broadcast. Another checks the
 * brightness timer after a touch. The last fixes Joda's clock at chosen instants, posts
 * vehicle-bus samples on the EventBus, counts the alert activities started, and restores the
 * system clock in a finally block.
 */
package com.solnonia.drivertraq.lock_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.event.auto.DrivingEvent;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.service_violation.DriverViolationActivityDialog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The lock screen raised over the app's screens while the vehicle moves: the time to the next
 * violation, the off-road switch and its closing on the app's finish broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class LockScreenWarningActivityTest {

    @Test
    public void theLockScreenCountsDownAndSwitchesOffRoad() {
        // Logs in user id 5 locally and returns its session. The history lookup below uses the
        // same id.
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        new DrivingEvent(session, new VbusData(), DateTime.now().minusHours(2)).record();
        // Started as VtActivity.showLockScreenIfNeeded starts it for the driving session while the
        // vehicle moves.
        Intent started = new Intent(RuntimeEnvironment.getApplication(), LockScreenWarningActivity.class);
        Activity lock = Robolectric.buildActivity(LockScreenWarningActivity.class, started).setup().get();

        // Two hours driven: the 8-hour driving limit before a break is next, about six hours away.
        String left = ((TextView) lock.findViewById(R.id.warningTimeLeft)).getText().toString();
        // Two hours driven against an 8-hour limit leaves 06:00. Accepting a 05:5 or 06:0 prefix
        // lets a few minutes of drift either way still pass.
        assertTrue(left, left.startsWith("05:5") || left.startsWith("06:0"));
        assertFalse(((TextView) lock.findViewById(R.id.warningTitle)).getText().toString().isEmpty());

        // Going off road is confirmed, recorded and kept in the driver's settings.
        CheckBox offRoad = lock.findViewById(R.id.cbOffRoad);
        offRoad.performClick();
        ShadowLooper.idleMainLooper();
        // The first click is held back: the box stays unchecked until the confirmation's positive
        // button is pressed.
        assertFalse(offRoad.isChecked());
        DialogFragment confirm = (DialogFragment) lock.getFragmentManager().findFragmentByTag("OffOnRoadConfirmation");
        ((AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(offRoad.isChecked());
        assertTrue(session.getPreferenceUtil().isOffRoad());
        // The toll-road box is disabled once off road is on.
        assertFalse(lock.findViewById(R.id.cbTollRoad).isEnabled());
        boolean recorded = false;
        // Scans user 5's history for a Remark row with the note "Off Road".
        for (IDriverHistory row : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(5L)) {
            recorded |= row.getEventType() == EventType.Remark && "Off Road".equals(row.getNote());
        }
        assertTrue(recorded);

        // The app closes the lock screen once the vehicle has stopped.
        LocalBroadcastManager.getInstance(lock).sendBroadcast(new Intent(LockScreenWarningActivity.Companion.getFinishAction()));
        ShadowLooper.idleMainLooper();
        // The finish broadcast is sent on the local broadcast manager.
        assertTrue(lock.isFinishing());
    }

    @Test
    public void aTouchKeepsTheScreenBrightFor15SecondsMore() {
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        new DrivingEvent(session, new VbusData(), DateTime.now().minusHours(2)).record();
        Activity lock = Robolectric.buildActivity(LockScreenWarningActivity.class).setup().get();

        // Ten seconds in, a touch restarts the timer. Ten seconds after the touch the window is
        // still at -1, the default brightness. After 6 s more, 16 s since the touch and past 15,
        // it is dimmed to 0.1.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        lock.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(-1f, lock.getWindow().getAttributes().screenBrightness, 0f);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(0.1f, lock.getWindow().getAttributes().screenBrightness, 0f);
    }

    /** Two moving samples reach the app's screen; the violation alerts they raised. */
    private static int alertsOnMovingSamples(long atMillis) {
        // Fixes Joda's clock at the given instant, so the app judges the drive as of that time.
        DateTimeUtils.setCurrentMillisFixed(atMillis);
        VbusData moving = new VbusData();
        moving.setSpeedKph(60.0);
        // Two identical samples at 60 km/h, both posted before the looper is idled.
        EventBus.getDefault().post(new VbusDataEvent(moving));
        EventBus.getDefault().post(new VbusDataEvent(moving));
        ShadowLooper.idleMainLooper();
        int alerts = 0;
        // Drains every activity intent started on the application so far, so each call counts only
        // alerts started since the previous call.
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (DriverViolationActivityDialog.class.getName().equals(i.getComponent().getClassName())) alerts++;
        }
        return alerts;
    }

    @Test
    public void whileDrivingAViolationIsAlertedOnceWhenItOccurs() throws Exception {
        // Yesterday at 05:00. The drive starts here, so 8 hours and one minute later is 13:01 on
        // that same day.
        long start = DateTime.now().withTimeAtStartOfDay().minusDays(1).plusHours(5).getMillis();
        DateTimeUtils.setCurrentMillisFixed(start);
        try {
            IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
            AtomicInteger recalculated = new AtomicInteger();
            // Counts recalculations so the loop below can wait for the first one.
            session.getHosAlgUpdateManager().addChangeListener(alg -> recalculated.incrementAndGet());
            new DrivingEvent(session, new VbusData(), DateTime.now()).record();
            // Waits up to about 3 seconds (300 passes of 10 ms) for the hours-of-service
            // recalculation to report at least once.
            for (int i = 0; i < 300 && recalculated.get() == 0; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            // Posted sticky, so the activity built next receives the connected status and the
            // vehicle data when it registers on the EventBus.
            EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.CONNECTED));
            EventBus.getDefault().postSticky(new VbusDataEvent(new VbusData()));
            Robolectric.buildActivity(DriverLogsCardActivity.class).setup();

            // Two hours driven: the break violation is six hours away and not alerted yet.
            assertEquals(0, alertsOnMovingSamples(start + 2 * 3600_000L));
            // Past the 8-hour limit it is alerted on the next display, and only once.
            assertEquals(1, alertsOnMovingSamples(start + 8 * 3600_000L + 60_000L));
            // A minute later the violation still holds. The earlier alert was already drained, so
            // zero here means no second alert.
            assertEquals(0, alertsOnMovingSamples(start + 8 * 3600_000L + 120_000L));
        } finally {
            // Leaves Joda on the system clock even when an assertion above fails.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
