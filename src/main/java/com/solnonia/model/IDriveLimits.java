package com.solnonia.model;

import org.joda.time.Days;
import org.joda.time.Duration;

/**
 * Each limit has a fixed getter and a compute form that takes a driver's daily log; the cycle
 * limit has only the compute form.
 */
public interface IDriveLimits  {

    Days getCycleDays();


    Duration getDriveLimit();

    Duration computeDriveLimit(IDriverDaily hos);


    Duration getDutyLimit();

    Duration computeDutyLimit(IDriverDaily hos);



    Duration getBreakLimit();

    Duration computeBreakLimit(IDriverDaily hos);



    Duration getShiftLimit();

    Duration computeShiftLimit(IDriverDaily hos);



    Duration computeCycleLimit(IDriverDaily hos);



    Duration getResetLimit();

    Duration computeResetLimit(IDriverDaily hos);



    Duration getOffDutyLimit();

    Duration computeOffDutyLimit(IDriverDaily hos);


    Duration getRestLimit();

    Duration computeRestLimit(IDriverDaily hos);


}
