package com.solnonia.canada.rules;

import com.solnonia.cycle.CanadaHosCalc;
import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.format.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.TriSpan;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/*
   This rule for rule Section 14 (daily off duty hours).

   Part 1: The driver must accumulate the daily off duty limit between the beginning and the end of the day
   Part 2: At least 2 of those off duty hours must lie outside the 8 core off duty hours

   With discretionary hours on (and no special permit or adverse driving conditions exception),
   the previous day is also taken into account through the 20 hour and 26 hour checks.
 */
public final class CanDailyOffDutyRule implements IDrivingRule {
    private final CanadaHosCalc hosAlgCan;

    public CanDailyOffDutyRule(CanadaHosCalc hosAlgCan) {
        this.hosAlgCan = hosAlgCan;
    }

    /**
     * Only the Canada south cycle gets the full core-hour and discretionary checks; every other
     * cycle uses the simpler fallback span.
     */
    @Override public TriSpan evaluateSpan(IDriverHos h, DateTime instant, IDriverDaily daily) {
        return HosExceptionRules.INSTANCE.isCanadaSouthCycle(daily)
                ? computeSpan(instant, daily)
                : computeFallbackSpan(instant, daily);
    }

    private TriSpan computeSpan(DateTime instant, IDriverDaily daily) {
        boolean isDiscretionaryRuleOn = hosAlgCan.getUserPrefs().getCanUseOffDutyDeferral();

        // When the instant falls exactly on the reset, the window is the 24 hours that end at the
        // instant rather than a window that starts there.
        DateTime beginOfDay = hosAlgCan.getNextReset(instant);
        if (beginOfDay.isEqual(instant)) {
            beginOfDay = instant.minusDays(1);
        }

        // The evaluated window is always exactly one day long.
        DateTime endOfDay = beginOfDay.plusDays(1);

        DateTime beginPreviousDay = beginOfDay.minusDays(1);

        IDriverDaily dailyPreviousDay = hosAlgCan.getDailyAt(beginPreviousDay);

        Duration offDutyHours = hosAlgCan.getOffDutyBetween(beginOfDay, instant);
        Duration offDutyHoursNotPartOf8Core = hosAlgCan.getOffDutyBreakTime(beginOfDay, instant);
        // Assumes the rest of the day stays off duty, so all time still to come counts toward the
        // core hours.
        Duration coreHoursToday = hosAlgCan.getCoreDuration(beginOfDay, instant).plus(new Duration(instant, endOfDay));
        // The best case: the driver stays off duty from the instant to the end of the day.
        Duration offDutyHoursRemaining = new Duration(instant, endOfDay);

        Duration limit = daily.getDriveLimits(Country.Canada).computeResetLimit(daily);
        TriSpan triSpan;

        if (isDiscretionaryRuleOn
                && !HosExceptionRules.INSTANCE.hasCanSpecialPermit(daily)
                && !HosExceptionRules.INSTANCE.hasCanAdverseDrivingConditionsException(daily)) {

            // Without the previous day, the 20 and 26 hour checks cannot run, so only the 10 and 2
            // hour minimums are applied.
            if (dailyPreviousDay.getDate() == null) {//previous day's data is not available, only today is taken into account
                Duration offDutyHours24 = offDutyHours.plus(offDutyHoursRemaining);
                Duration offDutyHoursNotPartOf8 = offDutyHoursNotPartOf8Core.plus(offDutyHoursRemaining);

                // Slack against the 10 hour total and the 2 hour non-core minimum. For example, 9h
                // off in total and 5h non-core gives min(-1h, 3h) = -1h.
                Duration remainingOff24TimeBeforeViolation = TimeUtils.instance.minDuration(offDutyHours24.minus(Duration.standardHours(10)),
                        offDutyHoursNotPartOf8.minus(Duration.standardHours(2)));

                // A shortfall of up to 2 hours can still be covered by the discretionary
                // extension. A larger shortfall, or no shortfall at all, clears the end time.
                if (isDiscretionaryRuleOn && remainingOff24TimeBeforeViolation.isShorterThan(Duration.ZERO) && !remainingOff24TimeBeforeViolation.isShorterThan(Duration.standardHours(-2))) {
                    // The end time falls before the instant by the size of the shortfall. With -1h
                    // it is one hour earlier.
                    daily.setEndTime(instant.plus(remainingOff24TimeBeforeViolation));

                    // Under the extension, 20h off duty is enough, so the slack gains 2h. For
                    // example, -1h becomes 1h.
                    Duration remainingOff20TimeBeforeViolation = remainingOff24TimeBeforeViolation.plus(Duration.standardHours(2));
                    Duration timeLeftToCoreHourViolation = coreHoursToday.minus(Duration.standardHours(8));

                    remainingOff24TimeBeforeViolation = TimeUtils.instance.minDuration(remainingOff20TimeBeforeViolation, timeLeftToCoreHourViolation);
                } else {
                    daily.setEndTime(null);
                }

                // A limit of 10h and a slack of 1h leaves 9h.
                Duration remaining = limit.minus(remainingOff24TimeBeforeViolation);
                triSpan = new TriSpan(limit, remaining);
                return triSpan;
            } else {//there is a previous day for the current date, its off duty and driving time are taken into account too
                Duration offDutyHours24;//off duty hours from the beginning to the end of the day
                Duration timeLeftToNearestReset;//off duty hours beyond the non-core off duty hours and the daily limit
                Duration timeToResetFor14Hours;//off duty hours of both days beyond 20 hours
                Duration timeToResetFor26Hours;
                Duration timeLeftToCoreHourViolation;//core hours left beyond the required 8

                offDutyHours24 = offDutyHours.plus(offDutyHoursRemaining);
                // This ignores the previous day. It is the off duty time still left after removing
                // the non-core hours and the limit.
                timeLeftToNearestReset = offDutyHours24.minus(offDutyHoursNotPartOf8Core).minus(limit);//off duty time until the end of the day, minus the non-core off duty hours, minus the daily limit

                // Off duty time across both days, less the 20 hours required.
                timeToResetFor14Hours = offDutyHours24.plus(hosAlgCan.getOffDutyBetween(beginPreviousDay, beginOfDay)).minus(Duration.standardHours(20));
                Duration drivingLastNight = hosAlgCan.getDrivingBetween(beginPreviousDay, beginOfDay);
                Duration drivingToday = hosAlgCan.getDrivingBetween(beginOfDay, instant);
                // Combined driving across both days must stay within 26 hours.
                timeToResetFor26Hours = Duration.standardHours(26).minus(drivingToday).minus(drivingLastNight);
                timeLeftToCoreHourViolation = coreHoursToday.minus(Duration.standardHours(8));

                // The tightest of the four checks decides the result. A negative value means that
                // check is already unreachable.
                timeLeftToNearestReset = TimeUtils.instance.minDuration(timeLeftToNearestReset, timeToResetFor14Hours, timeToResetFor26Hours, timeLeftToCoreHourViolation);//just get the earliest of the four durations

                timeLeftToNearestReset = limit.minus(timeLeftToNearestReset);

                triSpan = new TriSpan(limit, timeLeftToNearestReset);
                return triSpan;
            }
        } else {//show just what is currently known
            //if this off duty period continues off duty until the end of the day, this will be what's available
            offDutyHours = offDutyHours.plus(offDutyHoursRemaining);
            offDutyHoursNotPartOf8Core = offDutyHoursNotPartOf8Core.plus(offDutyHoursRemaining);
            Duration nonCoreOffDutyHoursLimit = ((HosExceptionRules.INSTANCE.hasCanSpecialPermit(daily) || HosExceptionRules.INSTANCE.hasCanAdverseDrivingConditionsException(daily)) ? Duration.ZERO : Duration.standardHours(2));//no non-core minimum under a special permit or adverse driving conditions

            // For example, 12h off against a 10h limit gives 2h, and 3h non-core against the 2h
            // minimum gives 1h. The slack is 1h, leaving 9h.
            Duration timeLeftToViolation = TimeUtils.instance.minDuration(offDutyHours.minus(limit), offDutyHoursNotPartOf8Core.minus(nonCoreOffDutyHoursLimit));

            // No end time is set unless the discretionary extension applies.
            daily.setEndTime(null);

            Duration remaining = limit.minus(timeLeftToViolation);
            triSpan = new TriSpan(limit, remaining);
            return triSpan;
        }
    }

