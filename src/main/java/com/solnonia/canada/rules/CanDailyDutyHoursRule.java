/*
 * Tracks on-duty time for a driver who is driving and not exempt. It sums on-duty time from the
 * calculator's day boundary and compares it with the Canadian daily duty limit read from the daily
 * record. evaluateSpan pairs that limit with the summed time; for any other driver it returns
 * TimeUtils' maximum duration with zero. describeViolation re-evaluates the span to build its
 * message. The warning, break and reset texts fetch the duty limit from the daily record directly.
 */
package com.solnonia.canada.rules;

import com.solnonia.cycle.CanadaHosCalc;
import com.solnonia.format.TimeUtils;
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

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class CanDailyDutyHoursRule implements IDrivingRule {
    /**
     * Assigned once in the constructor. The same calculator provides the window start
     * (getNextReset) and the on-duty totals (getOnDutyBetween).
     */
    private final CanadaHosCalc algorithm;

    public CanDailyDutyHoursRule(@NotNull CanadaHosCalc hosAlgCan) {
        Intrinsics.checkParameterIsNotNull(hosAlgCan, "hosAlgCan");
        algorithm = hosAlgCan;
    }

    @NotNull
    @Override
    public TriSpan evaluateSpan(@NotNull IDriverHos h, @NotNull DateTime instant, @NotNull IDriverDaily daily) {
        TriSpan span;
        Duration driverHoursBetween;
        Duration onDutyTime;
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        if (!(Intrinsics.areEqual(h.getEventType(), EventType.Driving) ^ true) && !h.isExempt()) {
            // The result of getNextReset is the window's start, unless it equals instant, in which
            // case it becomes the window's end.
            DateTime beginOfDay = algorithm.getNextReset(instant);
            // Exactly at the start of a day, the whole previous day is measured
            if (beginOfDay.isEqual(instant)) {
                CanadaHosCalc calc = algorithm;
                // minusDays moves back one calendar day at the same local time, so a window
                // crossing a daylight saving change spans 23 or 25 hours.
                DateTime previousDay = beginOfDay.minusDays(1);
                Intrinsics.checkExpressionValueIsNotNull(previousDay, "beginOfDay.minusDays(1)");
                // For example, a boundary and instant both at 00:00 count on-duty time for the
                // whole preceding day rather than a zero-length window.
                onDutyTime = calc.getOnDutyBetween(previousDay, beginOfDay);
            } else {
                // In the usual case, on-duty time from the boundary to instant counts: a boundary
                // of 00:00 and an instant of 14:30 cover 14 h 30 min.
                onDutyTime = algorithm.getOnDutyBetween(beginOfDay, instant);
            }

            driverHoursBetween = onDutyTime;
            // The duty limit is fetched fresh from the daily record's Canada limits on each call.
            Duration dailyLimit = daily.getDailyLimits(Country.Canada).getDailyDutyLimit(daily);
            span = new TriSpan(dailyLimit, driverHoursBetween);
        } else {
            driverHoursBetween = Duration.ZERO;
            // A driver who is not driving, or is exempt, gets zero measured time against
            // TimeUtils' maximum duration, so the calculator is not consulted.
            span = new TriSpan(TimeUtils.instance.getMaxDuration(), driverHoursBetween);
        }

        return span;
    }

    @NotNull
    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_DAILY_DUTY_HOURS;
    }

    @NotNull
    @Override
    public String describeWarning(@NotNull IDriverHos h, @NotNull DateTime instant, @NotNull IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Duration limit = daily.getDailyLimits(Country.Canada).getDailyDutyLimit(daily);

        // Returns only the duty limit's whole hours as text, truncated, so 14 h 20 min gives 14.
        return String.valueOf(limit.getStandardHours());
    }

    @NotNull
    @Override
    public String describeViolation(@NotNull IDriverHos h, @NotNull DateTime instant, @NotNull IDriverDaily daily, @NotNull DateTime timeWhenViolationWillOccur) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
        // The span is recomputed at this instant, so the time left and the limit reflect the
        // driver's current event type and exemption.
        TriSpan triSpan = evaluateSpan(h, instant, daily);
        TimeUtils formatter = TimeUtils.instance;
        Duration left = triSpan.left;
        Intrinsics.checkExpressionValueIsNotNull(left, "triSpan.left");
        String warn = formatter.formatPeriod(formatter.toPeriod(left));
        // Locale.US governs the %d output, and getStandardHours drops any minutes of the limit.
        String format = String.format(Locale.US, "Can Section 12(2). In %s you will exceed your daily duty limit of %d hours", Arrays.copyOf(new Object[]{warn, triSpan.limit.getStandardHours()}, 2));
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
        // This reads the daily record's duty limit, not a span, so the result is the same whether
        // or not the driver is driving.
        Duration limit = daily.getDailyLimits(Country.Canada).getDailyDutyLimit(daily);
        String format = String.format(Locale.US, "Can Section 12(2). You have exceeded your daily duty time of %d hours", Arrays.copyOf(new Object[]{limit.getStandardHours()}, 1));
        Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(locale, format, *args)");

        return format;
    }

    @NotNull
    @Override
    public String getRuleName() {
        return "Can Section 12(2). Daily Duty Hours";
    }

    @NotNull
    @Override
    public String describeReset(@NotNull IDriverHos h, @NotNull DateTime instant, @NotNull IDriverDaily daily, @NotNull DateTime whenViolationOccurred) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
        Duration limit = daily.getDailyLimits(Country.Canada).getDailyDutyLimit(daily);
        // The duty limit's hours go first, then the violation time as formatted by TimeUtils.
        // instant and h only pass the null checks.
        StringBuilder summary = (new StringBuilder("Can Section 12(2). ")).append(limit.getStandardHours()).append(" Daily Duty Hour Violation at ").append(TimeUtils.instance.formatTime(whenViolationOccurred));

        return summary.toString();
    }
}
