/*
 * Splits the span from beginTime to endTime into driving, off-duty, sleeper, on-duty and
 * waiting-at-site totals by walking a driver's HOS records once in the constructor, so each
 * instance is a fixed result read through the getters. Records before beginTime only set the
 * status in force when the window opens. Records inside the window close the running segment and
 * open a new one, and a last segment runs on to endTime. Each segment's length comes from
 * HosIntervals.getEffectiveDuration for the record that opened it. Its bucket is picked from that
 * record's flags and from its event type after convertEventType has applied the exempt mapping.
 */
package com.solnonia.format;

import com.solnonia.enummap.HosIntervals;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordStatus;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public final class DutyTimeCalculator {

    private final Duration driveTime;
    private final Duration offDutyTime;
    private final Duration sleepTime;
    private final Duration onDutyTime;
    private final Duration waitingAtWellSiteTime;
    private final boolean exempt;

    @NotNull
    public final Duration getDriveTime() {
        return this.driveTime;
    }

    @NotNull
    public final Duration getOffDutyTime() {
        return this.offDutyTime;
    }

    @NotNull
    public final Duration getOnDutyTime() {
        return this.onDutyTime;
    }

    @NotNull
    public final Duration getSleepTime() {
        return this.sleepTime;
    }

    @NotNull
    public final Duration getWaitingAtWellSiteTime() {
        return this.waitingAtWellSiteTime;
    }

    @NotNull
    public final Duration getTotalTime() {
        // Time whose status matched none of the bucket branches in the constructor is not counted,
        // so this total can be shorter than the window.
        Duration totalTime = this.driveTime.plus(this.offDutyTime)
                .plus(this.onDutyTime)
                .plus(this.sleepTime)
                .plus(this.waitingAtWellSiteTime);
        Intrinsics.checkExpressionValueIsNotNull(totalTime, "driveTime\n              \u2026us(waitingAtWellSiteTime)");
        return totalTime;
    }

    // When exempt, driving counts as on duty and sleeper or waiting time as off duty
    @NotNull
    private final EventType convertEventType(EventType eventType) {
        if (this.exempt) {
            if (Intrinsics.areEqual(eventType, EventType.Driving)) {
                eventType = EventType.OnDuty;
            } else if (Intrinsics.areEqual(eventType, EventType.WaitingAtSite)
                    || Intrinsics.areEqual(eventType, EventType.Sleeper)) {
                eventType = EventType.OffDuty;
            }
        }
        return eventType;
    }

    public DutyTimeCalculator(@NotNull List<? extends IDriverHos> historyList,
                              @NotNull DateTime beginTime,
                              @NotNull DateTime endTime,
                              boolean exempt) {
        Intrinsics.checkParameterIsNotNull(historyList, "historyList");
        Intrinsics.checkParameterIsNotNull(beginTime, "beginTime");
        Intrinsics.checkParameterIsNotNull(endTime, "endTime");
        // Must be assigned before the conversion below, since convertEventType reads it to remap
        // the first record's type.
        this.exempt = exempt;
        Duration calcDriveTime = Duration.ZERO;
        Duration calcOffDutyTime = Duration.ZERO;
        Duration calcOnDutyTime = Duration.ZERO;
        Duration calcSleepTime = Duration.ZERO;
        Duration calcWaitingAtWellSiteTime = Duration.ZERO;
        // An empty list makes get(0) throw IndexOutOfBoundsException. This first record is the
        // fallback status when no qualifying record precedes beginTime, even if the filter below
        // would skip it.
        IDriverHos lastHos = historyList.get(0);
        EventType beginEventType = this.convertEventType(lastHos.getEventType());
        DateTime beginTimeOfThisEvent = beginTime;

        for (Iterator<? extends IDriverHos> iterator = historyList.iterator(); iterator.hasNext(); ) {
            IDriverHos h = iterator.next();
            // Only records that are both Active and flagged as a cycle reset take part; every
            // other record is skipped without changing the running status or segment start.
            if (!Intrinsics.areEqual(h.getRecordStatus(), RecordStatus.Active) || !h.isCycleReset()) {
                continue;
            }

            DateTime timestampOfThisEvent = h.getUpdatedAt();
            // A record before the window only replaces the status carried into it; no time is
            // counted for it.
            if (timestampOfThisEvent.isBefore(beginTime)) {
                lastHos = h;
                EventType eventType = h.getEventType();
                Intrinsics.checkExpressionValueIsNotNull(eventType, "h.eventType");
                beginEventType = this.convertEventType(eventType);
            } else {
                if (timestampOfThisEvent.isAfter(endTime)) {
                    // Stops at the first record after endTime, so later entries are never read and
                    // the list is expected in ascending updatedAt order.
                    break;
                }

                // Truncation, e.g. 08:15:42 to 08:15:00, can move the stamp before the open
                // segment's start. The clamp below then yields a zero-length segment instead of an
                // Interval whose end precedes its start, which Joda rejects.
                timestampOfThisEvent = TimeUtils.instance.truncateToMinute(timestampOfThisEvent);
                if (timestampOfThisEvent.isBefore(beginTimeOfThisEvent)) {
                    timestampOfThisEvent = beginTimeOfThisEvent;
                }
                Interval instant = new Interval(beginTimeOfThisEvent, timestampOfThisEvent);
                // The counted length is computed from the record that opened the segment, not the
                // one closing it.
                Duration effectiveDuration = HosIntervals.INSTANCE.getEffectiveDuration(lastHos, instant);
                // Branch order decides the bucket. A shift-active record fails the first three
                // tests and lands in on-duty. A record in violation that is not shift-active goes
                // to off-duty even when its type is Driving. Time that matches no branch is
                // dropped.
                if (Intrinsics.areEqual(beginEventType, EventType.Driving) && !lastHos.isInViolation()
                        && !lastHos.isShiftActive()) {
                    calcDriveTime = calcDriveTime.plus(effectiveDuration);
                } else if ((beginEventType.isPersonalOrYard() || lastHos.isInViolation())
                        && !lastHos.isShiftActive()) {
                    calcOffDutyTime = calcOffDutyTime.plus(effectiveDuration);
                } else if (Intrinsics.areEqual(beginEventType, EventType.Sleeper)
                        && !lastHos.isShiftActive()) {
                    calcSleepTime = calcSleepTime.plus(effectiveDuration);
                } else if (beginEventType.isDutyChange() || lastHos.isShiftActive()) {
                    calcOnDutyTime = calcOnDutyTime.plus(effectiveDuration);
                } else if (Intrinsics.areEqual(beginEventType, EventType.WaitingAtSite)) {
                    calcWaitingAtWellSiteTime = calcWaitingAtWellSiteTime.plus(effectiveDuration);
                }

                // Remarks do not change the current status
                EventType eventType = h.getEventType();
                if (!Intrinsics.areEqual(eventType, EventType.Remark)) {
                    Intrinsics.checkExpressionValueIsNotNull(eventType, "e");
                    beginEventType = this.convertEventType(eventType);
                } else {
                    // Keeping the previous record means the next segment is still judged by its
                    // flags, while the segment start still moves to the remark's time, so a remark
                    // only splits one status span into two.
                    h = lastHos;
                }

                lastHos = h;
                beginTimeOfThisEvent = timestampOfThisEvent;
            }
        }

        // Closes the last open segment at endTime. In-window stamps never pass endTime, so only a
        // beginTime later than endTime makes this Interval throw.
        Interval finalInstant = new Interval(beginTimeOfThisEvent, endTime);
        Duration finishDuration = HosIntervals.INSTANCE.getEffectiveDuration(lastHos, finalInstant);
        // Same bucket order as inside the loop, so a change to one branch chain has to be mirrored
        // in the other.
        if (Intrinsics.areEqual(beginEventType, EventType.Driving) && !lastHos.isInViolation()
                && !lastHos.isShiftActive()) {
            calcDriveTime = calcDriveTime.plus(finishDuration);
        } else if ((beginEventType.isPersonalOrYard() || lastHos.isInViolation())
                && !lastHos.isShiftActive()) {
            calcOffDutyTime = calcOffDutyTime.plus(finishDuration);
        } else if (Intrinsics.areEqual(beginEventType, EventType.Sleeper)
                && !lastHos.isShiftActive()) {
            calcSleepTime = calcSleepTime.plus(finishDuration);
        } else if (beginEventType.isDutyChange() || lastHos.isShiftActive()) {
            calcOnDutyTime = calcOnDutyTime.plus(finishDuration);
        } else if (Intrinsics.areEqual(beginEventType, EventType.WaitingAtSite)) {
            calcWaitingAtWellSiteTime = calcWaitingAtWellSiteTime.plus(finishDuration);
        }

        Intrinsics.checkExpressionValueIsNotNull(calcDriveTime, "calcDriveTime");
        this.driveTime = calcDriveTime;
        Intrinsics.checkExpressionValueIsNotNull(calcOffDutyTime, "calcOffDutyTime");
        this.offDutyTime = calcOffDutyTime;
        Intrinsics.checkExpressionValueIsNotNull(calcSleepTime, "calcSleepTime");
        this.sleepTime = calcSleepTime;
        Intrinsics.checkExpressionValueIsNotNull(calcOnDutyTime, "calcOnDutyTime");
        this.onDutyTime = calcOnDutyTime;
        Intrinsics.checkExpressionValueIsNotNull(calcWaitingAtWellSiteTime, "calcWaitingAtWellSiteTime");
        this.waitingAtWellSiteTime = calcWaitingAtWellSiteTime;
    }

    // Kotlin default-argument constructor; bit 8 of the mask leaves exempt at false
    public DutyTimeCalculator(List historyList, DateTime beginTime, DateTime endTime, boolean exempt, int mask, DefaultConstructorMarker marker) {
        this(historyList, beginTime, endTime, (mask & 8) != 0 ? false : exempt);
    }
}
