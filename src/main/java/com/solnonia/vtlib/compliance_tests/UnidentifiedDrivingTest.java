/*
 * Watches automatically recorded driving while the user session is unsynced, and decides when the
 * unidentified-driving diagnostic is due or can be cleared. start posts a CheckTask on the worker
 * handler. That task calls recordIfNeeded every minute and reposts itself even if the call throws,
 * while stop removes the pending post. matches reports a new diagnostic and, as a side effect,
 * closes an open one once recent driving has died down. Both cases measure time with
 * calculateDrivingDuration, which overlaps rows from driverHistoryDbHelper with a trailing window.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.Context;
import android.os.Handler;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.malfunction.MalfunctionClearEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public final class UnidentifiedDrivingTest extends ComplianceTest implements DataTransferMonitor {

    private static final Duration ONE_MINUTE = Duration.standardMinutes(1);

    private final Handler handler;
    private final DriverHistoryTable driverHistoryDbHelper;
    private final SyncRequestManager syncHelper;
    /**
     * Driving in the last 24 hours must be strictly longer than this (30 minutes, set in the
     * constructor) before matches reports a new diagnostic.
     */
    private final Duration restThreshold;
    /**
     * A single task instance is reused, so removeCallbacks in stop and in CheckTask can find and
     * cancel the pending post.
     */
    private final Runnable checkRunnable = new CheckTask();

    public UnidentifiedDrivingTest(
            IUserSession userSession, Handler workerHandler,
            DriverHistoryTable driverHistoryDbHelper, MalfunctionTable eldMalfunctionDbHelper,
            AppPreferences devicePrefs, SyncRequestManager syncHelper
    ) {
        super(userSession, EventType.DiagUnidentified, eldMalfunctionDbHelper, devicePrefs);
        this.handler = workerHandler;
        this.driverHistoryDbHelper = driverHistoryDbHelper;
        this.syncHelper = syncHelper;
        restThreshold = Duration.standardMinutes(30);
    }

    @Override
    public void start() {
        // The first check runs one minute after the monitor starts.
        handler.postDelayed(checkRunnable, Companion.getInterval().getMillis());
    }

    @Override
    public void stop() {
        // Cancels only a run still waiting in the queue; a run that is executing at that moment on
        // the handler thread still reposts itself in its finally block.
        handler.removeCallbacks(checkRunnable);
    }

    @Override
    public boolean matches(VbusData vbusData) {
        boolean result = false;
        Long timestamp = this.getSavedTimestamp();
        boolean hadOpenUnidentifiedRecord = this.getMalfunctionDbHelper().hasOpenByType(timestamp, EventType.DiagUnidentified);
        boolean isSynced = this.getUserSession().isSynced();
        Duration driven = this.calculateDrivingDuration(timestamp, Duration.standardHours(24));
        // isLongerThan is strict: exactly 30 minutes of driving does not count, while 30 minutes
        // and one millisecond does.
        boolean exceededRestThreshold = driven.isLongerThan(restThreshold);

        DateTime now;
        // A new diagnostic is due only when none is open, the session is unsynced and the 24-hour
        // total passed the threshold; every other combination falls through to the clearing check
        // and returns false.
        if ((!hadOpenUnidentifiedRecord) && !isSynced && exceededRestThreshold) {
            result = true;
        } else {
            EldMalfunction openUnidentifiedRecord = this.getMalfunctionDbHelper().findLatestByType(timestamp, EventType.DiagUnidentified);
            // A null end timestamp marks the latest record as still open; closed or absent records
            // are left alone.
            if (openUnidentifiedRecord != null && openUnidentifiedRecord.getEndTimestamp() == null) {
                Duration recentDriven = this.calculateDrivingDuration(timestamp, Duration.standardDays(8));
                // Clearing looks back eight days with a 15-minute limit. For example, 10 minutes
                // of auto driving spread over the last week is not longer than 15, so the open
                // record is closed and a malfunction sync is requested.
                boolean recentlyDroveWithoutLogs = recentDriven.isLongerThan(Duration.standardMinutes(15));
                if (!recentlyDroveWithoutLogs) {
                    now = DateTime.now();
                    new MalfunctionClearEvent(this.getUserSession(), vbusData, openUnidentifiedRecord, now).recordEvent();
                    this.syncHelper.requestEldMalfunctionSync(RequestType.INCREMENTAL_SYNC, this.getUserSession());
                }
            }
        }
        return result;
    }

    /** Sums the automatically recorded driving time that falls inside the last {@code frame}. */
    private Duration calculateDrivingDuration(long asset, Duration frame) {
        Context context = this.getContext();
        SessionManager sm = VtApplication.companion.getSessionManager(context);
        // The query returns both driving and on-duty rows; only automatic Driving rows pass the
        // filter below.
        List list = this.driverHistoryDbHelper.findDrivingOrOnDuty(asset, sm);
        DateTime now = DateTime.now();
        DateTime start = now.minus(frame);
        Interval frameInterval = new Interval(start, now);
        Duration sum = new Duration(0L);
        int i = 0;
        for (int size = list.size(); i < size; ++i) {
            IDriverHistory h = (IDriverHistory)list.get(i);
            if (EventType.Driving.equals(h.getEventType()) && RecordOrigin.Auto.equals(h.getRecordOrigin())) {
                DateTime end = h.getAutoEventEndTimestamp();
                if (end == null) {
                    end = DateTime.now();
                }
                // Joda's Interval throws if getUpdatedAt() is after the end time. A record with no
                // automatic end time is still open and is counted up to now.
                Interval history = new Interval(h.getUpdatedAt(), end);
                // overlap returns null when the intervals do not meet, such as a drive that ended
                // before the window began. Otherwise only the part inside the window is added:
                // with a window starting 20 minutes ago, a drive from 40 to 10 minutes ago adds 10
                // minutes.
                Interval overlap = frameInterval.overlap(history);
                if (overlap != null) {
                    sum = sum.plus(overlap.toDuration());
                }
            }
        }
        return sum;
    }

    /** Runs the test and schedules the next run a minute later, even if the test failed. */
    private final class CheckTask implements Runnable {
        @Override
        public void run() {
            try {
                recordIfNeeded();
            } finally {
                // Removing before reposting leaves a single pending run, so repeated
                // start calls merge into one one-minute chain after the first run.
                handler.removeCallbacks(this);
                handler.postDelayed(this, Companion.getInterval().getMillis());
            }
        }
    }

    public static final UnidentifiedDrivingTest.Companion Companion = new UnidentifiedDrivingTest.Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Single source of the one-minute period, used for the first delay in start and for every
         * repost in CheckTask.
         */
        private final Duration getInterval() {
            return ONE_MINUTE;
        }
    }

}
