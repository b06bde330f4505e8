/*
 * Checks the limit presets that DriveLimits.Companion.lookup returns for each cycle and cargo
 * type, reading each limit as whole hours against daily records whose exceptions and deferral date
 * select the changed limits. The Canadian cases also check daily, shift and cycle figures that the
 * US presets do not expose, and the last case checks which state cycle exists for a given day
 * count.
 */
package com.solnonia.hos.presets;

import static org.junit.Assert.assertEquals;

import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.Records;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.IftaState;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Test;

/** The US and Canadian limit presets and the exceptions that change them. */
public class DriveLimitsTest {

    /**
     * Each key names an IDriverDaily getter and its value is what the built record answers for it.
     * The home cycle and cycle are the same for every record, so only cargo, exceptions and the
     * getDate deferral differ between tests.
     */
    private static IDriverDaily daily(Cargo cargo, EnumSet<HosException> exceptions, DateTime deferral) {
        Map<String, Object> values = new HashMap<>();
        values.put("getCargo", cargo);
        values.put("getExceptions", exceptions);
        values.put("getDate", deferral);
        values.put("getHomeCycle", Cycle.US70hr8days);
        values.put("getCycle", Cycle.Can70hr7daysSouth);
        return Records.of(IDriverDaily.class, values);
    }

    /**
     * The baseline record: no exceptions and a null deferral date, so the presets give their
     * unchanged limits.
     */
    private static IDriverDaily plain(Cargo cargo) {
        return daily(cargo, EnumSet.noneOf(HosException.class), null);
    }

    /**
     * getStandardHours drops any part hour, so a 30-minute limit would read 0; the break period is
     * therefore checked in minutes.
     */
    private static long hours(Duration d) {
        return d.getStandardHours();
    }

    @Test
    public void usPropertyCarrierLimits() {
        IDriveLimits us = DriveLimits.Companion.lookup(Cycle.US70hr8days, Cargo.PROPERTY);
        IDriverDaily day = plain(Cargo.PROPERTY);
        assertEquals(11, hours(us.getShiftDriveLimit(day)));
        assertEquals(14, hours(us.getShiftDutySpanLimit(day)));
        assertEquals(10, hours(us.getShiftResetPeriod()));
        assertEquals(8, hours(us.getBreakDriveLimit()));
        assertEquals(30, us.getBreakPeriod().getStandardMinutes());
        assertEquals(70, hours(us.getCycleDutyLimit()));
        assertEquals(8, us.getCycleDays().getDays());
        assertEquals(34, hours(us.getCycleResetLimit(day)));
    }

    @Test
    public void passengerCarrierLimits() {
        IDriveLimits us = DriveLimits.Companion.lookup(Cycle.US60hr7days, Cargo.PASSENGER);
        IDriverDaily day = plain(Cargo.PASSENGER);
        assertEquals(10, hours(us.getShiftDriveLimit(day)));
        assertEquals(15, hours(us.getShiftDutySpanLimit(day)));
        assertEquals(8, hours(us.getShiftResetPeriod()));
        assertEquals(60, hours(us.getCycleDutyLimit()));
    }

    @Test
    public void alaskaShiftsEndAfterTenHoursOffForPropertyAndEightForPassengers() {
        // Both Alaska cycles give the same reset periods, so here the reset period follows the
        // cargo type, not the cycle.
        for (Cycle alaska : new Cycle[]{Cycle.Alaska70hr7days, Cycle.Alaska80hr8days}) {
            assertEquals(10, hours(DriveLimits.Companion.lookup(alaska, Cargo.PROPERTY).getShiftResetPeriod()));
            assertEquals(8, hours(DriveLimits.Companion.lookup(alaska, Cargo.PASSENGER).getShiftResetPeriod()));
        }
    }

