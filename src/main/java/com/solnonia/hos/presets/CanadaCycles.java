/*
 * Holds fixed drive-limit presets for Canada's standard cycles and for Alberta, built once when
 * the class loads and handed out as two arrays through static getters.
 */
package com.solnonia.hos.presets;

import com.solnonia.model.impl.Cycle;

public final class CanadaCycles {

    public static final CanadaCycles instance = new CanadaCycles();

    /**
     * South and north differ in breakOptional, restBreak, restReset, breakMinimum, shiftWindow and
     * extraLimit: south uses 13, 10, 14, 13, 16, 14 where north uses 15, 8, 18, 15, 20, 18.
     */
    private static final DriveLimits cycle70hr7daysSouth = new DriveLimits.Builder().setCycle(Cycle.Can70hr7daysSouth).setBreakOptional(13).setRestBreak(10).setRestReset(14).setBreakMinimum(13).setShiftWindow(16).setExtraLimit(14).setDriveLimit(8).setCycleHours(70).setCycleDays(7).setResetHours(36).build();
    /**
     * The 14-day cycles use resetHours 72 instead of 36 and add setRestartHours, equal to the same
     * region's 7-day cycle hours: 70 here, 80 for north.
     */
    private static final DriveLimits cycle120hr14daysSouth = new DriveLimits.Builder().setCycle(Cycle.Can120hr14daysSouth).setBreakOptional(13).setRestBreak(10).setRestReset(14).setBreakMinimum(13).setShiftWindow(16).setExtraLimit(14).setDriveLimit(8).setCycleHours(120).setCycleDays(14).setResetHours(72).setRestartHours(70).build();

    private static final DriveLimits cycle80hr7daysNorth = new DriveLimits.Builder().setCycle(Cycle.Can80hr7daysNorth).setBreakOptional(15).setRestBreak(8).setRestReset(18).setBreakMinimum(15).setShiftWindow(20).setExtraLimit(18).setDriveLimit(8).setCycleHours(80).setCycleDays(7).setResetHours(36).build();
    private static final DriveLimits cycle120hr14daysNorth = new DriveLimits.Builder().setCycle(Cycle.Can120hr14daysNorth).setBreakOptional(15).setRestBreak(8).setRestReset(18).setBreakMinimum(15).setShiftWindow(20).setExtraLimit(18).setDriveLimit(8).setCycleHours(120).setCycleDays(14).setResetHours(72).setRestartHours(80).build();

    /**
     * Static fields initialize in source order, so these arrays must stay below the presets they
     * list or they would hold nulls.
     */
    private static final DriveLimits[] standardRules = {
            cycle70hr7daysSouth,
            cycle120hr14daysSouth,
            cycle80hr7daysNorth,
            cycle120hr14daysNorth
    };

    /**
     * cycleHours 168 is 7 × 24, the full length of its seven cycle days.
     */
    private static final DriveLimits albertaCycle = new DriveLimits.Builder().setCycle(Cycle.Alberta).setBreakOptional(24).setRestBreak(8).setRestReset(24).setBreakMinimum(13).setShiftWindow(24).setExtraLimit(15).setDriveLimit(8).setCycleHours(168).setResetHours(8).setCycleDays(7).build();

    private static final DriveLimits[] albertaRules = {
            albertaCycle
    };

    private CanadaCycles() {}

    /**
     * Returns the same array each time, so a write into it by one caller is seen by all later
     * callers.
     */
    public static DriveLimits[] getStandardRules() {
        return standardRules;
    }

    public static DriveLimits[] getAlbertaRules() {
        return albertaRules;
    }
}
