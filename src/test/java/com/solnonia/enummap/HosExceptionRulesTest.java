/*
 * Checks HosExceptionRules.isDriveLimitAvailable against stub daily logs, and
 * HosIntervals.collectExemptIntervals against a hand-built list of remark and driving records.
 * daily() builds each stub through Records.of from a map keyed by the interface's method names.
 * The first test fixes when the break rule applies. The second fixes how additions and removals
 * pair into exempt intervals.
 */
package com.solnonia.enummap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnonia.format.TimeUtils;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.Records;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.RecordStatus;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.junit.Test;

/** The exception rules the HOS clocks rest on: the 30-minute break and agricultural intervals. */
public class HosExceptionRulesTest {

    /**
     * The stub returns the given cargo and exception set, and its resolveLimits returns a limits
     * stub whose drive limit is 30 minutes.
     */
    private static IDriverDaily daily(Cargo cargo, EnumSet<HosException> exceptions) {
        Map<String, Object> limits = new HashMap<>();
        limits.put("getDriveLimit", Duration.standardMinutes(30));
        Map<String, Object> values = new HashMap<>();
        values.put("getCargo", cargo);
        values.put("getExceptions", exceptions);
        values.put("resolveLimits", Records.of(IDriveLimits.class, limits));
        return Records.of(IDriverDaily.class, values);
    }

    @Test
    public void breakRuleAppliesToUsPropertyCarriersWithoutAnExemption() {
        // The rule holds only for a US property carrier whose exceptions leave the break in place:
        // none or HiRail gives true, while ShortHaulNoBreak, passenger cargo or Canada gives
        // false.
        HosExceptionRules rules = HosExceptionRules.INSTANCE;
        assertTrue(rules.isDriveLimitAvailable(Country.USA, daily(Cargo.PROPERTY, EnumSet.noneOf(HosException.class))));
        assertTrue(rules.isDriveLimitAvailable(Country.USA, daily(Cargo.PROPERTY, EnumSet.of(HosException.HiRail))));
        assertFalse(rules.isDriveLimitAvailable(Country.USA, daily(Cargo.PROPERTY, EnumSet.of(HosException.ShortHaulNoBreak))));
        assertFalse(rules.isDriveLimitAvailable(Country.USA, daily(Cargo.PASSENGER, EnumSet.noneOf(HosException.class))));
        assertFalse(rules.isDriveLimitAvailable(Country.Canada, daily(Cargo.PROPERTY, EnumSet.noneOf(HosException.class))));
    }

    @Test
    public void agriculturalRemarksPairIntoExemptIntervals() {
        // A fixed midnight in UTC, so the expected intervals do not depend on the default zone.
        DateTime day = new DateTime(2026, 5, 4, 0, 0, DateTimeZone.UTC);
        List<IDriverHos> records = Arrays.asList(
                Records.hos(EventType.Remark, day.plusHours(8), "getDriverName", "Added Agricultural"),
                Records.hos(EventType.Remark, day.plusHours(9), "getDriverName", "Removed Agricultural",
                        "getRecordStatus", RecordStatus.InactiveChangeRequested),
                Records.hos(EventType.Driving, day.plusHours(10), "getDriverName", "Removed Agricultural"),
                Records.hos(EventType.Remark, day.plusHours(12), "getDriverName", "Removed Agricultural"),
                Records.hos(EventType.Remark, day.plusHours(20), "getDriverName", "Added Agricultural"));
        // Traced: the addition at 08:00 opens an interval; the inactive removal at 09:00 and the
        // driving record at 10:00 are passed over; the removal at 12:00 closes it as 08:00 to
        // 12:00; the addition at 20:00 is never closed and so runs to TimeUtils' maximum time.
        List<Interval> intervals = HosIntervals.INSTANCE.collectExemptIntervals(records);
        // Inactive records and non-remarks are skipped; an addition with no removal stays open.
        assertEquals(Arrays.asList(new Interval(day.plusHours(8), day.plusHours(12)),
                new Interval(day.plusHours(20), TimeUtils.instance.getMaxTime())), intervals);
    }
}
