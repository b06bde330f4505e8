/*
 * Holds fixed drive-limit presets for US federal, Alaska and state cycles, each built once at
 * class load through DriveLimits.Builder. The presets are grouped into two arrays returned by
 * static getters. Federal and Alaska presets come in property and passenger pairs that share a
 * Cycle and differ by Cargo. State presets set no cargo and have one preset per Cycle. The getters
 * return the arrays themselves, so a caller's write into one changes it for every later caller.
 */
package com.solnonia.hos.presets;

import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Cycle;

public final class UsCycles {

    /**
     * A single instance with a private constructor; the presets and getters are static and need no
     * instance.
     */
    public static final UsCycles instance = new UsCycles();

    /**
     * For the same cycle, property against passenger: resetHours 34 vs 24, breakAfterHours 8 vs
     * 10, breakMinimum 11 vs 10, shiftWindow 14 vs 15, driveLimit 10 vs 8. The 70-hour pair below
     * repeats these values with cycleDays 8.
     */
    private static final DriveLimits us60hr7daysProperty = new DriveLimits.Builder().setCycle(Cycle.US60hr7days).setCargo(Cargo.PROPERTY).setCycleDays(7).setCycleHours(60).setResetHours(34).setBreakAfterHours(8).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();
    private static final DriveLimits us60hr7daysPassenger = new DriveLimits.Builder().setCycle(Cycle.US60hr7days).setCargo(Cargo.PASSENGER).setCycleDays(7).setCycleHours(60).setResetHours(24).setBreakAfterHours(10).setBreakMinimum(10).setShiftWindow(15).setDriveLimit(8).build();

    private static final DriveLimits us70hr8daysProperty = new DriveLimits.Builder().setCycle(Cycle.US70hr8days).setCargo(Cargo.PROPERTY).setCycleDays(8).setCycleHours(70).setResetHours(34).setBreakAfterHours(8).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();
    private static final DriveLimits us70hr8daysPassenger = new DriveLimits.Builder().setCycle(Cycle.US70hr8days).setCargo(Cargo.PASSENGER).setCycleHours(70).setCycleDays(8).setResetHours(24).setBreakAfterHours(10).setBreakMinimum(10).setShiftWindow(15).setDriveLimit(8).build();

    /**
     * The Alaska presets set no breakAfterHours and share breakMinimum 15, shiftWindow 20 and
     * resetHours 34 across both cargoes. They differ only in driveLimit: 10 for property, 8 for
     * passenger.
     */
    private static final DriveLimits alaska70hr7daysProperty = new DriveLimits.Builder().setCycle(Cycle.Alaska70hr7days).setCargo(Cargo.PROPERTY).setCycleDays(7).setResetHours(34).setCycleHours(70).setBreakMinimum(15).setShiftWindow(20).setDriveLimit(10).build();
    private static final DriveLimits alaska70hr7daysPassenger = new DriveLimits.Builder().setCycle(Cycle.Alaska70hr7days).setCargo(Cargo.PASSENGER).setCycleDays(7).setResetHours(34).setCycleHours(70).setBreakMinimum(15).setShiftWindow(20).setDriveLimit(8).build();

    private static final DriveLimits alaska80hr8daysPassenger = new DriveLimits.Builder().setCycle(Cycle.Alaska80hr8days).setCargo(Cargo.PASSENGER).setCycleDays(8).setCycleHours(80).setResetHours(34).setBreakMinimum(15).setShiftWindow(20).setDriveLimit(8).build();
    private static final DriveLimits alaska80hr8daysProperty = new DriveLimits.Builder().setCycle(Cycle.Alaska80hr8days).setCargo(Cargo.PROPERTY).setCycleDays(8).setCycleHours(80).setResetHours(34).setBreakMinimum(15).setShiftWindow(20).setDriveLimit(10).build();

    /**
     * Each Cycle value appears twice here, told apart only by cargo, with the passenger preset
     * listed before the property one. All eight presets above appear once.
     */
    private static final DriveLimits[] usAlaskaRules = {
            us60hr7daysPassenger,
            us60hr7daysProperty,
            us70hr8daysPassenger,
            us70hr8daysProperty,
            alaska70hr7daysPassenger,
            alaska70hr7daysProperty,
            alaska80hr8daysPassenger,
            alaska80hr8daysProperty
    };

    /*** STATES ***/

