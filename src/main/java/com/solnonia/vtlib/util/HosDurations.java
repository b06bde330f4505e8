package com.solnonia.vtlib.util;

import com.solnonia.format.DutyTimeCalculator;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.model.IHosAlgorithm;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * This is a stateless Singleton class for common hos computations.
 */
public final class HosDurations {

    public static final HosDurations INSTANCE = new HosDurations();

    private HosDurations() {
    }

    /**
     * Calculate the total duty + drive time over the given range
     * 
     * @param beginTime Beginning of the range to calculate the total duty and drive time
     * @param endTime End of the range to calculate the total duty and drive time
     * @return Total on duty plus drive hours over the given range
     */
    public final Duration totalDutyAndDriveTime(IHosAlgorithm hosAlg, DateTime beginTime, DateTime endTime) {
        DutyTimeCalculator hosSum = new DutyTimeCalculator(hosAlg.getHosList(), beginTime, endTime, false);
        return hosSum.getOnDutyTime().plus(hosSum.getDriveTime());
    }

    /**
     * Given the time instant and hos algorithm, will return the used (completed) cycle hours.
     *
     * @return hours
     */
    public final Duration cycleUsedHours(IHosAlgorithm hosAlg, DateTime instant) {
        IDriverDaily daily = hosAlg.getDailyAt(instant);
        // Used hours are taken at the instant itself.
        Duration used = hosAlg.getDriveSpan(instant, daily).used;
        return used;
    }

    /**
     * Given the time instant and hos algorithm, will return the left (remaining) cycle hours.
     *
     * @return hours
     */
    public final Duration cycleLeftHours(IHosAlgorithm hosAlg, DateTime instant) {
        IDriverDaily daily = hosAlg.getDailyAt(instant);
        // Left hours are evaluated at daily's end time plus one day rather than at instant.
        DateTime startOfDayTomorrow = daily.getEndTime().plus(Duration.standardDays(1));
        Duration left = hosAlg.getDriveSpan(startOfDayTomorrow, daily).left;
        return left;
    }

    /**
     * Looks for an Active ELD record whose calc end time lies within the given range.
     *
     * @return The flag of the first such record, or false if there is none
     */
    public final boolean hasActiveEldRecordInRange(IHosAlgorithm hosAlg, DateTime beginTime, DateTime endTime) {
        boolean result = false;
        // Only ELD-mode records in the range are checked, in the order getRecords returns them.
        for (IDriverHos h : HosHistoryUtils.instance.getRecords(hosAlg.getHosList(), beginTime, endTime, RegulationMode.ELD)) {
            if (RecordStatus.Active.equals(h.getRecordStatus())) {
                DateTime hEndTime = h.getCalc().getEndTime();
                // Joda Interval.contains is half-open: an end time equal to beginTime counts, one
                // equal to endTime does not.
                if ((hEndTime != null) && (new Interval(beginTime, endTime)).contains(hEndTime)) {
                    // Stops at the first active match and returns its flag, even if false; later
                    // flagged records are ignored.
                    result = h.isFlag();
                    break;
                }
            }
        }
        return result;
    }

}
