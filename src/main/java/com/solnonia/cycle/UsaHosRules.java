/*
 * Computes USA hours-of-service spans and windows at a given instant from the time-ordered duty
 * event list held by the superclass. getShiftWindow and getCycleWindow measure rest since the
 * latest work event, and getDriveWindow finds the latest qualifying break and sums the work logged
 * after it. getOnDutySpan and getCycleSpan take one slot of a three-element total array from
 * recalcDriveLimits (property cargo) or recalcViolations (any other cargo). Both start at
 * findResetStartIndex and remove totals that a split sleeper pairing resets; recalcDriveLimits
 * also relies on findLastCalcTime to label rest blocks as two-hour or eight-hour breaks. No
 * results are cached, so every query rescans the list.
 */
package com.solnonia.cycle;

import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.format.TimeUtils;
import com.solnonia.hos.rules.BreakDriveHoursRule;
import com.solnonia.hos.rules.CycleDutyHoursRule;
import com.solnonia.hos.rules.ShiftDriveHoursRule;
import com.solnonia.hos.rules.ShiftDutySpanRule;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.model.IDriverDailyCache;
import com.solnonia.vtlib.model.IUserPreferenceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.ReadableInstant;

public final class UsaHosRules extends AbstractHosAlgorithm {

	/**
	 * Fixes the country to USA so the superclass and every drive-limit lookup here use USA limits.
	 */
	public UsaHosRules(IUserPreferenceUtil userPrefs, IDriverDailyCache driverDailyCache, List<? extends IDriverHos> hosList) {
        super(userPrefs, driverDailyCache, hosList, Country.USA);
	}

	@Override
    protected IDrivingRule[] getRules(IDriverDaily daily) {
		// A fresh array of four rules is built on each call, each holding this algorithm; the
		// daily argument is not read.
		return new IDrivingRule[]{
				new BreakDriveHoursRule(this)
                , new ShiftDriveHoursRule(this)
				, new ShiftDutySpanRule(this)
				, new CycleDutyHoursRule(this)
        };
	}

	/**
	 * Maps the first rest-like event of each qualifying rest block before time to its break type
	 * and block length. The scan starts at the reset start and considers active sleeper, off-duty,
	 * waiting-at-site and personal conveyance events. A block that reaches the shift reset period
	 * is skipped without an entry. Otherwise a sleeper event that alone lasts the eight-hour
	 * sleeper period is labelled Hour8, and a block of at least the two-hour period is labelled
	 * Hour2.
	 */
	private Map<IDriverHos,SleeperTypeDuration> findLastCalcTime(DateTime time) {
		HashMap<IDriverHos,SleeperTypeDuration> hash = new HashMap<IDriverHos,SleeperTypeDuration>();

        Duration d;
        IDriverHos h;
        EventType eventType;

        // Each classified block moves x to its closing work event, so later events of the same
        // block are never keyed separately.
        for (int x = findResetStartIndex(time); x < getHosList().size(); x++) {
            h = getHosList().get(x);

            if (h.getEventTime().compareTo(time) >= 0)
                break;
            if (!h.isActiveDutyStatus())
                continue;

            eventType = h.getEventType();
            if (eventType != EventType.Sleeper
                    && !eventType.isOffDuty()
                    && eventType != EventType.WaitingAtSite
                    && !h.isPersonalConveyance()) {
                continue;
            }

            // The limits come from the daily at the query time, not the event's own day.
            IDriveLimits driveLimits = getDailyAt(time).getDriveLimits(Country.USA);

            d = sumDurationFrom(x, time, driveLimits);

            // hdur covers only this event, ended no later than time, while d covers the whole
            // block containing it.
            Duration hdur = new Duration(h.getEventTime(), TimeUtils.instance.capEndTime(h.getEndTimestamp(), time));

            // A full shift reset is not a split sleeper half, so it gets no map entry and its
            // events are skipped.
            if (d.compareTo(driveLimits.getShiftResetPeriod()) >= 0)
                x = findBreakIndex(x);
            else if (eventType == EventType.Sleeper && hdur.compareTo(driveLimits.getSleeperPeriod8hours()) >= 0) {
                x = findBreakIndex(x);
                hash.put(h, new SleeperTypeDuration(SleepType.Hour8, d));
            } else if (d.compareTo(driveLimits.getSleeperPeriod2hours()) >= 0 && hdur.compareTo(driveLimits.getShiftResetPeriod()) < 0) {
                x = findBreakIndex(x);
                hash.put(h, new SleeperTypeDuration(SleepType.Hour2, d));
            } else if (eventType == EventType.WaitingAtSite && d.compareTo(driveLimits.getSleeperPeriod2hours()) >= 0) {
                x = findBreakIndex(x);
                hash.put(h, new SleeperTypeDuration(SleepType.Hour2, d));
            }
        }

		return hash; 
	}

