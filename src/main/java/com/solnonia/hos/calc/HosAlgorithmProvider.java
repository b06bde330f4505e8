/*
 * Builds the hours-of-service algorithm for a driver's history. History entries become DriverHos
 * records, and in a vehicle session only the current vehicle's records are kept. An active
 * off-duty record at the epoch is prepended, the list is sorted, and the shared Normalizer runs
 * over it. HosCalcUpdater then applies its calculations to the list, which is handed to the US or
 * Canadian rules; for Canada, dailies whose sign date moved during construction are saved again.
 * Outside a vehicle session the algorithm is recalculated from the first change, and the updater
 * is refreshed from that point.
 */
package com.solnonia.hos.calc;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.model.IDriverDailyCache;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.DriverHos;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverCalcTable;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.cycle.AbstractHosAlgorithm;
import com.solnonia.cycle.CanadaHosCalc;
import com.solnonia.cycle.UsaHosRules;
import com.solnonia.enummap.HosIntervals;
import com.solnonia.format.TimeUtils;
import com.solnonia.vtlib.event2.CrossedStateLine;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

/**
 * Holds only the collaborators each createAlgorithm call needs; all fields are final and no other
 * state is kept between calls.
 */
public final class HosAlgorithmProvider
{
	private final DriverCalcTable dbHelper;
	private final IDriverDailyCache dailyCache;
	private final DailyLogManager dailyUtil;
	private final IUserSession userSession;
	private final AppPreferences devicePrefs;

	public HosAlgorithmProvider(
        @NotNull DriverCalcTable driverCalcDbHelper,
        @NotNull IDriverDailyCache driverDailyCache,
        @NotNull DailyLogManager driverDailyUtil,
		@NotNull IUserSession userSession,
        @NotNull AppPreferences vtDevicePrefs)
	{
		dbHelper = driverCalcDbHelper;
		dailyCache = driverDailyCache;
		dailyUtil = driverDailyUtil;
		this.userSession = userSession;
		devicePrefs = vtDevicePrefs;
	}

	@NotNull
	public IHosAlgorithm createAlgorithm(@NotNull Country country, @NotNull List<? extends IDriverHistory> historyList, @NotNull DateTime firstChangeTs) {
        HosCalcUpdater updater = new HosCalcUpdater(dbHelper, userSession);
        List<IDriverHos> hosList = toDriverHos(historyList);

        updater.applyCalcs(hosList);

        AbstractHosAlgorithm algorithm;
        switch (country) {
            case USA:
                algorithm = new UsaHosRules(userSession.getUserPrefs(), dailyCache, hosList);
                break;

            case Canada:
                algorithm = syncDailyLogs(userSession, dailyCache, hosList, dailyUtil);
                break;

            default:
                // Any country other than USA and Canada ends here with an exception, so no
                // algorithm is returned for it.
                throw new NoWhenBranchMatchedException();
        }

        // In a vehicle session the algorithm is returned as constructed, and neither recalculate
        // nor updateFromChange runs.
        if (!userSession.isVehicleSession()) {
            algorithm.recalculate(firstChangeTs);
            // Runs after recalculate, against the same list the algorithm worked on.
            updater.updateFromChange(hosList, firstChangeTs);
        }

		return algorithm;
	}