    @Test
    public void usExceptionsChangeTheLimits() {
        IDriveLimits us = DriveLimits.Companion.lookup(Cycle.US70hr8days, Cargo.PROPERTY);
        // Each record carries a single exception, so each assertion shows only that exception's
        // effect against the plain property limits: 11 to 13 driving hours, 14 to 16 duty span
        // hours, and 34 to 24 hours for the cycle reset.
        assertEquals(13, hours(us.getShiftDriveLimit(
                daily(Cargo.PROPERTY, EnumSet.of(HosException.AdverseDrivingConditions), null))));
        assertEquals(16, hours(us.getShiftDutySpanLimit(
                daily(Cargo.PROPERTY, EnumSet.of(HosException.DrivingWindow16Hour), null))));
        assertEquals(24, hours(us.getCycleResetLimit(
                daily(Cargo.PROPERTY, EnumSet.of(HosException.OilFieldOperations), null))));
    }

    @Test
    public void canadaSouthAndNorthLimits() {
        // One record serves both Canadian presets even though its getCycle names the south cycle;
        // north still gives 15 and 20 where south gives 13 and 16, so the preset's numbers come
        // from the cycle passed to lookup.
        IDriverDaily day = plain(Cargo.PROPERTY);
        IDriveLimits south = DriveLimits.Companion.lookup(Cycle.Can70hr7daysSouth, Cargo.PROPERTY);
        assertEquals(13, hours(south.getDailyDrivingLimit(day)));
        assertEquals(14, hours(south.getDailyDutyLimit(day)));
        assertEquals(10, hours(south.getCanDailyOffDutyLimit(day)));
        assertEquals(13, hours(south.getShiftDriveLimit(day)));
        assertEquals(14, hours(south.getShiftDutyLimit(day)));
        assertEquals(16, hours(south.getShiftElapsedLimit(day)));
        assertEquals(8, hours(south.getShiftOffDutyLimit()));
        assertEquals(70, hours(south.getCycleLimit()));
        assertEquals(36, hours(south.getCycleResetLimit(day)));

        IDriveLimits north = DriveLimits.Companion.lookup(Cycle.Can120hr14daysNorth, Cargo.PROPERTY);
        assertEquals(15, hours(north.getShiftDriveLimit(day)));
        assertEquals(20, hours(north.getShiftElapsedLimit(day)));
        assertEquals(120, hours(north.getCycleLimit()));
        assertEquals(72, hours(north.getCycleResetLimit(day)));
        // Cycle 2: 24 hours off duty before 80 hours on duty.
        assertEquals(80, hours(north.getOffDutyLimit()));
    }

    @Test
    public void canadaDeferralAndAdverseConditionsAddTwoHours() {
        IDriveLimits south = DriveLimits.Companion.lookup(Cycle.Can70hr7daysSouth, Cargo.PROPERTY);
        // A non-null deferral date with no exceptions adds two hours to the daily limits (13 to
        // 15, 14 to 16), while the Canadian adverse-conditions exception adds two hours to the
        // shift limits instead.
        IDriverDaily deferring = daily(Cargo.PROPERTY, EnumSet.noneOf(HosException.class), new DateTime(2026, 1, 5, 0, 0));
        assertEquals(15, hours(south.getDailyDrivingLimit(deferring)));
        assertEquals(16, hours(south.getDailyDutyLimit(deferring)));
        IDriverDaily adverse = daily(Cargo.PROPERTY, EnumSet.of(HosException.CanAdverseDrivingConditions), null);
        assertEquals(15, hours(south.getShiftDriveLimit(adverse)));
        assertEquals(16, hours(south.getShiftDutyLimit(adverse)));
    }

    @Test
    public void stateCycleByStateAndDays() {
        // Texas with 7 cycle days maps to its own cycle, while 8 days gives null because no Texas
        // cycle matches that length.
        assertEquals(Cycle.Texas70hr7days, DriveLimits.Companion.cycleFor(IftaState.TX, 7));
        assertEquals(null, DriveLimits.Companion.cycleFor(IftaState.TX, 8));
    }
}
