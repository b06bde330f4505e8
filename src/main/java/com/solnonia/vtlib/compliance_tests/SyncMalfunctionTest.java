/*
 * Polls every five minutes to decide whether to record a MalSync malfunction from SyncEngine lapse
 * rows. The poll reschedules itself in a finally block; start() posts the first run after five
 * minutes and stop() removes the pending one. shouldRecord does not call the base check. It needs
 * ELD regulation mode, a saved timestamp, a running engine, a previously started vbus and no open
 * MalSync row. matches then needs lapses summed over a trailing day to exceed 30 minutes.
 */
package com.solnonia.vtlib.compliance_tests;

import android.os.Handler;

import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.format.TimeUtils;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Records a synchronization malfunction once engine sync lapses within the
 * last 24 hours add up to more than 30 minutes.
 */
public final class SyncMalfunctionTest extends ComplianceTest  implements DataTransferMonitor {

    private final Handler workerHandler;
    private final Runnable pollingTask;

    public SyncMalfunctionTest(IUserSession userSession,
                               Handler workerHandler,
                               MalfunctionTable eldMalfunctionDbHelper,
                               AppPreferences devicePrefs) {
        super(userSession, EventType.MalSync, eldMalfunctionDbHelper, devicePrefs);
        this.workerHandler = workerHandler;
        this.pollingTask = new Runnable() {
            @Override public void run() {
                try {
                    recordIfNeeded();
                } finally {
                    workerHandler.removeCallbacks((Runnable) this);
                    // Rescheduling in finally keeps polling alive after an exception, and the
                    // removeCallbacks before it keeps only one run pending.
                    workerHandler.postDelayed((Runnable) this, Companion.getFiveMinutes().getMillis());
                }
            }
        };
    }

    @Override
    public void start() {
        this.workerHandler.postDelayed(this.pollingTask, Companion.getFiveMinutes().getMillis());
    }

    @Override
    public void stop() {
        this.workerHandler.removeCallbacks(this.pollingTask);
    }

    @Override
    protected boolean shouldRecord() {
        if (Intrinsics.areEqual(getRegulationMode(), RegulationMode.ELD) && getSavedTimestamp() != null && isEngineRunning() && getDevicePrefs().isVbusPreviouslyStarted()) {
            MalfunctionTable malfunctionDbHelper = getMalfunctionDbHelper();
            Long savedTimestamp = getSavedTimestamp();
            if (savedTimestamp == null) {
                Intrinsics.throwNpe();
            }
            return !malfunctionDbHelper.hasOpenByType(savedTimestamp, EventType.MalSync);
        }
        return false;
    }

    @Override
    protected boolean matches(VbusData vbusData) {
        // The comparison is strict, so exactly 30 minutes of lapses does not match.
        return totalSyncLapseDuration().isLongerThan(Companion.getThirtyMinutes());
    }

    private Duration totalSyncLapseDuration() {
        DateTime now = DateTime.now();
        DateTime beginTimestamp = now.minus(Duration.standardDays(1));

        // Lapses before the end of the latest MalSync row are left out, so they are not counted
        // toward a second malfunction.
        EldMalfunction malfunction = getMalfunctionDbHelper().findLatestByType(getSavedTimestamp(), EventType.MalSync);
        if ((malfunction != null ? malfunction.getEndTimestamp() : null) != null) {
            beginTimestamp = TimeUtils.instance.laterOf(beginTimestamp, malfunction.getEndTimestamp());
        }

        List<EldMalfunction> malfunctions = getMalfunctionDbHelper()
                .listByTypeAndRange(EventType.SyncEngine,
                        beginTimestamp,
                        now,
                        getSavedTimestamp());

        Duration duration = new Duration(0);

        // Each lapse is clipped at the window start, and an open one runs to now; for example,
        // lapses of 20 and 15 minutes total 35 and match.
        for (EldMalfunction mal : malfunctions) {

            DateTime start = TimeUtils.instance.laterOf(beginTimestamp, mal.getBeginTimestamp());
            DateTime end = mal.getEndTimestamp() == null ? now : mal.getEndTimestamp();

            duration = duration.plus(new Duration(start, end));
        }

        return duration;
    }

    public final static Companion Companion = new Companion();
    private final static Duration fiveMinutes;
    private final static Duration thirtyMinutes;

    public static final class Companion {
        private Companion() {
        }

        private Duration getFiveMinutes() {
            return SyncMalfunctionTest.fiveMinutes;
        }

        private Duration getThirtyMinutes() {
            return SyncMalfunctionTest.thirtyMinutes;
        }
    }

    static {
        fiveMinutes = Duration.standardMinutes(5);
        thirtyMinutes = Duration.standardMinutes(30);
    }
}