    private TriSpan computeFallbackSpan(DateTime instant, IDriverDaily daily) {
        DateTime beginOfDay = hosAlgCan.getNextReset(instant);
        if (beginOfDay.isEqual(instant)) {
            beginOfDay = instant.minusDays(1);
        }

        DateTime endOfDay = beginOfDay.plusDays(1);
        // The fallback never sets an end time.
        daily.setEndTime(null);

        Duration offDutyHours = hosAlgCan.getOffDutyBetween(beginOfDay, instant)
                .plus(new Duration(instant, endOfDay));
        Duration limit = daily.getDriveLimits(Country.Canada).computeResetLimit(daily);
        // This works out to twice the limit minus the day's off duty time. A 10h limit with 13h
        // off duty gives 7h.
        Duration remaining = limit.minus(offDutyHours.minus(limit));

        return new TriSpan(limit, remaining);
    }

    @Override public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_DAILY_OFF_DUTY_HOURS;
    }

    @Override public String getRuleName() {
        return "Can Section 14. Daily Off Duty Hours";
    }

    /**
     * Only the hour count is returned.
     */
    @Override public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily) {
        Duration limit = daily.getDriveLimits(Country.Canada).computeResetLimit(daily);
        return String.valueOf(limit.getStandardHours());
    }

    @Override public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
        // The span is recomputed at the instant, and its remaining time is truncated to whole
        // minutes for display.
        TriSpan triSpan = evaluateSpan(h, instant, daily);
        String date = TimeUtils.instance.formatHourMinute(TimeUtils.instance.truncateDurationToMinute(triSpan.left));

        return String.format(Locale.US,
                "Can Section 14. You must go off duty in %s or you will be unable to satisfy your daily off duty requirements of %d hours",
                date,
                triSpan.limit.getStandardHours());
    }

    @Override public String describeBreak(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        Duration limit = daily.getDriveLimits(Country.Canada).computeResetLimit(daily);
        return String.format(Locale.US,
                "Can Section 14. You will be unable to meet your daily off duty requirement of %d hours",
                limit.getStandardHours());
    }

    @Override public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        Duration limit = daily.getDriveLimits(Country.Canada).computeResetLimit(daily);

        return "Can Section 14. " + limit.getStandardHours() + " Daily Off Duty Violation at " + TimeUtils.instance.formatShortDateTime(whenViolationOccurred);
    }
}