	/**
	 * Returns the rest length of the block that contains startIdx. A later sleeper event lasting
	 * at least the eight-hour period starts a new block, so two halves stay apart. Example: off
	 * duty 1h, then sleeper 8h, then off duty 2h, starting on the 1h event, gives d = 1h; the
	 * summing stops when it reaches the sleeper.
	 */
	private Duration sumDurationFrom(int startIdx, DateTime time, IDriveLimits driveLimits) {

        // Walk back to the start of the rest block containing startIdx
        int x = startIdx;
        while (x > 0) {
            IDriverHos h = getHosList().get(x);
            if(!h.isActiveDutyStatus()) {
                x--;
                continue;
            }

            EventType eventType = h.getEventType();
            if(!eventType.isRest() && !h.isPersonalConveyance())
                break;

            x--;
        }

        // After a break the walk sits on the work event before the block, so step forward onto the
        // block's first event.
        x++;
		Duration d = Duration.ZERO;
        boolean firstLog = true;

        while (x < getHosList().size()) {
            IDriverHos h = getHosList().get(x);

            if (!h.isActiveDutyStatus()) {
                x++;
                continue;
            }

            EventType eventType = h.getEventType();

            Duration hdur = h.getDuration(time);

            // firstLog lets a block that starts with a long sleeper still count that sleeper.
            if (!firstLog && eventType == EventType.Sleeper && hdur.compareTo(driveLimits.getSleeperPeriod8hours()) >= 0)
                break;

            if (!eventType.isRest() && !h.isPersonalConveyance())
                break;

            d = d.plus(hdur);
            firstLog = false;

            x++;
        }

        return d;
    }

	/**
	 * Returns the index of the first active event at or after startIdx that is neither rest nor
	 * personal conveyance, or the list size when none follows, which ends the callers' loops.
	 */
	private int findBreakIndex(int startIdx) {
        int s = getHosList().size();

        for (int x = startIdx; x < s; x++) {
            IDriverHos h = getHosList().get(x);

            if (!h.isActiveDutyStatus())
                continue;

            EventType eventType = h.getEventType();

            if (!eventType.isRest() && !h.isPersonalConveyance())
                return x;
        }

        return getHosList().size();
    }

