/*
 * Reports the Canadian shift elapsed-time rule through IDrivingRule. While the driver is driving
 * and not in violation, evaluateSpan hands the whole computation to the injected CanadaHosCalc's
 * getCycleSpan. Otherwise it returns a maximal span with zero usage. describeViolation formats
 * that span's remaining time and limit, whereas the warning, break and reset texts read
 * getShiftElapsedLimit from daily.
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

public final class CanShiftElapsedHoursRule implements IDrivingRule
{
	/**
	 * Computes the complete elapsed-time span via getCycleSpan; it is supplied by the caller and
	 * never replaced after construction.
	 */
	private final CanadaHosCalc algorithm;

	public CanShiftElapsedHoursRule(CanadaHosCalc hosAlgCan)
	{
		// A null calculator is rejected immediately, because evaluateSpan dereferences it without
		// checking.
		Intrinsics.checkParameterIsNotNull(hosAlgCan, "hosAlgCan");
		algorithm = hosAlgCan;
	}

	@Override
	public TriSpan evaluateSpan(IDriverHos h, DateTime instant, IDriverDaily daily)
	{
		Intrinsics.checkParameterIsNotNull(h, "h");
		Intrinsics.checkParameterIsNotNull(instant, "instant");
		Intrinsics.checkParameterIsNotNull(daily, "daily");
		// Only tracked while driving; otherwise the remaining time is unbounded
		return Intrinsics.areEqual(h.getEventType(), EventType.Driving) && !h.isInViolation() ? algorithm.getCycleSpan(instant, daily) : new TriSpan(TimeUtils.instance.getMaxDuration(), Duration.ZERO);
	}

	@Override
	public DrivingRuleType getRuleType()
	{
		return DrivingRuleType.CAN_SHIFT_ELAPSED_HOURS;
	}

	@Override
	public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily)
	{
		Intrinsics.checkParameterIsNotNull(h, "h");
		Intrinsics.checkParameterIsNotNull(instant, "instant");
		Intrinsics.checkParameterIsNotNull(daily, "daily");
		Duration limit = daily.getHosLimits(Country.Canada).getShiftElapsedLimit(daily);
		Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
		// The count is truncated to whole hours, so a 16 h 45 min limit is reported as "16".
		return String.valueOf(limit.getStandardHours());
	}

	@Override
	public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur)
	{
		Intrinsics.checkParameterIsNotNull(h, "h");
		Intrinsics.checkParameterIsNotNull(instant, "instant");
		Intrinsics.checkParameterIsNotNull(daily, "daily");
		Intrinsics.checkParameterIsNotNull(timeWhenViolationWillOccur, "timeWhenViolationWillOccur");
		// The limit printed below comes from the span returned by getCycleSpan, not from
		// getShiftElapsedLimit as in the other messages, so the two sources decide the figure in
		// different places.
		TriSpan triSpan = evaluateSpan(h, instant, daily);
		Duration left = triSpan.left;
		Intrinsics.checkExpressionValueIsNotNull(left, "triSpan.left");
		// The remaining time is cut to whole minutes, then rendered by formatHourMinute for the
		// first placeholder.
		String formattedTimeRemaining = TimeUtils.instance.formatHourMinute(TimeUtils.instance.truncateDurationToMinute(left));
		// A fixed Locale.US keeps the numeric output stable regardless of the device's locale.
		Locale _locale = Locale.US;
		Intrinsics.checkExpressionValueIsNotNull(_locale, "Locale.US");
		Object _params[] = new Object[2];
		_params[0] = formattedTimeRemaining;
		Duration limit = triSpan.limit;
		Intrinsics.checkExpressionValueIsNotNull(limit, "triSpan.limit");
		_params[1] = limit.getStandardHours();
		String str = String.format(_locale, "Can Section 13(3). In %s you will exceed your shift duty elapsed limit of %d hours", Arrays.copyOf(_params, _params.length));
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
		// The limit is taken straight from daily's Canadian limits, independent of the driver's
		// current event type.
		Duration limit = daily.getHosLimits(Country.Canada).getShiftElapsedLimit(daily);
		Locale _locale = Locale.US;
		Intrinsics.checkExpressionValueIsNotNull(_locale, "Locale.US");
		Object _params[] = new Object[1];
		Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
		_params[0] = limit.getStandardHours();
		String str = String.format(_locale, "Can Section 13(3). You have exceeded your shift duty elapsed limit of %d hours", Arrays.copyOf(_params, _params.length));
		Intrinsics.checkExpressionValueIsNotNull(str, "java.lang.String.format(locale, format, *args)");
		return str;
	}

	@Override
	public String getRuleName()
	{
		// This name is fixed text, while the other messages read the limit from daily at call
		// time.
		return "Can Section 13(3). Driving after 16 hours of elapsed time";
	}

	@Override
	public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred)
	{
		Intrinsics.checkParameterIsNotNull(h, "h");
		Intrinsics.checkParameterIsNotNull(instant, "instant");
		Intrinsics.checkParameterIsNotNull(daily, "daily");
		Intrinsics.checkParameterIsNotNull(whenViolationOccurred, "whenViolationOccurred");
		Duration limit = daily.getHosLimits(Country.Canada).getShiftElapsedLimit(daily);
		Intrinsics.checkExpressionValueIsNotNull(limit, "limit");
		// For a 16 hour limit this yields "Can Section 13(3). 16 Shift Duty Elapsed Time Violation
		// at " followed by the violation moment in short date-time form.
		return (new StringBuilder()).append("Can Section 13(3). ").append(limit.getStandardHours()).append(" Shift Duty Elapsed Time Violation at ").append(TimeUtils.instance.formatShortDateTime(whenViolationOccurred)).toString();
	}
}
