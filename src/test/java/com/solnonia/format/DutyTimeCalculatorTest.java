/*
 * Builds one log day of records with Records.hos and checks the status totals that
 * DutyTimeCalculator derives over a window, usually the whole day. day() fixes every record except
 * the driving one, which each test supplies at about 06:00, so a test varies only that record's
 * seconds, flags or interval. The last constructor argument turns on exempt counting, where
 * driving counts as on duty and sleeper as off duty. The plain day totals 5 h driving (06:00 to
 * 11:00), 90 min on duty (11:00 to 12:30), 450 min sleeper (12:30 to 20:00) and 10 h off duty
 * (00:00 to 06:00 plus 20:00 to 24:00).
 */
package com.solnonia.format;

import static org.junit.Assert.assertEquals;

import com.solnonia.model.IDriverHos;
import com.solnonia.model.Records;
import com.solnonia.model.impl.EventType;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.junit.Test;

/** Duty-time totals of a log day. */
public class DutyTimeCalculatorTest {

    /**
     * A fixed midnight in UTC, so hour offsets give exact totals whatever the default zone.
     */
    private static final DateTime DAY = new DateTime(2026, 3, 2, 0, 0, DateTimeZone.UTC);

    private static DateTime at(int hour, int minute) {
        return DAY.plusHours(hour).plusMinutes(minute);
    }

    private static List<IDriverHos> day(IDriverHos drivingRecord) {
        // Records in time order: off duty, the supplied driving record, a remark at 08:00, on duty
        // at 11:00, sleeper at 12:30 and off duty at 20:00.
        return Arrays.asList(
                Records.hos(EventType.OffDuty, at(0, 0)),
                drivingRecord,
                Records.hos(EventType.Remark, at(8, 0)),
                Records.hos(EventType.OnDuty, at(11, 0)),
                Records.hos(EventType.Sleeper, at(12, 30)),
                Records.hos(EventType.OffDuty, at(20, 0)));
    }

    @Test
    public void splitsTheDayIntoStatusTotals() {
        DutyTimeCalculator calc = new DutyTimeCalculator(day(Records.hos(EventType.Driving, at(6, 0, 42))),
                DAY, DAY.plusDays(1), false);
        // Driving 06:00-11:00 (the remark at 08:00 keeps driving; seconds are cut to the minute).
        assertEquals(Duration.standardHours(5), calc.getDriveTime());
        assertEquals(Duration.standardMinutes(90), calc.getOnDutyTime());
        assertEquals(Duration.standardMinutes(450), calc.getSleepTime());
        assertEquals(Duration.standardHours(10), calc.getOffDutyTime());
        // The four totals add up to the 24-hour window: 300 + 90 + 450 + 600 minutes.
        assertEquals(Duration.standardDays(1), calc.getTotalTime());
    }

    @Test
    public void exemptDriverCountsDrivingAsOnDutyAndSleeperAsOffDuty() {
        DutyTimeCalculator calc = new DutyTimeCalculator(day(Records.hos(EventType.Driving, at(6, 0))),
                DAY, DAY.plusDays(1), true);
        assertEquals(Duration.ZERO, calc.getDriveTime());
        // Exempt counting folds the 300 minutes of driving into on duty (300 + 90 = 390) and the
        // 450 minutes of sleeper into off duty (600 + 450 = 1050).
        assertEquals(Duration.standardMinutes(390), calc.getOnDutyTime());
        assertEquals(Duration.ZERO, calc.getSleepTime());
        assertEquals(Duration.standardMinutes(1050), calc.getOffDutyTime());
    }

    @Test
    public void agriculturalIntervalIsLeftOutOfTheDrivingTotal() {
        // The record flags an exempt interval 07:00-09:00 inside its 06:00-11:00 span.
        IDriverHos driving = Records.hos(EventType.Driving, at(6, 0), "isBreakTaken", true,
                "getInterval", new Interval(at(7, 0), at(9, 0)));
        DutyTimeCalculator calc = new DutyTimeCalculator(day(driving), DAY, DAY.plusDays(1), false);
        // The 2 hours of the flagged interval come off the 5-hour driving span, leaving 3 hours.
        assertEquals(Duration.standardHours(3), calc.getDriveTime());
    }

    @Test
    public void aBeginWithSecondsBeforeAnEventOfTheSameMinuteIsCounted() {
        // The window begins at 06:00:30, after the driving record's time cut to 06:00, so only the
        // 30 seconds before the window's start are lost from the 5 hours.
        DutyTimeCalculator calc = new DutyTimeCalculator(day(Records.hos(EventType.Driving, at(6, 0, 42))),
                at(6, 0, 30), DAY.plusDays(1), false);
        assertEquals(Duration.standardHours(5).minus(Duration.standardSeconds(30)), calc.getDriveTime());
    }

    @Test
    public void exemptDriverWhoseDayStartsDrivingHasNoDrivingTime() {
        // subList(1, 6) drops the opening off-duty record, so the first record is the 06:00
        // driving one.
        DutyTimeCalculator calc = new DutyTimeCalculator(day(Records.hos(EventType.Driving, at(6, 0))).subList(1, 6),
                DAY, DAY.plusDays(1), true);
        assertEquals(Duration.ZERO, calc.getDriveTime());
        // 750 minutes matches 00:00 to 12:30: the six hours before 06:00, the 300 minutes of
        // driving and the 90 minutes on duty.
        assertEquals(Duration.standardMinutes(750), calc.getOnDutyTime());
    }

    /**
     * Used for the driving record at 06:00:42 and for the window start at 06:00:30.
     */
    private static DateTime at(int hour, int minute, int second) {
        return at(hour, minute).plusSeconds(second);
    }
}
