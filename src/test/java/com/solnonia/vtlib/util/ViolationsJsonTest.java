/*
 * Round-trips violations through ViolationsJson.toJson and parseViolations, and checks how an
 * unknown rule type and blank input are parsed.
 */
package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.DriverViolation;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViolationsJsonTest {

    /**
     * Every field but the rule type and the UTC hour is fixed, so the round trip can be checked
     * field by field.
     */
    private static IDriverViolation violation(DrivingRuleType type, int hour) {
        return new DriverViolation("11", type, "Over the limit", new DateTime(2020, 5, 1, hour, 0, DateTimeZone.UTC),
                "Drive limit", "11 hours of driving");
    }

    @Test
    public void violationsSurviveTheRoundTripInSortedOrder() throws Exception {
        // With no comparator, the TreeSet orders by the violations' own compareTo; the 09:00 cycle
        // violation is added before the 07:00 shift one.
        TreeSet<IDriverViolation> violations = new TreeSet<>();
        violations.add(violation(DrivingRuleType.CYCLE_DUTY_HOURS, 9));
        violations.add(violation(DrivingRuleType.SHIFT_DRIVE_HOURS, 7));

        SortedSet<IDriverViolation> parsed = ViolationsJson.INSTANCE.parseViolations(ViolationsJson.INSTANCE.toJson(violations));

        List<IDriverViolation> list = new ArrayList<>(parsed);
        assertEquals(2, list.size());
        // After parsing, the 07:00 shift violation comes first and the 09:00 cycle violation
        // second, whatever order they were added in.
        assertEquals(DrivingRuleType.SHIFT_DRIVE_HOURS, list.get(0).getDrivingRuleType());
        assertEquals(DrivingRuleType.CYCLE_DUTY_HOURS, list.get(1).getDrivingRuleType());
        assertEquals(new DateTime(2020, 5, 1, 9, 0, DateTimeZone.UTC).getMillis(), list.get(1).getTimestamp().getMillis());
        assertEquals("11", list.get(1).getCircleLabel());
        assertEquals("Drive limit", list.get(1).getTitle());
        assertEquals("Over the limit", list.get(1).getMessage());
        assertEquals("11 hours of driving", list.get(1).getToolTipText());
    }

    @Test
    public void anUnknownRuleTypeFallsBackToTheBreakRule() throws Exception {
        // Minimal JSON: the violations sit in a top-level DriverViolations array, and this entry
        // has only a rule type and an ISO UTC timestamp.
        String json = "{\"DriverViolations\":[{\"drivingRuleType\":\"NO_SUCH_RULE\",\"timestamp\":\"2020-05-01T07:00:00.000Z\"}]}";

        SortedSet<IDriverViolation> parsed = ViolationsJson.INSTANCE.parseViolations(json);

        assertEquals(DrivingRuleType.BREAK_DRIVE_HOURS, parsed.first().getDrivingRuleType());
    }

    @Test
    public void blankTextGivesNoViolations() throws Exception {
        // Null and whitespace-only text both give an empty set rather than an exception.
        assertTrue(ViolationsJson.INSTANCE.parseViolations(null).isEmpty());
        assertTrue(ViolationsJson.INSTANCE.parseViolations(" \n ").isEmpty());
    }
}
