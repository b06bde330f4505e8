/*
 * Checks UsaHosRules' clocks and violations on small hand-built histories, built as for
 * CanadaHosCalc: an epoch off-duty record first, natural order, normalization, then recalculation
 * from the epoch. Every daily is on the 70-hour/8-day cycle with property cargo. Tests address
 * records by index in the sorted list, with the epoch record at index 0, and read clocks at chosen
 * times.
 */
package com.solnonia.cycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnonia.hos.calc.HosAlgorithmProvider;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.Records;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.model.IDriverDailyCache;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.DriverHos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.junit.Test;

/**
 * US hours of service over a driver's records, as HosAlgorithmProvider builds the algorithm: the
 * records after the epoch off-duty record, in their natural order, normalized, then recalculated.
 */
public class UsaHosRulesTest {

    private static final DateTime DAY = new DateTime(2026, 3, 2, 0, 0);

    /** Every log day on the 70-hour/8-day cycle, property carrier, day starting at midnight. */
    private static final class Dailies implements IDriverDailyCache {
        private final Map<LocalDate, IDriverDaily> dailies = new HashMap<>();

        @Override
        public IDriverDaily getDailyForDate(LocalDate date) {
            // A date's daily is made on first lookup and cached, so the algorithm and the tests
            // share one object per date.
            IDriverDaily daily = dailies.get(date);
            if (daily == null) {
                DriverDaily d = new DriverDaily();
                d.setLogDate(date);
                d.setUsaCycle(Cycle.US70hr8days);
                d.setCargo(Cargo.PROPERTY);
                dailies.put(date, daily = d);
            }
            return daily;
        }

        @Override
        public Collection<IDriverDaily> getDailies() { return dailies.values(); }

        @Override
        public void putDailies(List<? extends IDriverDaily> list) { }

        @Override
        public Collection<IDriverDaily> getPendingDailies() { return Collections.emptyList(); }

        @Override
        public void setPendingDailies(List<? extends IDriverDaily> list) { }
    }

    private static IDriverHos record(EventType type, DateTime at) {
        return new DriverHos(new DriverHistory.Builder().withEventType(type).withEventTime(at)
                .withRecordStatus(RecordStatus.Active).withRecordOrigin(RecordOrigin.Driver)
                .withUuid(UUID.randomUUID()).build());
    }

    @SuppressWarnings("unchecked")
    private static UsaHosRules calculate(IDriverHos... records) {
        List<IDriverHos> list = new ArrayList<>();
        // The epoch off-duty record takes index 0 and starts every history off duty.
        list.add(record(EventType.OffDuty, new DateTime(0)));
        Collections.addAll(list, records);
        Collections.sort((List) list);
        HosAlgorithmProvider.normalizer.normalizeHistory(list);
        UsaHosRules algorithm = new UsaHosRules(
                Records.of(IUserPreferenceUtil.class, new HashMap<>()), new Dailies(), list);
        // Recalculating from the epoch fills every record's calc and violations.
        algorithm.recalculate(new DateTime(0));
        return algorithm;
    }

    private static DateTime at(int hour, int minute) {
        return DAY.withTime(hour, minute, 0, 0);
    }

    /**
     * Returns the first violation of the rule on the record, or null when there is none.
     */
    private static IDriverViolation violation(IDriverHos h, DrivingRuleType type) {
        for (IDriverViolation v : h.getCalc().getViolations()) {
            if (v.getDrivingRuleType() == type) return v;
        }
        return null;
    }

    @Test
    public void driveAndShiftWindowClocksDuringTheDay() {
        UsaHosRules usa = calculate(record(EventType.OnDuty, at(6, 0)), record(EventType.Driving, at(7, 0)));
        DateTime noon = at(12, 0);
        IDriverDaily daily = usa.getDailyAt(noon);

        // At noon, after on duty at 06:00 and driving from 07:00, getOnDutySpan has used 5 driving
        // hours of 11 (6 left). getCycleSpan has used 6 hours since 06:00 of 14 (8 left), and
        // getDriveSpan 6 on-duty hours of the 70-hour cycle (64 left).
        assertEquals(Duration.standardHours(11), usa.getOnDutySpan(noon, daily).limit);
        assertEquals(Duration.standardHours(6), usa.getOnDutySpan(noon, daily).left);
        assertEquals(Duration.standardHours(14), usa.getCycleSpan(noon, daily).limit);
        assertEquals(Duration.standardHours(8), usa.getCycleSpan(noon, daily).left);
        assertEquals(Duration.standardHours(70), usa.getDriveSpan(noon, daily).limit);
        assertEquals(Duration.standardHours(64), usa.getDriveSpan(noon, daily).left);
    }

