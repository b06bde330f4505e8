/*
 * Answers yes/no questions about one driver day (IDriverDaily) by looking up HOS exceptions in its
 * getExceptions() set, often together with the country, cargo or cycle. It also folds
 * state-specific cycles into the two US base cycles, maps a cycle to its country and lists IFTA
 * reporting states. Many checks branch on Country.USA versus any other country, and the non-USA
 * branch looks only at the "Can"-prefixed exceptions. The class has no fields, so every method is
 * independent and can be called in any order through the shared INSTANCE.
 */
package com.solnonia.enummap;

import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.IftaState;

import kotlin.jvm.internal.Intrinsics;

import java.util.EnumSet;

import org.joda.time.Duration;

/**
 * Helper functions to check particular combinations of HOS exceptions.
 */
public final class HosExceptionRules {
    /**
     * Single shared instance; the private constructor stops any other, and since there are no
     * fields it holds no state.
     */
    public static final HosExceptionRules INSTANCE = new HosExceptionRules();

    private HosExceptionRules() {

    }

    /**
     * Like the other single-exception checks below, this ignores country, cargo and cycle and only
     * tests membership in the exceptions set.
     */
    public final boolean hasCycleReset168HourRule(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        return daily.getExceptions().contains(HosException.CycleReset168HourRule);
    }

    public final boolean hasDrivingWindow16HourException(IDriverDaily daily, Country country) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(country, "country");

        EnumSet hosExceptions = daily.getExceptions();

