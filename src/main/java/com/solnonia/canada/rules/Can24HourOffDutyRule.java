/*
 * Implements the rule for 24 consecutive hours off duty every 14 days by returning a span whose
 * limit is always fourteen days. evaluateSpan asks the Canadian calculator for drive limits only
 * while a non-exempt driver is driving without an oil well service permit. describeViolation calls
 * evaluateSpan, so its message follows the same span. The warning, break and reset texts are fixed
 * or depend only on the time passed in.
 */
package com.solnonia.canada.rules;

import com.solnonia.cycle.CanadaHosCalc;
import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.format.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class Can24HourOffDutyRule implements IDrivingRule {
    private final CanadaHosCalc hosAlgCan;

    public Can24HourOffDutyRule(CanadaHosCalc hosAlgCan) {
        this.hosAlgCan = hosAlgCan;
    }

    @Override public TriSpan evaluateSpan(IDriverHos h, DateTime instant, IDriverDaily daily) {
        TriSpan triSpan;
        if (h.getEventType() == EventType.Driving
                && !HosExceptionRules.INSTANCE.hasCanOilWellServicePermit(daily)
                && !h.isExempt()) {
            // Only the instant is passed to recalcDriveLimits. The daily record plays no part in
            // the value, apart from the permit check above.
            Duration drivingUntil = hosAlgCan.recalcDriveLimits(instant);
            triSpan = new TriSpan(Duration.standardDays(14), drivingUntil);
        } else {
            // Any other event type, a permit or an exemption gives Duration.ZERO as the second
            // value, while the fourteen-day limit stays the same.
            triSpan = new TriSpan(Duration.standardDays(14), Duration.ZERO);
        }
        return triSpan;
    }

    @Override public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_24MAN_OFF_DUTY_HOURS;
    }

    @Override public String getRuleName() {
        return "Can Section 25. 24 Consecutive Hours Off Duty every 14 days";
    }

    @Override public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily) {
        return "24";
    }

    @Override public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
        TriSpan triSpan = evaluateSpan(h, instant, daily);
        // The span's left value is cut to whole minutes before it is formatted, so a left value of
        // 3 h 25 min 40 s is shown as 3 h 25 min.
        String date = TimeUtils.instance.formatHourMinute(TimeUtils.instance.truncateDurationToMinute(triSpan.left));

        return String.format("Can Section 25. In %s you must take 24 hours off-duty since you have worked 14 consecutive days", date);
    }

    @Override public String describeBreak(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        return "Can Section 25. You have not taken the required 24 hours off-duty every 14 consecutive work days";
    }

    @Override public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        // Only the violation time passed in is formatted; h, instant and daily are not read here.
        return "CAN 24 consecutive hours off-duty Required every 14 days. Rule 25(b) at " + TimeUtils.instance.formatShortDateTime(whenViolationOccurred);
    }
}
