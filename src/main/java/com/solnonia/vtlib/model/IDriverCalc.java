/*
 * Combines ICalc with IModel, redeclaring the start, end and limit times, the sorted violations
 * and the driving and on-duty milliseconds, and exposes an ICalc through getCalc.
 */
package com.solnonia.vtlib.model;

import com.solnonia.model.ICalc;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IModel;

import java.util.SortedSet;

import org.joda.time.DateTime;

public interface IDriverCalc extends ICalc, IModel {
    @Override
    DateTime getStartTime();

    @Override
    DateTime getEndTime();

    @Override
    DateTime getLimitTime();

    @Override
    SortedSet<IDriverViolation> getViolations();

    @Override
    long getDrivingMillis();

    @Override
    long getOnDutyMillis();

    ICalc getCalc();
}
