/*
 * Checks CanadaHosCalc's clocks and violations on small hand-built duty histories. calculate
 * prepends an off-duty record at the epoch, sorts and normalizes the list, and builds the
 * algorithm with an empty preference map and a Dailies cache that gives every date a daily on the
 * chosen cycle. It then recalculates from the epoch, after which each record carries its calc and
 * violations. Tests pick records by index in the sorted list, where index 0 is the epoch record,
 * and look up violations by rule type.
 */
package com.solnonia.cycle;

import static org.junit.Assert.assertEquals;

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
 * Canadian hours of service (cycle 1, south of 60) over a driver's records, as HosAlgorithmProvider builds the algorithm: the
 * records after the epoch off-duty record, in their natural order, normalized, then recalculated.
 */
public class CanadaHosCalcTest {

    /**
     * Every time the tests build starts from this midnight: at gives its clock times and plusDays
     * gives later days.
     */
    private static final DateTime DAY = new DateTime(2026, 3, 2, 0, 0);

    /** Every log day on Canada cycle 1 south (70 hours in 7 days), property carrier, day starting at midnight. */
    private static final class Dailies implements IDriverDailyCache {
        /**
         * Keyed by log date, so repeated lookups of one date return the same daily object.
         */
        private final Map<LocalDate, IDriverDaily> dailies = new HashMap<>();
        private final Cycle cycle;

        Dailies(Cycle cycle) {
            this.cycle = cycle;
        }

        @Override
        public IDriverDaily getDailyForDate(LocalDate date) {
            IDriverDaily daily = dailies.get(date);
            // A date seen for the first time gets a new daily on this cycle, stored so later
            // lookups share it; this method never returns null.
            if (daily == null) {
                DriverDaily d = new DriverDaily();
                d.setLogDate(date);
                d.setCycle(cycle);
                d.setCargo(Cargo.PROPERTY);
                // The driver's own name, as DailyLogManager.createDaily gives every day (no co-driver).
                d.setRemark("driver1");
                dailies.put(date, daily = d);
            }
            return daily;
        }

        @Override
        public Collection<IDriverDaily> getDailies() { return dailies.values(); }

        /**
         * Stored dailies are ignored and the pending list is always empty.
         */
        @Override
        public void putDailies(List<? extends IDriverDaily> list) { }

        @Override
        public Collection<IDriverDaily> getPendingDailies() { return Collections.emptyList(); }

        @Override
        public void setPendingDailies(List<? extends IDriverDaily> list) { }
    }

    /**
     * Each record is active, entered by the driver, and has its own random UUID.
     */
    private static IDriverHos record(EventType type, DateTime at) {
        return new DriverHos(new DriverHistory.Builder().withEventType(type).withEventTime(at)
                .withRecordStatus(RecordStatus.Active).withRecordOrigin(RecordOrigin.Driver)
                .withUuid(UUID.randomUUID()).build());
    }

    private static CanadaHosCalc calculate(IDriverHos... records) {
        return calculate(Cycle.Can70hr7daysSouth, records);
    }

    @SuppressWarnings("unchecked")
    private static CanadaHosCalc calculate(Cycle cycle, IDriverHos... records) {
        List<IDriverHos> list = new ArrayList<>();
        // The epoch off-duty record puts an off-duty start long before the test's first record and
        // takes index 0.
        list.add(record(EventType.OffDuty, new DateTime(0)));
        Collections.addAll(list, records);
        // The raw cast lets Collections.sort use the records' own Comparable order.
        Collections.sort((List) list);
        // Normalization edits the list in place and must run before the algorithm is built on it.
        HosAlgorithmProvider.normalizer.normalizeHistory(list);
        CanadaHosCalc algorithm = new CanadaHosCalc(
                Records.of(IUserPreferenceUtil.class, new HashMap<>()), new Dailies(cycle), list);
        // Recalculating from the epoch covers every record, so each one has its calc filled.
        algorithm.recalculate(new DateTime(0));
        return algorithm;
    }

    private static DateTime at(int hour, int minute) {
        return DAY.withTime(hour, minute, 0, 0);
    }

    /**
     * Returns the record's first violation of that rule, or null, which the tests assert for a
     * rule not broken.
     */
    private static IDriverViolation violation(IDriverHos h, DrivingRuleType type) {
        for (IDriverViolation v : h.getCalc().getViolations()) {
            if (v.getDrivingRuleType() == type) return v;
        }
        return null;
    }