    @Test
    public void twelveHoursOfDrivingBreaksTheElevenHourAndBreakRules() {
        UsaHosRules usa = calculate(record(EventType.OnDuty, at(6, 0)), record(EventType.Driving, at(7, 0)),
                record(EventType.OffDuty, at(19, 30)));
        // Index 2 is the driving from 07:00 to 19:30, and 11 hours of it end at 18:00. The break
        // violation falls at 14:00, eight hours after going on duty and seven into driving. The
        // 14-hour window from 06:00 closes at 20:00, after the driving stopped.
        IDriverHos driving = usa.getHosList().get(2);

        assertEquals(at(18, 0), violation(driving, DrivingRuleType.SHIFT_DRIVE_HOURS).getOccurredAt());
        assertEquals(at(14, 0), violation(driving, DrivingRuleType.BREAK_DRIVE_HOURS).getOccurredAt());
        assertEquals(null, violation(driving, DrivingRuleType.SHIFT_ELAPSED_HOURS));
    }

    @Test
    public void drivingPastTheFourteenHourWindowIsAViolation() {
        UsaHosRules usa = calculate(record(EventType.OnDuty, at(6, 0)), record(EventType.OffDuty, at(14, 0)),
                record(EventType.Driving, at(14, 30)), record(EventType.OffDuty, at(21, 0)));
        // Index 3 is the driving from 14:30 to 21:00, and the window begun at 06:00 closes at
        // 20:00. Its 6.5 hours of driving stay under 11, and the on-duty record at index 1 breaks
        // nothing.
        IDriverHos driving = usa.getHosList().get(3);

        assertEquals(at(20, 0), violation(driving, DrivingRuleType.SHIFT_ELAPSED_HOURS).getOccurredAt());
        assertEquals(null, violation(driving, DrivingRuleType.SHIFT_DRIVE_HOURS));
        assertTrue(usa.getHosList().get(1).getCalc().getViolations().isEmpty());
    }

    @Test
    public void aBreakAfterPersonalConveyanceCountsFromTheConveyanceNotFromTheDrivingBefore() {
        // Built by hand because record sets no note; this off-duty record carries the Break Time
        // note.
        IDriverHos breakTime = new DriverHos(new DriverHistory.Builder().withEventType(EventType.OffDuty)
                .withEventTime(at(8, 31)).withNote("Break Time").withRecordStatus(RecordStatus.Active)
                .withRecordOrigin(RecordOrigin.Driver).withUuid(UUID.randomUUID()).build());
        // At 09:00, 59 minutes used means the span starts at 08:01. Starting from the Break Time
        // record at 08:31 would give 29, and from the conveyance at 08:00 would give 60.
        UsaHosRules usa = calculate(record(EventType.Driving, at(6, 0)), record(EventType.PersonalUse, at(8, 0)),
                record(EventType.OffDuty, at(8, 1)), record(EventType.ClearPU, at(8, 30)), breakTime);

        // The break began with the conveyance at 08:01.
        assertEquals(Duration.standardMinutes(59), usa.getOffDutySpan(at(9, 0)).used);
    }

    @Test
    public void seventyHoursUseUpTheCycleAndThirtyFourHoursOffRestartIt() {
        List<IDriverHos> days = new ArrayList<>();
        // Ten hours on duty a day for seven days make the 70 hours; d = 7 has no records, and the
        // next on duty is 06:00 on d = 8.
        for (int d = 0; d < 7; d++) {
            days.add(record(EventType.OnDuty, DAY.plusDays(d).withHourOfDay(6)));
            days.add(record(EventType.OffDuty, DAY.plusDays(d).withHourOfDay(16)));
        }
        days.add(record(EventType.OnDuty, DAY.plusDays(8).withHourOfDay(6)));
        UsaHosRules usa = calculate(days.toArray(new IDriverHos[0]));

        DateTime eighthMorning = DAY.plusDays(7).withHourOfDay(6);
        // At 06:00 on d = 7 the 70 hours are used up, and only the off duty since 16:00 the
        // evening before counts toward the restart.
        assertEquals(Duration.ZERO, usa.getDriveSpan(eighthMorning, usa.getDailyAt(eighthMorning)).left);
        // 14 of the 34 restart hours are behind the driver.
        assertEquals(Duration.standardHours(20), usa.getCycleWindow(eighthMorning).left);

        DateTime afterRestart = DAY.plusDays(8).withHourOfDay(7);
        // By 06:00 on d = 8 the driver has been off 38 hours, past 34, so the cycle restarts; at
        // 07:00 one hour is used, leaving 69.
        assertEquals(Duration.standardHours(69), usa.getDriveSpan(afterRestart, usa.getDailyAt(afterRestart)).left);
    }
}