	/**
	 * Returns {drive, zero, elapsed} since the reset start, with split sleeper pairs applied.
	 * Example without oil-field or Alaska rules: drive 5h, 3h off duty labelled Hour2, drive 4h,
	 * then an 8h sleeper labelled Hour8. At the first break, elapsed = 5 + 3 = 8 and the snapshot
	 * is drive 5, elapsed 8. After the second drive the totals are drive 9, elapsed 12. The
	 * Hour2-then-Hour8 pair subtracts the snapshot, giving drive 4, elapsed 4.
	 */
	private Duration[] recalcDriveLimits(DateTime time) {

        Duration[] result;

        // Once the rest since the last work event reaches the shift reset period, nothing is left
        // of the shift window, and all three totals are returned as zero.
        if (getShiftWindow(time).left.isLongerThan(Duration.ZERO)) {
            Duration driveTime = Duration.ZERO;
            Duration elapsedTime = Duration.ZERO;

            SleepBreak lastBreak = null;

            // Lookups use the event object as key, so only the first event of each labelled block
            // matches.
            Map<IDriverHos, SleeperTypeDuration> sleeperTypes = findLastCalcTime(time);

            int i = findResetStartIndex(time);
            while (i < getHosList().size()) {
                IDriverHos h = getHosList().get(i);

                if (!h.isActiveDutyStatus()) {
                    i++;
                    continue;
                }
                if (h.getEventTime().compareTo(time) >= 0)
                    break;

                DateTime eventTime = h.getEventTime();
                // The daily is looked up per event, so the oil-field and Alaska exceptions can
                // change from one day to the next.
                IDriverDaily daily = getDailyAt(eventTime);

                boolean oilField = HosExceptionRules.INSTANCE.isOilFieldOperations(daily);
                boolean alaska = HosExceptionRules.INSTANCE.isAlaskaCycle(daily);

                SleeperTypeDuration std = sleeperTypes.get(h);
                if (std != null) {
                    // For the first break since the reset nothing is subtracted; an Hour2 block's
                    // length still counts toward elapsed unless an exception applies.
                    if (lastBreak == null) {
                        if (std.getSleepType() != SleepType.Hour8 && !oilField && !alaska)
                            elapsedTime = elapsedTime.plus(std.getDuration());
                    } else if ((lastBreak.getSleepType() == SleepType.Hour2 && std.getSleepType() == SleepType.Hour8) ||
                            (lastBreak.getSleepType() == SleepType.Hour8 && std.getSleepType() == SleepType.Hour8) ||
                            (lastBreak.getSleepType() == SleepType.Hour8 && std.getSleepType() == SleepType.Hour2)) {
                         // Any pair that includes an Hour8 break restarts counting after the
                         // earlier break by removing the totals recorded there.
                         driveTime = driveTime.minus(lastBreak.getDriveTime());
                         elapsedTime = elapsedTime.minus(lastBreak.getElapsedTime());
                        if (std.getSleepType() != SleepType.Hour8 && !oilField && !alaska)
                            elapsedTime = elapsedTime.plus(std.getDuration());
                    } else if (lastBreak.getSleepType() == SleepType.Hour2 && std.getSleepType() == SleepType.Hour2) {
                        // Two Hour2 breaks: the Alaska rule cancels the added rest, and the
                        // oil-field rule resets only when the two together reach 10 hours.
                        elapsedTime = elapsedTime.plus(std.getDuration());
                        if (alaska)
                            elapsedTime = elapsedTime.minus(std.getDuration());
                        if (oilField && lastBreak.getDuration().plus(std.getDuration()).compareTo(Duration.standardHours(10)) >= 0) {
                            driveTime = driveTime.minus(lastBreak.getDriveTime());
                            elapsedTime = elapsedTime.minus(lastBreak.getElapsedTime().plus(std.getDuration()));
                        }
                    }

                    // The snapshot holds totals after this break's adjustments, so a later pair
                    // removes everything up to and including it.
                    lastBreak = new SleepBreak(std.getSleepType(), std.getDuration(), h, driveTime, elapsedTime);
                    // i lands on the closing work event without an increment, so that event is
                    // counted on the next pass.
                    i = findBreakIndex(i);
                } else {
                    Duration dur = h.getDuration(time);

                    // Every other event adds to elapsed first; the branches below take back the
                    // kinds that do not count.
                    elapsedTime = elapsedTime.plus(dur);

                    if (h.getEventType() == EventType.Driving && !h.isPersonalConveyance())
                        driveTime = driveTime.plus(dur);

                    if (h.isPersonalConveyance())
                        elapsedTime = elapsedTime.minus(dur);
                    else if (oilField && h.getEventType() == EventType.WaitingAtSite)
                        elapsedTime = elapsedTime.minus(dur);
                    else if (alaska) {
                        EventType eventType = h.getEventType();
                        if (eventType.isRest())
                            elapsedTime = elapsedTime.minus(dur);
                    }
                    i++;
                }
            }

            // The middle slot is always zero here.
            result = new Duration[] {driveTime, Duration.ZERO, elapsedTime};

        } else
            result = new Duration[] {Duration.ZERO, Duration.ZERO, Duration.ZERO};

        return result;
    }