    private static final DriveLimits alabama60hr7days = new DriveLimits.Builder().setCycle(Cycle.Alabama60hr7days).setCycleDays(7).setCycleHours(60).setResetHours(34).setBreakMinimum(10).setShiftWindow(15).setDriveLimit(8).setDailyDutyLimit(2).setOffDutyHours(2).build();
    /**
     * This and the Alabama preset above are the only presets calling setDailyDutyLimit and
     * setOffDutyHours, both 2. They also share breakMinimum 10, shiftWindow 15 and driveLimit 8.
     */
    private static final DriveLimits alabama70hr8days = new DriveLimits.Builder().setCycle(Cycle.Alabama70hr8days).setCycleDays(8).setCycleHours(70).setResetHours(34).setBreakMinimum(10).setShiftWindow(15).setDriveLimit(8).setDailyDutyLimit(2).setOffDutyHours(2).build();

    /**
     * California is one of two states with a single preset, here only the 80-hour 8-day cycle.
     */
    private static final DriveLimits california80hr8days = new DriveLimits.Builder().setCycle(Cycle.California80hr8days).setCycleDays(8).setCycleHours(80).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(10).build();

    /**
     * States on 70/80-hour cycles (Florida, Maryland, North Carolina, South Carolina, Virginia,
     * Wisconsin) use breakMinimum 12 and shiftWindow 16. driveLimit is 10 for Florida and
     * Wisconsin and 8 for the others.
     */
    private static final DriveLimits florida70hr7days = new DriveLimits.Builder().setCycle(Cycle.Florida70hr7days).setCycleDays(7).setCycleHours(70).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(10).build();
    private static final DriveLimits florida80hr8days = new DriveLimits.Builder().setCycle(Cycle.Florida80hr8days).setCycleDays(8).setCycleHours(80).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(10).build();

    /**
     * States on 60/70-hour cycles, Illinois through Vermont but not Alabama, all use breakMinimum
     * 11, shiftWindow 14 and driveLimit 10.
     */
    private static final DriveLimits illinois60hr7days = new DriveLimits.Builder().setCycle(Cycle.Illinois60hr7days).setCycleDays(7).setCycleHours(60).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();
    private static final DriveLimits illinois70hr8days = new DriveLimits.Builder().setCycle(Cycle.Illinois70hr8days).setCycleDays(8).setCycleHours(70).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();

    private static final DriveLimits maryland70hr7days = new DriveLimits.Builder().setCycle(Cycle.Maryland70hr7days).setCycleDays(7).setCycleHours(70).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(8).build();
    private static final DriveLimits maryland80hr8days = new DriveLimits.Builder().setCycle(Cycle.Maryland80hr8days).setCycleDays(8).setCycleHours(80).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(8).build();

    private static final DriveLimits massachusetts60hr7days = new DriveLimits.Builder().setCycle(Cycle.Massachusetts60hr7days).setCycleDays(7).setCycleHours(60).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();
    private static final DriveLimits massachusetts70hr8days = new DriveLimits.Builder().setCycle(Cycle.Massachusetts70hr8days).setCycleDays(8).setCycleHours(70).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();