    /**
     * Builds the Canadian algorithm and saves again every daily whose sign date
     * was changed by the calculation.
     */
    private CanadaHosCalc syncDailyLogs(IUserSession session, IDriverDailyCache cache, List<? extends IDriverHos> list, DailyLogManager dailyLogManager) {
        // Snapshot of each cached daily's sign date keyed by log date, taken before CanadaHosCalc
        // is built; a missing sign date is kept as a null value. The map stays empty when
        // signature tracking is off, which makes the later loop do nothing.
        Map<LocalDate, DateTime> signedDailies = new HashMap<>();
        IUserPreferenceUtil prefs = session.getUserPrefs();
        if (prefs.isSignatureTrackingEnabled()) {
            for (IDriverDaily d : cache.getDailies()) {
                LocalDate localDate = d.getLogDate();
                Intrinsics.checkExpressionValueIsNotNull(localDate, "d.logDate");
                signedDailies.put(localDate, d.getSignDate());
            }
        }

        // The cache is read again after this constructor runs, so sign dates changed during
        // construction show up against the snapshot.
        CanadaHosCalc canadaCalc = new CanadaHosCalc(prefs, cache, list);
        // The tracking check here reads the calculator's own preferences. Only log dates from the
        // snapshot are compared, so a daily that first appears in the cache during construction is
        // not saved by this loop.
        if (Intrinsics.areEqual(canadaCalc.getCountry(), Country.Canada) && canadaCalc.getUserPrefs().isSignatureTrackingEnabled()) {
            for (Map.Entry<LocalDate, DateTime> it : signedDailies.entrySet()) {
                LocalDate key = it.getKey();
                DateTime oldSignDate = it.getValue();
                IDriverDaily updatedDaily = cache.getDailyForDate(key);
                DateTime updatedSignDate = updatedDaily.getSignDate();
                // Two nulls count as equal, while a null on one side only counts as changed, as
                // does a different instant. For example, a daily that was unsigned and now has a
                // sign date is saved.
                boolean alreadyEqual = updatedSignDate == null && oldSignDate == null
                        || updatedSignDate != null && oldSignDate != null && oldSignDate.isEqual(updatedSignDate);
                if (!alreadyEqual) {
                    dailyLogManager.saveDaily(session, updatedDaily);
                }
            }
        }
        return canadaCalc;
    }

	private List<IDriverHos> toDriverHos(List<? extends IDriverHistory> list)
	{
		// Each history entry is wrapped one-to-one in a DriverHos, keeping input order until the
		// sort below.
		List hosList = new ArrayList();
		Iterator iterator = list.iterator();
		while (iterator.hasNext())
		{
			IDriverHistory history = (IDriverHistory)iterator.next();
			hosList.add(new DriverHos(history));
		}

		Long vehicleId;
		// In a vehicle session only records whose vehicle id equals the device's vehicle id
		// survive. Records with no vehicle id are always dropped, and if the device has no vehicle
		// id, nothing remains but the initial record added below.
		List filteredList; if (userSession.isVehicleSession())
		{
			vehicleId = devicePrefs.getVehicleId();

			filteredList = new ArrayList();
			Iterator it = hosList.iterator();
			while (it.hasNext())
			{
				Object element = it.next();
				IDriverHos item = (IDriverHos)element;
				boolean vehicleMatches = (item.getVehicleId() != null) && (Intrinsics.areEqual(item.getVehicleId(), vehicleId));
				if (vehicleMatches) {
					filteredList.add(element);
				}
			}

			hosList = new ArrayList(filteredList);
		}

        IDriverHos defaultHistory = createInitialRecord();
        // The initial record goes in front, then the sort puts every record in its natural order.
        // Normalization depends on that order because it walks forward and reads later records for
        // end times.
        List completeList = CollectionsKt.plus((Collection) CollectionsKt.listOf(defaultHistory), (Iterable) hosList);

		Collections.sort(completeList);
		// The normalizer is one static instance shared by all providers; it has no fields, so
		// calls share no state through it.
		normalizer.normalizeHistory(completeList);

		return completeList;
	}

	/**
	 * Normalizes exempt status, ym/pu flags and spans, engine deltas and end times of the history.
	 */
	public static final class Normalizer
	{
		/**
		 * Pair of end time and end odometer returned by findNextEvent; equality compares both,
		 * with the odometer compared through Double.compare.
		 */
		private static final class NextTimeOdometer
		{
			private final DateTime endTimestamp;
			private final double endOdometer;

			public NextTimeOdometer(@NotNull DateTime endTimestamp, double endOdometer)
			{
				this.endTimestamp = endTimestamp;
				this.endOdometer = endOdometer;
			}

			@NotNull
			public final DateTime getEndTimestamp() {
				return endTimestamp;
			}

			public final double getEndOdometer() {
				return endOdometer;
			}


