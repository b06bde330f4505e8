/*
 * One HOS calculation window: start, end and limit times, driving and on-duty totals, and the
 * violations and warnings found, kept sorted.
 */
package com.solnonia.model;

import java.util.SortedSet;

import org.joda.time.DateTime;

public interface ICalc {

    DateTime getStartTime();

    DateTime getEndTime();

    DateTime getLimitTime();

    void setElapsed(long millis);

    long getDrivingMillis();

    long getOnDutyMillis();

    boolean overlaps(ICalc source);

    SortedSet<IDriverViolation> getViolations();

    SortedSet<IDriverWarning> getWarnings();
}