        // All three conditions must hold, so a USA day carrying PASSENGER cargo, or any non-USA
        // day, returns false even with DrivingWindow16Hour set.
        return Intrinsics.areEqual(country, Country.USA) && Intrinsics.areEqual(daily.getCargo(), Cargo.PROPERTY) && hosExceptions.contains(HosException.DrivingWindow16Hour);
    }

    public final boolean hasAdverseDrivingConditions(IDriverDaily daily, Country country) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(country, "country");

        EnumSet hosExceptions = daily.getExceptions();

        // For the USA the cargo must be PROPERTY and the US exception set; for any other country
        // cargo is ignored and only CanAdverseDrivingConditions counts. Example: a Canada day with
        // AdverseDrivingConditions but not CanAdverseDrivingConditions gives false.
        return Intrinsics.areEqual(country, Country.USA) ? (Intrinsics.areEqual(daily.getCargo(), Cargo.PROPERTY) && hosExceptions.contains(HosException.AdverseDrivingConditions)) : hosExceptions.contains(HosException.CanAdverseDrivingConditions);
    }

    public final boolean isAlaskaCycle(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");

        // Uses daily.getHomeCycle(), while the Canadian cycle checks below use daily.getCycle().
        return Intrinsics.areEqual(daily.getHomeCycle(), Cycle.Alaska70hr7days) || Intrinsics.areEqual(daily.getHomeCycle(), Cycle.Alaska80hr8days);
    }

    public final boolean hasNoLogExemption(IDriverDaily daily, Country country) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(country, "country");

        EnumSet hosExceptions = daily.getExceptions();

        // Any one of the six US exceptions suffices on a USA day; on any other day only the two
        // Canadian exceptions count, so a US exception recorded on a non-USA day gives false.
        return Intrinsics.areEqual(country, Country.USA) ? (hosExceptions.contains(HosException.Agricultural) || hosExceptions.contains(HosException.DriverSalesPerson) || hosExceptions.contains(HosException.EmergencyConditions) || hosExceptions.contains(HosException.ShortHaulNoLog) || hosExceptions.contains(HosException.StateOfEmergencies) || hosExceptions.contains(HosException.UtilityServiceVehicle)) : (hosExceptions.contains(HosException.CanEmergencyConditions) || hosExceptions.contains(HosException.CanLocalNoLog));
    }

    public final boolean hasAsphalt30MinBreakException(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        return daily.getExceptions().contains(HosException.Asphalt30MinOnDutyBreak);
    }

    public final boolean hasHazMatAttendanceBreak(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        return daily.getExceptions().contains(HosException.HazMatInAttendanceBreak);
    }

    public final boolean hasHiRailException(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        return daily.getExceptions().contains(HosException.HiRail);
    }

    public final boolean hasShortHaulOrAgriculturalException(IDriverDaily daily, Country country) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        Intrinsics.checkParameterIsNotNull(country, "country");

        EnumSet hosExceptions = daily.getExceptions();

        // A narrower form of hasNoLogExemption: a USA day whose only exception is
        // EmergencyConditions gives true there but false here.
        return Intrinsics.areEqual(country, Country.USA) ? hosExceptions.contains(HosException.ShortHaulNoLog) || hosExceptions.contains(HosException.Agricultural) : hosExceptions.contains(HosException.CanLocalNoLog);
    }

    public final boolean isOilFieldOperations(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        // Needs both the exception and the home cycle US70hr8days; the same exception with a
        // US60hr7days home cycle gives false.
        return daily.getExceptions().contains(HosException.OilFieldOperations) && Intrinsics.areEqual(daily.getHomeCycle(), Cycle.US70hr8days);
    }

    public final boolean hasTwentyFourHourRestart(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        return daily.getExceptions().contains(HosException.TwentyFourHourRestart);
    }

    /**
     * True only outside Canada, for non-passenger cargo, and with none of the eight exempting
     * exceptions. The USA drive limits must also give a getDriveLimit() strictly longer than zero.
     */
    public final boolean isDriveLimitAvailable(Country country, IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(country, "country");
        Intrinsics.checkParameterIsNotNull(daily, "daily");


        // Canada, or PASSENGER cargo in any country, returns false at once without reading the
        // exceptions or the drive limits.
        if (!Intrinsics.areEqual(country, Country.Canada) && !Intrinsics.areEqual(daily.getCargo(), Cargo.PASSENGER)) {
            EnumSet hosExceptions = daily.getExceptions();

            // Any one of these eight exceptions makes the drive limit unavailable.
            if (!hosExceptions.contains(HosException.Agricultural) && !hosExceptions.contains(HosException.EmergencyConditions) && !hosExceptions.contains(HosException.OversizeLoads) && !hosExceptions.contains(HosException.ShortHaulNoBreak) && !hosExceptions.contains(HosException.ShortHaulNoLog) && !hosExceptions.contains(HosException.StateOfEmergencies) && !hosExceptions.contains(HosException.TransportOfBeesOrLivestock) && !hosExceptions.contains(HosException.UtilityServiceVehicle)) {
                // Limits are resolved for the USA whatever non-Canada country was passed in.
                IDriveLimits driveLimits = daily.resolveLimits(Country.USA);
                // Throws if resolveLimits returned null instead of letting a null reach the next
                // line.
                Intrinsics.checkExpressionValueIsNotNull(driveLimits, "daily.getDriveLimits(Country.USA)");

                // isLongerThan is strict, so a zero drive limit returns false.
                if (driveLimits.getDriveLimit().isLongerThan(Duration.ZERO)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean hasCycleReset2RestPeriods(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        return daily.getExceptions().contains(HosException.CycleReset2RestPeriods1amTo5am);
    }

    public final boolean hasMichiganSeasonalConstruction(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");

        // The exception counts only with one of the two Michigan home cycles; a Michigan exception
        // on a US70hr8days home cycle gives false.
        return daily.getExceptions().contains(HosException.MichiganSeasonalConstruction) && (Intrinsics.areEqual(daily.getHomeCycle(), Cycle.Michigan60hr7days) || Intrinsics.areEqual(daily.getHomeCycle(), Cycle.Michigan70hr8days));
    }

    /**
     * Folds each listed state cycle into a US base cycle by its day span, not its hours:
     * California80hr8days becomes US70hr8days and Texas70hr7days becomes US60hr7days. Alaska,
     * Canadian, Alberta and the base cycles hit the default branch and come back unchanged.
     */
    public final Cycle normalizeCycle(Cycle currentCycle) {
        Intrinsics.checkParameterIsNotNull(currentCycle, "currentCycle");

        switch (currentCycle) {
            case Alabama70hr8days:
            case NorthCarolina80hr8days:
            case Virginia80hr8days:
            case Tennessee70hr8days:
            case Illinois70hr8days:
            case Wisconsin80hr8days:
            case NewHampshire70hr8days:
            case Vermont70hr8days:
            case SouthCarolina80hr8days:
            case NewYork70hr8days:
            case Massachusetts70hr8days:
            case Maryland80hr8days:
            case Michigan70hr8days:
            case Pennsylvania70hr8days:
            case Florida80hr8days:
            case California80hr8days:
                currentCycle = Cycle.US70hr8days;
                break;
            case Alabama60hr7days:
            case Texas70hr7days:
            case Virginia70hr7days:
            case Tennessee60hr7days:
            case Illinois60hr7days:
            case Wisconsin70hr7days:
            case NewHampshire60hr7days:
            case Vermont60hr7days:
            case SouthCarolina70hr7days:
            case NewYork60hr7days:
            case Massachusetts60hr7days:
            case NorthCarolina70hr7days:
            case Maryland70hr7days:
            case Michigan60hr7days:
            case Pennsylvania60hr7days:
            case Florida70hr7days:
                currentCycle = Cycle.US60hr7days;
                break;
            default:
                break;
        }

        return currentCycle;
    }

    /**
     * Unlike the other methods there is no null check here; a null state returns false instead of
     * throwing.
     */
    public final boolean isIftaReportingState(IftaState state) {
        if (state != null) {
            // The switch has no default, so any state without a case falls out of it to the final
            // false.
            switch (state) {
                case WI:
                case PA:
                case TN:
                case IL:
                case TX:
                case MA:
                case AL:
                case VA:
                case MI:
                case NC:
                case FL:
                case MD:
                case CA:
                case SC:
                case NH:
                case VT:
                case NY:
                    return true;
            }
        }

        return false;
    }

    /**
     * Reads the current cycle from getCycle(), not the home cycle, so a day whose home cycle
     * differs is judged by the cycle in use.
     */
    public final boolean isCanada7DayCycle(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");

        Cycle cycle = daily.getCycle();

        return Intrinsics.areEqual(cycle, Cycle.Can70hr7daysSouth) || Intrinsics.areEqual(cycle, Cycle.Can80hr7daysNorth);
    }

    /**
     * Covers both 120-hour 14-day cycles, South and North; the 7-day Canadian cycles give false
     * here.
     */
    public final boolean isCanada14DayCycle(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");

        Cycle cycle = daily.getCycle();

        return Intrinsics.areEqual(cycle, Cycle.Can120hr14daysSouth) || Intrinsics.areEqual(cycle, Cycle.Can120hr14daysNorth);
    }

    public final boolean hasCanOilWellServicePermit(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        return daily.getExceptions().contains(HosException.CanOilWellServicePermit);
    }

    public final boolean hasCanSpecialPermit(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        return daily.getExceptions().contains(HosException.CanSpecialPermit);
    }

    /**
     * Only the date is checked; a day with a date but no exceptions or cycle still counts as
     * having data.
     */
    public final boolean hasDailyData(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        return daily.getDate() != null;
    }

    /**
     * Unlike hasAdverseDrivingConditions, this ignores country and cargo, so a USA day carrying
     * CanAdverseDrivingConditions also gives true.
     */
    public final boolean hasCanAdverseDrivingConditionsException(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");
        return daily.getExceptions().contains(HosException.CanAdverseDrivingConditions);
    }

    public final boolean isCanadaSouthCycle(IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(daily, "daily");

        // Both South cycles, the 7-day and the 14-day, count; the North cycles and Alberta give
        // false.
        return Intrinsics.areEqual(daily.getCycle(), Cycle.Can70hr7daysSouth) || Intrinsics.areEqual(daily.getCycle(), Cycle.Can120hr14daysSouth);
    }

    public final boolean isNotAlbertaInCanada(Country country, IDriverDaily daily) {
        Intrinsics.checkParameterIsNotNull(country, "country");
        Intrinsics.checkParameterIsNotNull(daily, "daily");

        // False only when the country is Canada and the cycle is Alberta; a USA day with an
        // Alberta cycle gives true.
        return !Intrinsics.areEqual(Country.Canada, country) || !Intrinsics.areEqual(daily.getCycle(), Cycle.Alberta);
    }

    /**
     * Any cycle not in either case list gets null, so callers must handle a null country.
     */
    public final Country getCountryForCycle(Cycle cycle) {
        Intrinsics.checkParameterIsNotNull(cycle, "cycle");

        Country country;
        // Every state cycle, both Alaska cycles and the two US base cycles map to USA; Alberta is
        // grouped with the four "Can" cycles under Canada.
        switch (cycle) {
            case US70hr8days:
            case NorthCarolina80hr8days:
            case Alaska70hr7days:
            case Tennessee70hr8days:
            case Alabama70hr8days:
            case Illinois70hr8days:
            case NorthCarolina70hr7days:
            case Wisconsin80hr8days:
            case SouthCarolina80hr8days:
            case NewHampshire70hr8days:
            case Vermont70hr8days:
            case Pennsylvania70hr8days:
            case US60hr7days:
            case Texas70hr7days:
            case Alabama60hr7days:
            case Illinois60hr7days:
            case NewHampshire60hr7days:
            case Vermont60hr7days:
            case SouthCarolina70hr7days:
            case NewYork60hr7days:
            case Florida70hr7days:
            case Alaska80hr8days:
            case Florida80hr8days:
            case Wisconsin70hr7days:
            case Massachusetts70hr8days:
            case California80hr8days:
            case Maryland80hr8days:
            case Maryland70hr7days:
            case NewYork70hr8days:
            case Michigan70hr8days:
            case Virginia80hr8days:
            case Virginia70hr7days:
            case Michigan60hr7days:
            case Massachusetts60hr7days:
            case Pennsylvania60hr7days:
            case Tennessee60hr7days:
                country = Country.USA;
                break;
            case Can70hr7daysSouth:
            case Can120hr14daysSouth:
            case Can80hr7daysNorth:
            case Can120hr14daysNorth:
            case Alberta:
                country = Country.Canada;
                break;
            default:
                country = null;
        }

        return country;
    }
}
