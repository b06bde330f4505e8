/*
 * Computes hours-of-service results over one driver's time-ordered record list. The constructor
 * wraps the list in an unmodifiable view and derives, once, the current record, the last
 * duty-status record, an inactive-change flag and per-UUID record sets. recalculate stamps the
 * update time, runs recalcDriveLimits to rewrite reset timestamps in each run of rest records,
 * then runs recalcViolations to check the subclass's rules once per driver day for each record and
 * store the results in the record's calc. The companion's binary searches turn instants into list
 * indexes, which the backward scans start from, so the list must stay sorted by time. Per-day
 * settings come from the daily cache, keyed by a driver day that begins at the day's configured
 * start time.
 */
package com.solnonia.cycle;

import com.solnonia.enummap.HosIntervals;
import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.format.TimeUtils;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IDriverWarning;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.model.IDriverDailyCache;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.Calc;
import com.solnonia.vtlib.model.impl.DriverViolation;
import com.solnonia.vtlib.model.impl.DriverWarning;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

public abstract class AbstractHosAlgorithm implements IHosAlgorithm {
	private final IUserPreferenceUtil userPrefs;
	private final IDriverDailyCache driverDailyCache;
	private final Country country;
	/**
	 * Warning thresholds in falling order, each one minute above 2h, 1h, 30m and 15m, ending in
	 * zero; evaluateRules treats each neighbouring pair as one warning band.
	 */
	private final Duration[] breakDurations;
	private final int onDutyIndex;
	private final int elapsedIndex;
	/**
	 * Latest record with Active status, found by scanning from the end; the first record when none
	 * is active.
	 */
	private final IDriverHos firstActiveHos;
	/**
	 * Latest Active record whose type is off duty, on duty, sleeper, driving or waiting at site;
	 * the first record when none matches.
	 */
	private final IDriverHos firstDutyHos;
	/**
	 * True when any record has the InactiveChangeRequested status; isComplete returns it.
	 */
	private final boolean hasInactiveChangeRequest;
	/**
	 * Records grouped by UUID, each set ordered newest end time first; records with a null UUID
	 * are left out.
	 */
	private final Map<UUID, SortedSet<IDriverHos>> hosByUuid;
	private final List<IDriverHos> hosList;
	/**
	 * Written by recalculate and read by getCurrentTime; volatile so another thread reads the
	 * latest value. Starts at the epoch.
	 */
	private volatile DateTime lastUpdate;

	private int driveIndex;

	public IUserPreferenceUtil getUserPrefs() {
		return userPrefs;
	}

	@Override
	public Country getCountry() {
		return country;
	}

	/**
	 * Scans back from the record at the given instant for a duty record that follows a run of rest records long
	 * enough for a reset, and returns its index. Returns 0 if there is none. Uses a linear search.
	 */
	protected final int findDriveWindowStart(DateTime instant) {
		IDriverDaily daily = getDailyAt(instant);
		IDriveLimits limits = daily.getDriveLimits(getCountry());
		// Minimum rest length: a gap shorter than this before a duty record does not make that
		// record a window start.
		Duration minWindow = limits.computeDriveLimit(daily);
		// With this exception outside Canada, a long enough gap must also cover two early-morning
		// windows (see coversRestWindows).
		boolean twoRestPeriods = HosExceptionRules.INSTANCE.hasCycleReset2RestPeriods(daily);
		HosExceptionRules.INSTANCE.hasCycleReset168HourRule(daily);
		int endIndex = getDayIndex(instant);

		// Candidates are cycle-reset records not in violation that are driving, a duty change or
		// shift-active, tried from the newest back.
		for (int startIndex = endIndex; startIndex >= 0; startIndex--) {
			IDriverHos hos = getHosList().get(startIndex);
			if (!hos.isCycleReset()) {
				continue;
			}
			if (hos.isInViolation()) {
				continue;
			}
			if (!hos.getEventType().equals(EventType.Driving) &&
					!hos.getEventType().isDutyChange() &&
					!hos.isShiftActive()) {
				continue;
			}

			DateTime referenceLimitTime = hos.getEventTime();

			// Goes further back from the candidate; a cycle-reset record that is neither in
			// violation nor personal/yard nor sleeper ends the search for this candidate. A gap
			// that is too short keeps going back, since earlier rest records give a longer gap.
			// Example: minimum 34h, candidate at Tue 10:00, sleeper from Mon 00:00 gives exactly
			// 34h, which qualifies if that record has the legacy flag.
			for (int index = startIndex - 1; index >= 0; index--) {
				IDriverHos nh = getHosList().get(index);
				if (nh.isCycleReset()) {
					if (!nh.isInViolation()) {
						if (!nh.getEventType().isPersonalOrYard()
								&& !nh.getEventType().equals(EventType.Sleeper)) {
							break;
						}
					}

					Interval referenceLimitWindow = new Interval(nh.getEventTime(), referenceLimitTime);
					Duration referenceLimitSpan = referenceLimitWindow.toDuration();
					if (referenceLimitSpan.compareTo(minWindow) < 0) {
						continue;
					}
					if (!nh.isLegacyFlag()) {
						continue;
					}

					if (getCountry().equals(Country.Canada)) {
						return startIndex;
					}
					if (!twoRestPeriods || coversRestWindows(referenceLimitWindow)) {
						return startIndex;
					}
				}
			}
		}

		// No qualifying start, so callers work from the start of the list.
		return 0;
	}

