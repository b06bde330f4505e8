/*
 * Answers whether a given HosException is currently recorded as a remark among the algorithm's HOS
 * records. computeWindow sets a time window that ends at the algorithm's next reset.
 * findMatchingRecord then scans the Active records newest first inside that window, using the
 * Added and Removed prefix tests to decide. hasRemark is the public entry and reports whether that
 * scan found a record.
 */
package com.solnonia.vtlib.util;

import com.solnonia.model.ICalc;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.model.IHosAlgorithm;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Encapsulates the logic for determining if a HosException exists as a remark.
 */
public final class HosRecordFinder {

    /**
     * hosAlgorithm: Access to the HOS data.
     */
    private final IHosAlgorithm hosAlgorithm;

    /**
     * Construct a Finder with a reference to the HOS algorithm.
     *
     * @param hosAlgo Access to the HOS data.
     */
    public HosRecordFinder(IHosAlgorithm hosAlgo) {
        Intrinsics.checkParameterIsNotNull(hosAlgo, "hosAlgo");
        hosAlgorithm = hosAlgo;
    }

    private final Interval computeWindow() {
        List<IDriverHos> hosList = hosAlgorithm.getHosList();
        DateTime now = DateTime.now();
        Intrinsics.checkExpressionValueIsNotNull(now, "DateTime.now()");
        DateTime nextReset = hosAlgorithm.getNextReset(now);
        // By default the window starts six days before the next reset; for example, a reset at day
        // 10 00:00 gives a start of day 4 00:00.
        DateTime endTime = nextReset.minusDays(6);
        int lastIndex = hosList.size() - 1;

        // The scan runs newest first. The first Active record whose calc end time lies in [start,
        // nextReset] moves the start up to that end time. For example, a record ending at day 8
        // 12:00 gives the window [day 8 12:00, day 10 00:00). Records with no end time, or ending
        // after the reset, are passed over.
        for (int i = lastIndex; i >= 0; i--) {
            IDriverHos h = hosList.get(i);
            if (!Intrinsics.areEqual(h.getRecordStatus(), RecordStatus.Active)) {
                continue;
            }
            ICalc calc = h.getCalc();
            Intrinsics.checkExpressionValueIsNotNull(calc, "h.calc");
            DateTime hEndTime = calc.getEndTime();
            boolean inRange;
            if (hEndTime != null && !hEndTime.isAfter(nextReset)) {
                inRange = !hEndTime.isBefore(endTime);
            } else {
                inRange = false;
            }
            if (inRange) {
                endTime = hEndTime;
                break;
            }
        }
        // The checks above keep the start at or before nextReset, so Joda's Interval constructor
        // accepts it. The interval includes its start and excludes nextReset.
        return new Interval(endTime, nextReset);
    }

    private boolean isAddedRemark(IDriverHistory h, HosException exception) {
        // Remark text is read through getDriverName. The non-null check below applies only to
        // Remark records.
        String note = h.getDriverName();
        if (Intrinsics.areEqual(h.getEventType(), EventType.Remark)) {
            Intrinsics.checkExpressionValueIsNotNull(note, "note");
            final String arg = "Added";
            // Matching is case-sensitive: the text must begin with "Added" and contain the
            // exception's toString anywhere after that.
            return kotlin.text.StringsKt.startsWith(note, arg, false)
                    && kotlin.text.StringsKt.contains(note, exception.toString(), false);
        }
        return false;
    }

    private boolean isRemovedRemark(IDriverHistory h, HosException exception) {
        String note = h.getDriverName();
        if (Intrinsics.areEqual(h.getEventType(), EventType.Remark)) {
            Intrinsics.checkExpressionValueIsNotNull(note, "note");
            return kotlin.text.StringsKt.startsWith(note, "Removed", false)
                    && kotlin.text.StringsKt.contains(note, exception.toString(), false);
        }
        return false;
    }

    private IDriverHos findMatchingRecord(HosException exception) {
        Interval interval = computeWindow();
        List<IDriverHos> hosList = hosAlgorithm.getHosList();

        for (int i = hosList.size() - 1; i >= 0; i--) {
            IDriverHos h = hosList.get(i);
            if (!Intrinsics.areEqual(h.getRecordStatus(), RecordStatus.Active)) {
                continue;
            }
            // Records after the window are skipped; the first one before it ends the search
            if (interval.isBefore(h.getUpdatedAt()))
                continue;
            // A record older than the window start ends the scan with no result. So does a
            // matching Removed remark met before any matching Added one, so an exception whose
            // removal is newer than its latest addition counts as absent.
            if (!interval.contains(h.getUpdatedAt()) || isRemovedRemark(h, exception))
                break;
            if (isAddedRemark(h, exception))
                return h;
        }
        return null;
    }

    public final boolean hasRemark(HosException exception) {
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        return findMatchingRecord(exception) != null;
    }
}
