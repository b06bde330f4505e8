/*
 * Implements the Canadian rule on on-duty hours without 24 consecutive off-duty hours, using the
 * same gate as the cycle duty rule: 14-day cycle, driving, no oil well service permit, and not in
 * violation. In that case evaluateSpan pairs the configured Canadian off-duty limit with the
 * duration that findLastCalcTime returns from the shared CanadaHosCalc. Otherwise it returns a
 * maximum duration with zero. describeViolation re-reads the span, while describeBreak and
 * describeReset read their hour count straight from the daily log's Canadian limits.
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
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class CanadaCycle2OffDutyHoursRule implements IDrivingRule {
    private final CanadaHosCalc hosAlgorithm;

    public CanadaCycle2OffDutyHoursRule(CanadaHosCalc hosAlgCan) {
        Intrinsics.checkParameterIsNotNull(hosAlgCan, "hosAlgCan");
        this.hosAlgorithm = hosAlgCan;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos h, DateTime instant, IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        TriSpan span;
        // Outside the tracked case the span is effectively unlimited
        if ((HosExceptionRules.INSTANCE.isCanada14DayCycle(daily))
                && Intrinsics.areEqual(h.getEventType(), EventType.Driving)
                && (HosExceptionRules.INSTANCE.hasCanOilWellServicePermit(daily) == false)
                && (h.isInViolation() == false)) {
            // The calculator is asked with the same instant, and its result becomes the second
            // part of the span, beside the off-duty limit taken from the daily log.
            Duration duration = this.hosAlgorithm.findLastCalcTime(instant);
            IDriveLimits limits = daily.getDriveLimits(Country.Canada);
            Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(Country.Canada)");
            Duration offDutyLimit = limits.getOffDutyLimit();
            span = new TriSpan(offDutyLimit, duration);
        } else {
            // A driver already in violation lands here too. describeViolation then prints hours
            // taken from this max duration, not from the configured limit.
            span = new TriSpan(TimeUtils.INSTANCE.getMaxDuration(), Duration.ZERO);
        }
        return span;
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_CYCLE2_24OFF_DUTY_HOURS;
    }

    @Override
    public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        // Returns the fixed string "24". The arguments are only null-checked.
        return "24";
    }

    @Override
    public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily,
                                    DateTime timeWhenViolationWillOccur) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
        // timeWhenViolationWillOccur is only null-checked. Both the time text and the hour count
        // come from a fresh evaluateSpan at instant.
        TriSpan span = this.evaluateSpan(h, instant, daily);
        TimeUtils timeUtils = TimeUtils.INSTANCE;
        Duration left = span.left;
        Intrinsics.checkExpressionValueIsNotNull(left, "triSpan.left");
        String s = timeUtils.formatHourMinute(timeUtils.truncateDurationToMinute(left));
        // Locale.US fixes how %d is rendered, whatever the JVM default locale is.
        Locale locale = Locale.US;
        Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.US");
        String format = "Can Section 27(b),52(5). In %s you will exceed your maximum of %d on-duty hours without taking 24 consecutive hours off-duty";
        // getStandardHours truncates to whole hours, so a limit of 70h 30m would print as 70.
        Object[] formatArgs = new Object[]{s, span.limit.getStandardHours()};
        String message = String.format(locale, format, Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(locale, format, *args)");
        return message;
    }

    @Override
    public String describeBreak(IDriverHos h, DateTime instant, IDriverDaily daily,
                                DateTime whenViolationOccurred) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
        // The hour count comes from the configured Canadian off-duty limit. whenViolationOccurred
        // is only null-checked.
        IDriveLimits limits = daily.getDriveLimits(Country.Canada);
        // A null limits object throws here, before any formatting starts.
        Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(Country.Canada)");
        Locale locale = Locale.US;
        Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.US");
        String format = "Can Section 27(b),52(b). No driving after %d hours on-duty at any time in the cycle "
                + "without taking 24 consecutive hours off-duty";
        // This is the same configured off-duty limit that evaluateSpan uses in its gated branch,
        // truncated to whole hours by getStandardHours.
        Object[] formatArgs = new Object[]{limits.getOffDutyLimit().getStandardHours()};
        String message = String.format(locale, format, Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(locale, format, *args)");
        return message;
    }

    @Override
    public String getRuleName() {
        return "Can Section 27(b),52(b). OnDuty Hours In Cycle without 24 OffDuty hours";
    }

    @Override
    public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily,
                                DateTime whenViolationOccurred) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
        // The limit is read from the daily log regardless of the gate in evaluateSpan, so the
        // reset text names the configured hours even for a driver already in violation.
        IDriveLimits limits = daily.getDriveLimits(Country.Canada);
        Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(Country.Canada)");
        Duration duration = limits.getOffDutyLimit();
        String format = "Can Section 27(b),52(b).  No driving after %d hours on-duty at any time in the cycle "
                + "without taking 24 consecutive hours off-duty at %s";
        // The first slot stays null until the limit has been null-checked, so a missing limit
        // fails with the "limit" message rather than inside getStandardHours.
        Object[] formatArgs = new Object[]{null, TimeUtils.INSTANCE.formatShortDateTime(whenViolationOccurred)};
        Intrinsics.checkExpressionValueIsNotNull(duration, "limit");
        formatArgs[0] = duration.getStandardHours();
        // No locale is given here, so %d follows the JVM default locale, while describeBreak pins
        // Locale.US.
        String message = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(format, *args)");
        return message;
    }
}
