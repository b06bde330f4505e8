/*
 * Implements a driving rule for the cycle duty-hour limit. While the driver is driving and not
 * already in violation, evaluateSpan delegates to UsaHosRules.getDriveSpan with the instant and
 * the daily record. describeViolation turns that span into a countdown message and adds the cycle
 * length in days from the daily USA limits. describeBreak, describeReset and describeWarning read
 * the cycle duty limit from those same limits. Every method null-checks its arguments first, and
 * the injected UsaHosRules is the only state kept.
 */
package com.solnonia.hos.rules;

import com.solnonia.cycle.UsaHosRules;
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
import org.joda.time.Days;
import org.joda.time.Duration;

public final class CycleDutyHoursRule implements IDrivingRule {
  /**
   * Supplied once at construction; evaluateSpan is the only method that consults it.
   */
  private final UsaHosRules hosAlgUsa;

  public CycleDutyHoursRule(UsaHosRules hosAlgUsa) {
    // Rejects a null engine up front, so evaluateSpan can call it unchecked.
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
      // Also returned when h already reports a violation, so a driver in violation gets the
      // unlimited span from this rule.
      return new TriSpan(TimeUtils.instance.getMaxDuration(), Duration.ZERO);
    }
    // Unlike the break rule, no exception-rule check gates this; both the instant and daily are
    // passed to getDriveSpan.
    return hosAlgUsa.getDriveSpan(instant, daily);
  }

  @Override
  public String describeBreak(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
    IDriveLimits limits = daily.getDriveLimits(Country.USA);
    Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(Country.USA)");
    // Taken from the configured USA limits of the day, independent of any span calculation.
    Duration limit = limits.getCycleDutyLimit();
    // Whole hours only: a 70h 30m limit would print as 70.
    String message = String.format(Locale.US, "You have exceeded your maximum cycle duty time of %d hours", Arrays.copyOf(new Object[]{limit.getStandardHours()}, 1));
    Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(locale, format, *args)");
    return message;
  }

  @Override
  public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
    IDriveLimits limits = daily.getDriveLimits(Country.USA);
    Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(Country.USA)");
    Duration limit = limits.getCycleDutyLimit();
    // A null limit fails here with an exception naming "limit", instead of as a
    // NullPointerException on the next line.
    Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
    // With a 70-hour limit this yields "70 Hour Cycle Violation at " followed by the formatted
    // violation time.
    return String.valueOf(limit.getStandardHours()) + " Hour Cycle Violation at " + TimeUtils.instance.formatShortDateTime(whenViolationOccurred);
  }

  @Override
  public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
    // The countdown comes from the same span evaluateSpan returns, so both stay consistent for
    // identical inputs.
    TriSpan triSpan = evaluateSpan(h, instant, daily);
    TimeUtils timeUtils = TimeUtils.instance;
    Duration left = triSpan.left;
    Intrinsics.checkExpressionValueIsNotNull(left, "triSpan.left");
    // Truncating to the minute before formatting means a remainder of 59 seconds or less is never
    // shown.
    String formatHourMinute = timeUtils.formatHourMinute(timeUtils.truncateDurationToMinute(left));
    IDriveLimits limits = daily.getDriveLimits(Country.USA);
    Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(Country.USA)");
    // The cycle length in days comes from the daily limits, while the hours in the message come
    // from triSpan.limit, so the two numbers come from different sources.
    Days days = limits.getCycleDays();
    Intrinsics.checkExpressionValueIsNotNull(days, "daily.getDriveLimits(Country.USA).cycleDays");
    int cycleDays = days.getDays();
    // Three arguments fill the placeholders in order: formatted time left, cycle days, limit
    // hours.
    String message = String.format(Locale.US, "In %s you will exceed your maximum %d days cycle limit of %d hours", Arrays.copyOf(new Object[]{formatHourMinute, cycleDays, triSpan.limit.getStandardHours()}, 3));
    Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(locale, format, *args)");
    return message;
  }

  @Override
  public DrivingRuleType getRuleType() {
    return DrivingRuleType.CYCLE_DUTY_HOURS;
  }

  @Override
  public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    IDriveLimits limits = daily.getDriveLimits(Country.USA);
    Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(Country.USA)");
    Duration limit = limits.getCycleDutyLimit();
    Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
    // Returns only the hour count as text, e.g. "70" for a 70-hour limit, with no wording around
    // it.
    return String.valueOf(limit.getStandardHours());
  }

  @Override
  public String getRuleName() {
    // Fixed display name for this rule.
    return "Cycle Duty Hours";
  }
}