    /**
     * Returns {drive, zero, elapsed} for non-property cargo, counting from the reset start.
     * Off-duty, sleeper and personal conveyance events add nothing net to elapsed. Example with a
     * 10h reset period: drive 4h, sleeper A 3h, drive 3h, sleeper B 7h. At A the snapshot is drive
     * 4 and lastHos is A; before B the drive total is 7. At B, 3h + 7h = 10h reaches the reset, so
     * drive becomes 7 − 4 = 3.
     */
    private Duration[] recalcViolations(DateTime time) {
        Duration driveTime = Duration.ZERO;
        Duration elapsedTime = Duration.ZERO;

        IDriverHos lastHos = null;
        Duration driveTimeAtLastHos = Duration.ZERO;
        Duration elapsedTimeAtLastHos = Duration.ZERO;

        int i = findResetStartIndex(time);
        int s = getHosList().size();

        while (i < s) {
            IDriverHos h = getHosList().get(i);

            if (!h.isActiveDutyStatus()) {
                i++;
                continue;
            } else if (h.getEventTime().compareTo(time) >= 0)
                break;

            Duration dur = h.getDuration(time);

            elapsedTime = elapsedTime.plus(dur);

            // Driving adds to both totals and skips the sleeper pairing below.
            if (h.getEventType() == EventType.Driving && !h.isPersonalConveyance()) {
                driveTime = driveTime.plus(dur);
                i++;
                continue;
            }

            EventType eventType = h.getEventType();
            // Adding then subtracting makes these events net zero for elapsed.
            if (eventType.isOffDuty() || h.getEventType() == EventType.Sleeper || h.isPersonalConveyance())
                elapsedTime = elapsedTime.minus(dur);

            if (h.getEventType() == EventType.OnDuty || h.getEventType() == EventType.WaitingAtSite) {
                i++;
                continue;
            }

            if (h.getEventType().isOffDuty() || h.isPersonalConveyance()) {
                i++;
                continue;
            }

            // Sleeper period: pair it with the previous one for the split sleeper reset
            IDriveLimits driveLimits = getDailyAt(time).getDriveLimits(Country.USA);
            TimeUtils timeUtils = TimeUtils.instance;
            Duration sleeperPeriod2hours = driveLimits.getSleeperPeriod2hours();
            // The snapshot is taken before any pair subtraction, so a later pairing removes the
            // totals as they stood at this event.
            Duration driveTimeAtHos = driveTime;
            Duration elapsedTimeAtHos = elapsedTime;
            // Both halves must each last at least the two-hour sleeper period before their
            // combined length is checked.
            if (timeUtils.lastsAtLeast(lastHos, sleeperPeriod2hours))
                if (TimeUtils.instance.lastsAtLeast(h, driveLimits.getSleeperPeriod2hours())) {
                    ReadableInstant sleepStartA = lastHos.getEventTime();
                    ReadableInstant sleepEndA = timeUtils.capEndTime(lastHos.getEndTimestamp(), time);
                    // Uses event lengths capped at time. Example: a 3h and a 7h sleeper
                    // make 10h, which resets whenever the shift reset period is at most 10h.
                    Duration combinedSleep = new Duration(sleepStartA, sleepEndA);
                    ReadableInstant sleepStartB = h.getEventTime();
                    ReadableInstant sleepEndB = timeUtils.capEndTime(h.getEndTimestamp(), time);
                    combinedSleep = combinedSleep.plus(new Duration(sleepStartB, sleepEndB));

                    if (combinedSleep.compareTo(driveLimits.getShiftResetPeriod()) >= 0) {
                        driveTime = driveTime.minus(driveTimeAtLastHos);
                        elapsedTime = elapsedTime.minus(elapsedTimeAtLastHos);
                    }
                }
            i++;

            // lastHos changes only for events that pass every earlier skip, so pairing is between
            // successive such events.
            lastHos = h;
            driveTimeAtLastHos = driveTimeAtHos;
            elapsedTimeAtLastHos = elapsedTimeAtHos;
        }

        return new Duration[]{driveTime, Duration.ZERO, elapsedTime};
    }