            public boolean equals(Object obj) {
                if (this != obj) {
                    if ((obj instanceof NextTimeOdometer)) {
                        NextTimeOdometer nextTimeOdometer = (NextTimeOdometer)obj;
                        if ((Intrinsics.areEqual(this.endTimestamp, nextTimeOdometer.endTimestamp)) && (Double.compare(this.endOdometer, nextTimeOdometer.endOdometer) == 0)) {
                            return true;
                        }
                    }

                    return false;
                }
                return true;
            }

            /**
             * Consistent with equals: equal timestamps and equal doubles give equal hashes.
             */
            public int hashCode() {
                DateTime localDateTime = this.endTimestamp;
                return (localDateTime != null ? localDateTime.hashCode() : 0) * 31 + Double.valueOf(this.endOdometer).hashCode();
            }

            public String toString() {
                return "NextTsOdo(endTimestamp=" + this.endTimestamp + ", endOdometer=" + this.endOdometer + ")";
            }

        }

        /**
         * Personal-use and yard-move spans from buildSpans, each list in the order spans were
         * closed, with an unclosed span, if any, last.
         */
        public static final class SpanIntervals {
            private final List<Interval> puSpanIntervals;
            private final List<Interval> ymSpanIntervals;

            public SpanIntervals(@NotNull List<Interval> puSpanIntervals, @NotNull List<Interval> ymSpanIntervals) {
                this.puSpanIntervals = puSpanIntervals;
                this.ymSpanIntervals = ymSpanIntervals;
            }

            @NotNull
            public final List<Interval> getPuSpanIntervals() {
                return puSpanIntervals;
            }

            @NotNull
            public final List<Interval> getYmSpanIntervals() {
                return ymSpanIntervals;
            }
        }

