/*
 * Implements one driving rule of the IDrivingRule contract. evaluateSpan takes its TriSpan from
 * the CanadaHosCalc supplied at construction, but only while a non-exempt driver is driving. In
 * every other state it returns an unbounded span with nothing counted. The describe methods turn
 * the rule into driver-facing text. describeViolation re-runs evaluateSpan to fill in the time
 * left and the limit, while the warning, break and name texts are fixed strings.
 */
package com.solnonia.canada.rules;

import com.solnonia.cycle.CanadaHosCalc;
import com.solnonia.format.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Alberta break rule: how long a driver may drive before taking a 30 minute break. The span itself
 * comes from CanadaHosCalc.getBreakRemaining.
 */
public final class AlbertaBreakHoursRule implements IDrivingRule {
    /**
     * Set once by the constructor. For a driving, non-exempt driver, every span this rule reports
     * comes straight from its getBreakRemaining.
     */
    private final CanadaHosCalc algorithm;

    public AlbertaBreakHoursRule(@NotNull CanadaHosCalc hosAlgCan) {
        // The Kotlin runtime check throws at once on a null calculator, so evaluateSpan can call
        // it without testing for null.
        Intrinsics.checkParameterIsNotNull(hosAlgCan, "hosAlgCan");
        algorithm = hosAlgCan;
    }

    @NotNull
    @Override
    public TriSpan evaluateSpan(@NotNull IDriverHos h, @NotNull DateTime instant, @NotNull IDriverDaily daily) {
        TriSpan span;
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        // The rule only applies while the driver is driving
        if (!(Intrinsics.areEqual(h.getEventType(), EventType.Driving) ^ true) && !h.isExempt()) {
            // This branch runs only when the event type equals Driving and h is not exempt. The
            // calculator sees only the instant, so h and daily have no effect on the result.
            span = algorithm.getBreakRemaining(instant);
        } else {
            // Any other event type, or an exempt driver, pairs TimeUtils' maximum duration with
            // Duration.ZERO instead of asking the calculator.
            span = new TriSpan(TimeUtils.instance.getMaxDuration(), Duration.ZERO);
        }

        return span;
    }

    @NotNull
    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.ALBERTA_BREAK_HOURS;
    }

    @NotNull
    @Override
    public String describeWarning(@NotNull IDriverHos h, @NotNull DateTime instant, @NotNull IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        // The text is the same whatever the inputs are; the arguments are only null-checked.
        return "30";
    }

    @NotNull
    @Override
    public String describeViolation(@NotNull IDriverHos h, @NotNull DateTime instant, @NotNull IDriverDaily daily, @NotNull DateTime timeWhenViolationWillOccur) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
        // The span is evaluated again at the same instant instead of being passed in, so the text
        // matches what evaluateSpan reports for that moment.
        TriSpan triSpan = evaluateSpan(h, instant, daily);
        TimeUtils formatter = TimeUtils.instance;
        Duration left = triSpan.left;
        Intrinsics.checkExpressionValueIsNotNull(left, "triSpan.left");
        String warn = formatter.formatPeriod(formatter.toPeriod(left));
        // Locale.US fixes how the %d digits are written. getStandardHours truncates, so a 6 h 45
        // min limit would print as 6.
        String format = String.format(Locale.US, "Alberta 7(1) Time Breaks. In %s you will reach your driving limit of %d hours before taking a 30 min break", Arrays.copyOf(new Object[]{warn, triSpan.limit.getStandardHours()}, 2));
        Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(locale, format, *args)");

        return format;
    }

    @NotNull
    @Override
    public String describeBreak(@NotNull IDriverHos h, @NotNull DateTime instant, @NotNull IDriverDaily daily, @NotNull DateTime whenViolationOccurred) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
        // The 6 hours is literal text; it is not read from the span or from the daily limits.
        return "Alberta 7(1) Time Breaks. You have exceeded your driving limit of 6 hours without taking a 30 minute break";
    }

    @NotNull
    @Override
    public String getRuleName() {
        return "Alberta 7(1) Time Breaks. Alberta Driving Hours Without 30 Minute Break";
    }

    @NotNull
    @Override
    public String describeReset(@NotNull IDriverHos h, @NotNull DateTime instant, @NotNull IDriverDaily daily, @NotNull DateTime whenViolationOccurred) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
        // Only the formatted violation time varies; instant and daily do not affect the text.
        return "Alberta 7(1) Time Breaks. Alberta 30 Minute Rest Break Violation at " + TimeUtils.instance.formatTime(whenViolationOccurred);
    }
}