	/**
	 * Walks back from time's day index and returns the latest active, non-conveyance work event
	 * whose directly preceding rest reaches the shift reset period; returns 0 when none does.
	 * Personal conveyance and inactive records do not end the rest sum. Example with a 10h reset:
	 * off duty 6h then sleeper 5h before a driving event sums 5h, then 11h, so that driving index
	 * is returned.
	 */
	private int findResetStartIndex(DateTime time) {
        IDriveLimits driveLimits = getDailyAt(time).getDriveLimits(Country.USA);
        Duration breakTime = driveLimits.getShiftResetPeriod();

        int i = getDayIndex(time);

        while (i >= 0) {
            IDriverHos h = getHosList().get(i);

            if (h.isActiveDutyStatus() && !h.isPersonalConveyance()) {
                if (h.getEventType() == EventType.Driving || h.getEventType().isOnDuty() || h.isWorkActivity()) {
                    Duration duration = Duration.ZERO;

                    int j = i - 1;

                    // Sum the rest directly before this work event
                    while (j >= 0) {
                        IDriverHos subH = getHosList().get(j);
                        EventType eventTypeSubH = subH.getEventType();
                        if (!eventTypeSubH.isRest() && subH.isActiveDutyStatus() && !subH.isPersonalConveyance())
                            break;

                        if (!subH.isActiveDutyStatus())
                            j--;
                        else {
                            duration = duration.plus(subH.getDuration(time));

                            // Returns as soon as the running sum reaches the reset, so longer rest
                            // further back is not read.
                            if (duration.compareTo(breakTime) >= 0)
                                return i;

                            j--;
                        }
                    }
                }
            }

            i--;
        }

        return 0;
    }


    @Override
	public TriSpan getDriveWindow(DateTime instant) {

        return calcDriveSpan(instant);
	}

