/*
 * Helpers that query a driver's list of hours-of-service records, all reached through the
 * stateless `instance` singleton. They find the duty-status record before or after an instant, cut
 * the list down to the records touching a time window, and gather violations. They walk backward
 * from a record, summing preceding rest time against limits from the algorithm's daily settings,
 * and look up other versions of an edited record by UUID. Positions in the list come from
 * AbstractHosAlgorithm's index lookups or from an IHosAlgorithm, so each list is taken to be
 * ordered by event time.
 */
package com.solnonia.vtlib.util;

import android.text.TextUtils;

import com.solnonia.cycle.AbstractHosAlgorithm;
import com.solnonia.model.ICalc;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.event2.BeginHazMatBreak;
import com.solnonia.vtlib.event2.CrossedStateLine;
import com.solnonia.vtlib.event2.DriverAuthentication;
import com.solnonia.vtlib.event2.EndHazMatBreak;
import com.solnonia.vtlib.event2.OffRoad;
import com.solnonia.vtlib.event2.OnRoad;
import com.solnonia.vtlib.event2.TollRoadEnd;
import com.solnonia.vtlib.event2.TollRoadStart;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public final class HosHistoryUtils
{
    /**
     * Single shared entry point; the companion holds no fields, so calls through it share no state
     * between callers.
     */
    public static final Companion instance = new Companion(null);

    public static final class Companion
    {
        private Companion() {
        }

        /**
         * The marker argument is ignored; this constructor only lets the static `instance` field
         * reach the private constructor.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Starts at the index indexOfHosAt gives for the instant and steps backward until it meets
         * a duty-status record whose event time is strictly before the instant. Non-duty records
         * such as remarks are skipped. A record at exactly the instant is passed over. Returns -1
         * when the walk runs off the front of the list or the starting index is already negative.
         */
        public final int lastIndexBefore(List<? extends IDriverHos> list, DateTime dateTime) {
            Intrinsics.checkParameterIsNotNull(list, "historyList");
            Intrinsics.checkParameterIsNotNull(dateTime, "instant");
            int b = AbstractHosAlgorithm.companion.indexOfHosAt(list, dateTime);
            if (b >= 0) {
                do {
                    IDriverHos iDriverHos = list.get(b);
                    if (iDriverHos.getEventType().isDutyStatus() && iDriverHos.getEventTime().isBefore(dateTime)) {
                        return b;
                    }
                    b--;
                } while (b >= 0);
            }
            return -1;
        }

        /**
         * Returns the index of the first duty-status record strictly after instant, or -1; when
         * includeInactive is false only active records qualify.
         */
        public final int firstIndexAfter(List<? extends IDriverHos> list, DateTime dateTime, boolean includeInactive) {
            Intrinsics.checkParameterIsNotNull(list, "historyList");
            Intrinsics.checkParameterIsNotNull(dateTime, "instant");
            // The scan starts at the history index for the instant and moves forward, so records
            // before that index are never considered, even if inactive ones are allowed.
            int index = AbstractHosAlgorithm.companion.indexOfHistoryAt(list, dateTime);
            int size = list.size();
            while (index < size) {
                IDriverHos iDriverHos = list.get(index);
                // A record qualifies only when all three checks hold. An inactive record is
                // accepted only when includeInactive is true, and a record at exactly the instant
                // is rejected because isAfter is strict.
                if (iDriverHos.getEventType().isDutyStatus() && (Intrinsics.areEqual(iDriverHos.getRecordStatus(), RecordStatus.Active) || includeInactive) && iDriverHos.getEventTime().isAfter(dateTime)) {
                    return index;
                }
                index++;
            }
            return -1;
        }

        /**
         * True only when the duty-status record in effect at historyTimestamp is an automatically
         * recorded Driving event whose span strictly surrounds historyTimestamp. The span's end is
         * its auto end timestamp, or `instant` while that is null.
         */
        public final boolean isDrivingAt(List<? extends IDriverHos> list, DateTime historyTimestamp, DateTime instant) {
            boolean driving;
            Intrinsics.checkParameterIsNotNull(list, "historyList");
            Intrinsics.checkParameterIsNotNull(historyTimestamp, "historyTimestamp");
            Intrinsics.checkParameterIsNotNull(instant, "instant");
            int index = AbstractHosAlgorithm.companion.indexOfHistoryAt(list, historyTimestamp);
            IDriverHos h;
            // Steps back from the history index until a duty-status record is found, so a remark
            // at the timestamp resolves to the status before it.
            for (h = list.get(index); !h.getEventType().isDutyStatus(); h = list.get(index)) {
                index--;
            }
            if (Intrinsics.areEqual(h.getEventType(), EventType.Driving) && Intrinsics.areEqual(h.getRecordOrigin(), RecordOrigin.Auto)) {
                DateTime endTime = h.getAutoEventEndTimestamp() != null ? h.getAutoEventEndTimestamp() : instant;
                // Both bounds are strict. Example: driving from 10:00 with auto end 11:00 gives
                // true at 10:30 but false at exactly 10:00 or 11:00.
                if (!h.getEventTime().isBefore(historyTimestamp) || !endTime.isAfter(historyTimestamp)) {
                    driving = false;
                } else {
                    driving = true;
                }
            } else {
                driving = false;
            }
            return driving;
        }

        /**
         * Two routes give an exemption. The last record is an off-duty entry whose note is exactly
         * "Break Time", or the current record is one of the two break-start remarks checked at the
         * end of this class. The note comparison is exact and case-sensitive.
         */
        public final boolean isBreakExempt(IHosAlgorithm iHosAlgorithm) {
            boolean exempt;
            Intrinsics.checkParameterIsNotNull(iHosAlgorithm, "hosAlg");
            IDriverHos lastHos = iHosAlgorithm.getLastHos();
            IDriverHos currentHos = iHosAlgorithm.getCurrentHos();
            boolean offDutyBreak = Intrinsics.areEqual(lastHos.getEventType(), EventType.OffDuty) && Intrinsics.areEqual("Break Time", lastHos.getNote());
            if (offDutyBreak) {
                return true;
            }
            if (HosHistoryUtils.instance.isHazMatBreakRemark(currentHos) || HosHistoryUtils.instance.isAsphaltBreakRemark(currentHos)) {
                exempt = true;
            } else {
                exempt = false;
            }
            return exempt;
        }

        /* Falls back to the ELD regulation mode when bit 8 of the mask is set. */
        public static /* bridge */ /* synthetic */ List getHistoryInInterval$default(Companion companion, List list, DateTime beginTime, DateTime endTime, RegulationMode regulationMode, int mask, Object obj) {
            if ((mask & 8) != 0) {
                regulationMode = RegulationMode.ELD;
            }
            return companion.getHistoryInInterval(list, beginTime, endTime, regulationMode);
        }

        /**
         * Returns the records that affect the window from beginTime to endTime, including one that
         * started earlier but is still in effect. Outside ELD mode the result is further narrowed
         * to active records without automatic remarks.
         */
        public final List<IDriverHos> getHistoryInInterval(List<? extends IDriverHos> list, DateTime beginTime, DateTime endTime, RegulationMode regulationMode) {
            Intrinsics.checkParameterIsNotNull(list, "historyList");
            Intrinsics.checkParameterIsNotNull(beginTime, "beginTime");
            Intrinsics.checkParameterIsNotNull(endTime, "endTime");
            Intrinsics.checkParameterIsNotNull(regulationMode, "regulationMode");
            int index = AbstractHosAlgorithm.companion.indexOfHistoryAt(list, beginTime);
            // Widens the start backward past records with zero remaining duty or a non-active
            // status. The first record kept is then an active, counted one, so the status in force
            // at beginTime is inside the candidate range. Index 0 is never passed.
            while (index > 0 && (list.get(index).getRemainingDuty().isEqual(Duration.ZERO) || !Intrinsics.areEqual(list.get(index).getRecordStatus(), RecordStatus.Active))) {
                index--;
            }
            int endIndex = AbstractHosAlgorithm.companion.indexOfHosAt(list, endTime);
            // Widens the end forward in the same way, absorbing zero-duty or non-active records
            // that directly follow the status at endTime, so they are tested too.
            while (endIndex + 1 < list.size() && (list.get(endIndex + 1).getRemainingDuty().isEqual(Duration.ZERO) || !Intrinsics.areEqual(list.get(endIndex + 1).getRecordStatus(), RecordStatus.Active))) {
                endIndex++;
            }
            // Joda intervals include the start and exclude the end, and the constructor rejects an
            // end before the start. So beginTime must not be after endTime, and each record's next
            // reset must not precede its event time.
            Interval interval = new Interval(beginTime, endTime);
            Iterable<? extends IDriverHos> subList = list.subList(index, endIndex + 1);
            Collection arrayList = new ArrayList();
            for (IDriverHos iDriverHos : subList) {
                // A record is kept on any of three tests: its start lies in the window, its next
                // reset falls strictly inside the window, or its own span covers the whole window.
                // Example with window 08:00–16:00: a record at 06:00 resetting at 10:00 passes the
                // second test, and one from 06:00 to 18:00 passes the third.
                if (interval.contains(iDriverHos.getEventTime()) || iDriverHos.getNextReset().isAfter(interval.getStart()) && iDriverHos.getNextReset().isBefore(interval.getEnd()) || new Interval(iDriverHos.getEventTime(), iDriverHos.getNextReset()).contains(interval)) {
                    arrayList.add(iDriverHos);
                }
            }
            List result = (List) arrayList;
            if (!Intrinsics.areEqual(regulationMode, RegulationMode.ELD)) {
                // Outside ELD mode only active records are kept, and automatically generated remarks are dropped
                Iterable<IDriverHos> iterable = (Iterable) result;
                Collection filtered = new ArrayList();
                for (IDriverHos hos : iterable) {
                    // All note checks are case-sensitive. Three fixed phrases may appear anywhere
                    // in the note, while the event-class notes only match as prefixes. Non-remark
                    // records are kept whatever their note, so long as they are active.
                    if (Intrinsics.areEqual(hos.getRecordStatus(), RecordStatus.Active) && (!Intrinsics.areEqual(hos.getEventType(), EventType.Remark) || !(kotlin.text.StringsKt.contains(hos.getNote(), "Pre-trip DVIR", false) || kotlin.text.StringsKt.contains(hos.getNote(), "Switched vehicle", false) || kotlin.text.StringsKt.contains(hos.getNote(), "Switched trailer", false) || kotlin.text.StringsKt.startsWith(hos.getNote(), CrossedStateLine.companion.getNote(), false) || kotlin.text.StringsKt.startsWith(hos.getNote(), BeginHazMatBreak.companion.getNote(), false) || kotlin.text.StringsKt.startsWith(hos.getNote(), EndHazMatBreak.companion.getNote(), false) || kotlin.text.StringsKt.startsWith(hos.getNote(), OffRoad.companion.getNote(), false) || kotlin.text.StringsKt.startsWith(hos.getNote(), OnRoad.companion.getNote(), false) || kotlin.text.StringsKt.startsWith(hos.getNote(), TollRoadStart.companion.getNote(), false) || kotlin.text.StringsKt.startsWith(hos.getNote(), TollRoadEnd.companion.getNote(), false) || kotlin.text.StringsKt.startsWith(hos.getNote(), DriverAuthentication.AuthenticationAction.DRIVER_AUTHENTICATE.getNote(), false) || kotlin.text.StringsKt.startsWith(hos.getNote(), DriverAuthentication.AuthenticationAction.DRIVER_UNAUTHENTICATE.getNote(), false)))) {
                        filtered.add(hos);
                    }
                }
                // Copies into a new list, so the non-ELD result does not share storage with the
                // intermediate one.
                result = CollectionsKt.toList((Iterable) (List) filtered);
            }
            return result;
        }

        /**
         * True when the daily's start of day and the instant one day later map to the same day
         * index in the session's HOS algorithm; differing indexes give false.
         */
        public final boolean isSameLogDay(IUserSession iUserSession, IDriverDaily iDriverDaily) {
            Intrinsics.checkParameterIsNotNull(iUserSession, "userSession");
            Intrinsics.checkParameterIsNotNull(iDriverDaily, "daily");
            IHosAlgorithm hosAlgorithm = iUserSession.getHosAlgorithm();
            DateTime beginTime = iDriverDaily.toStartOfDay();
            DateTime endTime = beginTime.plusDays(1);
            Intrinsics.checkExpressionValueIsNotNull(beginTime, "beginTime");
            int dayIndex = hosAlgorithm.getDayIndex(beginTime);
            Intrinsics.checkExpressionValueIsNotNull(endTime, "endTime");
            if (dayIndex == hosAlgorithm.getDayIndex(endTime)) {
                return true;
            }
            return false;
        }

        /**
         * Only violations on active records are collected, and a violation is kept only when its
         * occurrence time falls inside the interval (start included, end excluded). The output
         * follows list order, then each record's violation order.
         */
        public final List<IDriverViolation> collectViolations(List<? extends IDriverHos> list, Interval interval) {
            Intrinsics.checkParameterIsNotNull(list, "historyList");
            Intrinsics.checkParameterIsNotNull(interval, "interval");
            ArrayList arrayList = new ArrayList();
            for (IDriverHos iDriverHos : list) {
                if (Intrinsics.areEqual(iDriverHos.getRecordStatus(), RecordStatus.Active)) {
                    ICalc calc = iDriverHos.getCalc();
                    Intrinsics.checkExpressionValueIsNotNull(calc, "h.calc");
                    for (IDriverViolation iDriverViolation : calc.getViolations()) {
                        Intrinsics.checkExpressionValueIsNotNull(iDriverViolation, "v");
                        if (interval.contains(iDriverViolation.getOccurredAt())) {
                            arrayList.add(iDriverViolation);
                        }
                        // Every violation of an active record is validated, including ones outside
                        // the interval. One with an empty description, an empty end text or no
                        // occurrence time aborts the whole call with IllegalArgumentException, so
                        // the caller receives no partial list.
                        if (TextUtils.isEmpty(iDriverViolation.getDescription()) || TextUtils.isEmpty(iDriverViolation.getEndText()) || iDriverViolation.getOccurredAt() == null) {
                            throw new IllegalArgumentException("Illegal violation error.");
                        }
                    }
                }
            }
            return (List) arrayList;
        }

        /**
         * Returns true when the rest time directly preceding h adds up to at least the daily drive
         * limit for the algorithm's country. Off-duty, sleeper, waiting, personal-use and
         * already-violating records are never tested and give false.
         */
        public final boolean isDailyDriveExceeded(IHosAlgorithm iHosAlgorithm, IDriverHos iDriverHos) {
            Intrinsics.checkParameterIsNotNull(iHosAlgorithm, "hosAlg");
            Intrinsics.checkParameterIsNotNull(iDriverHos, "h");
            EventType eventType = iDriverHos.getEventType();
            if (!Intrinsics.areEqual(eventType, EventType.OffDuty) && !Intrinsics.areEqual(eventType, EventType.Sleeper) && !Intrinsics.areEqual(eventType, EventType.WaitingAtSite) && !Intrinsics.areEqual(eventType, EventType.PersonalUse) && !iDriverHos.isInViolation()) {
                DateTime eventTime = iDriverHos.getEventTime();
                Intrinsics.checkExpressionValueIsNotNull(eventTime, "h.eventTime");
                IDriveLimits limits = iHosAlgorithm.getDailyAt(eventTime).getDriveLimits(iHosAlgorithm.getCountry());
                Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(hosAlg.country)");
                Duration driveLimit = limits.getDriveLimit();
                Duration duration = Duration.ZERO;
                DateTime eventTime2 = iDriverHos.getEventTime();
                Intrinsics.checkExpressionValueIsNotNull(eventTime2, "h.eventTime");
                // The day index of h's time is used as a position in the algorithm's HOS list, and
                // the walk begins one before it and runs toward the front.
                for (int dayIndex = iHosAlgorithm.getDayIndex(eventTime2) - 1; dayIndex >= 0; dayIndex--) {
                    IDriverHos previous = iHosAlgorithm.getHosList().get(dayIndex);
                    // Records with zero remaining duty or a non-active status are skipped without
                    // ending the walk. The next counted record that is not rest or a violation
                    // stops it.
                    if (!previous.getRemainingDuty().isEqual(Duration.ZERO) && Intrinsics.areEqual(previous.getRecordStatus(), RecordStatus.Active)) {
                        if (!Intrinsics.areEqual(previous.getEventType(), EventType.OffDuty) && !Intrinsics.areEqual(previous.getEventType(), EventType.Sleeper) && !Intrinsics.areEqual(previous.getEventType(), EventType.WaitingAtSite) && !previous.isInViolation()) {
                            break;
                        }
                        // Each counted record adds its own span from event time to next reset.
                        // Example: rest spans of 4h and 7h before h total 11h; with an 11h limit
                        // the result is true, because equal time is not shorter.
                        duration = duration.plus(new Duration(previous.getEventTime(), previous.getNextReset()));
                    }
                }
                return !duration.isShorterThan(driveLimit);
            }
            return false;
        }

        /**
         * Follows the same backward walk as isDailyDriveExceeded, with the same types of h
         * excluded. The differences are that the limit compared is the daily break limit, and that
         * the records which keep the walk going are decided by isNotDriving rather than a fixed
         * list of types.
         */
        public final boolean isOnDutyWindowExceeded(IHosAlgorithm iHosAlgorithm, IDriverHos iDriverHos) {
            Intrinsics.checkParameterIsNotNull(iHosAlgorithm, "hosAlg");
            Intrinsics.checkParameterIsNotNull(iDriverHos, "h");
            EventType eventType = iDriverHos.getEventType();
            if (!Intrinsics.areEqual(eventType, EventType.OffDuty) && !Intrinsics.areEqual(eventType, EventType.Sleeper) && !Intrinsics.areEqual(eventType, EventType.WaitingAtSite) && !Intrinsics.areEqual(eventType, EventType.PersonalUse) && !iDriverHos.isInViolation()) {
                DateTime eventTime = iDriverHos.getEventTime();
                Intrinsics.checkExpressionValueIsNotNull(eventTime, "h.eventTime");
                IDriveLimits limits = iHosAlgorithm.getDailyAt(eventTime).getDriveLimits(iHosAlgorithm.getCountry());
                Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(hosAlg.country)");
                Duration breakLimit = limits.getBreakLimit();
                Duration duration = Duration.ZERO;
                DateTime eventTime2 = iDriverHos.getEventTime();
                Intrinsics.checkExpressionValueIsNotNull(eventTime2, "h.eventTime");
                for (int dayIndex = iHosAlgorithm.getDayIndex(eventTime2) - 1; dayIndex >= 0; dayIndex--) {
                    IDriverHos previous = iHosAlgorithm.getHosList().get(dayIndex);
                    if (!previous.getRemainingDuty().isEqual(Duration.ZERO) && Intrinsics.areEqual(previous.getRecordStatus(), RecordStatus.Active)) {
                        Intrinsics.checkExpressionValueIsNotNull(previous.getEventType(), "s.eventType");
                        // The walk ends at the first counted record that is driving-type per
                        // isNotDriving and not in violation. Every earlier counted record adds its
                        // span to the total.
                        if (!previous.getEventType().isNotDriving() && !previous.isInViolation()) {
                            break;
                        }
                        duration = duration.plus(new Duration(previous.getEventTime(), previous.getNextReset()));
                    }
                }
                return !duration.isShorterThan(breakLimit);
            }
            return false;
        }

        /**
         * h qualifies when its type is a driving type per isNotDriving and it is not already in
         * violation. The limit here is computed from the daily record itself through
         * computeDriveLimit, not read directly.
         */
        public final boolean isRestBreakRequired(IHosAlgorithm iHosAlgorithm, IDriverHos iDriverHos) {
            Intrinsics.checkParameterIsNotNull(iHosAlgorithm, "hosAlg");
            Intrinsics.checkParameterIsNotNull(iDriverHos, "h");
            if (!iDriverHos.getEventType().isNotDriving() && !iDriverHos.isInViolation()) {
                DateTime eventTime = iDriverHos.getEventTime();
                Intrinsics.checkExpressionValueIsNotNull(eventTime, "h.eventTime");
                IDriverDaily dailyAt = iHosAlgorithm.getDailyAt(eventTime);
                Duration computeDriveLimit = dailyAt.getDriveLimits(iHosAlgorithm.getCountry()).computeDriveLimit(dailyAt);
                Duration duration = Duration.ZERO;
                DateTime eventTime2 = iDriverHos.getEventTime();
                Intrinsics.checkExpressionValueIsNotNull(eventTime2, "h.eventTime");
                for (int dayIndex = iHosAlgorithm.getDayIndex(eventTime2) - 1; dayIndex >= 0; dayIndex--) {
                    IDriverHos previous = iHosAlgorithm.getHosList().get(dayIndex);
                    if (!previous.getRemainingDuty().isEqual(Duration.ZERO) && Intrinsics.areEqual(previous.getRecordStatus(), RecordStatus.Active)) {
                        // Unlike the daily-drive check, personal-use records also count as rest
                        // here and keep the walk going.
                        if (!Intrinsics.areEqual(previous.getEventType(), EventType.OffDuty) && !Intrinsics.areEqual(previous.getEventType(), EventType.Sleeper) && !Intrinsics.areEqual(previous.getEventType(), EventType.WaitingAtSite) && !Intrinsics.areEqual(previous.getEventType(), EventType.PersonalUse) && !previous.isInViolation()) {
                            break;
                        }
                        duration = duration.plus(new Duration(previous.getEventTime(), previous.getNextReset()));
                    }
                }
                // True when the summed preceding rest reaches or passes the computed limit; with
                // no qualifying records the total stays zero, so a positive limit gives false.
                return !duration.isShorterThan(computeDriveLimit);
            }
            return false;
        }

        /**
         * Searches every version stored for the record's UUID from the last one backward and
         * returns the first active one, so the latest active version wins. Returns null when no
         * version is active.
         */
        public final IDriverHos findActiveByUuid(IHosAlgorithm iHosAlgorithm, IDriverHos iDriverHos) {
            Intrinsics.checkParameterIsNotNull(iHosAlgorithm, "hosAlg");
            Intrinsics.checkParameterIsNotNull(iDriverHos, "driverHistory");
            UUID uuid = iDriverHos.getUuid();
            Intrinsics.checkExpressionValueIsNotNull(uuid, "driverHistory.uuid");
            Iterator iterator = ((Iterable) CollectionsKt.reversed((Iterable) iHosAlgorithm.getHosForDriver(uuid))).iterator();
            while (iterator.hasNext()) {
                IDriverHos candidate = (IDriverHos) iterator.next();
                if (Intrinsics.areEqual(candidate.getRecordStatus(), RecordStatus.Active)) {
                    return candidate;
                }
            }
            return null;
        }

        public final boolean hasChangeRequestInRange(IHosAlgorithm iHosAlgorithm, DateTime dateTime, IDriverDaily iDriverDaily) {
            Intrinsics.checkParameterIsNotNull(iHosAlgorithm, "hosAlg");
            Intrinsics.checkParameterIsNotNull(dateTime, "timeToCheckUntil");
            Intrinsics.checkParameterIsNotNull(iDriverDaily, "daily");
            List<IDriverHos> hosList = iHosAlgorithm.getHosList();
            DateTime startOfDay = iDriverDaily.toStartOfDay();
            Intrinsics.checkExpressionValueIsNotNull(startOfDay, "daily.toStartOfDay()");
            // Passing mask 8 makes the default helper choose ELD mode, so inactive records are not
            // filtered out and change requests can be seen.
            Iterator iterator = ((Iterable) CollectionsKt.reversed((Iterable) getHistoryInInterval$default(this, hosList, startOfDay, dateTime, (RegulationMode) null, 8, (Object) null))).iterator();
            while (iterator.hasNext()) {
                IDriverHos candidate = (IDriverHos) iterator.next();
                // True as soon as any record between the daily's start of day and timeToCheckUntil
                // is a change request awaiting the driver.
                if (Intrinsics.areEqual(candidate.getRecordStatus(), RecordStatus.InactiveChangeRequested)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when any stored version with the same UUID has a higher sequence id than the given
         * record. The reversed order only affects how early the scan can stop, not the result.
         */
        public final boolean hasNewerRecord(IHosAlgorithm iHosAlgorithm, IDriverHos iDriverHos) {
            Intrinsics.checkParameterIsNotNull(iHosAlgorithm, "hosAlg");
            Intrinsics.checkParameterIsNotNull(iDriverHos, "driverHistory");
            UUID uuid = iDriverHos.getUuid();
            Intrinsics.checkExpressionValueIsNotNull(uuid, "driverHistory.uuid");
            Iterator iterator = ((Iterable) CollectionsKt.reversed((Iterable) iHosAlgorithm.getHosForDriver(uuid))).iterator();
            while (iterator.hasNext()) {
                IDriverHos candidate = (IDriverHos) iterator.next();
                if (candidate.getSequenceId() > iDriverHos.getSequenceId()) {
                    return true;
                }
            }
            return false;
        }

        public final List<IDriverHos> getInactiveVersions(IHosAlgorithm iHosAlgorithm, IDriverHos iDriverHos) {
            Intrinsics.checkParameterIsNotNull(iHosAlgorithm, "hosAlg");
            Intrinsics.checkParameterIsNotNull(iDriverHos, "driverHistory");
            UUID uuid = iDriverHos.getUuid();
            Intrinsics.checkExpressionValueIsNotNull(uuid, "driverHistory.uuid");
            Iterable<IDriverHos> versions = (Iterable) iHosAlgorithm.getHosForDriver(uuid);
            Collection arrayList = new ArrayList();
            for (IDriverHos version : versions) {
                // Keeps every non-active version except the given object itself. The exclusion is
                // by reference, so a different object describing the same version is still
                // returned.
                if (!Intrinsics.areEqual(version.getRecordStatus(), RecordStatus.Active) && version != iDriverHos) {
                    arrayList.add(version);
                }
            }
            return (List) arrayList;
        }

        /**
         * Finds the most recent record of a personal-use or yard-move type, unless a matching
         * clear event is newer. PersonalUse pairs with ClearPU and every other type with ClearYM.
         */
        public final IDriverHos findLastEventOfType(IHosAlgorithm iHosAlgorithm, EventType eventType) {
            Intrinsics.checkParameterIsNotNull(iHosAlgorithm, "hosAlg");
            Intrinsics.checkParameterIsNotNull(eventType, "puYmEventType");
            EventType clearType = Intrinsics.areEqual(eventType, EventType.PersonalUse) ? EventType.ClearPU : EventType.ClearYM;
            List<IDriverHos> hosList = iHosAlgorithm.getHosList();
            IDriverHos iDriverHos = null;
            // Walks from the newest record backward. Example: [PersonalUse, ClearPU] hits the
            // clear first and returns null, while [ClearPU, PersonalUse] returns the PersonalUse
            // record. The local variable is never assigned, so the two non-match exits return
            // null.
            for (int size = hosList.size() - 1; size >= 0; size--) {
                IDriverHos hos = hosList.get(size);
                if (Intrinsics.areEqual(hos.getEventType(), eventType)) {
                    return hos;
                }
                if (Intrinsics.areEqual(hos.getEventType(), clearType)) {
                    return iDriverHos;
                }
            }
            return iDriverHos;
        }

        /** True when a record of the algorithm is a change request still waiting for the driver. */
        public final boolean hasPendingEdits(IHosAlgorithm iHosAlgorithm) {
            // Scans the whole list in order and stops at the first record with the
            // change-requested status; no record gives false.
            for (IDriverHos h : iHosAlgorithm.getHosList()) {
                if (Intrinsics.areEqual(h.getRecordStatus(), RecordStatus.InactiveChangeRequested)) {
                    return true;
                }
            }
            return false;
        }

        /** The name the duty totals take the records of a time range under. */
        public final List<IDriverHos> getRecords(List<? extends IDriverHos> list, DateTime beginTime, DateTime endTime, RegulationMode regulationMode) {
            // Same arguments and result as getHistoryInInterval, with no extra processing.
            return getHistoryInInterval(list, beginTime, endTime, regulationMode);
        }

        /** The name the exception dialog takes the records of a time range under. */
        public final List<IDriverHos> getHosInRange(List<? extends IDriverHos> list, DateTime beginTime, DateTime endTime, RegulationMode regulationMode) {
            return getHistoryInInterval(list, beginTime, endTime, regulationMode);
        }

        /** The active version of an edited record, under the name the edit dialog uses. */
        public final IDriverHos findOriginalHos(IHosAlgorithm iHosAlgorithm, IDriverHos iDriverHos) {
            // Gives the latest active version sharing the record's UUID, or null.
            return findActiveByUuid(iHosAlgorithm, iDriverHos);
        }

        /** The name the event recorders find the last record of a type under. */
        public final IDriverHos getLastHosOfType(IHosAlgorithm iHosAlgorithm, EventType eventType) {
            return findLastEventOfType(iHosAlgorithm, eventType);
        }

        /** The active version of the record that an edit of it replaces. */
        public final IDriverHos getHosToInactivate(IHosAlgorithm iHosAlgorithm, IDriverHos iDriverHos) {
            return findActiveByUuid(iHosAlgorithm, iDriverHos);
        }

        /**
         * True when the last record of the list is this record (same UUID), so no newer event
         * has been added since it was written.
         */
        public final boolean isLatestInHosList(List<? extends IDriverHos> list, IDriverHistory iDriverHistory) {
            // An empty list yields false before any element is read, and only the UUID is
            // compared, not the whole record.
            return !list.isEmpty() && Intrinsics.areEqual(list.get(list.size() - 1).getUuid(), iDriverHistory.getUuid());
        }

        /**
         * Returns false for a non-driving event. For a driving event, it looks back through active
         * records earlier than the event and returns false if it meets a driving record with the
         * same non-null owner. Otherwise it returns true.
         */
        public final boolean isNewDrivingPeriod(List<? extends IDriverHos> list, IDriverHistory iDriverHistory) {
            Intrinsics.checkParameterIsNotNull(list, "historyList");
            Intrinsics.checkParameterIsNotNull(iDriverHistory, "drivingEvent");
            boolean newPeriod = true;
            if (!Intrinsics.areEqual(iDriverHistory.getEventType(), EventType.Driving)) {
                return false;
            }
            for (int size = list.size() - 1; size >= 0; size--) {
                IDriverHos iDriverHos = list.get(size);
                // Records at or after the event's time and inactive records are skipped but do not
                // stop the scan.
                if (Intrinsics.areEqual(iDriverHos.getRecordStatus(), RecordStatus.Active) && iDriverHos.getEventTime().isBefore(iDriverHistory.getEventTime())) {
                    if (Intrinsics.areEqual(iDriverHos.getEventType(), EventType.Driving) && iDriverHos.getOwnerId() != null && Intrinsics.areEqual(iDriverHos.getOwnerId(), iDriverHistory.getOwnerId())) {
                        return false;
                    }
                    Intrinsics.checkExpressionValueIsNotNull(iDriverHos.getCalc(), "history.calc");
                    DateTime limitTime = iDriverHos.getCalc().getLimitTime();
                    // The scan stops once an earlier active record's calculated limit time is at
                    // or before the event's time; no older record is then checked, so the result
                    // is true.
                    if (limitTime != null && !limitTime.isAfter(iDriverHistory.getEventTime())) {
                        break;
                    }
                }
            }
            return newPeriod;
        }

        /**
         * Exact, case-sensitive match of a remark's note against the asphalt break phrase; any
         * other event type returns false even with the same note.
         */
        public final boolean isAsphaltBreakRemark(IDriverHistory iDriverHistory) {
            Intrinsics.checkParameterIsNotNull(iDriverHistory, "history");
            if (Intrinsics.areEqual(iDriverHistory.getEventType(), EventType.Remark) && Intrinsics.areEqual("Beginning Asphalt 30 Minute OnDuty Break", iDriverHistory.getNote())) {
                return true;
            }
            return false;
        }

        /**
         * Exact, case-sensitive match of a remark's note against the HazMat in-attendance break
         * phrase; used with the asphalt check to grant a break exemption.
         */
        public final boolean isHazMatBreakRemark(IDriverHistory iDriverHistory) {
            Intrinsics.checkParameterIsNotNull(iDriverHistory, "history");
            if (Intrinsics.areEqual(iDriverHistory.getEventType(), EventType.Remark) && Intrinsics.areEqual("Beginning HazMat 30 Minute In-attendance Break", iDriverHistory.getNote())) {
                return true;
            }
            return false;
        }
    }
}