    /**
     * Michigan and Wisconsin are the only state presets that set breakAfterHours, both to 8; every
     * other state preset leaves it unset.
     */
    private static final DriveLimits michigan60hr7days = new DriveLimits.Builder().setCycle(Cycle.Michigan60hr7days).setCycleDays(7).setCycleHours(60).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).setBreakAfterHours(8).build();
    private static final DriveLimits michigan70hr8days = new DriveLimits.Builder().setCycle(Cycle.Michigan70hr8days).setCycleDays(8).setCycleHours(70).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).setBreakAfterHours(8).build();

    private static final DriveLimits newHampshire60hr7days = new DriveLimits.Builder().setCycle(Cycle.NewHampshire60hr7days).setCycleDays(7).setCycleHours(60).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();
    private static final DriveLimits newHampshire70hr8days = new DriveLimits.Builder().setCycle(Cycle.NewHampshire70hr8days).setCycleDays(8).setCycleHours(70).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();

    private static final DriveLimits newYork60hr7days = new DriveLimits.Builder().setCycle(Cycle.NewYork60hr7days).setCycleDays(7).setCycleHours(60).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();
    private static final DriveLimits newYork70hr8days = new DriveLimits.Builder().setCycle(Cycle.NewYork70hr8days).setCycleDays(8).setCycleHours(70).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();

    private static final DriveLimits northCarolina70hr7days = new DriveLimits.Builder().setCycle(Cycle.NorthCarolina70hr7days).setCycleDays(7).setCycleHours(70).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(8).build();
    private static final DriveLimits northCarolina80hr8days = new DriveLimits.Builder().setCycle(Cycle.NorthCarolina80hr8days).setCycleDays(8).setCycleHours(80).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(8).build();

    private static final DriveLimits pennsylvania60hr7days = new DriveLimits.Builder().setCycle(Cycle.Pennsylvania60hr7days).setCycleDays(7).setCycleHours(60).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();
    private static final DriveLimits pennsylvania70hr8days = new DriveLimits.Builder().setCycle(Cycle.Pennsylvania70hr8days).setCycleDays(8).setCycleHours(70).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();

    private static final DriveLimits southCarolina70hr7days = new DriveLimits.Builder().setCycle(Cycle.SouthCarolina70hr7days).setCycleDays(7).setCycleHours(70).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(8).build();
    private static final DriveLimits southCarolina80hr8days = new DriveLimits.Builder().setCycle(Cycle.SouthCarolina80hr8days).setCycleDays(8).setCycleHours(80).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(8).build();

    private static final DriveLimits tennessee60hr7days = new DriveLimits.Builder().setCycle(Cycle.Tennessee60hr7days).setCycleDays(7).setCycleHours(60).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();
    private static final DriveLimits tennessee70hr8days = new DriveLimits.Builder().setCycle(Cycle.Tennessee70hr8days).setCycleDays(8).setCycleHours(70).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();

    /**
     * Texas is the other single-preset state, with only the 70-hour 7-day cycle. Its pairing of
     * breakMinimum 12 with shiftWindow 15 matches no other state.
     */
    private static final DriveLimits texas70hr7days = new DriveLimits.Builder().setCycle(Cycle.Texas70hr7days).setBreakMinimum(12).setShiftWindow(15).setDriveLimit(8).setCycleHours(70).setCycleDays(7).setResetHours(34).build();

    private static final DriveLimits vermont60hr7days = new DriveLimits.Builder().setCycle(Cycle.Vermont60hr7days).setCycleDays(7).setCycleHours(60).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();
    private static final DriveLimits vermont70hr8days = new DriveLimits.Builder().setCycle(Cycle.Vermont70hr8days).setCycleDays(8).setCycleHours(70).setResetHours(34).setBreakMinimum(11).setShiftWindow(14).setDriveLimit(10).build();

    private static final DriveLimits virginia70hr7days = new DriveLimits.Builder().setCycle(Cycle.Virginia70hr7days).setCycleDays(7).setCycleHours(70).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(8).build();
    private static final DriveLimits virginia80hr8days = new DriveLimits.Builder().setCycle(Cycle.Virginia80hr8days).setCycleDays(8).setCycleHours(80).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(8).build();

    /**
     * Wisconsin is the one state in the 70/80-hour group to add breakAfterHours 8.
     */
    private static final DriveLimits wisconsin70hr7days = new DriveLimits.Builder().setCycle(Cycle.Wisconsin70hr7days).setCycleDays(7).setCycleHours(70).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(10).setBreakAfterHours(8).build();
    private static final DriveLimits wisconsin80hr8days = new DriveLimits.Builder().setCycle(Cycle.Wisconsin80hr8days).setCycleDays(8).setCycleHours(80).setResetHours(34).setBreakMinimum(12).setShiftWindow(16).setDriveLimit(10).setBreakAfterHours(8).build();

    /**
     * All 32 state presets appear here once each, by state name in alphabetical order with the
     * shorter cycle first. Every one uses resetHours 34 and none sets a cargo. This must follow
     * the presets it lists, since static fields initialize in source order.
     */
    private static final DriveLimits[] stateRules = {
            alabama60hr7days,
            alabama70hr8days,
            california80hr8days,
            florida70hr7days,
            florida80hr8days,
            illinois60hr7days,
            illinois70hr8days,
            maryland70hr7days,
            maryland80hr8days,
            massachusetts60hr7days,
            massachusetts70hr8days,
            michigan60hr7days,
            michigan70hr8days,
            newHampshire60hr7days,
            newHampshire70hr8days,
            newYork60hr7days,
            newYork70hr8days,
            northCarolina70hr7days,
            northCarolina80hr8days,
            pennsylvania60hr7days,
            pennsylvania70hr8days,
            southCarolina70hr7days,
            southCarolina80hr8days,
            tennessee60hr7days,
            tennessee70hr8days,
            texas70hr7days,
            vermont60hr7days,
            vermont70hr8days,
            virginia70hr7days,
            virginia80hr8days,
            wisconsin70hr7days,
            wisconsin80hr8days
    };

    private UsCycles() {}

    /**
     * Returns the shared array itself, not a copy.
     */
    public static DriveLimits[] getUsAlaskaRules() {
        return usAlaskaRules;
    }

    /**
     * Also returns the shared array, so writes into it reach every caller.
     */
    public static DriveLimits[] getStateRules() {
        return stateRules;
    }
}