	/**
	 * Returns (drive limit before break, work since the latest break). A break is either a rest
	 * event lasting the break period or an asphalt or HazMat interval begun by a remark, counted
	 * only when that exception is on for time's daily. Work is summed from the day index of the
	 * break end, over active events that are neither rest nor personal conveyance, stopping at the
	 * first one ending after time. With no qualifying break both values are zero.
	 */
	private TriSpan calcDriveSpan(DateTime time) {

		IDriverDaily daily = getDailyAt(time);
		boolean asphaltTrackingEnabled = HosExceptionRules.INSTANCE.hasAsphalt30MinBreakException(daily);
		boolean hazmatTrackingEnabled = HosExceptionRules.INSTANCE.hasHazMatAttendanceBreak(daily);

		IDriveLimits driveLimits = daily.getDriveLimits(Country.USA);
        Duration breakTime = driveLimits.getBreakPeriod();

        // This fetches the same limits again from the same daily.
        driveLimits = daily.getDriveLimits(Country.USA);
        Duration resetTime = driveLimits.getDriveLimitBeforeBreak();

        int i = getDayIndex(time);

        while (i >= 0) {
            IDriverHos h = getHosList().get(i);
            // Only records with Active status are considered; the check below also admits the
            // beginning remarks.
            if (h.getRecordStatus() != RecordStatus.Active) {
                i--;
                continue;
            }

            boolean asphaltBegin =
                    (asphaltTrackingEnabled && h.getEventType() == EventType.Remark && "Beginning Asphalt 30 Minute OnDuty Break".equals(h.getNote()));
            boolean hazmatBegin =
                    (hazmatTrackingEnabled && h.getEventType() == EventType.Remark && "Beginning HazMat 30 Minute In-attendance Break".equals(h.getNote()));
            if (h.isActiveDutyStatus() || hazmatBegin || asphaltBegin) {
                if(!hazmatBegin && !asphaltBegin) {
                    DateTime endTimeSpan = TimeUtils.instance.capEndTime(h.getEndTimestamp(), time);

                    // Walk back over rest periods until one is long enough to be a break
                    while (true) {
                        EventType eventType = h.getEventType();
                        if (!eventType.isRest() && !h.isPersonalConveyance())
                            break;

                        // A short rest moves back to the previous active event and checks again,
                        // while endTimeSpan stays at the first rest's end.
                        if (h.getDuration(endTimeSpan).compareTo(breakTime) < 0) {
                            do {
                                // Reaching the first event with only short rest means no break
                                // exists.
                                if (i == 0)
                                    return new TriSpan(Duration.ZERO, Duration.ZERO);
                                h = getHosList().get(--i);
                            } while (!h.isActiveDutyStatus());
                            continue;
                        }

                        int startIndex = getDayIndex(endTimeSpan);

                        Duration result = Duration.ZERO;
                        for (int j = startIndex; j < getHosList().size(); j++) {
                            IDriverHos later = getHosList().get(j);
                            if (!later.isActiveDutyStatus() || later.getEventType().isRest() || later.isPersonalConveyance())
                                continue;
                            // An event whose end is the open-end marker is still in progress and
                            // is always counted.
                            if (!Objects.equals(later.getEndTimestamp(), TimeUtils.instance.getOpenEndTime())
                                    && later.getEndTimestamp().compareTo(time) > 0)
                                break;
                            result = result.plus(later.getDuration(time));
                        }
                        return new TriSpan(resetTime, result);
                    }
                } else {

                    // A remark break runs from the remark to the first later Active record that is
                    // an ending remark of either kind or has positive drive time, or to time if
                    // none exists. Example: with a 30-minute break period, a remark at 10:00 and
                    // driving at 10:40 give 40 minutes, which qualifies.
                    DateTime startTimeSpan = h.getEventTime();
                    DateTime endTimeSpan = time;

                    int j = i + 1;
                    int s = getHosList().size();
                    while (j < s) {

                        IDriverHos later = getHosList().get(j);

                        if (later.getRecordStatus() == RecordStatus.Active) {

                            Boolean endAsphaltFlag = later.getEventType() == EventType.Remark && "Ending Asphalt 30 Minute OnDuty Break".equals(later.getNote());
                            Boolean endHazmatFlag = later.getEventType() == EventType.Remark && "Ending HazMat 30 Minute In-attendance Break".equals(later.getNote());

                            if (endHazmatFlag || endAsphaltFlag || later.getDriveDuration().isLongerThan(Duration.ZERO)) {
                                endTimeSpan = later.getEventTime();
                                break;
                            }
                        }
                        j++;
                    }

                    Interval interval = new Interval(startTimeSpan, endTimeSpan);
                    Duration span = interval.toDuration();
                    // A remark break shorter than the break period falls through to i-- and the
                    // search goes on further back.
                    if (span.compareTo(breakTime) >= 0) {
                        int startIndex = getDayIndex(endTimeSpan);

                        Duration result = Duration.ZERO;
                        for (int k = startIndex; k < getHosList().size(); k++) {
                            IDriverHos later = getHosList().get(k);
                            if (!later.isActiveDutyStatus() || later.getEventType().isRest() || later.isPersonalConveyance())
                                continue;
                            if (!Objects.equals(later.getEndTimestamp(), TimeUtils.instance.getOpenEndTime())
                                    && later.getEndTimestamp().compareTo(time) > 0)
                                break;
                            result = result.plus(later.getDuration(time));
                        }
                        return new TriSpan(resetTime, result);
                    }

                }
            }
            i--;
        }

		return new TriSpan(Duration.ZERO, Duration.ZERO);
	}

