/*
 * Records a MalTime malfunction when the two timestamps given at construction are further apart
 * than the limit, whichever of them comes first; the check is skipped while a MalTime row is open
 * for the saved timestamp.
 */
package com.solnonia.vtlib.compliance_tests;

import com.solnonia.model.impl.EventType;
import com.solnonia.format.TimeUtils;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Records a timing malfunction when the gap between the two timestamps is
 * longer than the time limit.
 */
public class TimeMalfunctionTest extends ComplianceTest {

    private final DateTime startTime;
    private final DateTime endTime;
    private final Duration timeLimit;

    public TimeMalfunctionTest(IUserSession session,
                               MalfunctionTable eldMalfunctionDbHelper,
                               AppPreferences devicePrefs,
                               DateTime startTime,
                               DateTime endTime,
                               Duration timeLimit) {
        super(session, EventType.MalTime, eldMalfunctionDbHelper, devicePrefs);
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeLimit = timeLimit;

    }

    @Override
    protected boolean shouldRecord() {
        return (super.shouldRecord()
                && !getMalfunctionDbHelper().hasOpenByType(getSavedTimestamp(), EventType.MalTime));
    }

    @Override
    protected boolean matches(VbusData vbusData) {
        // earlierOf and laterOf keep the gap non-negative: start 12:00 and end 11:50 give 10
        // minutes, which matches a 5-minute limit, while a gap equal to the limit does not;
        // vbusData is not read.
        return (new Duration(TimeUtils.instance.earlierOf(endTime, startTime),
                TimeUtils.instance.laterOf(endTime, startTime))).isLongerThan(timeLimit);
    }
}
