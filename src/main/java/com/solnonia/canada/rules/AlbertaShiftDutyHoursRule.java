/*
 * Gives the inherited shift-duty rule from CanShiftDutyHoursRule its Alberta identity. It has its
 * own rule type, name and Alberta 6(1) messages, while evaluateSpan comes unchanged from the
 * parent. describeViolation prints the limit carried by the freshly evaluated span. describeBreak
 * and describeReset instead look up the shift duty limit through the daily record's Canada limits.
 */
package com.solnonia.canada.rules;

import com.solnonia.cycle.CanadaHosCalc;
import com.solnonia.format.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.TriSpan;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Final, with no fields. describeWarning is not overridden here, so the parent's warning text
 * applies.
 */
public final class AlbertaShiftDutyHoursRule extends CanShiftDutyHoursRule {
    public AlbertaShiftDutyHoursRule(@NotNull CanadaHosCalc hosAlgCan) {
        // The parent constructor receives the calculator; this subclass holds nothing else.
        super(hosAlgCan);
    }

    @NotNull
    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.ALBERTA_SHIFT_DUTY_HOURS;
    }

    @NotNull
    @Override
    public String describeViolation(@NotNull IDriverHos h, @NotNull DateTime instant, @NotNull IDriverDaily daily, @NotNull DateTime timeWhenViolationWillOccur) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
        // The inherited evaluateSpan is re-run at this instant, and its time left and limit feed
        // the message below.
        TriSpan triSpan = evaluateSpan(h, instant, daily);
        TimeUtils formatter = TimeUtils.instance;
        Duration left = triSpan.left;
        Intrinsics.checkExpressionValueIsNotNull(left, "triSpan.left");
        String warn = formatter.formatPeriod(formatter.toPeriod(left));
        // The time left is formatted through a Period by TimeUtils. The limit is shown as
        // truncated whole hours, so 12 h 45 min would print 12.
        String format = String.format(Locale.US, "Alberta 6(1) ShiftDutyHours. In %s you will exceed your shift duty limit of %d hours", Arrays.copyOf(new Object[]{warn, triSpan.limit.getStandardHours()}, 2));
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
        // The value comes from the daily record alone (its Canada limits, then getShiftDutyLimit),
        // independent of h and instant.
        Duration limit = daily.getDailyLimits(Country.Canada).getShiftDutyLimit(daily);
        String format = String.format(Locale.US, "Alberta 6(1) ShiftDutyHours. You have exceeded your shift duty time of %d hours", Arrays.copyOf(new Object[]{limit.getStandardHours()}, 1));
        Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(locale, format, *args)");

        return format;
    }

    @NotNull
    @Override
    public String getRuleName() {
        return "Alberta 6(1) ShiftDutyHours. Duty (Work) Hours In Shift";
    }

    @NotNull
    @Override
    public String describeReset(@NotNull IDriverHos h, @NotNull DateTime instant, @NotNull IDriverDaily daily, @NotNull DateTime whenViolationOccurred) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        Intrinsics.checkParameterIsNotNull(instant, "instant");
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
        Duration limit = daily.getDailyLimits(Country.Canada).getShiftDutyLimit(daily);
        // The hour count comes from the same lookup as describeBreak, followed by the violation
        // time formatted by TimeUtils.
        StringBuilder summary = (new StringBuilder("Alberta 6(1) ShiftDutyHours. ")).append(limit.getStandardHours()).append(" Shift Duty Hour Violation at ").append(TimeUtils.instance.formatTime(whenViolationOccurred));

        return summary.toString();
    }
}