	@Override
    public TriSpan getOnDutySpan(DateTime instant, IDriverDaily daily) {
		// The right value is the on-duty limit; the left is the drive slot of the cargo-selected
		// total array.
		Duration right = daily.getDriveLimits(Country.USA).getOnDutyLimit(daily);
        TriSpan result;
		if (daily.getCargo() == Cargo.PROPERTY) {
            result = new TriSpan(right, recalcDriveLimits(instant)[getDriveIndex()]);
        } else {
            result = new TriSpan(right, recalcViolations(instant)[getDriveIndex()]);
        }

		return result;
	}

    @Override
	public TriSpan getCycleSpan(DateTime instant, IDriverDaily daily) {
		// The right value is the cycle duty limit; the left is the elapsed slot of the same
		// cargo-selected total array.
		Duration right = daily.getDriveLimits(Country.USA).getCycleDutyLimit(daily);
        TriSpan result;
		if (daily.getCargo() == Cargo.PROPERTY) {
            result = new TriSpan(right, recalcDriveLimits(instant)[getElapsedIndex()]);
        } else {
            result = new TriSpan(right, recalcViolations(instant)[getElapsedIndex()]);
        }
        return result;
	}

    @Override
	public TriSpan getCycleWindow(DateTime instant) {
		// Returns (cycle reset period, rest since the latest work event before instant). If the
		// event at instant is work, rest is zero. Example: work ending 20:00 and an instant of
		// 06:00 give 10h of rest.
		int i = getDayIndex(instant);
		IDriverHos h = getHosList().get(i);

		while(!h.isActiveDutyStatus())
			h = getHosList().get(--i);

        DateTime eventTime = h.getEventTime();
        IDriverDaily daily = getDailyAt(eventTime);
		// The reset period comes from the daily of the event found, not of the instant.
		Duration reset = daily.getDriveLimits(Country.USA).getCycleResetPeriod(daily);

        if (!h.isPersonalConveyance() && (h.getEventType().isOnDuty() || h.getEventType() == EventType.Driving || h.isWorkActivity()))
            return new TriSpan(reset, Duration.ZERO);

		// The walk starts on the same rest event and moves back until a work event or the list
		// start.
		while (true) {
            if (i >= 0) {
                h = getHosList().get(i);
                if (!h.isActiveDutyStatus())
                    i--;
                else {
                    if (!h.isPersonalConveyance() && (h.getEventType().isOnDuty() || h.getEventType() == EventType.Driving || h.isWorkActivity()))
                        break;

                    i--;
                }
            } else {
                // With no work event before instant, rest is measured from the start of the
                // earliest event examined, as getShiftWindow does.
                return new TriSpan(reset, new Duration(h.getEventTime(), instant));
            }
        }

		// Rest is measured from the work event's end timestamp.
		return new TriSpan(reset, new Duration(h.getEndTimestamp(), instant));
	}

    @Override
	public TriSpan getShiftWindow(DateTime instant) {
        Duration left;
        int i = getDayIndex(instant);

        IDriverHos h = getHosList().get(i);

        // Inactive records are stepped over so the check below reads the latest active event.
        while(!h.isActiveDutyStatus())
            h = getHosList().get(--i);

        DateTime eventTime = h.getEventTime();
        IDriveLimits driveLimits = getDailyAt(eventTime).getDriveLimits(Country.USA);
        Duration reset = driveLimits.getShiftResetPeriod();

        if (!h.isPersonalConveyance() && (h.getEventType().isOnDuty() || h.getEventType() == EventType.Driving || h.isWorkActivity()))
            return new TriSpan(reset, Duration.ZERO);

        while (true) {
            if (i >= 0) {
                h = getHosList().get(i);
                if (!h.isActiveDutyStatus()) {
                    i--;
                    continue;
                } else if (!h.isPersonalConveyance() && (h.getEventType().isOnDuty() || h.getEventType() == EventType.Driving || h.isWorkActivity()))
                    break;

                i--;
            } else {
                return new TriSpan(reset, new Duration(h.getEventTime(), instant));
            }

        }

        left = new Duration(h.getEndTimestamp(), instant);
        return new TriSpan(reset, left);
	}

