/*
 * Canada hours-of-service calculations. The driver's cycle decides which rule objects check a day,
 * and the methods here compute shift totals, remaining windows and off-duty sums by walking the
 * history list from indices given by getDayIndex and getHourOfDay. Only entries whose isCycleReset
 * is true are treated as status events; the rest are stepped over. A violating entry is mostly
 * grouped with off-duty time. computeTotals feeds the drive, on-duty and elapsed getters. It
 * starts from the shift window (getDriveRemainingAt) and the shift start index
 * (findCycleStartIndex).
 */
package com.solnonia.cycle;

import com.solnonia.canada.rules.AlbertaBreakHoursRule;
import com.solnonia.canada.rules.AlbertaShiftDriveHoursRule;
import com.solnonia.canada.rules.AlbertaShiftDutyHoursRule;
import com.solnonia.canada.rules.Can24HourOffDutyRule;
import com.solnonia.canada.rules.CanCycleDutyRule;
import com.solnonia.canada.rules.CanDailyDriveHoursRule;
import com.solnonia.canada.rules.CanDailyDutyHoursRule;
import com.solnonia.canada.rules.CanDailyOffDutyRule;
import com.solnonia.canada.rules.CanShiftDriveHoursRule;
import com.solnonia.canada.rules.CanShiftDutyHoursRule;
import com.solnonia.canada.rules.CanShiftElapsedHoursRule;
import com.solnonia.canada.rules.CanadaCycle2DutyHoursRule;
import com.solnonia.canada.rules.CanadaCycle2OffDutyHoursRule;
import com.solnonia.canada.rules.CanadaOilWellServiceRule;
import com.solnonia.format.TimeUtils;
import com.solnonia.model.ICalc;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.model.IDriverDailyCache;
import com.solnonia.vtlib.model.IUserPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Interval;

public final class CanadaHosCalc extends AbstractHosAlgorithm {
    /**
     * The four southern and northern 7- and 14-day cycles get eleven daily, shift, cycle and
     * oil-well rules; Alberta gets three shift and break rules. Each rule is given this calculator
     * so it can call back into the totals below.
     */
    @Override
    protected IDrivingRule[] getRules(IDriverDaily daily) {
        IDrivingRule[] rules;
        Cycle cycle = daily.getCycle();
        if (cycle != null) {
            switch (cycle) {
                case Can70hr7daysSouth:
                case Can120hr14daysSouth:
                case Can80hr7daysNorth:
                case Can120hr14daysNorth:
                    rules = new IDrivingRule[]{new CanDailyOffDutyRule(this), new CanDailyDriveHoursRule(this), new CanDailyDutyHoursRule(this), new CanShiftDriveHoursRule(this), new CanShiftDutyHoursRule(this), new CanShiftElapsedHoursRule(this), new Can24HourOffDutyRule(this), new CanCycleDutyRule(this), new CanadaCycle2DutyHoursRule(this), new CanadaCycle2OffDutyHoursRule(this), new CanadaOilWellServiceRule(this)};
                    return rules;
                case Alberta:
                    rules = new IDrivingRule[]{new AlbertaShiftDriveHoursRule(this), new AlbertaShiftDutyHoursRule(this), new AlbertaBreakHoursRule(this)};
                    return rules;
                default:
                    break;
            }
        }
        // A null cycle or any other cycle falls through to an empty array, so callers can loop
        // over it and run no checks.
        rules = new IDrivingRule[0];
        return rules;
    }

    /**
     * Fixes the country to Canada for the parent algorithm; the preferences, daily cache and
     * history list are passed through unchanged.
     */
    public CanadaHosCalc(IUserPreferenceUtil userPrefs, IDriverDailyCache driverDailyCache, List<? extends IDriverHos> historyList) {
        super(userPrefs, driverDailyCache, historyList, Country.Canada);
    }