        /**
         * Walks the sorted list once and fills derived fields on each record in place. The pu and
         * ym flags, the last power-on record and the last emission clock restore carry forward
         * from earlier active records. Inactive records leave these untouched and only get a
         * zero-length end at their own time and odometer. Exempt intervals and spans are computed
         * up front over the whole list because each record is matched against all of them.
         */
        public final void normalizeHistory(@NotNull List<? extends IDriverHos> hosList) {
            IDriverHos lastPowerOnHist = null;
            // Epoch default, so records before any matching remark still get a non-null restore
            // time.
            DateTime lastEmissionClockRestore = new DateTime(0L);

            List<Interval> exemptIntervals = HosIntervals.INSTANCE.collectExemptIntervals(hosList);
            SpanIntervals spanIntervals = this.buildSpans(hosList);

            boolean pu = false;
            boolean ym = false;

            int i = 0;
            for (int j = hosList.size(); i < j; ++i) {
                IDriverHos historyItem = hosList.get(i);
                boolean isActive = Intrinsics.areEqual(historyItem.getRecordStatus(), RecordStatus.Active);
                if (!isActive) {
                    historyItem.setEndTimestamp(historyItem.getEventTime());
                    historyItem.setEndOdometer(historyItem.getOdometer());
                } else {
                    EventType type = historyItem.getEventType();

                    // Flags are turned on by PersonalUse or YardMoves and off by ClearPU or
                    // ClearYM, then copied onto each active record. The setting record is
                    // therefore flagged itself, and the clearing record is not.
                    if (type != null) {
                        switch (type) {
                            case PersonalUse:
                                pu = true;
                                break;
                            case YardMoves:
                                ym = true;
                                break;
                            case ClearPU:
                                pu = false;
                                break;
                            case ClearYM:
                                ym = false;
                                break;
                            default:
                                break;
                        }
                    }

                    historyItem.setPersonalUse(pu);
                    historyItem.setYardMoves(ym);

                    if (Intrinsics.areEqual(historyItem.getEventType(), EventType.Remark)) {
                        String note = historyItem.getNote();
                        Intrinsics.checkExpressionValueIsNotNull(note, "h.note");
                        // Only remarks whose note starts with the CrossedStateLine prefix move the
                        // restore time, and the remark's own record already gets the new value.
                        if (note.startsWith(CrossedStateLine.accessPrefix())) {
                            lastEmissionClockRestore = historyItem.getEventTime();
                            Intrinsics.checkExpressionValueIsNotNull(lastEmissionClockRestore, "h.eventTime");
                        }
                    }
                    historyItem.setLastEmissionClockRestore(lastEmissionClockRestore);

                    // Deltas are measured from the latest power-on record. Records before the
                    // first power-on, and power-on records themselves, keep whatever distance and
                    // run time they had. Example: a power-on at odometer 1000 followed by a record
                    // at 1042 gives a distance of 42.
                    boolean isPowerOn = Intrinsics.areEqual(historyItem.getEventType(), EventType.PowerOn) || Intrinsics.areEqual(historyItem.getEventType(), EventType.PowerOnRP);
                    if (isPowerOn) {
                        lastPowerOnHist = historyItem;
                    } else if (lastPowerOnHist != null) {
                        double odometerDistance = historyItem.getOdometer() - lastPowerOnHist.getOdometer();
                        Duration engineRunTime = historyItem.getEngineHours().minus(lastPowerOnHist.getEngineHours());
                        historyItem.setOdometerDistance(odometerDistance);
                        historyItem.setEngineRunTime(engineRunTime);
                    }

                    // A record without a valid end time gets a zero-length span. Under Joda's
                    // rules that interval overlaps nothing, so no exemption or span intervals are
                    // set on it.
                    boolean endTimeIsInvalid = !historyItem.isEndTimeValid();
                    if (endTimeIsInvalid) {
                        historyItem.setEndTimestamp(historyItem.getEventTime());
                        historyItem.setEndOdometer(historyItem.getOdometer());
                    } else {
                        NextTimeOdometer nextTimeOdometer = this.findNextEvent(i, hosList);
                        DateTime endTimestamp = nextTimeOdometer.getEndTimestamp();
                        double endOdometer = nextTimeOdometer.getEndOdometer();
                        historyItem.setEndTimestamp(endTimestamp);
                        historyItem.setEndOdometer(endOdometer);

                        // Runs from the record's own time to the next valid record's time; for
                        // example, 08:00 followed by a valid record at 10:00 gives 08:00 to 10:00.
                        Interval hosInterval = new Interval(historyItem.getEventTime(), historyItem.getEndTimestamp());

                        if (!exemptIntervals.isEmpty()) {
                            // Each overlapping exempt interval is assigned in turn, so when
                            // several overlap, the last one in the list is kept. Intervals that
                            // only touch at an end do not count as overlapping.
                            for (Interval exemptInterval : exemptIntervals) {
                                boolean intersects = exemptInterval.overlaps(hosInterval);
                                if (intersects) {
                                    historyItem.setExemptInterval(exemptInterval);
                                    historyItem.setExempt(true);
                                }
                            }
                        }

                        // Each overlapping span is clipped to the record's interval. For example,
                        // a PU span from 09:00 to 12:00 against a record from 10:00 to 11:00
                        // stores 10:00 to 11:00. The list is set whenever any span exists, so it
                        // may be set empty.
                        if (!spanIntervals.getPuSpanIntervals().isEmpty()) {
                            List<Interval> overlapping = new ArrayList<>();
                            for (Interval it : spanIntervals.getPuSpanIntervals()) {
                                boolean intersects = it.overlaps(hosInterval);
                                if (intersects) {
                                    overlapping.add(it);
                                }
                            }
                            List<Interval> puIntervals = new ArrayList<>(overlapping.size());
                            for (Interval it : overlapping) {
                                puIntervals.add(it.overlap(hosInterval));
                            }
                            historyItem.setPuIntervals(puIntervals);
                        }

                        if (!spanIntervals.getYmSpanIntervals().isEmpty()) {
                            List<Interval> overlapping = new ArrayList<>();
                            for (Interval it : spanIntervals.getYmSpanIntervals()) {
                                boolean intersects = it.overlaps(hosInterval);
                                if (intersects) {
                                    overlapping.add(it);
                                }
                            }
                            List<Interval> ymIntervals = new ArrayList<>(overlapping.size());
                            for (Interval it : overlapping) {
                                ymIntervals.add(it.overlap(hosInterval));
                            }
                            historyItem.setYmIntervals(ymIntervals);
                        }
                    }
                }
            }
        }

