package com.solnonia.model;

import com.solnonia.model.impl.Cycle;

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

    /*
     * The limits under the names the US and Canadian rules ask for. Each reads the preset value
     * or exception-aware computation above that holds it (see hos.presets.DriveLimits.Builder).
     */

    Cycle getCycle();

    default boolean isCanadian() {
        return getCycle().name().startsWith("Can") || getCycle() == Cycle.Alberta;
    }

    /** Hours on duty allowed in the cycle (60, 70, 80, 120 ...). */
    default Duration getCycleLimit() { return getDutyLimit(); }

    /** The shift's elapsed-time limit (Canada 16 h) that CanadaHosCalc.getCycleSpan pairs with the elapsed time. */
    default Duration getCycleLimit(IDriverDaily daily) { return getShiftElapsedLimit(daily); }

    default Duration getCycleDutyLimit() { return getCycleLimit(); }

    /** The shift window (US 14 h) that UsaHosRules.getCycleSpan pairs with the shift's elapsed time. */
    default Duration getCycleDutyLimit(IDriverDaily daily) { return getShiftDutySpanLimit(daily); }

    /** Off duty that restarts the cycle (34 h; 24 h with the oil-field or 24-hour exceptions). */
    default Duration getCycleResetLimit(IDriverDaily daily) { return computeDriveLimit(daily); }

    default Duration getCycleResetPeriod(IDriverDaily daily) { return computeDriveLimit(daily); }

    /** Off duty that ends a shift (US 10 h, passenger 8 h; Canada 8 h). */
    default Duration getShiftResetPeriod() { return getBreakLimit(); }

    default Duration getShiftOffDutyLimit() { return getBreakLimit(); }

    /** Driving allowed in a shift (US 11 h, 13 h in adverse conditions; Canada 13 h). */
    default Duration getShiftDriveLimit(IDriverDaily daily) {
        return isCanadian() ? computeOffDutyLimit(daily) : computeDutyLimit(daily);
    }

    default Duration getShiftDrivingLimit(IDriverDaily daily) { return getShiftDriveLimit(daily); }

    /** The shift window (US 14 h, 16 h with its exceptions; Canada 16 h elapsed). */
    default Duration getShiftDutySpanLimit(IDriverDaily daily) { return computeBreakLimit(daily); }

    default Duration getShiftElapsedLimit(IDriverDaily daily) { return computeBreakLimit(daily); }

    /** Canada: on duty allowed in a shift (14 h). */
    default Duration getShiftDutyLimit(IDriverDaily daily) { return computeRestLimit(daily); }

    /**
     * US: driving allowed in a shift (UsaHosRules.getOnDutySpan pairs it with the shift's drive
     * time); Canada: on duty allowed in a shift.
     */
    default Duration getOnDutyLimit(IDriverDaily daily) {
        return isCanadian() ? computeRestLimit(daily) : getShiftDriveLimit(daily);
    }

    /** Canada: driving allowed in a day (13 h). */
    default Duration getDailyDrivingLimit(IDriverDaily daily) { return computeShiftLimit(daily); }

    default Duration getDriveLimit(IDriverDaily daily) { return getDailyDrivingLimit(daily); }

    /** Canada: on duty allowed in a day (14 h). */
    default Duration getDailyDutyLimit(IDriverDaily daily) { return computeCycleLimit(daily); }

    /** Canada: off duty required in a day (10 h). */
    default Duration getCanDailyOffDutyLimit(IDriverDaily daily) { return computeResetLimit(daily); }

    /** The 30-minute break. */
    default Duration getBreakPeriod() { return getDriveLimit(); }

    /** Driving allowed before the 30-minute break (8 h). */
    default Duration getDriveLimitBeforeBreak() { return getShiftLimit(); }

    default Duration getBreakDriveLimit() { return getShiftLimit(); }

    /** The two parts of a split sleeper-berth rest. */
    default Duration getSleeperPeriod8hours() { return Duration.standardHours(8); }

    default Duration getSleeperPeriod2hours() { return Duration.standardHours(2); }
}