    /**
     * Scans back from the instant's hour index to the drive-window start, looking for a
     * non-violating Driving or OnDuty event that follows at least 24h of off-duty or violating
     * time. Each such candidate's duration up to instant is added to sum before its gap is
     * checked, so sum includes every candidate passed on the way. Returns zero if the window start
     * is after the index.
     */
    public final Duration findLastCalcTime(DateTime instant) {
        Duration sum = Duration.ZERO;
        int driveWindowStart = findDriveWindowStart(instant);
        int index = getHourOfDay(instant);
        if (driveWindowStart <= index) {
            while (true) {
                IDriverHos nh = getHosList().get(index);
                if (nh.isCycleReset()) {
                    EventType type = nh.getEventType();
                    if (!nh.isInViolation() && (type == EventType.Driving || type == EventType.OnDuty)) {
                        // The candidate is added even if its gap later proves too short.
                        sum = sum.plus(nh.getDuration(instant));
                        DateTime offDutyEndTime = nh.getEventTime();
                        for (int i = index - 1; i >= 0; i--) {
                            IDriverHos earlier = getHosList().get(i);
                            if (earlier.isCycleReset()) {
                                if (!earlier.isInViolation() && !earlier.getEventType().isOffDutyStatus()) {
                                    break;
                                }
                                // The gap runs from an earlier reset's start to this event's
                                // start, so a chain of short off-duty entries qualifies once the
                                // oldest one reached is 24h back. Example: off-duty entries from
                                // 06:00 and 18:00 on one day before an on-duty at 07:00 the next
                                // day give 25h at the 06:00 entry.
                                if (new Duration(earlier.getEventTime(), offDutyEndTime).compareTo(Duration.standardHours(24)) >= 0) {
                                    return sum;
                                }
                            }
                        }
                    }
                }
                // The window start index is checked inclusively before the loop stops.
                if (index == driveWindowStart) {
                    break;
                }
                index--;
            }
        }
        return sum;
    }

    /**
     * Uses the same backward search as findLastCalcTime. For the first on-duty event preceded by
     * 24h off, it returns the time from getNextReset of that event's start to instant. If none
     * qualifies, it returns zero.
     */
    public final Duration recalcDriveLimits(DateTime instant) {
        int driveWindowStart = findDriveWindowStart(instant);
        int index = getHourOfDay(instant);
        if (driveWindowStart <= index) {
            while (true) {
                IDriverHos nh = getHosList().get(index);
                if (nh.isCycleReset()) {
                    EventType type = nh.getEventType();
                    if (!nh.isInViolation() && (type == EventType.Driving || type == EventType.OnDuty)) {
                        DateTime offDutyEndTime = nh.getEventTime();
                        for (int i = index - 1; i >= 0; i--) {
                            IDriverHos earlier = getHosList().get(i);
                            if (earlier.isCycleReset()) {
                                if (!earlier.isInViolation() && !earlier.getEventType().isOffDutyStatus()) {
                                    break;
                                }
                                if (new Duration(earlier.getEventTime(), offDutyEndTime).compareTo(Duration.standardHours(24)) >= 0) {
                                    return new Duration(getNextReset(offDutyEndTime), instant);
                                }
                            }
                        }
                    }
                }
                if (index == driveWindowStart) {
                    break;
                }
                index--;
            }
        }
        return Duration.ZERO;
    }

    /**
     * Counts whole days of off duty inside a window that starts 23 days before
     * getNextReset(instant), since plusDays(1) and then minusDays(24) nets to minus 23. Each
     * off-duty stretch is measured once, from the on-duty, driving or yard-move event that ends
     * it.
     */
    public final Duration recalcViolations(DateTime instant) {
        Days offDutyDays = Days.ZERO;
        DateTime startOf24DayInt = getNextReset(instant).plusDays(1).minusDays(24);
        for (int i = getHourOfDay(instant); i >= 0; i--) {
            IDriverHos nh = getHosList().get(i);
            if (nh.isCycleReset()) {
                // Scanning stops at the first reset that ended at or before the window start, so
                // older history is never read.
                if (nh.getEndTimestamp().compareTo(startOf24DayInt) <= 0) {
                    break;
                }
                EventType type = nh.getEventType();
                if (!nh.isInViolation() && (type == EventType.Driving || type == EventType.OnDuty || type == EventType.YardMoves)) {
                    DateTime currentOffDutyStartTime = nh.getEventTime();
                    DateTime offDutyBeginTime = nh.getEventTime();
                    for (int j = i - 1; j >= 0; j--) {
                        IDriverHos earlier = getHosList().get(j);
                        if (earlier.isCycleReset()) {
                            // && binds tighter than ||. The stretch search therefore stops at a
                            // non-violating on-duty entry, or at any entry that ends before the
                            // window.
                            if (!earlier.getEventType().isOffDutyStatus() && !earlier.isInViolation() || earlier.getEndTimestamp().compareTo(startOf24DayInt) <= 0) {
                                break;
                            }
                            offDutyBeginTime = earlier.getEventTime();
                        }
                    }
                    TimeUtils timeUtils = TimeUtils.instance;
                    // The stretch start is clipped to the window start, so only the in-window part
                    // counts toward 24h.
                    Duration currentOffDutyDuration = new Duration(timeUtils.laterOf(offDutyBeginTime, startOf24DayInt), currentOffDutyStartTime);
                    if (currentOffDutyDuration.compareTo(Duration.standardHours(24)) >= 0) {
                        // toStandardDays truncates. A 50h stretch adds 2 days, and a 23h stretch
                        // adds nothing because of the check above.
                        offDutyDays = offDutyDays.plus(currentOffDutyDuration.toStandardDays());
                    }
                }
            }
        }
        // Days convert back as 24h each, so 2 days return 48h.
        return offDutyDays.toStandardDuration();
    }