	/**
	 * Picks two 01:00–05:00 windows on consecutive days and requires the interval to hold both. If
	 * the interval starts at or before 01:00, the windows are that day and the next; otherwise
	 * they are the two following days. Example: start Mon 22:00 gives Tue and Wed 01:00–05:00, so
	 * the interval must run to at least Wed 05:00.
	 */
	private boolean coversRestWindows(Interval interval) {
		DateTime windowStartDate = interval.getStart();
		DateTime restWindowStartTime = windowStartDate.withTimeAtStartOfDay();
		Interval restWindow1;
		Interval restWindow2;

		if (windowStartDate.compareTo(restWindowStartTime.plusHours(1)) <= 0) {
			restWindow1 = new Interval(restWindowStartTime.plusHours(1), restWindowStartTime.plusHours(5));
			restWindow2 = new Interval(restWindow1.getStart().plusDays(1), restWindow1.getEnd().plusDays(1));
		} else {
			restWindowStartTime = restWindowStartTime.plusDays(1);
			restWindow1 = new Interval(restWindowStartTime.plusHours(1), restWindowStartTime.plusHours(5));
			restWindow2 = new Interval(
					//same start offset and duration
					restWindow1.getStart().plusDays(1),
					restWindow1.getEnd().plusDays(1));
		}

		return interval.contains(restWindow1) && interval.contains(restWindow2);
	}

	/**
	 * Scans back for the latest calc end time that is not after the given instant. Uses a linear search.
	 */
	private DateTime findLastCalcTime(DateTime instant) {
		// Starts from the record in progress at the instant, found by end timestamp.
		int endIndex = getHourOfDay(instant);
		for (int startIndex = endIndex; startIndex >= 0; startIndex--) {
			IDriverHos h = getHosList().get(startIndex);
			if (!h.isCycleReset()) {
				continue;
			}
			DateTime result = h.getCalc().getEndTime();
			if (result == null || result.isAfter(instant) || !h.isLegacyFlag()) {
				continue;
			}
			return result;
		}
		// Epoch when nothing matches, so the later-of in getDriveSpan falls back to the cycle
		// window start.
		return new DateTime(0);
	}

	@Override
	public IDriverDaily getDailyForDate(LocalDate day) {
		return driverDailyCache.getDailyForDate(day);
	}

	@Override
	public IDriverDaily getDailyAt(DateTime instant) {
		return getDailyForDate(getLocalDate(instant));
	}

	@Override
	public boolean isComplete() {
		return hasInactiveChangeRequest;
	}

	@Override
	public IDriverHos getHosById(long id) {
		// Linear scan matching on created millis; the first match wins and null means no match.
		for (IDriverHos h : getHosList()) {
			if (h.getCreatedMillis() == id) {
				return h;
			}
		}
		return null;
	}

	@Override
	public List<IDriverHos> getHosForDriver(UUID uuid) {
		SortedSet<IDriverHos> hosSet = hosByUuid.get(uuid);
		// Returns a new list in the set's newest-first order, or an empty list for an unknown
		// UUID.
		return hosSet != null ? new ArrayList<IDriverHos>(hosSet) : Collections.<IDriverHos>emptyList();
	}

	@Override
	public List<IDriverHos> getHosList() {
		// Unmodifiable view over the list given to the constructor, so changes to that list still
		// show through here.
		return hosList;
	}

	@Override
	public IDriverHos getCurrentHos() {
		return firstActiveHos;
	}

	@Override
	public IDriverHos getLastHos() {
		return firstDutyHos;
	}