    @Test
    public void driveAndShiftClocksDuringTheDay() {
        CanadaHosCalc can = calculate(record(EventType.OnDuty, at(6, 0)), record(EventType.Driving, at(7, 0)));
        DateTime noon = at(12, 0);
        IDriverDaily daily = can.getDailyAt(noon);

        // With on duty at 06:00 and driving from 07:00, at noon getOnDutySpan has used 5 hours of
        // a 13-hour limit (the driving), leaving 8. getCycleSpan has used the 6 hours since 06:00
        // of 16, leaving 10.
        assertEquals(Duration.standardHours(13), can.getOnDutySpan(noon, daily).limit);
        assertEquals(Duration.standardHours(8), can.getOnDutySpan(noon, daily).left);
        assertEquals(Duration.standardHours(16), can.getCycleSpan(noon, daily).limit);
        assertEquals(Duration.standardHours(10), can.getCycleSpan(noon, daily).left);
    }

    @Test
    public void fourteenAndAHalfHoursOfDrivingBreaksTheThirteenAndFourteenHourLimits() {
        CanadaHosCalc can = calculate(record(EventType.OnDuty, at(6, 0)), record(EventType.Driving, at(7, 0)),
                record(EventType.OffDuty, at(21, 30)));
        // Index 2 is the driving record from 07:00 to 21:30. Thirteen hours of driving end at
        // 20:00, as do 14 hours since 06:00, while 16 hours since 06:00 would be 22:00, after the
        // driving stopped.
        IDriverHos driving = can.getHosList().get(2);

        assertEquals(at(20, 0), violation(driving, DrivingRuleType.CAN_DAILY_DRIVE_HOURS).getOccurredAt());
        assertEquals(at(20, 0), violation(driving, DrivingRuleType.CAN_DAILY_DUTY_HOURS).getOccurredAt());
        assertEquals(at(20, 0), violation(driving, DrivingRuleType.CAN_SHIFT_DRIVE_HOURS).getOccurredAt());
        assertEquals(null, violation(driving, DrivingRuleType.CAN_SHIFT_ELAPSED_HOURS));
    }

    @Test
    public void drivingSixteenHoursAfterTheShiftStartedIsAViolation() {
        // Seven hours off duty do not end the shift begun at 04:00 (eight are needed).
        CanadaHosCalc can = calculate(record(EventType.OnDuty, at(4, 0)), record(EventType.OffDuty, at(5, 0)),
                record(EventType.Driving, at(12, 0)), record(EventType.OffDuty, at(21, 0)));
        // Index 3 is the driving from 12:00 to 21:00; 16 hours after 04:00 is 20:00, while its 9
        // hours of driving and 10 of duty stay under the limits.
        IDriverHos driving = can.getHosList().get(3);

        assertEquals(at(20, 0), violation(driving, DrivingRuleType.CAN_SHIFT_ELAPSED_HOURS).getOccurredAt());
        assertEquals(null, violation(driving, DrivingRuleType.CAN_DAILY_DRIVE_HOURS));
        assertEquals(null, violation(driving, DrivingRuleType.CAN_SHIFT_DUTY_HOURS));
    }

    /**
     * Drives 08:00 to 12:00 each day for the given number of days, skipping day dayOff (-1 skips
     * none). Day d's driving lands at index 2d + 1 and its off duty at 2d + 2, and nights off run
     * 12:00 to 08:00, only 20 hours.
     */
    private static CanadaHosCalc fourHoursOfDrivingADay(int days, int dayOff) {
        List<IDriverHos> records = new ArrayList<>();
        for (int d = 0; d < days; d++) {
            if (d == dayOff) continue;
            records.add(record(EventType.Driving, DAY.plusDays(d).withHourOfDay(8)));
            records.add(record(EventType.OffDuty, DAY.plusDays(d).withHourOfDay(12)));
        }
        return calculate(records.toArray(new IDriverHos[0]));
    }

    @Test
    public void fifteenWorkDaysWithoutTwentyFourHoursOffIsAViolation() {
        CanadaHosCalc can = fourHoursOfDrivingADay(15, -1);
        // Indexes 27 and 29 are the driving of d = 13 and d = 14. The last 24 hours off end at
        // 08:00 on d = 0, and the violation falls exactly 14 days later.
        IDriverHos fourteenthDay = can.getHosList().get(27);
        IDriverHos fifteenthDay = can.getHosList().get(29);

        assertEquals(null, violation(fourteenthDay, DrivingRuleType.CAN_24MAN_OFF_DUTY_HOURS));
        assertEquals(DAY.plusDays(14).withHourOfDay(8),
                violation(fifteenthDay, DrivingRuleType.CAN_24MAN_OFF_DUTY_HOURS).getOccurredAt());
    }

