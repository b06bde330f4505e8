/*
 * Reports the Canadian per-shift driving-hours rule to the rules engine through IDrivingRule.
 * evaluateSpan pairs the day's Canadian shift drive limit with the drive time that the injected
 * CanadaHosCalc reports for an instant. When the driver is not driving or is already in violation,
 * it returns a maximal span with zero usage instead. describeViolation reuses evaluateSpan for its
 * countdown, while the warning, break and reset texts read the limit from daily directly. Every
 * public method first checks its parameters and throws on null.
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

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CanShiftDriveHoursRule implements IDrivingRule
{
	/**
	 * Supplies the driven time at an instant; it is passed in rather than created here, so its
	 * results reflect whatever state the caller has given it.
	 */
	private final CanadaHosCalc algorithm;

	public CanShiftDriveHoursRule(CanadaHosCalc hosAlgCan)
	{
		// Rejects a null calculator at construction, so evaluateSpan can call it without checking.
		Intrinsics.checkParameterIsNotNull(hosAlgCan, "hosAlgCan");
		algorithm = hosAlgCan;
	}

	@Override
	public TriSpan evaluateSpan(IDriverHos h, DateTime instant, IDriverDaily daily)
	{
		Intrinsics.checkParameterIsNotNull(h, "h");
		Intrinsics.checkParameterIsNotNull(instant, "instant");
		Intrinsics.checkParameterIsNotNull(daily, "daily");
		// Being in violation also takes the fallback branch, so once a violation is flagged the
		// span stops counting down even while the driver is still driving.
		TriSpan span;
		// Only tracked while driving; otherwise the remaining time is unbounded
		if(Intrinsics.areEqual(h.getEventType(), EventType.Driving) && !h.isInViolation()) {
			// Canadian limits are requested explicitly, and the limit is read again on every call
			// because it is derived from daily.
			Duration limit = daily.getHosLimits(Country.Canada).getShiftDriveLimit(daily);
			Duration drivingHours = algorithm.getDriveTime(instant);
			// The limit goes first and the measured drive time second; describeViolation later
			// reads the left and limit fields of this span.
			span = new TriSpan(limit, drivingHours);
		} else
			span = new TriSpan(TimeUtils.instance.getMaxDuration(), Duration.ZERO);
		return span;
	}

	@Override
	public DrivingRuleType getRuleType()
	{
		return DrivingRuleType.CAN_SHIFT_DRIVE_HOURS;
	}

	@Override
	public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily)
	{
		Intrinsics.checkParameterIsNotNull(h, "h");
		Intrinsics.checkParameterIsNotNull(instant, "instant");
		Intrinsics.checkParameterIsNotNull(daily, "daily");
		Duration limit = daily.getHosLimits(Country.Canada).getShiftDriveLimit(daily);
		Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
		// Only the whole-hour count is returned, truncated, so a 13 h 30 min limit gives "13".
		return String.valueOf(limit.getStandardHours());
	}

	@Override
	public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur)
	{
		Intrinsics.checkParameterIsNotNull(h, "h");
		Intrinsics.checkParameterIsNotNull(instant, "instant");
		Intrinsics.checkParameterIsNotNull(daily, "daily");
		Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
		// The remaining time is recomputed from the state at instant, so when the driver is not
		// driving the message shows the fallback span's values.
		TriSpan triSpan = evaluateSpan(h, instant, daily);
		Duration left = triSpan.left;
		Intrinsics.checkExpressionValueIsNotNull(left, "triSpan.left");
		// TimeUtils cuts the remaining duration to whole minutes before formatHourMinute renders
		// it for the %s slot.
		String formattedTimeRemaining = TimeUtils.instance.formatHourMinute(TimeUtils.instance.truncateDurationToMinute(left));
		// Locale.US keeps the %d hour count in plain ASCII digits whatever the device locale is.
		Locale _locale = Locale.US;
		Intrinsics.checkExpressionValueIsNotNull(_locale, "Locale.US");
		Object _params[] = new Object[2];
		_params[0] = formattedTimeRemaining;
		Duration limit = triSpan.limit;
		Intrinsics.checkExpressionValueIsNotNull(limit, "triSpan.limit");
		// The hour count comes from the span's limit rather than from a fresh getShiftDriveLimit
		// call, so it matches the remaining time printed beside it.
		_params[1] = limit.getStandardHours();
		String str = String.format(_locale, "Can Section 13(1). In %s you will exceed your shift driving limit of %d hours", Arrays.copyOf(_params, _params.length));
		Intrinsics.checkExpressionValueIsNotNull(str, "java.lang.String.format(locale, format, *args)");
		return str;
	}

	@Override
	public String describeBreak(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred)
	{
		Intrinsics.checkParameterIsNotNull(h, "h");
		Intrinsics.checkParameterIsNotNull(instant, "instant");
		Intrinsics.checkParameterIsNotNull(daily, "daily");
		Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
		Duration limit = daily.getHosLimits(Country.Canada).getShiftDriveLimit(daily);
		Locale _locale = Locale.US;
		Intrinsics.checkExpressionValueIsNotNull(_locale, "Locale.US");
		Object _params[] = new Object[1];
		Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
		// As in the warning, the limit is printed in whole standard hours, with any minutes
		// dropped.
		_params[0] = limit.getStandardHours();
		String str = String.format(_locale, "Can Section 13(1). You have exceeded your shift driving time of %d hours", Arrays.copyOf(_params, _params.length));
		Intrinsics.checkExpressionValueIsNotNull(str, "java.lang.String.format(locale, format, *args)");
		return str;
	}

	@Override
	public String getRuleName()
	{
		return "Can Section 13(1). Driving Hours In Shift";
	}

	@Override
	public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred)
	{
		Intrinsics.checkParameterIsNotNull(h, "h");
		Intrinsics.checkParameterIsNotNull(instant, "instant");
		Intrinsics.checkParameterIsNotNull(daily, "daily");
		Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
		Duration limit = daily.getHosLimits(Country.Canada).getShiftDriveLimit(daily);
		Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
		// For a 13 hour limit this yields "Can Section 13(1). 13 Shift Driving Hour Violation at "
		// followed by the violation moment in TimeUtils' short date-time format.
		return (new StringBuilder()).append("Can Section 13(1). ").append(limit.getStandardHours()).append(" Shift Driving Hour Violation at ").append(TimeUtils.instance.formatShortDateTime(whenViolationOccurred)).toString();
	}
}
