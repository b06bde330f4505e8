/*
 * Checks the Canadian cycle on-duty limit and builds the messages for it. evaluateSpan either
 * takes the calculator's drive span or builds a span from the daily record's Canadian duty limit
 * with zero as the second value. describeViolation and describeBreak recompute the span through
 * evaluateSpan, so they report whichever limit that span carries. describeWarning and
 * describeReset read the duty limit straight from the daily record. The daily record must return
 * Canadian drive limits, because the fallback and several messages use it directly.
 */
package com.solnonia.canada.rules;

import com.solnonia.cycle.CanadaHosCalc;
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

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Cycle on-duty limit. The calculator's drive span is used only on the 7-day cycle, while
 * driving, without an oil well service permit and when not exempt.
 */
public final class CanCycleDutyRule implements IDrivingRule {
    private final CanadaHosCalc hosAlgCan;

    public CanCycleDutyRule(CanadaHosCalc hosAlgCan) {
        this.hosAlgCan = hosAlgCan;
    }

    @Override public TriSpan evaluateSpan(IDriverHos h, DateTime instant, IDriverDaily daily) {
        TriSpan spanAwake;
        if (HosExceptionRules.INSTANCE.isCanada7DayCycle(daily)
                && h.getEventType() == EventType.Driving
                && !HosExceptionRules.INSTANCE.hasCanOilWellServicePermit(daily)
                && !h.isExempt()) {
            // getDriveSpan receives both the instant and the daily record, so the calculator
            // decides both the limit and the remaining value here.
            spanAwake = hosAlgCan.getDriveSpan(instant, daily);
        } else {
            // When any of the four conditions fails, the span holds only the configured duty
            // limit, with zero as its second value; a 70-hour limit, for instance, gives a span of
            // 70 h and zero.
            IDriveLimits limits = daily.getDriveLimits(Country.Canada);
            Duration limit = limits.getDutyLimit();
            spanAwake = new TriSpan(limit, Duration.ZERO);
        }

        return spanAwake;
    }

    @Override public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_CYCLE1_DUTY_HOURS;
    }

    @Override public String getRuleName() {
        return "Can Section 26. Cycle Duty Hours";
    }

    @Override public String describeWarning(IDriverHos h, DateTime instant, IDriverDaily daily) {
        IDriveLimits limits = daily.getDriveLimits(Country.Canada);
        Duration limit = limits.getDutyLimit();
        // Only whole hours are kept, so a limit of 70 h 30 min is reported as "70".
        return String.valueOf(limit.getStandardHours());
    }

    @Override public String describeViolation(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime timeWhenViolationWillOccur) {
        TriSpan triSpan = evaluateSpan(h, instant, daily);
        String date = TimeUtils.instance.formatHourMinute(TimeUtils.instance.truncateDurationToMinute(triSpan.left));

        // Locale.US keeps the %d digits in ASCII whatever the device locale. The hours come from
        // the span's limit, so they can differ from the configured limit on the 7-day path.
        return String.format(Locale.US,
                "Can Section 26. In %s you will exceed your maximum of %d on-duty hours in 7 days",
                date,
                triSpan.limit.getStandardHours());
    }

    @Override public String describeBreak(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        TriSpan triSpan = evaluateSpan(h, instant, daily);
        // The shown time is the later of the event's time and instant plus the span's left value:
        // with an event at 10:00, an instant of 08:00 and a left value of 1 h, 10:00 is shown.
        DateTime resetTime = TimeUtils.instance.laterOf(h.getEventTime(), instant.plus(triSpan.left));
        String date = TimeUtils.instance.formatShortDateTime(resetTime);

        return String.format(Locale.US,
                "Can Section 26. Driving after %d hours on-duty in 7 days at %s",
                triSpan.limit.getStandardHours(),
                date);
    }

    @Override public String describeReset(IDriverHos h, DateTime instant, IDriverDaily daily, DateTime whenViolationOccurred) {
        IDriveLimits limits = daily.getDriveLimits(Country.Canada);
        // The limit is read directly rather than through evaluateSpan, so this text states the
        // same hours as the break text only when the span's limit equals the configured duty
        // limit.
        Duration limit = limits.getDutyLimit();
        String date = TimeUtils.instance.formatShortDateTime(whenViolationOccurred);
        return String.format(Locale.US,
                "Can Section 26. Driving after %d hours on-duty in 7 days at %s",
                limit.getStandardHours(),
                date);
    }
}
