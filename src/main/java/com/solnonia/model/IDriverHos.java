package com.solnonia.model;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * A log event extended with hours-of-service results: remaining drive, duty and cycle time,
 * intervals, reset times and violations.
 */
public interface IDriverHos extends IDriverHistory {

    double getDriveHours();

    boolean isBreakTaken();

    Interval getInterval();

    ICalc getCalc();

    Duration getRemainingDrive();

    DateTime getNextReset();

    boolean isInViolation();

    List<Interval> getDriveIntervals();

    boolean isShiftActive();

    List<Interval> getDutyIntervals();

    Duration getRemainingDuty();

    boolean isCycleReset();

    void setCalc(ICalc calc);

    void addViolation(IDriverViolation violation);

    /**
     * Takes a boxed Double, while getDriveHours returns a primitive double.
     */
    void setDriveHours(Double hoursDriven);

    void addInterval(Interval info);

    Duration getRemainingCycle();

    DateTime getResetTime();

    IDriverViolation getLastViolation();

    void setRemainingDuty(Duration remainingDuty);

    void setDriveIntervals(List<Interval> driveIntervals);

    void setRemainingDrive(Duration remainingDrive);

    void setDutyIntervals(List<Interval> dutyIntervals);

    void setBreakTaken(boolean breakTaken);

    void setDriveTotal(double driveTotal);

    void setNextReset(DateTime nextReset);

    void setShiftActive(boolean shiftActive);

    Duration getRemainingAt(DateTime sourceTime);

    void setInViolation(boolean inViolation);

    void setResetTime(DateTime endTime);

}