	private enum SleepType {
	    Hour2,
        Hour8
    }

	/**
	 * Holds the totals recorded at a classified break so a later paired break can subtract them;
	 * history is read only by toString, equals and hashCode.
	 */
	private static final class SleepBreak {
        private final SleepType sleepType;
        private final Duration duration;

        private final IDriverHos history;
        private final Duration driveTime;
        private final Duration elapsedTime;

        public SleepBreak(SleepType sleepType, Duration dur, IDriverHos history, Duration driveTime, Duration elapsedTime) {
            this.sleepType = sleepType;
            this.duration = dur;

            this.history = history;
            this.driveTime = driveTime;
            this.elapsedTime = elapsedTime;
        }

        public final Duration getDuration() {
            return this.duration;
        }

        public final SleepType getSleepType() {
            return this.sleepType;
        }

        public final Duration getDriveTime() {
            return this.driveTime;
        }

        public final Duration getElapsedTime() {
            return this.elapsedTime;
        }

        @Override
        public String toString() {
            return "SB(sleepType=" + this.sleepType + ", dur=" + this.duration + ", history=" + this.history + ", driveTime=" + this.driveTime + ", elapsedTime=" + this.elapsedTime + ")";
        }

        @Override
        public int hashCode() {
            SleepType type = this.sleepType;
            int result = (type != null ? type.hashCode() : 0) * 31;
            Duration dur = this.duration;
            result = ((dur != null ? dur.hashCode() : 0) + result) * 31;
            IDriverHos hist = this.history;
            result = ((hist != null ? hist.hashCode() : 0) + result) * 31;
            Duration drive = this.driveTime;
            result = ((drive != null ? drive.hashCode() : 0) + result) * 31;
            Duration elapsed = this.elapsedTime;
            return result + (elapsed != null ? elapsed.hashCode() : 0);
        }

        @Override
        public boolean equals(Object o) {
            // Equal when identical, or when the other is a SleepBreak whose five fields are all
            // equal under Objects.equals, which also accepts nulls.
            if (this != o) {
                if (o instanceof UsaHosRules.SleepBreak) {
                    UsaHosRules.SleepBreak other = (UsaHosRules.SleepBreak)o;
                    if (Objects.equals(this.sleepType, other.sleepType) && Objects.equals(this.duration, other.duration) && Objects.equals(this.history, other.history) && Objects.equals(this.driveTime, other.driveTime) && Objects.equals(this.elapsedTime, other.elapsedTime)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

	/**
	 * Value stored in findLastCalcTime's map: the break label and the rest block's length.
	 */
	private static final class SleeperTypeDuration {
        private final SleepType sleepType;
        private final Duration duration;

        public SleeperTypeDuration(SleepType sleepType, Duration dur) {
            this.sleepType = sleepType;
            this.duration = dur;
        }

        public final SleepType getSleepType() {
            return this.sleepType;
        }

        public final Duration getDuration() {
            return this.duration;
        }

        @Override
        public String toString() {
            return "SleeperTypeAndDur(sleepType=" + this.sleepType + ", dur=" + this.duration + ")";
        }

        @Override
        public int hashCode() {
            SleepType type = this.sleepType;
            int result = (type != null ? type.hashCode() : 0) * 31;
            Duration dur = this.duration;
            return result + (dur != null ? dur.hashCode() : 0);
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof UsaHosRules.SleeperTypeDuration) {
                    UsaHosRules.SleeperTypeDuration other = (UsaHosRules.SleeperTypeDuration)o;
                    if (Objects.equals(this.sleepType, other.sleepType) && Objects.equals(this.duration, other.duration)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

}
