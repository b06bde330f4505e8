/*
 * Lists hours-of-service exceptions as enum constants, each carrying a summary, a regulation
 * reference and a description, and groups them into fixed sets per jurisdiction. exceptionsFor
 * maps a Cycle to one of four static sets, and withoutCanExceptions and withoutUsaExceptions strip
 * one group from a copy of a set. parseSet and joinSet convert a set to and from a comma-separated
 * list of constant names, so a stored string round-trips through joinSet and then parseSet.
 * getSummaryKey and getDescriptionKey build keys from the constant name instead of returning the
 * stored text.
 */
package com.solnonia.model.impl;

import java.util.EnumSet;

public enum HosException {
    StateOfEmergencies("State of Emergency", "390.23", "Relief from Driving rules for State of Emergency"),
    AdverseDrivingConditions("Adverse Driving Conditions", "395.1(b)(1)", "2 Hour Driving Extension for Adverse Driving Conditions"),
    EmergencyConditions("Emergency Conditions", "395.1(b)(2)", "Relief from All Driving Rules for Emergency Conditions"),
    DriverSalesPerson("Driver-Salesperson", "395.1(c)",
                      "Driver-salesperson whose total driving time does not exceed 40 hours in any period of 7 consecutive days"),
    OilFieldOperations("Oilfield Operations", "395.1(d)", "Oilfield Operations with 24 hour restart"),
    ShortHaulNoBreak("Short-haul No Break", "395.1(e)(1)", "30 Minute Break Exemption for Short-haul Drivers"),
    ShortHaulNoLog("Short-Haul No Logs", "395.1(e)(1,2)",
                   "No Logs for Short-haul Drivers operating within 100 air miles or Non-CDL-Drivers operating within 150 air miles"),
    Agricultural("Agricultural Operations", "395.1(k)", "No logs for Agricultural Operations"),
    TwentyFourHourRestart("24 Hour Restart", "395.1(l,m)", "24 Hour Restart for Construction, Groundwater well-drilling"),
    UtilityServiceVehicle("Utility Service Vehicle", "395.1(n)", "Relief from All Driving Rules for Utility Service Vehicles"),
    DrivingWindow16Hour("16 Hour Driving Window", "395.1(o)", "16 Hour Driving Window Once Per Week"),
    HazMatInAttendanceBreak("HazMat In-attendance Break", "395.1(q)", "30 Minute in-attendance break for HazMat drivers"),
    Asphalt30MinOnDutyBreak("30 Minute OnDuty Break", "Asphalt", "30 Minute OnDuty break for Asphalt drivers"),
    TransportOfBeesOrLivestock("Transport of Commercial Bees, Livestock", "395.1(u,v)",
                               "30 Minute Break Exemption for Commercial Bees and Livestock haulers"),
    HiRail("Hi-rail Vehicle", "395.1(w)", "Hi-rail 2 hour travel exclusion"), OversizeLoads("Oversize/Overweight Loads", "395.3(a)(3)(ii)",
                                                                                            "30 Minute Break Exemption for Oversize/Overweight Loads"),
    /**
     * These two constants appear in none of the four sets below, so exceptionsFor never returns
     * them and neither strip method removes them.
     */
    CycleReset2RestPeriods1amTo5am("395.3(c)(1)", "", "Include Two 1am to 5am Rest Periods for 34-hour Restart"),
    CycleReset168HourRule("395.3(d)", "", "Use 168 Hour Rule for 34-hour Restart"),
    MichiganSeasonalConstruction("Michigan Seasonal Construction", "",
                                 "Michigan seasonal construction 70/80 and may drive 12 hours during a 16 hour shift"),
    CanSpecialPermit("2 Hour Driving Extension Permit", "62", "2 Hour Driving Extension Special Permit"),
    CanOilWellServicePermit("Oil Well Service Permit", "63", "Oil Well Service Permit"),
    CanEmergencyConditions("Emergency Conditions", "76(1)", "Relief from All Driving Rules for Emergency Conditions"),
    CanAdverseDrivingConditions("Adverse Conditions", "76(2,3)", "2 Hour Driving Extension for Adverse Driving Conditions"),
    CanLocalNoLog("No Logs", "81", "No logs for drivers operating within 160km of home terminal");