    @Test
    public void aDayOffWithinTheFourteenDaysKeepsTheDriverCompliant() {
        CanadaHosCalc can = fourHoursOfDrivingADay(16, 7);
        // With d = 7 skipped, the driver is off from 12:00 on d = 6 to 08:00 on d = 8, 44 hours,
        // only seven days before the last driving. The first assert confirms that the
        // second-to-last record is that driving.
        IDriverHos lastDay = can.getHosList().get(can.getHosList().size() - 2);

        assertEquals(DAY.plusDays(15).withHourOfDay(8), lastDay.getEventTime());
        assertEquals(null, violation(lastDay, DrivingRuleType.CAN_24MAN_OFF_DUTY_HOURS));
    }

    @Test
    public void cycleOneAllowsNoDrivingAfterSeventyHoursInSevenDays() {
        List<IDriverHos> records = new ArrayList<>();
        // Day d's records sit at indexes 3d + 1 to 3d + 3, so its driving is at 3d + 2: index 14
        // is the fifth day's, index 17 the sixth's.
        for (int d = 0; d < 6; d++) {
            records.add(record(EventType.OnDuty, DAY.plusDays(d).withHourOfDay(6)));
            records.add(record(EventType.Driving, DAY.plusDays(d).withHourOfDay(7)));
            records.add(record(EventType.OffDuty, DAY.plusDays(d).withHourOfDay(18)));
        }
        CanadaHosCalc can = calculate(records.toArray(new IDriverHos[0]));

        // Twelve hours on duty a day: the 70 hours run out at 16:00 on the sixth day.
        assertEquals(null, violation(can.getHosList().get(14), DrivingRuleType.CAN_CYCLE1_DUTY_HOURS));
        assertEquals(DAY.plusDays(5).withHourOfDay(16),
                violation(can.getHosList().get(17), DrivingRuleType.CAN_CYCLE1_DUTY_HOURS).getOccurredAt());
    }

    @Test
    public void cycleTwoAllowsNoDrivingAfterSeventyHoursWithoutTwentyFourHoursOff() {
        List<IDriverHos> records = new ArrayList<>();
        for (int d = 0; d < 8; d++) {
            records.add(record(EventType.Driving, DAY.plusDays(d).withHourOfDay(6)));
            records.add(record(EventType.OffDuty, DAY.plusDays(d).withHourOfDay(16)));
        }
        // Ten hours of driving a day with 14-hour nights leave no 24 hours off after the epoch
        // record. Indexes 13 and 15 are the driving of d = 6 and d = 7. Seven days make 70 hours,
        // so the violation falls as the eighth day's driving starts at 06:00.
        CanadaHosCalc can = calculate(Cycle.Can120hr14daysSouth, records.toArray(new IDriverHos[0]));

        assertEquals(null, violation(can.getHosList().get(13), DrivingRuleType.CAN_CYCLE2_24OFF_DUTY_HOURS));
        assertEquals(DAY.plusDays(7).withHourOfDay(6),
                violation(can.getHosList().get(15), DrivingRuleType.CAN_CYCLE2_24OFF_DUTY_HOURS).getOccurredAt());
    }

    @Test
    public void offDutyThenSleeperIsOneBreakCountedOnce() {
        CanadaHosCalc can = calculate(record(EventType.OnDuty, at(0, 0)), record(EventType.Driving, at(1, 0)),
                record(EventType.OffDuty, at(5, 0)), record(EventType.Sleeper, at(5, 45)),
                record(EventType.Driving, at(6, 30)), record(EventType.OffDuty, at(10, 0)));

        // The 45 minutes off from 05:00 and the 45 in the sleeper from 05:45 add to one 90-minute
        // break by 09:00; the off duty at 10:00 is after that time.
        assertEquals(Duration.standardMinutes(90), can.getOffDutyBreakTime(DAY, at(9, 0)));
    }

    @Test
    public void aSingleDriversTwoFourHourSleeperPeriodsDoNotSplitTheShift() {
        // A single driver's sleeper split needs 10 hours (4 + 4 is the team split), so the shift
        // begun at 06:00 reaches its 13 driving hours at 03:30.
        CanadaHosCalc can = calculate(record(EventType.OnDuty, at(6, 0)), record(EventType.Driving, at(6, 30)),
                record(EventType.Sleeper, at(12, 0)), record(EventType.Driving, at(16, 0)),
                record(EventType.Sleeper, at(20, 0)), record(EventType.Driving, DAY.plusDays(1)),
                record(EventType.OffDuty, DAY.plusDays(1).withHourOfDay(5)));
        // Index 6 is the driving from midnight. 5.5 hours from 06:30 and 4 from 16:00 leave 3.5 of
        // the 13, used up at 03:30.
        IDriverHos driving = can.getHosList().get(6);

        assertEquals(DAY.plusDays(1).withTime(3, 30, 0, 0),
                violation(driving, DrivingRuleType.CAN_SHIFT_DRIVE_HOURS).getOccurredAt());
    }
}
