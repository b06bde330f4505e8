/*
 * Tracks GPS no-fix periods as GpsNoFix rows and records a MalPos event when they add up past the
 * daily limit. recordIfNeeded runs shouldRecord before matches, so matches, which writes rows,
 * runs only while no MalPos row is open. Each run creates or extends the GpsNoFix row keyed by the
 * last valid location time. It then sums no-fix time over a trailing 24-hour window that starts no
 * earlier than the end of the latest MalPos row.
 */
package com.solnonia.vtlib.compliance_tests;

import com.solnonia.model.impl.EventType;
import com.solnonia.format.TimeUtils;
import com.solnonia.vtlib.events.malfunction.MalfunctionEvent;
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
 * Records a position malfunction once the time without a GPS fix within
 * the last 24 hours is longer than the daily limit.
 */
public final class PositionMalfunctionTest extends ComplianceTest {

    private final double threshold;
    private final Duration gpsTimeoutDailyLimit;
    private final double elapsedLimit;
    /**
     * Begin time of the current no-fix row, and the key used to find that row again on later runs.
     */
    private final DateTime timestampAtLastValidLocation;

    public PositionMalfunctionTest(IUserSession userSession,
                                   double threshold,
                                   Duration gpsTimeoutDailyLimit,
                                   double elapsedLimit,
                                   DateTime timestampAtLastValidLocation,
                                   MalfunctionTable eldMalfunctionDbHelper,
                                   AppPreferences devicePrefs) {
        super(userSession, EventType.MalPos, eldMalfunctionDbHelper, devicePrefs);
        this.threshold = threshold;
        this.gpsTimeoutDailyLimit = gpsTimeoutDailyLimit;
        this.elapsedLimit = elapsedLimit;
        this.timestampAtLastValidLocation = timestampAtLastValidLocation;
    }

    @Override
    public boolean recordIfNeeded() {
        VbusData vbusData = getVbusData();
        // The short-circuit order matters: matches writes GpsNoFix rows and may record an event,
        // so it must not run when shouldRecord is false.
        return shouldRecord() && matches(vbusData);
    }

    @Override
    protected boolean shouldRecord() {

        if (super.shouldRecord()) {
            MalfunctionTable malfunctionDbHelper = getMalfunctionDbHelper();
            Long savedTimestamp = getSavedTimestamp();
            if (savedTimestamp == null) {
                Intrinsics.throwNpe();
            }
            return !malfunctionDbHelper.hasOpenByType(savedTimestamp, EventType.MalPos);
        }
        return false;
    }

    @Override
    protected boolean matches(VbusData vbusData) {

        // When elapsedLimit does not exceed threshold nothing is written; equal values also stop
        // here.
        if (elapsedLimit <= threshold) {
            return false;
        }

        MalfunctionTable malfunctionDbHelper = getMalfunctionDbHelper();
        Long savedTimestamp = getSavedTimestamp();
        if (savedTimestamp == null) {
            Intrinsics.throwNpe();
        }
        // The first run for a given last-valid time inserts a row ending now; later runs with the
        // same time move its end to now, so one lapse stays one growing row.
        EldMalfunction malfunction = malfunctionDbHelper.findByTypeAndTime(savedTimestamp, EventType.GpsNoFix, timestampAtLastValidLocation);
        if (malfunction == null) {
            createMalfunction();
        }
        else {
            updateMalfunction(malfunction);
        }

        if (totalNoFixDuration().isLongerThan(gpsTimeoutDailyLimit)) {
            new MalfunctionEvent(getUserSession(), vbusData, EventType.MalPos, DateTime.now()).recordEvent();
        }

        // Returns true once a no-fix row was written, whether or not the daily limit was passed.
        return true;
    }

    private void createMalfunction() {
        EldMalfunction malfunction = new EldMalfunction.Builder()
                .setVehicleAssetId(getSavedTimestamp())
                .setBeginTimestamp(timestampAtLastValidLocation)
                .setEventType(EventType.GpsNoFix)
                .setEndTimestamp(DateTime.now())
                .setUserServerId(getUserPreferenceUtil().getUserServerId())
                .build();
        getMalfunctionDbHelper().insert2(malfunction);
    }

    private void updateMalfunction(EldMalfunction malfunction) {
        EldMalfunction.Builder malBuilder = new EldMalfunction.Builder(malfunction);
        malBuilder.setEndTimestamp(DateTime.now());
        getMalfunctionDbHelper().update2(malBuilder.build());
    }

    private Duration totalNoFixDuration() {

        DateTime now = DateTime.now();
        // The window start moves to the end of the latest MalPos row when that is later, which
        // keeps lapses already counted toward that malfunction out of the new total.
        DateTime beginTimestamp = now.minus(Duration.standardHours(24));

        EldMalfunction malfunction = getMalfunctionDbHelper().findLatestByType(getSavedTimestamp(), EventType.MalPos);
        if ((malfunction != null ? malfunction.getEndTimestamp() : null) != null) {
            beginTimestamp = TimeUtils.instance.laterOf(beginTimestamp, malfunction.getEndTimestamp());
        }

        // The range's end is exclusive: a millisecond on, so a lapse just written up to now counts.
        List<EldMalfunction> malfunctions = getMalfunctionDbHelper()
                .listByTypeAndRange(EventType.GpsNoFix,
                        beginTimestamp,
                        now.plusMillis(1),
                        getSavedTimestamp());

        Duration duration = new Duration(0);

        // Each row is clipped at the window start, and an open row runs to now; for example, with
        // the window starting at 10:00, a row from 09:30 to 10:20 adds 20 minutes.
        for (EldMalfunction mal : malfunctions) {

            DateTime start = TimeUtils.instance.laterOf(beginTimestamp, mal.getBeginTimestamp());
            DateTime end = mal.getEndTimestamp() == null ? now : mal.getEndTimestamp();

            duration = duration.plus(new Duration(start, end));
        }

        return duration;
    }
}
