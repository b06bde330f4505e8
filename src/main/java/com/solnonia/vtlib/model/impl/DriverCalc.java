/*
 * Wraps an ICalc and forwards every ICalc method to it, adding the Model base type and
 * Serializable. The wrapped calc is shared, not copied, so setElapsed here changes the value seen
 * by the wrapped object and by anything else that holds it. Java serialization of a DriverCalc
 * also writes the wrapped calc, so that calc must itself be serializable.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.model.ICalc;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IDriverWarning;
import com.solnonia.vtlib.model.IDriverCalc;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.SortedSet;

import org.joda.time.DateTime;

public final class DriverCalc extends Model implements IDriverCalc, Serializable {

    private final ICalc calc;

    @Override
    public ICalc getCalc() {
        return calc;
    }

    @Override
    public DateTime getStartTime() {
        return getCalc().getStartTime();
    }

    @Override
    public DateTime getEndTime() {
        return getCalc().getEndTime();
    }

    @Override
    public DateTime getLimitTime() {
        return getCalc().getLimitTime();
    }

    @Override
    public long getDrivingMillis() {
        return getCalc().getDrivingMillis();
    }

    @Override
    public void setElapsed(long elapsed) {
        getCalc().setElapsed(elapsed);
    }

    @Override
    public SortedSet<IDriverViolation> getViolations() {
        // Throws if the wrapped calc returns a null set instead of passing the null on;
        // getWarnings does the same.
        SortedSet<IDriverViolation> violations = getCalc().getViolations();
        Intrinsics.checkExpressionValueIsNotNull(violations, "calc.violations");
        return violations;
    }

    @Override
    public SortedSet<IDriverWarning> getWarnings() {
        SortedSet<IDriverWarning> warnings = getCalc().getWarnings();
        Intrinsics.checkExpressionValueIsNotNull(warnings, "calc.warnings");
        return warnings;
    }

    @Override
    public long getOnDutyMillis() {
        return getCalc().getOnDutyMillis();
    }

    @Override
    public boolean overlaps(ICalc calc2) {
        Intrinsics.checkParameterIsNotNull(calc2, "calc2");
        // The wrapped calc alone decides the overlap against the argument, so a DriverCalc passed
        // in is compared through its forwarding getters.
        return getCalc().overlaps(calc2);
    }

    public DriverCalc(ICalc calc) {
        Intrinsics.checkParameterIsNotNull(calc, "calc");
        this.calc = calc;
    }
}
