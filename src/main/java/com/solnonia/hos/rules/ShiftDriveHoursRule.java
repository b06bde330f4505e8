/*
 * Implements a driving rule for the limit on driving hours within a shift. While the driver is
 * driving and not already in violation, evaluateSpan delegates to UsaHosRules.getOnDutySpan with
 * the instant and the daily record. describeViolation formats the remaining time from that span.
 * describeBreak, describeReset and describeWarning take the limit from getShiftDriveLimit, which
 * is computed from the daily record passed to it. All methods null-check their arguments, and the
 * injected UsaHosRules is the only field.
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

public final class ShiftDriveHoursRule implements IDrivingRule {
  /**
   * The rule engine that evaluateSpan delegates to; fixed after construction.
   */
  private final UsaHosRules hosAlgUsa;

  public ShiftDriveHoursRule(UsaHosRules hosAlgUsa) {
    // Null is rejected here, so evaluateSpan never needs to check the field.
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
      // Also taken when h already reports a violation, not only when the event is not Driving.
      return new TriSpan(TimeUtils.instance.getMaxDuration(), Duration.ZERO);
    }
    // The span comes from getOnDutySpan with both the instant and daily; no exception-rule check
    // is made first.
    return hosAlgUsa.getOnDutySpan(instant, daily);
  }

  @Override
  public String describeBreak(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
    // The shift drive limit is derived by passing daily back into getShiftDriveLimit, rather than
    // read as a fixed value.
    Duration limit = daily.getDriveLimits(Country.USA).getShiftDriveLimit(daily);
    // getStandardHours truncates, so an 11h 30m limit would read as 11 hours.
    String message = String.format(Locale.US, "You have exceeded your shift driving time of %d hours", Arrays.copyOf(new Object[]{limit.getStandardHours()}, 1));
    Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(locale, format, *args)");
    return message;
  }

  @Override
  public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
    Duration limit = daily.getDriveLimits(Country.USA).getShiftDriveLimit(daily);
    // Fails with an exception naming "limit" if the derived limit is null, before it is formatted.
    Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
    // An 11-hour limit gives "11 Shift Driving Hour Violation at " followed by the formatted time.
    return String.valueOf(limit.getStandardHours()) + " Shift Driving Hour Violation at " + TimeUtils.instance.formatShortDateTime(whenViolationOccurred);
  }

  @Override
  public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
    // Calls evaluateSpan with the same arguments, so the countdown equals the span this rule
    // reports.
    TriSpan triSpan = evaluateSpan(h, instant, daily);
    TimeUtils timeUtils = TimeUtils.instance;
    Duration left = triSpan.left;
    Intrinsics.checkExpressionValueIsNotNull(left, "triSpan.left");
    // Seconds are dropped before formatting, e.g. 2h 10m 40s left is formatted from 2h 10m.
    String formatHourMinute = timeUtils.formatHourMinute(timeUtils.truncateDurationToMinute(left));
    // The hours shown come from triSpan.limit, not from getShiftDriveLimit.
    String message = String.format(Locale.US, "In %s you will exceed your shift driving limit of %d hours", Arrays.copyOf(new Object[]{formatHourMinute, triSpan.limit.getStandardHours()}, 2));
    Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(locale, format, *args)");
    return message;
  }

  @Override
  public DrivingRuleType getRuleType() {
    return DrivingRuleType.SHIFT_DRIVE_HOURS;
  }

  @Override
  public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Duration limit = daily.getDriveLimits(Country.USA).getShiftDriveLimit(daily);
    Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
    // Only the whole-hour count is returned as text.
    return String.valueOf(limit.getStandardHours());
  }

  @Override
  public String getRuleName() {
    return "Driving Hours In Shift";
  }
}
