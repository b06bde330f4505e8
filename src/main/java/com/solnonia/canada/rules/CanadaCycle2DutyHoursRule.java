/*
 * Implements one Canadian hours-of-service rule behind IDrivingRule. evaluateSpan picks the span
 * to track, and the describe methods turn it into fixed warning, violation, break and reset texts.
 * The span comes from the shared CanadaHosCalc only when four things hold: the daily log is on the
 * 14-day cycle, the event is driving, no oil well service permit applies, and the driver is not
 * yet in violation. Otherwise the span is the configured Canadian duty limit paired with zero.
 * describeViolation calls evaluateSpan again, so its time text follows the same branch.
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

public final class CanadaCycle2DutyHoursRule implements IDrivingRule {
    /**
     * Supplies the span in the gated case. The rule holds no other state, so one instance can be
     * evaluated repeatedly for different instants.
     */
    private final CanadaHosCalc hosAlgorithm;

    public CanadaCycle2DutyHoursRule(CanadaHosCalc hosAlgCan) {
        // The Kotlin null check throws at once on a null argument, so the rule is never built
        // without a calculator.
        Intrinsics.checkParameterIsNotNull(hosAlgCan, "hosAlgCan");
        this.hosAlgorithm = hosAlgCan;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos h, DateTime instant, IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        TriSpan span;
        // The cycle span is only computed while driving on the 14-day cycle without the oil well permit
        if ((HosExceptionRules.INSTANCE.isCanada14DayCycle(daily))
                && Intrinsics.areEqual(h.getEventType(), EventType.Driving)
                && (HosExceptionRules.INSTANCE.hasCanOilWellServicePermit(daily) == false)
                && h.isInViolation() == false) {
            // The calculator's span for this instant is returned as is.
            span = this.hosAlgorithm.getDriveSpan(instant, daily);
        } else {
            IDriveLimits limits = daily.getDriveLimits(Country.Canada);
            Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(Country.Canada)");
            Duration duration = limits.getDutyLimit();
            // Pairing the configured duty limit with Duration.ZERO keeps a finite limit in this
            // branch, whereas the off-duty rule falls back to a maximum duration.
            span = new TriSpan(duration, Duration.ZERO);
        }
        return span;
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_CYCLE2_DUTY_HOURS;
    }

    @Override
    public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        // A fixed string that does not depend on the arguments, which are only null-checked. It
        // matches the 120 in the texts below.
        return "120";
    }

    @Override
    public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily,
                                    DateTime timeWhenViolationWillOccur) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
        // The message is built from a fresh evaluation at instant. timeWhenViolationWillOccur is
        // only null-checked.
        TriSpan span = this.evaluateSpan(h, instant, daily);
        TimeUtils timeUtils = TimeUtils.INSTANCE;
        Duration left = span.left;
        Intrinsics.checkExpressionValueIsNotNull(left, "triSpan.left");
        // The left part goes through truncateDurationToMinute before formatHourMinute, and the
        // result fills the single %s.
        String s = timeUtils.formatHourMinute(timeUtils.truncateDurationToMinute(left));
        String format = "Can Section 27(a). In %s you will exceed your maximum of 120 on-duty hours in 14 days";
        Object[] formatArgs = new Object[]{s};
        // No locale is passed, so the JVM default applies. The only argument is a string.
        String message = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(format, *args)");
        return message;
    }

    @Override
    public String describeBreak(IDriverHos h, DateTime instant, IDriverDaily daily,
                                DateTime whenViolationOccurred) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
        return "Can Section 27(a). You have exceeded your maximum of 120 on-duty hours in 14 days";
    }

    @Override
    public String getRuleName() {
        return "Can Section 27(a). Duty Hours In Cycle";
    }

    @Override
    public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily,
                                DateTime whenViolationOccurred) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
        // Appends the violation instant, formatted by formatShortDateTime, after " at ".
        return "Can Section 27(a). No driving after 120 on-duty hours in 14 days at " + TimeUtils.INSTANCE.formatShortDateTime(whenViolationOccurred);
    }
}
