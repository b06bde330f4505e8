/*
 * Implements a driving rule for the limit on driving time before a 30-minute break. evaluateSpan
 * decides whether the rule applies and, when it does, asks the shared UsaHosRules for the drive
 * window at the given instant. describeViolation reuses evaluateSpan to phrase a countdown to the
 * limit. describeBreak and describeReset phrase a violation that has already happened, using the
 * USA drive limits in the daily record and the violation time. Every public method rejects null
 * arguments before reading them.
 */
package com.solnonia.hos.rules;

import com.solnonia.cycle.UsaHosRules;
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

/**
 * Keeps no mutable state of its own; each call reads everything from its arguments and the
 * injected UsaHosRules.
 */
public final class BreakDriveHoursRule implements IDrivingRule {
  /**
   * The only dependency, set once in the constructor and used only by evaluateSpan.
   */
  private final UsaHosRules hosAlgUsa;

  public BreakDriveHoursRule(UsaHosRules hosAlgUsa) {
    // Fails at construction on null, so later calls can use the field without checking it.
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
      // Reached also when h already reports a violation, not only when the event is not Driving.
      return new TriSpan(TimeUtils.instance.getMaxDuration(), Duration.ZERO);
    }
    // If the exception rules report no USA drive limit for this day, the result is the same
    // unlimited span as the non-driving case; otherwise the window is computed from the instant
    // alone, without daily.
    return HosExceptionRules.INSTANCE.isDriveLimitAvailable(Country.USA, daily) ? hosAlgUsa.getDriveWindow(instant) : new TriSpan(TimeUtils.instance.getMaxDuration(), Duration.ZERO);
  }

  @Override
  public String describeBreak(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
    // The limit is read from the daily USA limits, not from evaluateSpan, so this message does not
    // depend on whether the rule currently applies.
    IDriveLimits limits = daily.getDriveLimits(Country.USA);
    Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(Country.USA)");
    Duration duration = limits.getBreakDriveLimit();
    // getStandardHours truncates to whole hours, so a limit of 8h 30m prints as 8; Arrays.copyOf
    // only builds the varargs array for format.
    String message = String.format(Locale.US, "You have exceeded your driving limit of %d hours before taking a 30 minute break", Arrays.copyOf(new Object[]{duration.getStandardHours()}, 1));
    Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(locale, format, *args)");
    return message;
  }

  @Override
  public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
    // Unlike the other descriptions, this text names no limit value, only the violation time as
    // formatted by TimeUtils.
    StringBuilder stringBuilder = new StringBuilder("30 Minute Rest Break Violation at ");
    TimeUtils timeUtils = TimeUtils.instance;
    stringBuilder.append(timeUtils.formatShortDateTime(whenViolationOccurred));
    return stringBuilder.toString();
  }

  @Override
  public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
    // Recomputes the span at the instant, so the countdown matches what evaluateSpan reports for
    // the same arguments.
    TriSpan triSpan = evaluateSpan(h, instant, daily);
    TimeUtils timeUtils = TimeUtils.instance;
    Duration left = triSpan.left;
    Intrinsics.checkExpressionValueIsNotNull(left, "triSpan.left");
    // Seconds are dropped before formatting: 1h 45m 50s left is formatted from 1h 45m.
    String formatHourMinute = timeUtils.formatHourMinute(timeUtils.truncateDurationToMinute(left));
    // The hours shown here come from triSpan.limit, not from the daily break drive limit that
    // describeBreak uses.
    String message = String.format(Locale.US, "In %s you will reach your driving limit of %d hours before taking a 30 min break", Arrays.copyOf(new Object[]{formatHourMinute, triSpan.limit.getStandardHours()}, 2));
    Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(locale, format, *args)");
    return message;
  }

  @Override
  public DrivingRuleType getRuleType() {
    return DrivingRuleType.BREAK_DRIVE_HOURS;
  }

  @Override
  public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily) {
    Intrinsics.checkParameterIsNotNull(h, "h");
    Intrinsics.checkParameterIsNotNull(instant, "instant");
    Intrinsics.checkParameterIsNotNull(daily, "daily");
    // Constant whatever the arguments; they are only null-checked.
    return "30";
  }

  @Override
  public String getRuleName() {
    // Fixed display name, independent of any limit value.
    return "Driving Hours Before 30 Minute Break";
  }
}