    /**
     * The warning is suppressed because EnumSet.of with more than five elements takes generic
     * varargs. These sixteen constants are what exceptionsFor returns for every listed US cycle
     * except the Michigan ones.
     */
    @SuppressWarnings("unchecked")
    private static EnumSet<HosException> usaExceptions =
            EnumSet.of(Asphalt30MinOnDutyBreak, AdverseDrivingConditions, Agricultural, DriverSalesPerson, DrivingWindow16Hour,
                       EmergencyConditions, HazMatInAttendanceBreak, HiRail, OilFieldOperations, OversizeLoads, StateOfEmergencies,
                       ShortHaulNoBreak, ShortHaulNoLog, TransportOfBeesOrLivestock, TwentyFourHourRestart, UtilityServiceVehicle);

    /**
     * The same sixteen as usaExceptions plus MichiganSeasonalConstruction.
     */
    @SuppressWarnings("unchecked")
    private static EnumSet<HosException> michiganExceptions =
            EnumSet.of(Asphalt30MinOnDutyBreak, AdverseDrivingConditions, Agricultural, DriverSalesPerson, DrivingWindow16Hour,
                       EmergencyConditions, HazMatInAttendanceBreak, HiRail, OilFieldOperations, OversizeLoads, StateOfEmergencies,
                       ShortHaulNoBreak, ShortHaulNoLog, TransportOfBeesOrLivestock, TwentyFourHourRestart, UtilityServiceVehicle,
                       MichiganSeasonalConstruction);

    /**
     * All five Canadian constants; withoutCanExceptions removes exactly these.
     */
    @SuppressWarnings("unchecked")
    private static EnumSet<HosException> canExceptions =
            EnumSet.of(CanAdverseDrivingConditions, CanEmergencyConditions, CanLocalNoLog, CanOilWellServicePermit, CanSpecialPermit);

    /**
     * Alberta gets only two exceptions, a subset of canExceptions.
     */
    @SuppressWarnings("unchecked")
    private static EnumSet<HosException> canAlbertaExceptions = EnumSet.of(CanAdverseDrivingConditions, CanEmergencyConditions);

    /**
     * regulation is an empty string for some constants, such as MichiganSeasonalConstruction.
     */
    private String summary;
    private String regulation;
    private String description;

    HosException(String summary, String regulation, String description) {
        this.summary = summary;
        this.regulation = regulation;
        this.description = description;
    }

    /**
     * Turns a comma-separated list of constant names back into a set, matching names exactly and
     * case-sensitively. Any piece that is not a constant name, including one with surrounding
     * spaces, is skipped without error, so "HiRail, Agricultural" yields only HiRail. An empty
     * string splits into one empty piece and gives an empty set, and a null argument throws
     * NullPointerException at split. Duplicate names collapse into one entry.
     */
    public static EnumSet<HosException> parseSet(String str) {
        String[] split = str.split(",");
        EnumSet<HosException> exceptions = EnumSet.noneOf(HosException.class);
        for (String s : split) {
            try {
                exceptions.add(HosException.valueOf(s));
            } catch (IllegalArgumentException ignored) {
                // Ignore
            }
        }
        return exceptions;
    }

    /**
     * Writes the constant names joined by commas with no spaces, in EnumSet iteration order, which
     * is declaration order and not insertion order: a set holding HiRail and ShortHaulNoBreak
     * gives "ShortHaulNoBreak,HiRail". An empty set gives an empty string, which parseSet reads
     * back as an empty set.
     */
    public static String joinSet(EnumSet<HosException> exceptions) {
        StringBuilder joined = new StringBuilder();

        boolean first = true;
        for (HosException ex : exceptions) {
            // The flag puts a comma before each name except the first, so no separator trails.
            if (first) {first = false;}
            else {joined.append(",");}
            joined.append(ex);
        }

        return joined.toString();
    }