	public void setLastUpdate(DateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	@Override
	public DateTime getCurrentTime() {
		return lastUpdate;
	}

	@Override
	public int getDayIndex(DateTime instant) {
		// Index by event time: the first record starting exactly at the instant, otherwise the
		// last one starting before it.
		return companion.indexOfHistoryAt(getHosList(), instant);
	}

	@Override
	public int getHourOfDay(DateTime timestamp) {
		// Index by end timestamp: the first record ending after the timestamp, capped at the last
		// index.
		return companion.indexOfHosAt(getHosList(), timestamp);
	}

	/**
	 * Returns the start of the driver's day that contains the given instant, using the day's configured start time.
	 */
	@Override
	public DateTime getNextReset(DateTime instant) {
		// The day's settings are looked up by the instant's calendar date, not its driver day.
		int millis = getDailyForDate(instant.toLocalDate()).getStartTimeOfDay().getMillisOfDay();
		// Example: start time 06:00, instant Tue 03:00: minus 6h is Mon 21:00, start of that day
		// is Mon 00:00, plus 6h gives Mon 06:00.
		return instant.minusMillis(millis).withTimeAtStartOfDay().plusMillis(millis);
	}

	@Override
	public LocalDate getLocalDate(DateTime instant) {
		int millisOfDay = getDailyForDate(instant.toLocalDate()).getStartTimeOfDay().getMillisOfDay();
		// Example: with a 06:00 day start, Tue 03:00 falls on Monday's driver day.
		return instant.minusMillis(millisOfDay).toLocalDate();
	}

	@Override
	public TriSpan getOffDutySpan(DateTime instant) {
		IDriverDaily daily = getDailyAt(instant);
		TriSpan minDuration;
		// US only; the asphalt exception takes precedence over HazMat, and every other case uses
		// the default span.
		if (getCountry().equals(Country.USA) && HosExceptionRules.INSTANCE.hasAsphalt30MinBreakException(daily)) {
			minDuration = getAsphaltBreakSpan(instant, daily);
		} else if (getCountry().equals(Country.USA) && HosExceptionRules.INSTANCE.hasHazMatAttendanceBreak(daily)) {
			minDuration = getHazMatBreakSpan(instant, daily);
		} else {
			minDuration = getDefaultDriveSpan(instant, daily);
		}

		return minDuration;
	}

	/**
	 * Scans back from the event-time index, passing over records that are not Active. A
	 * cycle-reset record or the ending marker stops the scan with zero elapsed time, and the
	 * beginning marker gives the time from its start to the instant. Markers are matched on the
	 * driver name text. The left part is always the day's drive limit.
	 */
	private TriSpan getAsphaltBreakSpan(DateTime instant, IDriverDaily daily) {
		IDriveLimits driveLimits = daily.getDriveLimits(getCountry());
		Duration maxLimit = driveLimits.getDriveLimit();
		int index = getDayIndex(instant);
		while (index >= 0) {
			IDriverHos driverHos = getHosList().get(index);
			if (!RecordStatus.Active.equals(driverHos.getRecordStatus())) {
				--index;
			} else if (driverHos.isCycleReset()) {
				return new TriSpan(maxLimit, Duration.ZERO);
			} else if ("Ending Asphalt 30 Minute OnDuty Break".equals(driverHos.getDriverName())) {
				return new TriSpan(maxLimit, Duration.ZERO);
			} else if ("Beginning Asphalt 30 Minute OnDuty Break".equals(driverHos.getDriverName())) {
				Interval window = new Interval(driverHos.getEventTime(), instant);
				Duration duration = window.toDuration();
				Duration limitEndAt = maxLimit;
				return new TriSpan(limitEndAt, duration);
			} else {
				--index;
			}
		}

		return new TriSpan(maxLimit, Duration.ZERO);
	}

	/**
	 * Same scan as getAsphaltBreakSpan, keyed on the HazMat in-attendance marker names.
	 */
	private TriSpan getHazMatBreakSpan(DateTime instant, IDriverDaily daily) {
		IDriveLimits driveLimits = daily.getDriveLimits(getCountry());
		Duration maxLimit = driveLimits.getDriveLimit();
		int index = getDayIndex(instant);
		while (index >= 0) {
			IDriverHos driverHos = getHosList().get(index);
			if (!RecordStatus.Active.equals(driverHos.getRecordStatus())) {
				--index;
			} else if (driverHos.isCycleReset()) {
				return new TriSpan(maxLimit, Duration.ZERO);
			} else if ("Ending HazMat 30 Minute In-attendance Break".equals(driverHos.getDriverName())) {
				return new TriSpan(maxLimit, Duration.ZERO);
			} else if ("Beginning HazMat 30 Minute In-attendance Break".equals(driverHos.getDriverName())) {
				Interval window = new Interval(driverHos.getEventTime(), instant);
				Duration duration = window.toDuration();
				Duration limitEndAt = maxLimit;
				return new TriSpan(limitEndAt, duration);
			} else {
				--index;
			}
		}

		return new TriSpan(maxLimit, Duration.ZERO);
	}

	private TriSpan getDefaultDriveSpan(DateTime instant, IDriverDaily daily) {
		// Uses the US limits whatever the algorithm's country.
		IDriveLimits driveLimits = daily.getDriveLimits(Country.USA);

		Duration limitEndAt = driveLimits.getDriveLimit();
		int index = getDayIndex(instant);
		IDriverHos h = getHosList().get(index);

		// Steps back to the nearest cycle-reset record at or before the index.
		while (!h.isCycleReset()) {
			h = getHosList().get(--index);
		}

		// Only a "Break Time" record that is personal/yard or in violation starts the run; earlier
		// run members need only be personal/yard or in violation.
		if ((h.getEventType().isPersonalOrYard() || h.isInViolation())
				&& "Break Time".equals(h.getDriverName())) {

			IDriverHos nextReset;
			// Moves h back to the earliest record of the unbroken run, passing over
			// non-cycle-reset records; the first other cycle-reset record ends it.
			while (index >= 0) {
				nextReset = getHosList().get(index);

				if (!nextReset.isCycleReset()) {
					--index;
				} else if (!nextReset.getEventType().isPersonalOrYard() && !nextReset.isInViolation()) {
					break;
				} else {
					h = nextReset;
					--index;
				}
			}

			// Elapsed time runs from the start of the whole run, not from the labelled record.
			Duration duration = new Duration(h.getEventTime(), instant);

			return new TriSpan(limitEndAt, duration);
		} else {
			return new TriSpan(limitEndAt, Duration.ZERO);
		}
	}

	@Override
	public TriSpan getDriveSpan(DateTime instant, IDriverDaily daily) {
		IDriveLimits driveLimits = daily.getDriveLimits(getCountry());
		Days cycleDays = driveLimits.getCycleDays();
		// The cycle window starts at the driver-day start cycleDays-1 days back. Example: 8-day
		// cycle, Thu 15:00 with midnight start gives the previous Thu 00:00.
		DateTime beginWindow = getNextReset(instant).minusDays(cycleDays.getDays() - 1);
		DateTime lastCalcTime = findLastCalcTime(instant);
		// A later calc end time shortens the window.
		DateTime beginAt = TimeUtils.INSTANCE.laterOf(beginWindow, lastCalcTime);
		Interval window = new Interval(beginAt, instant);
		Duration dutyTime = Duration.ZERO;
		int driveWindowStart = findDriveWindowStart(instant);
		int index = getHourOfDay(instant);
		if (index >= driveWindowStart) {
			IDriverHos h;
			// Walks from the record in progress at the instant down to the drive window start
			// inclusive, adding only the part of each driving or duty-change record that falls
			// inside the window; an index below the start adds nothing.
			do {
				h = getHosList().get(index);
				if (h.isCycleReset()
						&& !h.isInViolation()
						&& (h.getEventType().equals(EventType.Driving) || h.getEventType().isDutyChange())) {
					DateTime endOfRange = h.getEndTimestamp();
					DateTime instantNow = DateTime.now();
					// Caps open records at the current clock so they count only up to now.
					endOfRange = TimeUtils.INSTANCE.earlierOf(endOfRange, instantNow);
					Interval sub = new Interval(h.getEventTime(), endOfRange);
					Interval overlap = window.overlap(sub);
					if (overlap != null) {
						dutyTime = dutyTime.plus(HosIntervals.INSTANCE.getEffectiveDuration(h, overlap));
					}
				}
			} while (index-- != driveWindowStart);
		}
		return new TriSpan(driveLimits.getCycleLimit(), dutyTime);
	}

	@Override
	public void recalculate(DateTime firstChangeTs) {
		DateTime now = DateTime.now();
		setLastUpdate(now);
		// recalcViolations rebuilds each calc from the record's current calc, so it runs after the
		// reset timestamps are written here.
		recalcDriveLimits(firstChangeTs);
		recalcViolations(firstChangeTs);
	}

	/**
	 * Scans back to the duty record before the first change, then walks forward and recomputes the reset
	 * timestamps of the records in each run of rest records.
	 * @param firstChange Time of earliest change to a record for this driver
	 */
	private void recalcDriveLimits(DateTime firstChange) {
		// Backs up from the change to just after the nearest earlier cycle-reset duty record, or
		// to 0, so a rest run that began before the change is recomputed from its start.
		int startIndex = getDayIndex(firstChange);
		while (startIndex > 0) {
			IDriverHos h = getHosList().get(startIndex - 1);
			if (!h.isCycleReset()) {
				startIndex--;
				continue;
			} else if (h.getEventType().isDutyChange()
					|| h.getEventType().equals(EventType.Driving)
					|| h.isShiftActive()) {
				break;
			}
			startIndex--;
		}

		while (startIndex < getHosList().size()) {
			IDriverHos h = getHosList().get(startIndex);
			if (!h.isCycleReset()) {
				startIndex++;
				continue;
			} else if (h.getEventType().isPersonalOrYard()
					|| h.getEventType().equals(EventType.Sleeper)
					|| h.getEventType().equals(EventType.WaitingAtSite)
					|| h.isInViolation()) {
				// Start of a rest run found: scan forward through the run to adjust the calcs of its records.
				DateTime driveReset = null;
				DateTime breakReset = null;
				DateTime resetTime;

				// Every reset in the run is measured from the start of its first rest record.
				DateTime driveWindowStopTime = h.getEventTime();
				DateTime driveWindowStartTime = h.getEventTime();
				IDriverDaily daily = getDailyAt(driveWindowStartTime);
				IDriveLimits driveLimits = daily.getDriveLimits(getCountry());
				Duration cycleLength = driveLimits.computeDriveLimit(daily);
				Duration breakLimit = driveLimits.getBreakLimit();
				Duration shiftLength = driveLimits.getDriveLimit();
				int index = startIndex;
				while (index < getHosList().size()) {
					IDriverHos nextHos = getHosList().get(index);
					if (!nextHos.isCycleReset()) {
						index++;
					} else if (nextHos.getEventType().isPersonalOrYard()
							|| nextHos.getEventType().equals(EventType.Sleeper)
							|| nextHos.getEventType().equals(EventType.WaitingAtSite)
							|| nextHos.isInViolation()) {
						// Span from the run start to this record's end; it grows with each later
						// record of the run.
						Interval resetCheck = new Interval(driveWindowStopTime, nextHos.getEndTimestamp());
						Duration effectiveCycleLength = resetCheck.toDuration();
						// Shift reset at run start plus drive limit, kept only if it does not fall
						// before this record begins, since an earlier time belongs to an earlier
						// record. Example: run from Mon 20:00, limit 10h: the record Mon 20:00–Tue
						// 02:00 spans 6h and gets null; Tue 02:00–08:00 spans 12h and gets Tue
						// 06:00.
						if (effectiveCycleLength.compareTo(shiftLength) < 0) {
							resetTime = null;
						} else {
							resetTime = driveWindowStopTime.plus(shiftLength);
							if (resetTime.compareTo(nextHos.getEventTime()) < 0) {
								resetTime = null;
							}
						}

						// A cycle reset is computed only while the 34-hour restart preference is on.
						if (getUserPrefs().getUse34HourRestart() && effectiveCycleLength.compareTo(cycleLength) >= 0) {
							driveReset = driveWindowStopTime.plus(cycleLength);
							if (driveReset.compareTo(nextHos.getEventTime()) < 0) {
								driveReset = null;
							}
						} else {
							driveReset = null;
						}

						if (effectiveCycleLength.compareTo(breakLimit) >= 0) {
							breakReset = driveWindowStopTime.plus(breakLimit);
							if (breakReset.compareTo(nextHos.getEventTime()) < 0) {
								breakReset = null;
							}
						} else {
							breakReset = null;
						}

						// resetTime is stored only for the US, and breakReset goes into the shift
						// reset field.
						nextHos.setCalc(
								new Calc.Builder()
										.setBreakResetTimestamp(Country.USA.equals(getCountry()) ? resetTime : null)
										.setCycleResetTimestamp(driveReset)
										.setShiftResetTimestamp(breakReset)
										.setDriverHistoryId(nextHos.getCreatedMillis())
										.setUserId(nextHos.getSequenceId())
										.build());

						index++;
					} else {
						break;
					}
				}

				// Continue from the record that ended the rest run
				startIndex = index;
			} else {
				startIndex++;
			}
		}
	}

	/**
	 * Value pair of the violations and warnings found at one instant; hashCode is 31 times the
	 * violation set's hash plus the warning set's hash, with null counting 0.
	 */
	private static final class ViolationsAndWarnings {
		public ViolationsAndWarnings(SortedSet<IDriverViolation> violations, SortedSet<IDriverWarning> warnings) {
			this.violations = violations;
			this.warnings = warnings;
		}

		@Override
		public String toString() {
			return "ViolationsAndWarnings(violations=" + this.violations + ", warnings=" + this.warnings + ")";
		}

		@Override
		public int hashCode() {
			SortedSet<IDriverViolation> violationSet = this.violations;
			int result = (violationSet != null ? violationSet.hashCode() : 0) * 31;
			SortedSet<IDriverWarning> warningSet = this.warnings;
			return result + (warningSet != null ? warningSet.hashCode() : 0);
		}

		@Override
		public boolean equals(Object other) {
			if (this != other) {
				if (other instanceof ViolationsAndWarnings) {
					ViolationsAndWarnings that = (ViolationsAndWarnings) other;
					if (Objects.equals(this.violations, that.violations) && Objects.equals(this.warnings, that.warnings)) {
						return true;
					}
				}

				return false;
			} else {
				return true;
			}
		}

		public final SortedSet<IDriverViolation> getViolations() {
			return this.violations;
		}

		public final SortedSet<IDriverWarning> getWarnings() {
			return this.warnings;
		}

		private final SortedSet<IDriverViolation> violations;
		private final SortedSet<IDriverWarning> warnings;
	}

	/**
	 * Rules to check for a driver day; evaluateRules applies them in array order.
	 */
	protected abstract IDrivingRule[] getRules(IDriverDaily daily);

	public AbstractHosAlgorithm(IUserPreferenceUtil userPrefs, IDriverDailyCache driverDailyCache, List<? extends IDriverHos> hosList, Country country) {
		this.userPrefs = userPrefs;
		this.driverDailyCache = driverDailyCache;
		this.country = country;
		// Thresholds must stay in falling order, because the warning loop reads each neighbouring
		// pair as a band.
		breakDurations = new Duration[]{
				Duration.standardHours(2L).plus(Duration.standardMinutes(1L)),
				Duration.standardHours(1L).plus(Duration.standardMinutes(1L)),
				Duration.standardMinutes(30L).plus(Duration.standardMinutes(1L)),
				Duration.standardMinutes(15L).plus(Duration.standardMinutes(1L)),
				Duration.ZERO
		};
		onDutyIndex = 1;
		elapsedIndex = 2;
		// Derived fields are computed once from the list as given; an empty list makes
		// construction throw, because the fallback reads the first element.
		this.hosList = Collections.unmodifiableList(hosList);
		firstActiveHos = companion.findFirstActive(hosList);
		firstDutyHos = companion.findFirstDuty(hosList);
		hasInactiveChangeRequest = companion.hasInactiveChange(hosList);
		hosByUuid = companion.groupByUuid(hosList);
		lastUpdate = new DateTime(0L);
	}

	protected final int getDriveIndex() {
		return driveIndex;
	}

	protected final int getOnDutyIndex() {
		return onDutyIndex;
	}

	protected final int getElapsedIndex() {
		return elapsedIndex;
	}

	private ViolationsAndWarnings evaluateRules(IDriverHos h, final DateTime instant, final SortedSet<IDriverViolation> nextResetViolationSet) {
		final SortedSet<IDriverViolation> violationSet = new TreeSet<>();
		final SortedSet<IDriverWarning> warningSet = new TreeSet<>();

		// An instant exactly at a driver-day start closes the previous day, so that day's settings
		// apply.
		final IDriverDaily daily = getNextReset(instant).equals(instant) ? getDailyAt(instant.minusDays(1)) : getDailyAt(instant);

		if (HosExceptionRules.INSTANCE.hasNoLogExemption(daily, getCountry())) {
			return new ViolationsAndWarnings(violationSet, warningSet);
		} else {
			Duration dayDuration = new Duration(h.getEventTime(), h.getEndTimestamp());
			// Records shorter than one minute produce nothing.
			if (dayDuration.compareTo(Duration.standardMinutes(1L)) < 0) {
				return new ViolationsAndWarnings(violationSet, warningSet);
			} else {
				h.addViolation((IDriverViolation) null);
				IDrivingRule[] rules = getRules(daily);
				int ruleCount = rules.length;

				for (int ruleIndex = 0; ruleIndex < ruleCount; ++ruleIndex) {
					final IDrivingRule rule = rules[ruleIndex];
					final Duration left = rule.evaluateSpan(h, instant, daily).left;
					// Only records of a driving type that are not already in violation are checked
					// against the limits.
					if (!h.getEventType().isNotDriving() && !h.isInViolation()) {
						DateTime timeWhenViolationOccurred;
						// At least one minute over the limit: the violation time is the instant
						// plus the negative time left, clamped to the record start. Example: left
						// -90 min at 14:00 gives 12:30.
						if (left.compareTo(Duration.standardMinutes(-1)) <= 0) {
							timeWhenViolationOccurred = instant.plus(left);
							if (timeWhenViolationOccurred.compareTo(h.getEventTime()) < 0) {
								timeWhenViolationOccurred = h.getEventTime();
							}

							String iconLabel = rule.describeWarning(h, instant, daily);
							DrivingRuleType ruleType = rule.getRuleType();
							String messageViolation = rule.describeBreak(h, instant, daily, timeWhenViolationOccurred);
							String title = rule.getRuleName();
							String toolTipText = rule.describeReset(h, instant, daily, timeWhenViolationOccurred);
							violationSet.add(new DriverViolation(iconLabel, ruleType, messageViolation, timeWhenViolationOccurred, title, toolTipText));
						} else if (!left.equals(TimeUtils.INSTANCE.getMaxDuration())) {
							timeWhenViolationOccurred = instant.plus(left);
							if (h.getNextViolation() == null || h.getNextViolation().getOccurredAt().compareTo(timeWhenViolationOccurred) > 0) {
								String iconLabel = rule.describeWarning(h, instant, daily);
								DrivingRuleType ruleType = rule.getRuleType();
								String messageViolation = rule.describeBreak(h, instant, daily, timeWhenViolationOccurred);
								String title = rule.getRuleName();
								String toolTipText = rule.describeReset(h, instant, daily, timeWhenViolationOccurred);
								h.addViolation((IDriverViolation) new DriverViolation(iconLabel, ruleType, messageViolation, timeWhenViolationOccurred, title, toolTipText));
							}
						}

						// Warn when the time left falls between two neighbouring thresholds
						for (int step = 0; step < breakDurations.length - 1; step++) {
							Duration smallEndPoint = this.breakDurations[step + 1];
							Duration largeEndPoint = this.breakDurations[step];
							if (left.compareTo(smallEndPoint) >= 0 && left.compareTo(largeEndPoint) < 0) {
								DateTime timeWhenViolationWillOccur = instant.plus(left);
								DrivingRuleType ruleType = rule.getRuleType();
								String messageWarning = rule.describeViolation(h, instant, daily, timeWhenViolationWillOccur);
								String title = rule.getRuleName();
								warningSet.add(new DriverWarning(ruleType, messageWarning, timeWhenViolationWillOccur, title, largeEndPoint));
							}
						}
					} else if (DrivingRuleType.CAN_DAILY_OFF_DUTY_HOURS.equals(rule.getRuleType())
							&& left.compareTo(Duration.ZERO) < 0
							&& !this.getUserPrefs().isAutoLogout()
							&& h.getRemainingAt(instant).plus(left).compareTo(Duration.ZERO) >= 0) {
						h.setRemainingDrive(left);
					}
				}

				return new ViolationsAndWarnings(violationSet, warningSet);
			}
		}
	}

	private void recalcViolations(DateTime firstChange) {
		IDriverHos h;
		// Starts at the drive window start for the change, never below index 1, so the first
		// record is never evaluated.
		for (int index = Math.max(Math.max(1, findDriveWindowStart(firstChange)), 1); index < getHosList().size(); ++index) {
			h = getHosList().get(index);
			if (h.isCycleReset()) {
				if (h.getEndTimestamp().compareTo(firstChange) < 0) {
					continue;
				}

				DateTime instant = h.getEndTimestamp();
				// Open records are evaluated up to the current time.
				if (instant.equals(TimeUtils.INSTANCE.getMaxTime())) {
					instant = DateTime.now();
				}

				SortedSet<IDriverViolation> nextResetViolationSet = new TreeSet<>();
				SortedSet<IDriverWarning> warningSet = new TreeSet<>();
				DateTime dayBegin = getNextReset(h.getEventTime());

				// One evaluation per driver day, each at the earlier of the record end and that
				// day's end. Example: a record from Mon 22:00 to Wed 03:00 with a midnight start
				// is checked at Tue 00:00, Wed 00:00 and Wed 03:00.
				while (!dayBegin.isAfter(instant)) {
					DateTime dayEnd = dayBegin.plusDays(1);
					ViolationsAndWarnings results = evaluateRules(h, TimeUtils.INSTANCE.earlierOf(instant, dayEnd), nextResetViolationSet);
					SortedSet<IDriverViolation> complianceIssues = results.getViolations();
					SortedSet<IDriverWarning> warnings = results.getWarnings();
					nextResetViolationSet.addAll(complianceIssues);
					warningSet.addAll(warnings);

					dayBegin = dayBegin.plusDays(1);
				}

				// The map is empty during the first loop, so every violation is listed, and the
				// puts then keep the last one in set order for each rule type; warnings are
				// reduced the same way.
				Map<DrivingRuleType, IDriverViolation> currentViolations = new HashMap<>();
				List<IDriverViolation> newViolations = new ArrayList<>();
				for (IDriverViolation violation : nextResetViolationSet) {
					if (!currentViolations.containsKey(violation.getDrivingRuleType())) {
						newViolations.add(violation);
					}
				}
				for (IDriverViolation violation : newViolations) {
					currentViolations.put(violation.getDrivingRuleType(), violation);
				}

				Map<DrivingRuleType, IDriverWarning> currentWarnings = new HashMap<>();
				List<IDriverWarning> newWarnings = new ArrayList<>();
				for (IDriverWarning warning : warningSet) {
					if (!currentWarnings.containsKey(warning.getDrivingRuleType())) {
						newWarnings.add(warning);
					}
				}
				for (IDriverWarning warning : newWarnings) {
					currentWarnings.put(warning.getDrivingRuleType(), warning);
				}

				// The new calc carries values from the current calc together with the reduced
				// violations and warnings.
				Calc.Builder builder = new Calc.Builder().setBreakResetTimestamp(h.getCalc().getStartTime());
				builder = builder.setCycleResetTimestamp(h.getCalc().getEndTime());
				h.setCalc(builder.setShiftResetTimestamp(h.getCalc().getLimitTime())
						.setDriverHistoryId(h.getCreatedMillis())
						.setUserId(h.getSequenceId())
						.setViolations(new TreeSet<>(currentViolations.values()))
						.setWarnings(new TreeSet<>(currentWarnings.values()))
						.build());
			}
		}
	}

	public static final Companion companion = new Companion();

	public static final class Companion {
		/**
		 * Binary search over the event times of the records.
		 */
		public final int indexOfHistoryAt(List<? extends IDriverHistory> historyList, DateTime timestamp) {
			int start = 0;
			int end = historyList.size() - 1;
			int p = (start + end) / 2;

			while (start <= end) {
				DateTime eventTime = historyList.get(p).getEventTime();
				if (eventTime.compareTo(timestamp) < 0) {
					start = p + 1;
				} else {
					if (!eventTime.isAfter(timestamp)) {
						break;
					}

					end = p - 1;
				}

				p = (start + end) / 2;
			}

			while (p - 1 >= 0 && historyList.get(p - 1).getEventTime().compareTo(timestamp) >= 0) {
				--p;
			}

			return p;
		}

		/**
		 * Binary search over the end timestamps of the records.
		 */
		public final int indexOfHosAt(List<? extends IDriverHos> historyList, DateTime timestamp) {
			int start = 0;
			int end = historyList.size() - 1;
			int p = (start + end) / 2;

			while (start <= end) {
				if (historyList.get(p).getEndTimestamp().compareTo(timestamp) < 0) {
					start = p + 1;
				} else {
					if (historyList.get(p).getEndTimestamp().compareTo(timestamp) <= 0) {
						break;
					}

					end = p - 1;
				}

				p = (start + end) / 2;
			}

			while (p + 1 < historyList.size() && historyList.get(p).getEndTimestamp().compareTo(timestamp) <= 0) {
				++p;
			}

			return p;
		}

		private IDriverHos findFirstActive(List<? extends IDriverHos> list) {
			IDriverHos found = null;
			// Reversed copy, so the latest matching record is found first.
			for (IDriverHos hos : kotlin.collections.CollectionsKt.reversed(list)) {
				if (RecordStatus.Active.equals(hos.getRecordStatus())) {
					found = hos;
					break;
				}
			}
			return found == null ? list.get(0) : found;
		}

		private IDriverHos findFirstDuty(List<? extends IDriverHos> list) {
			IDriverHos found = null;
			for (IDriverHos hos : kotlin.collections.CollectionsKt.reversed(list)) {
				if (RecordStatus.Active.equals(hos.getRecordStatus()) && (EventType.OffDuty.equals(hos.getEventType()) ||
						EventType.OnDuty.equals(hos.getEventType()) ||
						EventType.Sleeper.equals(hos.getEventType()) ||
						EventType.Driving.equals(hos.getEventType()) ||
						EventType.WaitingAtSite.equals(hos.getEventType()))) {
					found = hos;
					break;
				}
			}
			return found == null ? list.get(0) : found;
		}

		private boolean hasInactiveChange(List<? extends IDriverHos> list) {
			for (IDriverHos hos : list) {
				if (RecordStatus.InactiveChangeRequested.equals(hos.getRecordStatus())) {
					return true;
				}
			}
			return false;
		}

		private Map<UUID, SortedSet<IDriverHos>> groupByUuid(List<? extends IDriverHos> list) {
			Map<UUID, SortedSet<IDriverHos>> hosByUuid = new HashMap<>();
			for (IDriverHos hos : list) {
				SortedSet<IDriverHos> hosSet = hosByUuid.get(hos.getUuid());
				if (hosSet == null) {
					// The comparator counts equal end times as equal, so a second record of the
					// same UUID with the same end time is dropped.
					SortedSet<IDriverHos> newSet = new TreeSet<IDriverHos>(DescendingHosTimeComparator.INSTANCE);
					newSet.add(hos);
					UUID uuid = hos.getUuid();
					if (uuid != null) {
						hosByUuid.put(uuid, newSet);
					}
					continue;
				}
				hosSet.add(hos);
			}
			return hosByUuid;
		}

		private Companion() {}
	}
}