        @NotNull
        private final NextTimeOdometer findNextEvent(int curIndex, List<? extends IDriverHos> list)
        {
            int size = list.size();

            for (int i = curIndex + 1; i < size; i++) {
                IDriverHos nextHistory = list.get(i);
                boolean endTimeIsValid = nextHistory.isEndTimeValid();
                if (!endTimeIsValid) {
                    continue;
                }

                DateTime endTimestamp = nextHistory.getEventTime();
                Intrinsics.checkExpressionValueIsNotNull(endTimestamp, "nextHistory.eventTime");
                double endOdometer = nextHistory.getOdometer();

                return new NextTimeOdometer(endTimestamp, endOdometer);
            }

            DateTime endTimestamp = TimeUtils.instance.getMaxTime();
            double endOdometer = Double.MAX_VALUE;
            return new NextTimeOdometer(endTimestamp, endOdometer);
        }

        @NotNull
        private final SpanIntervals buildSpans(List<? extends IDriverHos> list)
        {
            DateTime startPU = null;
            DateTime endPU = null;

            List<Interval> puSpans = new ArrayList<>();

            DateTime startYM = null;
            DateTime endYM = null;

            List<Interval> ymSpans = new ArrayList<>();

            int i = 0;
            for (int j = list.size(); i < j; ++i) {
                IDriverHos historyItem = list.get(i);

                boolean isActive = (Intrinsics.areEqual(historyItem.getRecordStatus(), RecordStatus.Active));
                // Inactive records neither open nor close a span.
                if (!isActive) {
                    continue;
                }

                EventType type = historyItem.getEventType();
                if (type != null) {
                    switch (type) {
                        case PersonalUse:
                            startPU = historyItem.getEventTime();
                            break;
                        case YardMoves:
                            startYM = historyItem.getEventTime();
                            break;
                        case ClearPU:
                            if (startPU != null) {
                                endPU = historyItem.getEventTime();
                            }
                            break;
                        case ClearYM:
                            if (startYM != null) {
                                endYM = historyItem.getEventTime();
                            }
                            break;
                        default:
                            break;
                    }
                }


                // The pair can only complete on a clear record, because an end is recorded only
                // while a start is open; both are reset so the next start begins a new span.
                boolean readyForPuBuild = (startPU != null) && (endPU != null);
                if (readyForPuBuild) {
                    // laterOf keeps the end from falling before the start, which Joda's Interval
                    // rejects. A clear with no open start is ignored.
                    DateTime end = TimeUtils.instance.laterOf(startPU, endPU);
                    puSpans.add(new Interval(startPU, end));
                    startPU = null;
                    endPU = null;
                }

                boolean readyForYmBuild = (startYM != null) && (endYM != null);
                if (readyForYmBuild) {
                    DateTime end = TimeUtils.instance.laterOf(startYM, endYM);
                    ymSpans.add(new Interval(startYM, end));
                    startYM = null;
                    endYM = null;
                }

            }

            if (startPU != null) {
                puSpans.add(new Interval(startPU, TimeUtils.instance.getMaxTime()));
            }

            if (startYM != null) {
                ymSpans.add(new Interval(startYM, TimeUtils.instance.getMaxTime()));
            }

            return new SpanIntervals(puSpans, ymSpans);
        }
    }

    /**
     * Static, so it is initialized with the class before any instance's toDriverHos uses it.
     */
    public static final Normalizer normalizer = new Normalizer();

    /**
     * Active automatic off-duty record at the epoch that starts every history.
     */
    private IDriverHos createInitialRecord() {
        DriverHistory.Builder builder = new DriverHistory.Builder();
        builder.withEventType(EventType.OffDuty);
        builder.withEventTime(new DateTime(0));
        builder.withRecordStatus(RecordStatus.Active);
        builder.withRecordOrigin(RecordOrigin.Auto);

        // Wrapped in DriverHos the same way toDriverHos wraps real history entries, so it sorts
        // and normalizes like them.
        DriverHos result = new DriverHos(builder.build());
        return result;
    }
}
