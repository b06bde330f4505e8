/*
 * Polls every five minutes to decide whether to record a MalPower malfunction from time spent not
 * charging while driving. start() schedules the first poll, each poll reschedules itself, and
 * stop() removes the pending poll. A poll calls recordIfNeeded. shouldRecord requires the tablet
 * to be unplugged, the engine running and no MalPower row open. matches sums the overlap between
 * TabletNotCharging rows and automatic Driving history over a trailing day, starting no earlier
 * than the end of the latest MalPower row, and passes when that sum is over 30 minutes.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.format.TimeUtils;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Records a power malfunction when, over the last 24 hours, the tablet was not
 * charging for more than 30 minutes during automatically recorded driving,
 * while the tablet is not plugged in.
 */
public final class PowerMalfunctionTest extends ComplianceTest implements DataTransferMonitor {

    private final Handler workerHandler;
    private final DriverHistoryTable driverHistoryDbHelper;
    /**
     * A self-rescheduling poll; it is posted to workerHandler, so it runs on that handler's
     * thread.
     */
    private final Runnable pollingTask;

    public PowerMalfunctionTest(IUserSession userSession,
                                Handler workerHandler,
                                MalfunctionTable eldMalfunctionDbHelper,
                                DriverHistoryTable driverHistoryDbHelper,
                                AppPreferences devicePrefs) {
        super(userSession, EventType.MalPower, eldMalfunctionDbHelper, devicePrefs);
        this.workerHandler = workerHandler;
        this.driverHistoryDbHelper = driverHistoryDbHelper;
        this.pollingTask = new Runnable() {
            @Override public void run() {
                try {
                    recordIfNeeded();
                } finally {
                    // Rescheduling in finally keeps polling alive when recordIfNeeded throws;
                    // removing pending copies first leaves one scheduled poll even if start() also
                    // posted one.
                    workerHandler.removeCallbacks((Runnable) this);
                    workerHandler.postDelayed((Runnable) this, Companion.getPollInterval().getMillis());
                }
            }
        };
    }
    @Override
    public void start() {
        // The first poll runs one poll interval after start, not at once.
        this.workerHandler.postDelayed(this.pollingTask, Companion.getPollInterval().getMillis());
    }

    @Override
    public void stop() {
        this.workerHandler.removeCallbacks(this.pollingTask);
    }

    @Override
    protected boolean shouldRecord() {
        // The plugged-in state is read fresh from the sticky battery intent on every check.
        if (super.shouldRecord() && !Companion.isPluggedIn(getContext())) {
            if (this.isEngineRunning()) {
                MalfunctionTable malfunctionDbHelper = getMalfunctionDbHelper();
                Long savedTimestamp = getSavedTimestamp();
                if (savedTimestamp == null) {
                    Intrinsics.throwNpe();
                }
                return !malfunctionDbHelper.hasOpenByType(savedTimestamp, EventType.MalPower);
            }
        }
        return false;
    }

    @Override
    protected boolean matches(VbusData vbusData) {
        // The comparison is strict, so exactly 30 minutes of overlap does not match.
        return totalUnpluggedDuration().isLongerThan(Companion.getRetryInterval());
    }

    private Duration totalUnpluggedDuration() {
        DateTime now = DateTime.now();
        DateTime beginTimestamp = now.minusDays(1);

        // Time before the end of the latest MalPower row is left out, so it is not counted toward
        // a second malfunction.
        EldMalfunction malfunction = getMalfunctionDbHelper().findLatestByType(getSavedTimestamp(), EventType.MalPower);
        if ((malfunction != null ? malfunction.getEndTimestamp() : null) != null) {
            beginTimestamp = TimeUtils.instance.laterOf(beginTimestamp, malfunction.getEndTimestamp());
        }

        List<IDriverHistory> driverHistoryList = this.driverHistoryDbHelper.findForAssetInRange(getSavedTimestamp(), beginTimestamp, now);
        List<EldMalfunction> notChargingList = getMalfunctionDbHelper()
                .listByTypeAndRange(EventType.TabletNotCharging,
                        beginTimestamp,
                        now,
                        getSavedTimestamp());

        Duration duration = new Duration(0);
        for (EldMalfunction mal : notChargingList) {
            DateTime start = TimeUtils.instance.laterOf(mal.getBeginTimestamp(), beginTimestamp);
            DateTime end = mal.getEndTimestamp() == null ? now : mal.getEndTimestamp();

            // A Joda Interval rejects an end before its start, so each row's begin must not follow
            // its end; the same holds for the history entries below.
            Interval interval = new Interval(start, end);

            int size = driverHistoryList.size();
            for (int i = 0; i < size; i++) {
                IDriverHistory h = driverHistoryList.get(i);
                // only automatically recorded driving counts
                if (!Intrinsics.areEqual(h.getRecordOrigin(), RecordOrigin.Auto)
                        || !Intrinsics.areEqual(h.getEventType(), EventType.Driving)) {
                    continue;
                }

                // Driving still in progress, with no automatic end time, runs up to now.
                DateTime eventTime = h.getAutoEventEndTimestamp() == null ? now : h.getAutoEventEndTimestamp();
                // The history interval runs from the entry's update time to its automatic end; for
                // example, not charging from 10:00 to 11:00 and automatic driving from 10:20 to
                // 10:50 add 30 minutes, and overlapping history entries each add their own
                // overlap.
                Interval eHist = new Interval(h.getUpdatedAt(), eventTime);
                Interval overlap = interval.overlap(eHist);
                // overlap returns null when the intervals do not meet, which adds nothing.
                if (overlap != null) {
                    duration = duration.plus(overlap.toDuration());
                }
            }
        }

        return duration;
    }

    public static final Companion Companion = new Companion();
    private static final Duration pollInterval;
    private static final Duration retryInterval;

    public static final class Companion {
        private Companion() {
        }

        private Duration getPollInterval() {
            return PowerMalfunctionTest.pollInterval;
        }

        private Duration getRetryInterval() {
            return PowerMalfunctionTest.retryInterval;
        }

        private boolean isPluggedIn(Context context) {
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            if (batteryStatus == null) {
                Intrinsics.throwNpe();
            }
            int status = batteryStatus.getIntExtra("plugged", -1);
            // Only AC, USB or wireless counts as plugged in; any other value, including -1 for a
            // missing extra, counts as unplugged.
            return status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB
                    || status == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
    }

    static {
        // pollInterval spaces the polls; retryInterval is the overlap total that matches must
        // exceed.
        pollInterval = Duration.standardMinutes(5);
        retryInterval = Duration.standardMinutes(30);
    }
}
