/*
 * Derives the time ranges during which the Agricultural exemption was on from a driver's HOS
 * records, and measures how much of an interval lies outside a record's interval.
 * collectExemptIntervals walks the records in list order and keeps at most one pending "Added" and
 * one pending "Removed" time, emitting an interval whenever both are set. isExemptionAdded and
 * isExemptionRemoved decide this from a record's remark text. getEffectiveDuration stands alone
 * and takes no part in that scan; the class has no fields, so INSTANCE is stateless.
 */
package com.solnonia.enummap;

import com.solnonia.format.TimeUtils;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.RecordStatus;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public final class HosIntervals {
    public static final HosIntervals INSTANCE = new HosIntervals();

    private HosIntervals() {

    }

    /**
     * Records are read in the order given, with no sorting, so callers must pass them in time
     * order; an empty list gives an empty result.
     */
    public final List<Interval> collectExemptIntervals(List<? extends IDriverHos> hosList) {
        Intrinsics.checkParameterIsNotNull(hosList, "hosList");

        DateTime exemptionAdded = null;
        DateTime exemptionRemoved = null;

        List<Interval> exemptIntervals = new ArrayList();

        int i = 0;
        for (int size = hosList.size(); i < size; ++i) {
            IDriverHos hos = hosList.get(i);

            // Only active remark records carry exemption changes
            if (!(Intrinsics.areEqual(hos.getRecordStatus(), RecordStatus.Active) && Intrinsics.areEqual(hos.getEventType(), EventType.Remark))) continue;

            if (isExemptionAdded(hos)) {
                // A second "Added" before any "Removed" overwrites the first: Added 08:00, Added
                // 09:00, Removed 12:00 gives 09:00–12:00.
                exemptionAdded = hos.getUpdatedAt();
            }

            if (isExemptionRemoved(hos)) {
                exemptionRemoved = hos.getUpdatedAt();
            }

            // Once both ends are known an interval is emitted and both are cleared, so the next
            // pair starts fresh.
            if (exemptionAdded != null && exemptionRemoved != null) {
                // Joda's Interval rejects an end before its start, so the end is laterOf the two
                // times; a removal recorded before its addition yields a zero-length interval at
                // the addition time.
                DateTime later = TimeUtils.instance.laterOf(exemptionAdded, exemptionRemoved);

                exemptIntervals.add(new Interval(exemptionAdded, later));

                exemptionAdded = null;
                exemptionRemoved = null;
            }
        }

        // An addition never matched by a removal stays open to getMaxTime(); a leftover removal
        // with no addition is dropped.
        if (exemptionAdded != null) {
            exemptIntervals.add(new Interval(exemptionAdded, TimeUtils.instance.getMaxTime()));
        }

        return exemptIntervals;
    }

    /**
     * Returns the length of intervalToShorten minus the part that overlaps history.getInterval(). When
     * history.isBreakTaken() is false, the full length is returned.
     */
    public final Duration getEffectiveDuration(IDriverHos history, Interval intervalToShorten) {
        Intrinsics.checkParameterIsNotNull(history, "history");
        Intrinsics.checkParameterIsNotNull(intervalToShorten, "intervalToShorten");

        Duration effectiveDuration;

        // Without a break the whole interval counts, whatever overlaps it.
        if (!history.isBreakTaken()) {
            effectiveDuration = intervalToShorten.toDuration();
            Intrinsics.checkExpressionValueIsNotNull(effectiveDuration, "intervalToShorten.toDuration()");
        } else {
            Interval exemptedInterval = history.getInterval();

            // Fully inside the record's interval means nothing counts.
            if (exemptedInterval.contains(intervalToShorten)) {
                effectiveDuration = Duration.ZERO;
                Intrinsics.checkExpressionValueIsNotNull(effectiveDuration, "Duration.ZERO");
            } else {
                // Joda returns null from overlap when the intervals share no time, and also when
                // they only abut. Example: a 10-hour interval with 3 hours inside getInterval() gives 7
                // hours.
                Interval overlapping = exemptedInterval.overlap(intervalToShorten);
                if (overlapping != null) {
                    effectiveDuration = intervalToShorten.toDuration().minus(overlapping.toDuration());
                    Intrinsics.checkExpressionValueIsNotNull(effectiveDuration, "intervalToShorten.toDura…pedInterval.toDuration())");
                } else {
                    effectiveDuration = intervalToShorten.toDuration();
                    Intrinsics.checkExpressionValueIsNotNull(effectiveDuration, "intervalToShorten.toDuration()");
                }
            }
        }

        return effectiveDuration;
    }

    /**
     * The remark text is read through getDriverName(); it must start with "Added" and contain the
     * string form of HosException.Agricultural, so no other exception is tracked. A null text on a
     * Remark record throws.
     */
    private final boolean isExemptionAdded(IDriverHistory history) {
        String note = history.getDriverName();

        if (Intrinsics.areEqual(history.getEventType(), EventType.Remark)) {
            Intrinsics.checkExpressionValueIsNotNull(note, "note");
            if (note.startsWith("Added")) {
                if (note.contains(HosException.Agricultural.toString())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mirror of isExemptionAdded for text that starts with "Removed" and names Agricultural.
     */
    private final boolean isExemptionRemoved(IDriverHistory history) {
        String note = history.getDriverName();

        if (Intrinsics.areEqual(history.getEventType(), EventType.Remark)) {
            Intrinsics.checkExpressionValueIsNotNull(note, "note");
            if (note.startsWith("Removed")) {
                if (note.contains(HosException.Agricultural.toString())) {
                    return true;
                }
            }
        }

        return false;
    }
}
