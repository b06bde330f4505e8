package com.solnonia.hos.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.vtlib.eld.event.DutyStatusEvent;
import com.solnonia.vtlib.event.EventRecorder;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.event.auto.DrivingEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.services.service_violation.DriverViolationActivityDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * HOS recalculation on each recorded change and the violation alerts of the background service's
 * violation worker, with Joda's clock (the one the HOS rules read) moved by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class HosAlgUpdateManagerTest {
    private static final long HOUR = 3600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    // Yesterday 05:00, so a day of driving stays within one calendar day.
    private final long start = DateTime.now().withTimeAtStartOfDay().minusDays(1).plusHours(5).getMillis();
    private LoggedInDriver driver;
    private IUserSession session;

    @Before
    public void logIn() throws Exception {
        DateTimeUtils.setCurrentMillisFixed(start);
        driver = new LoggedInDriver("PERM_IS_DRIVER");
        session = driver.session;
        // The alert's sound as the media framework would play it.
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.hos_warning_sound);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() throws Exception {
        // The update manager's queued checks end under this test's clock: left running, they would
        // save dailies and calcs of these hours into the next test's store.
        if (session != null) {
            executor().shutdown();
            executor().awaitTermination(10, TimeUnit.SECONDS);
        }
        DateTimeUtils.setCurrentMillisSystem();
        if (driver != null) driver.backend.stop();
    }

    private void at(long millis) {
        DateTimeUtils.setCurrentMillisFixed(millis);
    }

    /** Records the change and waits until the update manager's recalculation holds it. */
    private void record(EventType expectedLast, EventRecorder event) throws Exception {
        UUID recorded = event.recordEvent().getUuid();
        boolean held = false;
        for (int i = 0; i < 1000 && !held; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            for (IDriverHos h : session.getHosAlgorithm().getHosList()) held |= recorded.equals(h.getUuid());
        }
        // the recalculation that lists it ends on the update manager's thread
        executor().submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals(expectedLast, session.getHosAlgorithm().getLastHos().getEventType());
    }

    private DutyStatusEvent status(EventType type, DateTime at) {
        at(at.getMillis());
        return new DutyStatusEvent(session, new VbusData(), false, type, "", 0, 0, "", "", 0, OdometerSource.Manual, at);
    }

    /** The update manager's own thread (its checks run in turn). */
    private ExecutorService executor() throws ReflectiveOperationException {
        return LoggedInDriver.hosThread(session);
    }

    /**
     * Lets the violation worker run once more (a minute later), waits until the service's worker
     * and then the update manager's thread have done what they were given, and returns the alert
     * opened, if any.
     */
    private Intent nextMinute(ServiceController<VtService> service, long jodaMillis) throws Exception {
        at(jodaMillis);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        shadowOf(service.get().workerThread.getLooper()).idle();
        executor().submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    private ServiceController<VtService> startBackgroundService() {
        UserPreferenceUtil prefs = (UserPreferenceUtil) session.getPreferenceUtil();
        prefs.getPrefsDataStore().putBoolean(app.getString(R.string.preference_show_driverlogs_key), true);
        prefs.clearCache();
        return Robolectric.buildService(VtService.class).create();
    }

    @Test
    public void aDutyChangeIsRecalculatedAndDrivingPastTheLimitRaisesTheViolationAlert() throws Exception {
        at(start + 60_000);
        record(EventType.Driving, new DrivingEvent(session,
                EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData(), DateTime.now()));

        ServiceController<VtService> service = startBackgroundService();
        assertNull(nextMinute(service, start + 2 * 60_000));

        Intent alert = nextMinute(service, start + 12 * HOUR);

        assertNotNull(alert);
        assertEquals(DriverViolationActivityDialog.class.getName(), alert.getComponent().getClassName());
        IDriverViolation first = new TreeSet<>(session.getHosAlgorithm().getLastHos().getCalc().getViolations()).first();
        assertEquals(first.getTitle(), alert.getStringExtra(DriverViolationActivityDialog.getRuleTitleKey()));
        // The notification follows the alert screen on the update manager's thread.
        boolean notified = false;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            notified |= first.getTitle().equals(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(notified);
        service.destroy();
    }

    @Test
    public void aCanadianDriversViolationIsNotifiedToo() throws Exception {
        session.getPreferenceUtil().setCountry(com.solnonia.model.impl.Country.Canada);
        at(start + 60_000);
        record(EventType.Driving, new DrivingEvent(session,
                EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData(), DateTime.now()));
        ServiceController<VtService> service = startBackgroundService();
        assertNull(nextMinute(service, start + 2 * 60_000));

        // 14 hours driven: past the 13 daily driving hours of the Canadian rules.
        String title = nextMinute(service, start + 14 * HOUR).getStringExtra(DriverViolationActivityDialog.getRuleTitleKey());
        boolean notified = false;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            notified |= title.equals(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(title, notified);
        service.destroy();
    }

    @Test
    public void aDutyStatusAfterAThirtyFourHourRestartIsTakenInAndRestartsTheCycle() throws Exception {
        // Ten hours on duty, then 35 hours off: the next shift starts a new cycle.
        DateTime first = new DateTime(start).minusDays(2);
        record(EventType.OnDuty, status(EventType.OnDuty, first));
        record(EventType.OffDuty, status(EventType.OffDuty, first.plusHours(10)));
        DateTime back = first.plusHours(45);
        record(EventType.OnDuty, status(EventType.OnDuty, back));

        DateTime now = back.plusHours(1);
        at(now.getMillis());
        IHosAlgorithm hos = session.getHosAlgorithm();
        assertEquals(Duration.standardHours(1), hos.getDriveSpan(now, hos.getDailyAt(now)).used);
    }

    private String alertTitle(ServiceController<VtService> service, long minutesDriven) throws Exception {
        Intent alert = nextMinute(service, start + (1 + minutesDriven) * 60_000);
        return alert == null ? null : alert.getStringExtra(DriverViolationActivityDialog.getRuleTitleKey());
    }

    @Test
    public void eachWarningAndViolationIsAlertedOnceWhenItFirstAppears() throws Exception {
        at(start + 60_000);
        record(EventType.Driving, new DrivingEvent(session,
                EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData(), DateTime.now()));
        ServiceController<VtService> service = startBackgroundService();
        String breakRule = "Driving Hours Before 30 Minute Break";
        String dutySpan = "Duty Span Hours In Shift";

        assertNull(alertTitle(service, 1));
        List<Intent> partnerWarnings = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                partnerWarnings.add(intent);
            }
        }, new IntentFilter("com.solnonia.intent.action.HOS_DRIVER_WARNING_UPDATE"));
        assertEquals(breakRule, alertTitle(service, 6 * 60 + 29));            // 1:31 left before the 8-hour break limit
        // a listening partner app is told when the break limit will be reached
        assertEquals(start + 60_000 + 8 * HOUR, DateTime.parse(partnerWarnings.get(0).getStringArrayListExtra("HOS_EXTRA_DW_TIMESTAMP").get(0)).getMillis());
        assertNull(alertTitle(service, 6 * 60 + 30));                          // the same warning is not shown again
        assertEquals(breakRule, alertTitle(service, 8 * 60 + 1));             // the break violation
        assertNull(alertTitle(service, 8 * 60 + 2));                           // a known violation is not shown again
        assertEquals("Driving Hours In Shift", alertTitle(service, 11 * 60 + 1)); // the 11-hour driving violation
        assertEquals(dutySpan, alertTitle(service, 12 * 60 + 30));            // no new violation: the span warning
        assertEquals(dutySpan, alertTitle(service, 14 * 60 + 1));             // the 14-hour duty span violation
        service.destroy();
    }
}