    // Drive, on-duty and elapsed totals of the current shift, less the time before a qualifying sleeper split.
    private final Duration[] computeTotals(DateTime instant) {
        Duration splitElapse;
        Duration splitOnDuty;
        Duration[] totals;
        TriSpan shiftWindowSpan = getShiftWindow(instant);
        // When the shift window's left part is not positive, all three totals are zero and no
        // history is read.
        if (shiftWindowSpan.left.compareTo(Duration.ZERO) > 0) {
            Duration drive = Duration.ZERO;
            Duration onDuty = Duration.ZERO;
            Duration elapse = Duration.ZERO;
            IDriverHos lastSleeper = null;
            Duration lastDrive = Duration.ZERO;
            Duration lastOnDuty = Duration.ZERO;
            Duration lastElapse = Duration.ZERO;
            // Accumulation runs forward from the current shift's start index. It stops at the
            // first reset starting at or after instant, so future entries are ignored.
            int startIndex = findCycleStartIndex(instant);
            int endIndex = getHosList().size();
            for (int i = startIndex; i < endIndex; i++) {
                IDriverHos nh = getHosList().get(i);
                if (nh.isCycleReset()) {
                    if (nh.getEventTime().compareTo(instant) >= 0) {
                        break;
                    }
                    // The same duration is used for drive, on-duty and elapsed. For a still-open
                    // event, getDuration receives instant.
                    Duration hotDuration = nh.getDuration(instant);
                    if (nh.getEventType() == EventType.Sleeper) {
                        IDriverDaily nd = getDailyAt(nh.getEventTime());
                        // A day driven as a team (co-drivers named on the daily) selects a fixed 4h
                        // minimum sleeper and an 8h combined total. Otherwise the minimum is 2h and
                        // the total is the daily off-duty limit from the Canada drive limits.
                        if (hasCoDriver(nd)) {
                            splitElapse = Duration.standardHours(4);
                            splitOnDuty = Duration.standardHours(8);
                        } else {
                            splitElapse = Duration.standardHours(2);
                            IDriveLimits dl = nd.getDriveLimits(Country.Canada);
                            splitOnDuty = dl.getCanDailyOffDutyLimit(nd);
                        }
                        // A sleeper shorter than the minimum is treated like any other event and
                        // only adds to elapsed below.
                        if (hotDuration.compareTo(splitElapse) >= 0) {
                            Duration resumeOnDuty = lastSleeper != null ? lastSleeper.getDuration(instant) : Duration.ZERO;
                            // The pair is this sleeper plus the previous qualifying one. Example
                            // for a team day: a 4h earlier sleeper and a 4h current one give 8h,
                            // which meets 8h, so the shift splits. The first qualifying sleeper
                            // has no partner and splits only if it alone reaches the total.
                            boolean splitShift = resumeOnDuty.plus(nh.getDuration(instant)).compareTo(splitOnDuty) >= 0;
                            // noShiftViolations stays true only when no CAN shift drive, duty or
                            // elapsed violation is found on reset events back to the previous
                            // sleeper. Any such violation blocks the split.
                            boolean noShiftViolations = true;
                            // The back-scan covers indices i−1 down to 1 and runs only when i is
                            // at least 2.
                            int j = i - 1;
                            if (1 <= j) {
                                while (true) {
                                    IDriverHos nhIn = getHosList().get(j);
                                    if (nhIn.isCycleReset()) {
                                        if (nhIn.getEventType() == EventType.Sleeper) {
                                            break;
                                        }
                                        ICalc nextIc = nhIn.getCalc();
                                        for (IDriverViolation v : nextIc.getViolations()) {
                                            if (v.getRuleType() == DrivingRuleType.CAN_SHIFT_DRIVE_HOURS || v.getRuleType() == DrivingRuleType.CAN_SHIFT_DUTY_HOURS || v.getRuleType() == DrivingRuleType.CAN_SHIFT_ELAPSED_HOURS) {
                                                noShiftViolations = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (j == 1) {
                                        break;
                                    }
                                    j--;
                                }
                            }
                            Duration splitDrive;
                            Duration splitOnDutyTime;
                            Duration splitElapsedTime;
                            // On a split, each total keeps only what accrued since the previous
                            // qualifying sleeper's start. Otherwise the totals carry on unchanged.
                            // The non-short-circuit & gives the same result here because both
                            // operands are plain booleans.
                            if (splitShift & noShiftViolations) {
                                splitDrive = drive.minus(lastDrive);
                                splitOnDutyTime = onDuty.minus(lastOnDuty);
                                splitElapsedTime = elapse.minus(lastElapse);
                            } else {
                                splitElapsedTime = elapse;
                                splitOnDutyTime = onDuty;
                                splitDrive = drive;
                            }
                            // The sleeper's own time is taken out here and added back at the
                            // elapsed step below, so a qualifying sleeper adds nothing to elapsed.
                            // Example: elapsed 10h, previous snapshot 4h, split gives 6h, minus a
                            // 3h sleeper gives 3h, and the add-back restores 6h.
                            Duration reducedElapse = splitElapsedTime.minus(hotDuration);
                            // The snapshots store the running totals from before this sleeper's
                            // split, which the next split subtracts.
                            lastElapse = elapse;
                            lastSleeper = nh;
                            elapse = reducedElapse;
                            lastOnDuty = onDuty;
                            onDuty = splitOnDutyTime;
                            lastDrive = drive;
                            drive = splitDrive;
                        }
                    }
                    // Drive counts every Driving event by type alone, while on-duty below skips
                    // violating entries.
                    if (nh.getEventType() == EventType.Driving) {
                        drive = drive.plus(hotDuration);
                    }
                    if (!nh.isInViolation() && (nh.getEventType() == EventType.Driving || nh.getEventType() == EventType.OnDuty)) {
                        onDuty = onDuty.plus(hotDuration);
                    }
                    // Elapsed counts every reset event, whatever its status.
                    elapse = elapse.plus(hotDuration);
                }
            }
            // The order is drive, on-duty, elapsed. getDriveIndex, getOnDutyIndex and
            // getElapsedIndex pick from this array.
            totals = new Duration[]{drive, onDuty, elapse};
        } else {
            totals = new Duration[]{Duration.ZERO, Duration.ZERO, Duration.ZERO};
        }
        return totals;
    }

    /**
     * Pairs the Canada drive limit for the day with the drive total that computeTotals gives.
     */
    @Override
    public TriSpan getOnDutySpan(DateTime instant, IDriverDaily daily) {
        Duration driveLeft = getDriveTime(instant);
        Duration max = daily.getDriveLimits(Country.Canada).getDriveLimit(daily);
        return new TriSpan(max, driveLeft);
    }

    /**
     * Pairs the Canada cycle limit with the current shift's elapsed total.
     */
    @Override
    public TriSpan getCycleSpan(DateTime instant, IDriverDaily daily) {
        Duration shiftLeft = getElapsedTime(instant);
        Duration max = daily.getDriveLimits(Country.Canada).getCycleLimit(daily);
        return new TriSpan(max, shiftLeft);
    }

    /**
     * Returns a fixed span of the maximum duration and zero. No drive window is tracked here.
     */
    @Override
    public TriSpan getDriveWindow(DateTime instant) {
        return new TriSpan(TimeUtils.instance.getMaxDuration(), Duration.ZERO);
    }

    // Reports whichever break requirement has more time left.
    public final TriSpan getBreakRemaining(DateTime instant) {
        // Each value is the time since the last off-duty stretch of the given length, or null if
        // none is found.
        Duration rem30Off = getContinuousOffDuty(instant, Duration.standardMinutes(30));
        Duration rem10Off = getContinuousOffDuty(instant, Duration.standardMinutes(10));
        // Example: a 30-minute break 5h ago leaves 1h of 6h, and a 10-minute break 2h ago leaves
        // 2h of 4h. Since 1h is not greater than 2h, the 4h span is returned.
        Duration breakLeft = Duration.standardHours(6).minus(rem30Off);
        Duration shiftLeft = Duration.standardHours(4).minus(rem10Off);
        return breakLeft.compareTo(shiftLeft) > 0 ? new TriSpan(Duration.standardHours(6), rem30Off) : new TriSpan(Duration.standardHours(4), rem10Off);
    }

    // Time since the end of the latest off-duty stretch of at least minimumBreak, or null if none is found.
    private final Duration getContinuousOffDuty(DateTime instant, Duration minimumBreak) {
        // Starts at the instant's day index and walks back one reset at a time.
        int i = getDayIndex(instant);
        while (i >= 0) {
            IDriverHos nh = getHosList().get(i);
            if (!nh.isCycleReset()) {
                i--;
                continue;
            }
            TimeUtils timeUtils = TimeUtils.instance;
            // The stretch end is clipped to instant and kept fixed while the inner loop steps to
            // earlier entries, so adjacent entries merge into one stretch.
            DateTime endTimeListBack = timeUtils.earlierOf(nh.getEndTimestamp(), instant);
            // Any status other than non-violating Driving extends the stretch, OnDuty included.
            while (nh.getEventType() != EventType.Driving || nh.isInViolation()) {
                // Example: entries from 10:00 to 10:20 and 10:20 to 10:40 with instant 12:00. The
                // later entry alone is 20 minutes, short of 30. After stepping back, 10:00 to
                // 10:40 is 40 minutes, so 80 minutes since 10:40 is returned.
                if (new Interval(nh.getEventTime(), endTimeListBack).toDuration().compareTo(minimumBreak) >= 0) {
                    return new Interval(endTimeListBack, instant).toDuration();
                }
                do {
                    i--;
                    if (i < 0) {
                        // Reaching the list start in the middle of a stretch gives null, even when
                        // the stretch is still running.
                        return null;
                    }
                    nh = getHosList().get(i);
                } while (!nh.isCycleReset());
            }
            i--;
        }
        return null;
    }

    /**
     * The cycle window is the on-duty limit paired with the time since the last on-duty run, as
     * computed by getOnDutyRemainingAt.
     */
    @Override
    public TriSpan getCycleWindow(DateTime instant) {
        return getOnDutyRemainingAt(instant);
    }

    /**
     * The shift window is the shift off-duty limit paired with the current off-duty time.
     * computeTotals uses it to decide whether any totals exist.
     */
    @Override
    public TriSpan getShiftWindow(DateTime instant) {
        return getDriveRemainingAt(instant);
    }

    /**
     * Sums non-violating Driving time that falls between beginOfDay and instant.
     */
    public final Duration getDrivingBetween(DateTime beginOfDay, DateTime instant) {
        Interval range = new Interval(beginOfDay, instant);
        int startIndex = getDayIndex(beginOfDay);
        int endIndex = getHourOfDay(instant);
        // The start moves back while the entry before is not a reset or began at or before
        // beginOfDay, so the event covering beginOfDay is included. The end likewise moves forward
        // over entries ending at or after instant. The overlap below clips any extra time.
        while (startIndex - 1 >= 0 && (!getHosList().get(startIndex - 1).isCycleReset() || getHosList().get(startIndex - 1).getEventTime().compareTo(beginOfDay) <= 0)) {
            startIndex--;
        }
        while (endIndex + 1 < getHosList().size() && (!getHosList().get(endIndex + 1).isCycleReset() || getHosList().get(endIndex + 1).getEndTimestamp().compareTo(instant) >= 0)) {
            endIndex++;
        }
        Duration onDutyTime = Duration.ZERO;
        List<IDriverHos> resets = new ArrayList<>();
        for (int i = startIndex; i <= endIndex; i++) {
            IDriverHos element = getHosList().get(i);
            if (element.isCycleReset()) {
                resets.add(element);
            }
        }
        for (IDriverHos nh : resets) {
            if (nh.getEventType() == EventType.Driving && !nh.isInViolation()) {
                Interval eventT = new Interval(nh.getEventTime(), nh.getEndTimestamp());
                // Joda's overlap returns null when the intervals do not meet. Example: driving
                // from 07:00 to 09:00 with a range from 08:00 to 12:00 adds 1h.
                Interval intersect = range.overlap(eventT);
                if (intersect != null) {
                    onDutyTime = onDutyTime.plus(intersect.toDuration());
                }
            }
        }
        return onDutyTime;
    }

    /**
     * Works the same way as getDrivingBetween, but counts non-violating Driving, OnDuty and
     * YardMoves time.
     */
    public final Duration getOnDutyBetween(DateTime beginOfDay, DateTime instant) {
        Interval range = new Interval(beginOfDay, instant);
        int startIndex = getDayIndex(beginOfDay);
        int endIndex = getHourOfDay(instant);
        while (startIndex - 1 >= 0 && (!getHosList().get(startIndex - 1).isCycleReset() || getHosList().get(startIndex - 1).getEventTime().compareTo(beginOfDay) <= 0)) {
            startIndex--;
        }
        while (endIndex + 1 < getHosList().size() && (!getHosList().get(endIndex + 1).isCycleReset() || getHosList().get(endIndex + 1).getEndTimestamp().compareTo(instant) >= 0)) {
            endIndex++;
        }
        Duration onDutyTime = Duration.ZERO;
        List<IDriverHos> resets = new ArrayList<>();
        for (int i = startIndex; i <= endIndex; i++) {
            IDriverHos element = getHosList().get(i);
            if (element.isCycleReset()) {
                resets.add(element);
            }
        }
        for (IDriverHos nh : resets) {
            if (!nh.isInViolation() && (nh.getEventType() == EventType.Driving || nh.getEventType() == EventType.OnDuty || nh.getEventType() == EventType.YardMoves)) {
                Interval eventT = new Interval(nh.getEventTime(), nh.getEndTimestamp());
                Interval intersect = range.overlap(eventT);
                if (intersect != null) {
                    onDutyTime = onDutyTime.plus(intersect.toDuration());
                }
            }
        }
        return onDutyTime;
    }

    /**
     * Sums off-duty or violating time between beginOfDay and instant, counting only pieces of at
     * least 30 minutes.
     */
    public final Duration getOffDutyBetween(DateTime beginOfDay, DateTime instant) {
        Interval range = new Interval(beginOfDay, instant);
        int startIndex = getDayIndex(beginOfDay);
        int endIndex = getHourOfDay(instant);
        while (startIndex - 1 >= 0 && (!getHosList().get(startIndex - 1).isCycleReset() || getHosList().get(startIndex - 1).getEventTime().compareTo(beginOfDay) <= 0)) {
            startIndex--;
        }
        while (endIndex + 1 < getHosList().size() && (!getHosList().get(endIndex + 1).isCycleReset() || getHosList().get(endIndex + 1).getEndTimestamp().compareTo(instant) >= 0)) {
            endIndex++;
        }
        // If the widened start is not a reset, it steps back to the nearest reset so the loop
        // begins on a status event.
        IDriverHos previousReset = getHosList().get(startIndex);
        while (!previousReset.isCycleReset()) {
            startIndex--;
            previousReset = getHosList().get(startIndex);
        }
        Duration offDutyTime = Duration.ZERO;
        if (startIndex <= endIndex) {
            while (true) {
                IDriverHos nh = getHosList().get(startIndex);
                if (nh.isCycleReset()) {
                    EventType type = nh.getEventType();
                    if (type.isOffDutyStatus() || nh.isInViolation()) {
                        Interval eventT = new Interval(nh.getEventTime(), nh.getEndTimestamp());
                        Interval intersect = range.overlap(eventT);
                        if (intersect != null) {
                            Duration candidateOffDuty = intersect.toDuration();
                            // Each entry is judged on its own clipped piece. A 20-minute entry
                            // adds nothing even when its neighbours are off duty, while a
                            // 45-minute one adds 45 minutes.
                            if (candidateOffDuty.compareTo(Duration.standardMinutes(30)) >= 0) {
                                offDutyTime = offDutyTime.plus(intersect.toDuration());
                            }
                        }
                    }
                }
                if (startIndex == endIndex) {
                    break;
                }
                startIndex++;
            }
        }
        return offDutyTime;
    }

    /**
     * Returns the length of the off-duty stretch just before the current shift start, clipped to
     * beginOfDay; it is zero if there is none. instant is used only to find that start.
     */
    public final Duration getCoreDuration(DateTime beginOfDay, DateTime instant) {
        int startIndex = findCycleStartIndex(instant);
        DateTime currentOffDutyEndTime = getHosList().get(startIndex).getEventTime();
        Interval core = new Interval(currentOffDutyEndTime, currentOffDutyEndTime);
        for (int k = startIndex - 1; k >= 0; k--) {
            IDriverHos nh = getHosList().get(k);
            if (nh.isCycleReset()) {
                EventType type = nh.getEventType();
                // The walk stops at a reset that ended before beginOfDay or at a non-violating
                // Driving or OnDuty entry. Yard moves and other statuses extend the stretch.
                if (nh.getEndTimestamp().compareTo(beginOfDay) < 0 || !nh.isInViolation() && (type == EventType.Driving || type == EventType.OnDuty)) {
                    break;
                }
                TimeUtils timeUtils = TimeUtils.instance;
                // Example: a shift that starts at 06:00 after off duty from 22:00, with beginOfDay
                // at 00:00, gives a core from 00:00 to 06:00, which is 6h.
                core = new Interval(timeUtils.laterOf(nh.getEventTime(), beginOfDay), currentOffDutyEndTime);
            }
        }
        return core.toDuration();
    }

    /**
     * For each off-duty or violating stretch in range, this finds the whole stretch around it and
     * counts qualifying parts that lie between beginOfDay and instant.
     */
    public final Duration getOffDutyBreakTime(DateTime beginOfDay, DateTime instant) {
        Interval range = new Interval(beginOfDay, instant);
        int startIndex = getDayIndex(beginOfDay);
        int endIndex = getHourOfDay(instant);
        while (startIndex - 1 >= 0 && (!getHosList().get(startIndex - 1).isCycleReset() || getHosList().get(startIndex - 1).getEventTime().compareTo(beginOfDay) <= 0)) {
            startIndex--;
        }
        while (endIndex + 1 < getHosList().size() && (!getHosList().get(endIndex + 1).isCycleReset() || getHosList().get(endIndex + 1).getEndTimestamp().compareTo(instant) >= 0)) {
            endIndex++;
        }
        Duration breakTime = Duration.ZERO;
        if (startIndex <= endIndex) {
            while (true) {
                IDriverHos nh = getHosList().get(startIndex);
                if (nh.isCycleReset()) {
                    EventType type = nh.getEventType();
                    if (type.isOffDutyStatus() || nh.isInViolation()) {
                        // Walk back to the start of this off-duty stretch
                        for (int k = startIndex; k >= 0; k--) {
                            if (!getHosList().get(k).isCycleReset()) {
                                continue;
                            }
                            EventType eventType = getHosList().get(k).getEventType();
                            if (!eventType.isOffDutyStatus() && !getHosList().get(k).isInViolation()) {
                                break;
                            }
                            nh = getHosList().get(k);
                        }
                        DateTime onDutyTime = nh.getEventTime();
                        // Walk forward to the end of this off-duty stretch
                        int stretchEnd = startIndex;
                        for (int k = startIndex; k < getHosList().size(); k++) {
                            if (!getHosList().get(k).isCycleReset()) {
                                continue;
                            }
                            EventType eventType = getHosList().get(k).getEventType();
                            if (!eventType.isOffDutyStatus() && !getHosList().get(k).isInViolation()) {
                                break;
                            }
                            nh = getHosList().get(k);
                            stretchEnd = k;
                        }
                        DateTime nextOnDuty = nh.getEndTimestamp();
                        Interval offDutyInterval = new Interval(onDutyTime, nextOnDuty);
                        Interval includedForBreak = new Interval(0L, 0L);
                        Duration max8Split = Duration.standardHours(8);
                        Interval timeContainer;
                        // For a stretch of 8h or more, two parts count: the part after its first
                        // 8h, and the part from its start up to 8h before its end, each clipped to
                        // instant. Example: a stretch from 20:00 to 06:00 gives 04:00 to 06:00 and
                        // 20:00 to 22:00, each 2h. An exactly 8h stretch gives nothing.
                        if (offDutyInterval.toDuration().compareTo(max8Split) >= 0) {
                            DateTime afterSplit = offDutyInterval.getStart().plus(max8Split);
                            DateTime containerEnd = TimeUtils.instance.earlierOf(offDutyInterval.getEnd(), instant);
                            // laterOf keeps the end at or after the start. A Joda Interval throws
                            // if its end is before its start.
                            timeContainer = new Interval(afterSplit, TimeUtils.instance.laterOf(afterSplit, containerEnd));
                            DateTime start = offDutyInterval.getStart();
                            DateTime includeEnd = TimeUtils.instance.earlierOf(offDutyInterval.getEnd().minus(max8Split), instant);
                            includedForBreak = new Interval(start, TimeUtils.instance.laterOf(start, includeEnd));
                        } else {
                            DateTime containerStart = TimeUtils.instance.laterOf(offDutyInterval.getStart(), beginOfDay);
                            DateTime containerEnd = TimeUtils.instance.earlierOf(offDutyInterval.getEnd(), instant);
                            timeContainer = new Interval(containerStart, TimeUtils.instance.laterOf(containerStart, containerEnd));
                        }
                        Interval containerIntersect = range.overlap(timeContainer);
                        // Each part must have at least 30 minutes inside the range to count.
                        if (containerIntersect != null && containerIntersect.toDuration().compareTo(Duration.standardMinutes(30)) >= 0) {
                            breakTime = breakTime.plus(containerIntersect.toDuration());
                        }
                        Interval intersect = range.overlap(includedForBreak);
                        if (intersect != null && intersect.toDuration().compareTo(Duration.standardMinutes(30)) >= 0) {
                            breakTime = breakTime.plus(intersect.toDuration());
                        }
                        // Jumps to the stretch's last entry, capped at endIndex, so the stretch is
                        // counted once before the loop moves past it.
                        startIndex = Math.min(stretchEnd, endIndex);
                    }
                }
                if (startIndex == endIndex) {
                    break;
                }
                startIndex++;
            }
        }
        return breakTime;
    }

    /**
     * Each of these getters reruns the full computeTotals scan.
     */
    public final Duration getDriveTime(DateTime instant) {
        return computeTotals(instant)[getDriveIndex()];
    }

    public final Duration getOnDutyTime(DateTime instant) {
        return computeTotals(instant)[getOnDutyIndex()];
    }

    private final Duration getElapsedTime(DateTime instant) {
        return computeTotals(instant)[getElapsedIndex()];
    }

    /**
     * The day's co-driver names (getOriginator; getRuleSet is the driver's own name). Null and
     * empty strings both count as no co-driver.
     */
    private final boolean hasCoDriver(IDriverDaily daily) {
        String coDrivers = daily.getOriginator();
        return coDrivers != null && coDrivers.length() != 0;
    }

    /**
     * Returns the shift off-duty limit paired with how long the driver has been off duty at
     * instant.
     */
    private final TriSpan getDriveRemainingAt(DateTime instant) {
        int index = getDayIndex(instant);
        IDriverHos lastCalc = getHosList().get(index);
        IDriveLimits dl = getDailyAt(instant).getDriveLimits(Country.Canada);
        Duration shiftOffDutyLimit = dl.getShiftOffDutyLimit();
        // The current entry is checked as found, even if it is not a reset. If it is non-violating
        // OnDuty or Driving, the elapsed part is zero.
        if (lastCalc.isInViolation() || lastCalc.getEventType() != EventType.OnDuty && lastCalc.getEventType() != EventType.Driving) {
            while (index >= 0) {
                IDriverHos nh = getHosList().get(index);
                if (!nh.isCycleReset()) {
                    index--;
                    continue;
                }
                EventType type = nh.getEventType();
                // Only OffDuty, Sleeper or violating resets extend the stretch here. lastCalc
                // keeps the earliest one reached.
                if (type != EventType.OffDuty && type != EventType.Sleeper && !nh.isInViolation()) {
                    break;
                }
                index--;
                lastCalc = nh;
            }
            // Example: off duty since 22:00 with instant 03:00 gives 5h.
            return new TriSpan(shiftOffDutyLimit, new Duration(lastCalc.getEventTime(), instant));
        }
        return new TriSpan(shiftOffDutyLimit, Duration.ZERO);
    }

    /**
     * Returns the Canada on-duty limit paired with a duration measured back to the last on-duty
     * run.
     */
    private final TriSpan getOnDutyRemainingAt(DateTime instant) {
        int index = getDayIndex(instant);
        IDriverHos lastCalc = getHosList().get(index);
        // Steps back to the nearest reset before judging the current status.
        while (!lastCalc.isCycleReset()) {
            index--;
            lastCalc = getHosList().get(index);
        }
        IDriverDaily nd = getDailyAt(instant);
        Duration onDutyLimit = nd.getDriveLimits(Country.Canada).getOnDutyLimit(nd);
        if (lastCalc.isInViolation() || lastCalc.getEventType() != EventType.OnDuty && lastCalc.getEventType() != EventType.Driving) {
            while (index >= 0) {
                // lastCalc is set before the break check, so the walk ends on the non-violating
                // on-duty entry itself. The duration then runs from that entry's start: an on-duty
                // entry from 18:00 to 22:00, followed by off duty, with instant at 03:00 gives 9h.
                lastCalc = getHosList().get(index);
                if (!lastCalc.isCycleReset()) {
                    index--;
                    continue;
                }
                EventType eventType = lastCalc.getEventType();
                if (!eventType.isOffDutyStatus() && !lastCalc.isInViolation()) {
                    break;
                }
                index--;
            }
            return new TriSpan(onDutyLimit, new Duration(lastCalc.getEventTime(), instant));
        }
        return new TriSpan(onDutyLimit, Duration.ZERO);
    }

    // Index of the latest on-duty event preceded by enough off-duty time to start a new shift.
    private final int findCycleStartIndex(DateTime instant) {
        // The shift off-duty limit comes from the daily at instant and is used for every
        // candidate.
        IDriveLimits dl = getDailyAt(instant).getDriveLimits(Country.Canada);
        Duration shiftOffDutyLimit = dl.getShiftOffDutyLimit();
        for (int dayIndex = getDayIndex(instant); dayIndex >= 0; dayIndex--) {
            IDriverHos nh = getHosList().get(dayIndex);
            // Candidates are non-violating Driving or OnDuty resets, tried from the latest
            // backward.
            if (nh.isCycleReset() && !nh.isInViolation() && (nh.getEventType() == EventType.Driving || nh.getEventType() == EventType.OnDuty)) {
                Duration elapsedSum = Duration.ZERO;
                int i = dayIndex - 1;
                IDriverHos earlier = i >= 0 ? getHosList().get(i) : null;
                while (earlier != null) {
                    if (earlier.isCycleReset()) {
                        EventType type = earlier.getEventType();
                        if (!type.isOffDutyStatus() && !earlier.isInViolation()) {
                            break;
                        }
                    }
                    if (!earlier.isCycleReset()) {
                        i--;
                        earlier = i >= 0 ? getHosList().get(i) : null;
                        continue;
                    }
                    DateTime partEnd = TimeUtils.instance.earlierOf(earlier.getEndTimestamp(), instant);
                    // Each preceding off-duty or violating reset adds its length, clipped to
                    // instant, plus its extra duration. Example: sleeper from 22:00 to 04:00 and
                    // off duty from 04:00 to 08:00 before an 08:00 start add 4h and then 6h, for
                    // 10h in total.
                    elapsedSum = elapsedSum.plus(new Duration(earlier.getEventTime(), partEnd)).plus(earlier.getExtraDuration());
                    // Returns as soon as the sum reaches the limit. Reaching a non-violating
                    // on-duty reset first rejects this candidate.
                    if (elapsedSum.compareTo(shiftOffDutyLimit) >= 0) {
                        return dayIndex;
                    }
                    i--;
                    earlier = i >= 0 ? getHosList().get(i) : null;
                }
            }
        }
        // Falls back to index 0 when no candidate has enough off-duty time before it.
        return 0;
    }
}
