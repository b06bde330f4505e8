/*
 * Implements a driving rule for the elapsed duty span of a shift, reported as SHIFT_ELAPSED_HOURS.
 * While the driver is driving and not already in violation, evaluateSpan delegates to
 * UsaHosRules.getCycleSpan with the instant and the daily record. describeViolation formats the
 * time left in that span. describeWarning, describeBreak and describeReset read the limit from
 * getShiftDutySpanLimit, computed from the daily record. Every method null-checks its arguments
 * first, and the injected UsaHosRules is the only state held.
 */
package com.solnonia.hos.rules;

import com.solnonia.cycle.UsaHosRules;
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

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class ShiftDutySpanRule implements IDrivingRule {
  /**
   * The engine evaluateSpan calls; assigned once in the constructor.
   */
  private final UsaHosRules hosAlgUsa;

  public ShiftDutySpanRule(UsaHosRules hosAlgUsa) {
    // A null engine is rejected at construction rather than on the first evaluateSpan call.
    Intrinsics.checkParameterIsNotNull(hosAlgUsa, "hosAlgUsa");
    this.hosAlgUsa = hosAlgUsa;
  }

  @Override
  public TriSpan evaluateSpan(IDriverHos h, DateTime instant, IDriverDaily daily) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    // The rule only applies while driving; otherwise the span is unlimited.
    if (!Intrinsics.areEqual(h.getEventType(), EventType.Driving) || h.isInViolation()) {
      // Also returned when h already reports a violation, not only for events other than Driving.
      return new TriSpan(TimeUtils.instance.getMaxDuration(), Duration.ZERO);
    }
    // The span comes from getCycleSpan with both the instant and daily, and no exception-rule
    // check is made first.
    return hosAlgUsa.getCycleSpan(instant, daily);
  }

  @Override
  public DrivingRuleType getRuleType() {
    return DrivingRuleType.SHIFT_ELAPSED_HOURS;
  }

  @Override
  public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    // The limit is derived by passing daily into getShiftDutySpanLimit.
    Duration limit = daily.getDriveLimits(Country.USA).getShiftDutySpanLimit(daily);
    Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
    // Returns only the hour count as text, e.g. "14" for a 14-hour span limit.
    return String.valueOf(limit.getStandardHours());
  }

  @Override
  public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
    // Same arguments as evaluateSpan, so the countdown matches the span this rule reports.
    TriSpan triSpan = evaluateSpan(h, instant, daily);
    TimeUtils timeUtils = TimeUtils.instance;
    Duration left = triSpan.left;
    Intrinsics.checkExpressionValueIsNotNull(left, "triSpan.left");
    // Truncation to the minute drops seconds before formatting: 30m 20s left is formatted from
    // 30m.
    String formatHourMinute = timeUtils.formatHourMinute(timeUtils.truncateDurationToMinute(left));
    // The hours come from triSpan.limit, not from getShiftDutySpanLimit.
    String message = String.format(Locale.US, "In %s you will exceed your shift duty span limit of %d hours", Arrays.copyOf(new Object[]{formatHourMinute, triSpan.limit.getStandardHours()}, 2));
    Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(locale, format, *args)");
    return message;
  }

  @Override
  public String describeBreak(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
    Duration limit = daily.getDriveLimits(Country.USA).getShiftDutySpanLimit(daily);
    // getStandardHours keeps whole hours only, so a 14h 30m limit would print as 14.
    String message = String.format(Locale.US, "You have exceeded your shift duty span limit of %d hours", Arrays.copyOf(new Object[]{limit.getStandardHours()}, 1));
    Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(locale, format, *args)");
    return message;
  }

  @Override
  public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
    Duration limit = daily.getDriveLimits(Country.USA).getShiftDutySpanLimit(daily);
    // Fails with an exception naming "limit" before string building if the derived limit is null.
    Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
    // A 14-hour limit gives "14 Shift Duty Span Hour Violation at " followed by the formatted
    // time.
    return String.valueOf(limit.getStandardHours()) + " Shift Duty Span Hour Violation at " + TimeUtils.instance.formatShortDateTime(whenViolationOccurred);
  }

  @Override
  public String getRuleName() {
    // Fixed display name for this rule.
    return "Duty Span Hours In Shift";
  }
}