    /**
     * Maps a cycle to its exception set: the four Canadian cycles give canExceptions, Alberta
     * gives canAlbertaExceptions, Michigan gives michiganExceptions, and every other listed cycle
     * gives usaExceptions. The result is the static set itself, not a copy, so a caller that needs
     * to change it must clone it first, as the two strip methods do.
     */
    public static EnumSet<HosException> exceptionsFor(Cycle cycle) {
        switch (cycle) {
            case US60hr7days:
            case US70hr8days:
                return usaExceptions;

            case Alaska70hr7days:
            case Alaska80hr8days:
                return usaExceptions;

            case Alabama60hr7days:
            case Alabama70hr8days:
                return usaExceptions;

            case Can70hr7daysSouth:
            case Can120hr14daysSouth:
            case Can80hr7daysNorth:
            case Can120hr14daysNorth:
                return canExceptions;

            case California80hr8days:
                return usaExceptions;

            case Alberta:
                return canAlbertaExceptions;

            case Florida70hr7days:
            case Florida80hr8days:
                return usaExceptions;

            case Illinois60hr7days:
            case Illinois70hr8days:
                return usaExceptions;

            case Maryland70hr7days:
            case Maryland80hr8days:
                return usaExceptions;

            case Massachusetts60hr7days:
            case Massachusetts70hr8days:
                return usaExceptions;

            case Michigan60hr7days:
            case Michigan70hr8days:
                return michiganExceptions;

            case NewHampshire60hr7days:
            case NewHampshire70hr8days:
                return usaExceptions;

            case NewYork60hr7days:
            case NewYork70hr8days:
                return usaExceptions;

            case NorthCarolina70hr7days:
            case NorthCarolina80hr8days:
                return usaExceptions;

            case Pennsylvania60hr7days:
            case Pennsylvania70hr8days:
                return usaExceptions;

            case SouthCarolina70hr7days:
            case SouthCarolina80hr8days:
                return usaExceptions;

            case Tennessee60hr7days:
            case Tennessee70hr8days:
                return usaExceptions;

            case Texas70hr7days:
                return usaExceptions;

            case Vermont60hr7days:
            case Vermont70hr8days:
                return usaExceptions;

            case Virginia70hr7days:
            case Virginia80hr8days:
                return usaExceptions;

            case Wisconsin70hr7days:
            case Wisconsin80hr8days:
                return usaExceptions;

            // Any cycle not named in a case above yields null, not an empty set, so callers must
            // check before iterating.
            default:
                return null;
        }
    }

    /**
     * Returns a copy of the given set with the five Canadian constants removed, leaving the
     * argument untouched: {HiRail, CanLocalNoLog} becomes {HiRail}.
     */
    public static EnumSet<HosException> withoutCanExceptions(EnumSet<HosException> exceptions) {
        EnumSet<HosException> clone = exceptions.clone();
        clone.removeAll(HosException.canExceptions);
        return clone;
    }

    /**
     * MichiganSeasonalConstruction and the two CycleReset constants are not in usaExceptions, so
     * they survive: michiganExceptions comes back as just {MichiganSeasonalConstruction}.
     */
    public static EnumSet<HosException> withoutUsaExceptions(EnumSet<HosException> exceptions) {
        EnumSet<HosException> clone = exceptions.clone();
        clone.removeAll(HosException.usaExceptions);
        return clone;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The key comes from the constant name, not from description, so HiRail gives "HiRail_desc"
     * and renaming a constant changes its key.
     */
    public String getDescriptionKey() {
        return name().concat("_desc");
    }

    public String getRegulation() {
        return regulation;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Same scheme with the suffix "_summary", e.g. "HiRail_summary".
     */
    public String getSummaryKey() {
        return name().concat("_summary");
    }

}
