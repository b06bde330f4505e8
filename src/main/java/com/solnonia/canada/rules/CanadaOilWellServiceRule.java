/*
 * Implements the Canadian oil well service rule as an IDrivingRule. evaluateSpan tracks a fixed
 * 24-day limit only while the daily log has the oil well service permit, the event is driving and
 * the driver is not in violation. In that case it takes the other part of the span from
 * recalcViolations on the shared CanadaHosCalc. In every other case it falls back to the
 * configured Canadian duty limit paired with zero. The message methods return fixed texts:
 * describeViolation fills in the time left and describeReset the violation time.
 */
package com.solnonia.canada.rules;

import com.solnonia.cycle.CanadaHosCalc;
import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.format.TimeUtils;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class CanadaOilWellServiceRule implements IDrivingRule {
    private final CanadaHosCalc hosAlgorithm;

    public CanadaOilWellServiceRule(CanadaHosCalc hosAlgCan) {
        Intrinsics.checkParameterIsNotNull(hosAlgCan, "hosAlgCan");
        this.hosAlgorithm = hosAlgCan;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos h, DateTime instant, IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        TriSpan result;
        // Tracked against a 24-day limit only while driving under the oil well service permit
        if ((HosExceptionRules.INSTANCE.hasCanOilWellServicePermit(daily))
                && (Intrinsics.areEqual(h.getEventType(), EventType.Driving))
                && (h.isInViolation() == false)) {
            // This permit check is the inverse of the one in the cycle rules. So for any daily
            // log, either this rule or the cycle rules can take their calculator branch, never
            // both.
            Duration duration = this.hosAlgorithm.recalcViolations(instant);
            // Duration.standardDays(24L) is 24 × 24 = 576 hours. The value from recalcViolations
            // fills the second part.
            result = new TriSpan(Duration.standardDays(24L), duration);
        } else {
            IDriveLimits limits = daily.getDriveLimits(Country.Canada);
            Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(Country.Canada)");
            Duration limit = limits.getDutyLimit();
            // Covers drivers without the permit, any non-driving event, and drivers already in
            // violation.
            result = new TriSpan(limit, Duration.ZERO);
        }
        return result;
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_OIL_WELL_SERVICE;
    }

    @Override
    public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        // Returns the fixed string "3". The arguments are only null-checked.
        return "3";
    }

    @Override
    public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
        TriSpan triSpan = this.evaluateSpan(h, instant, daily);
        // The time left is truncated to minutes and formatted for the single %s.
        // timeWhenViolationWillOccur is only null-checked.
        String timeUntilViolation = TimeUtils.INSTANCE.formatHourMinute(TimeUtils.INSTANCE.truncateDurationToMinute(triSpan.left));
        String desc = "Can Section 63. In %s you will exceed your maximum of 24 days without 3 off-duty periods of 24 hours each";
        Object[] formatArgs = new Object[]{timeUntilViolation};
        // Formats with the JVM default locale, and the only argument substituted is a string.
        return String.format(desc, Arrays.copyOf(formatArgs, formatArgs.length));
    }

    @Override
    public String describeBreak(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
        // A fixed text. The arguments, including whenViolationOccurred, are only null-checked.
        return "Can Section 63. You have exceeded your maximum of 24 days without 3 off-duty periods of 24 hours each";
    }

    @Override
    public String getRuleName() {
        return "Can Section 63. 24 Days without 3 off-duty periods of 24 hours each";
    }

    @Override
    public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
        // The violation instant is formatted by formatShortDateTime and appended after " at ".
        return "Can Section 63. 24 Days without 3 off-duty periods of 24 hours each at " + TimeUtils.INSTANCE.formatShortDateTime(whenViolationOccurred);
    }
}
