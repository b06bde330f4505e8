/*
 * Holds one set of hours-of-service limits and chooses the right set for a driver. Builder setters
 * take whole hours, DriveLimits copies them into private vals, and the plain getters return those
 * values unchanged. The compute methods take a driver's day and keep a stored limit, add two hours
 * to it, subtract two hours from it, or replace it with a fixed value when a HosExceptionRules
 * check matches. The companion object loads the US and Canada presets into a registry on first use
 * and answers lookups by cycle, by cycle plus cargo, or by state and day count.
 */
package com.solnonia.hos.presets

import com.solnonia.enummap.HosExceptionRules
import com.solnonia.model.IDriveLimits
import com.solnonia.model.IDriverDaily
import com.solnonia.model.impl.Cargo
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.Cycle
import com.solnonia.model.impl.IftaState
import org.joda.time.Days
import org.joda.time.Duration
import java.util.Locale

/**
 * Values are read from the Builder once, at construction, and Joda Duration and Days are
 * immutable, so later setter calls on the same builder do not change an instance that was already
 * built.
 */
class DriveLimits private constructor(builder: Builder) :
    IDriveLimits {

    private val cycle: Cycle = builder.cycle ?: Cycle.US70hr8days
    private val cargo: Cargo = builder.cargo ?: Cargo.PROPERTY

    /**
     * Always 30 minutes, because Builder declares it as a fixed val with no setter; getDriveLimit
     * returns it.
     */
    private val breakMinimum = builder.breakMinimum
    /**
     * These six use !!, so build() throws NullPointerException unless setCycleDays, setCycleHours,
     * setDriveLimit, setResetHours, setBreakMinimum and setShiftWindow (or their plain-named
     * twins) were called.
     */
    private val resetDays = builder.resetDays!!
    private val baseDriveLimit = builder.driveLimit!!
    private val dailyDutyLimit = builder.dailyDutyLimit!!
    private val baseShiftLimit = builder.shiftLimit!!
    private val shiftWindow = builder.shiftWindow!!
    private val restartMinimum = builder.restartMinimum!!
    private val restBreak = builder.restBreak
    private val restReset = builder.restReset
    private val extraLimit = builder.extraLimit
    /**
     * Optional limits left unset become zero, so an exception branch that adds two hours then
     * yields exactly two hours.
     */
    private val breakOptional = builder.breakOptional ?: Duration.ZERO
    private val offDutyExtension = builder.offDutyExtension ?: Duration.ZERO
    private val sleeperLimit = builder.sleeperLimit ?: Duration.ZERO
    private val splitLimit = builder.splitLimit ?: Duration.ZERO
    private val exemptLimit = builder.exemptLimit ?: Duration.ZERO

    override fun getCycleDays(): Days =
        resetDays

    override fun getDutyLimit(): Duration =
        baseDriveLimit

    /**
     * Filled by setDriveLimit through restartMinimum.
     */
    override fun getBreakLimit(): Duration =
        restartMinimum

    /**
     * Eight hours unless setBreakAfterHours was called.
     */
    override fun getShiftLimit(): Duration =
        restBreak

    /**
     * Filled by setDailyDutyLimit; two hours by default.
     */
    override fun getRestLimit(): Duration =
        restReset

    /**
     * Filled by setOffDutyHours; zero by default.
     */
    override fun getResetLimit(): Duration =
        extraLimit

    /**
     * Filled by setRestartHours; zero when unset.
     */
    override fun getOffDutyLimit(): Duration =
        breakOptional

    override fun getDriveLimit(): Duration =
        breakMinimum

    override fun getCycle(): Cycle = cycle

    /**
     * Either check replaces the preset value with a flat 24 hours: a preset built with
     * setResetHours(34) returns 34h on a normal day and 24h when oil field operations or a 24-hour
     * restart apply.
     */
    override fun computeDriveLimit(daily: IDriverDaily): Duration =
        if (HosExceptionRules.INSTANCE.isOilFieldOperations(daily) || HosExceptionRules.INSTANCE.hasTwentyFourHourRestart(daily)) {
            Duration.standardHours(24)
        } else {
            dailyDutyLimit
        }

    /**
     * Branches are tested in order, so a day with both US adverse conditions and Michigan seasonal
     * construction gets 13h, not 12h; otherwise the preset's shift driving value, for example 11h,
     * is returned.
     */
    override fun computeDutyLimit(daily: IDriverDaily): Duration = when {
        HosExceptionRules.INSTANCE.hasAdverseDrivingConditions(daily, Country.USA) -> Duration.standardHours(13)
        HosExceptionRules.INSTANCE.hasMichiganSeasonalConstruction(daily) -> Duration.standardHours(12)
        else -> baseShiftLimit
    }

    /**
     * Any one of the three checks gives 16h in place of the preset window, for example 14h becomes
     * 16h.
     */
    override fun computeBreakLimit(daily: IDriverDaily): Duration =
        when {
            HosExceptionRules.INSTANCE.hasDrivingWindow16HourException(daily, Country.USA) ||
                    HosExceptionRules.INSTANCE.hasMichiganSeasonalConstruction(daily) ||
                    HosExceptionRules.INSTANCE.hasHiRailException(daily) -> Duration.standardHours(16)
            else -> shiftWindow
        }

    /**
     * With setBreakOptional(13), any of the three checks gives 15h; the same three checks,
     * including hasDailyData, also drive computeCycleLimit.
     */
    override fun computeShiftLimit(daily: IDriverDaily): Duration =
        if (HosExceptionRules.INSTANCE.hasDailyData(daily) ||
            HosExceptionRules.INSTANCE.hasCanSpecialPermit(daily) ||
            HosExceptionRules.INSTANCE.hasCanAdverseDrivingConditionsException(daily)
        ) {
            offDutyExtension.plus(Duration.standardHours(2))
        } else {
            offDutyExtension
        }

    override fun computeCycleLimit(daily: IDriverDaily): Duration =
        if (HosExceptionRules.INSTANCE.hasDailyData(daily) ||
            HosExceptionRules.INSTANCE.hasCanSpecialPermit(daily) ||
            HosExceptionRules.INSTANCE.hasCanAdverseDrivingConditionsException(daily)
        ) {
            splitLimit.plus(Duration.standardHours(2))
        } else {
            splitLimit
        }

    /**
     * Unlike its neighbours this subtracts: a preset with setRestBreak(10) gives 8h under a
     * Canadian special permit or adverse-conditions exception; hasDailyData is not consulted here.
     */
    override fun computeResetLimit(daily: IDriverDaily): Duration =
        if (HosExceptionRules.INSTANCE.hasCanSpecialPermit(daily) ||
            HosExceptionRules.INSTANCE.hasCanAdverseDrivingConditionsException(daily)
        ) {
            sleeperLimit.minus(Duration.standardHours(2))
        } else {
            sleeperLimit
        }

    /**
     * Uses the same stored value as computeDutyLimit but reacts only to the two Canadian checks,
     * so a 13h preset returns 15h under either of them.
     */
    override fun computeOffDutyLimit(daily: IDriverDaily): Duration =
        if (HosExceptionRules.INSTANCE.hasCanSpecialPermit(daily) ||
            HosExceptionRules.INSTANCE.hasCanAdverseDrivingConditionsException(daily)
        ) {
            baseShiftLimit.plus(Duration.standardHours(2))
        } else {
            baseShiftLimit
        }

    /**
     * A preset with setExtraLimit(14) returns 16h under a Canadian special permit or
     * adverse-conditions exception, and 14h otherwise.
     */
    override fun computeRestLimit(daily: IDriverDaily): Duration =
        if (HosExceptionRules.INSTANCE.hasCanSpecialPermit(daily) ||
            HosExceptionRules.INSTANCE.hasCanAdverseDrivingConditionsException(daily)
        ) {
            exemptLimit.plus(Duration.standardHours(2))
        } else {
            exemptLimit
        }

    /**
     * Every setter converts whole hours with Duration.standardHours and returns the same builder
     * for chaining. Fields are private set, so they change only through these methods. No range
     * check is applied to the hours.
     */
    class Builder {
        var cycle: Cycle? = null
            private set
        var cargo: Cargo? = null
            private set
        /**
         * Fixed value with no setter; it reaches DriveLimits unchanged.
         */
        val breakMinimum: Duration = Duration.standardMinutes(30)
        var resetDays: Days? = null
            private set
        var driveLimit: Duration? = null
            private set
        var dailyDutyLimit: Duration? = null
            private set
        var shiftLimit: Duration? = null
            private set
        var shiftWindow: Duration? = null
            private set
        var restartMinimum: Duration? = null
            private set
        /**
         * The next three fields have defaults, so presets may skip their setters.
         */
        var restBreak: Duration = Duration.standardHours(8)
            private set
        var restReset: Duration = Duration.standardHours(2)
            private set
        var extraLimit: Duration = Duration.ZERO
            private set
        var breakOptional: Duration? = null
            private set
        var offDutyExtension: Duration? = null
            private set
        var sleeperLimit: Duration? = null
            private set
        var splitLimit: Duration? = null
            private set
        var exemptLimit: Duration? = null
            private set

        fun cycle(cycle: Cycle): Builder = apply { this.cycle = cycle }
        fun cargo(cargo: Cargo): Builder = apply { this.cargo = cargo }
        fun resetDays(days: Int): Builder = apply { resetDays = Days.days(days) }
        fun driveLimit(hours: Int): Builder = apply { driveLimit = Duration.standardHours(hours.toLong()) }
        fun dailyDutyLimit(hours: Int): Builder = apply { dailyDutyLimit = Duration.standardHours(hours.toLong()) }
        fun shiftLimit(hours: Int): Builder = apply { shiftLimit = Duration.standardHours(hours.toLong()) }
        fun shiftWindow(hours: Int): Builder = apply { shiftWindow = Duration.standardHours(hours.toLong()) }
        fun restartMinimum(hours: Int): Builder =
            apply { restartMinimum = Duration.standardHours(hours.toLong()) }

        fun restBreak(hours: Int): Builder = apply { restBreak = Duration.standardHours(hours.toLong()) }
        fun restReset(hours: Int): Builder = apply { restReset = Duration.standardHours(hours.toLong()) }
        fun extraLimit(hours: Int): Builder = apply { extraLimit = Duration.standardHours(hours.toLong()) }
        fun breakOptional(hours: Int): Builder =
            apply { breakOptional = Duration.standardHours(hours.toLong()) }

        fun sleeperLimit(hours: Int): Builder =
            apply { sleeperLimit = Duration.standardHours(hours.toLong()) }

        fun splitLimit(hours: Int): Builder = apply { splitLimit = Duration.standardHours(hours.toLong()) }
        fun exemptLimit(hours: Int): Builder = apply { exemptLimit = Duration.standardHours(hours.toLong()) }
        fun offDutyExtension(hours: Int): Builder =
            apply { offDutyExtension = Duration.standardHours(hours.toLong()) }


        /*
         * The setters the Java presets (UsCycles, CanadaCycles) call, in whole hours. Each stores
         * into the field whose getter or compute method above answers for that limit:
         * cycle hours -> getDutyLimit, shift-ending off duty -> getBreakLimit, restart ->
         * computeDriveLimit, shift driving -> computeDutyLimit/computeOffDutyLimit, window ->
         * computeBreakLimit, driving before the break -> getShiftLimit, Canada daily driving ->
         * computeShiftLimit, daily on duty -> computeCycleLimit, daily off duty ->
         * computeResetLimit, shift on duty -> computeRestLimit.
         */
        fun setCycle(cycle: Cycle): Builder = cycle(cycle)
        fun setCargo(cargo: Cargo): Builder = cargo(cargo)
        fun setCycleDays(days: Int): Builder = resetDays(days)
        fun setCycleHours(hours: Int): Builder = driveLimit(hours)
        fun setDriveLimit(hours: Int): Builder = restartMinimum(hours)
        fun setResetHours(hours: Int): Builder = dailyDutyLimit(hours)
        fun setBreakMinimum(hours: Int): Builder = shiftLimit(hours)
        fun setShiftWindow(hours: Int): Builder = shiftWindow(hours)
        fun setBreakAfterHours(hours: Int): Builder = restBreak(hours)
        fun setBreakOptional(hours: Int): Builder = offDutyExtension(hours)
        fun setRestReset(hours: Int): Builder = splitLimit(hours)
        fun setRestBreak(hours: Int): Builder = sleeperLimit(hours)
        fun setExtraLimit(hours: Int): Builder = exemptLimit(hours)
        /**
         * Three mappings the note above leaves out: setRestartHours feeds getOffDutyLimit,
         * setDailyDutyLimit feeds getRestLimit and setOffDutyHours feeds getResetLimit.
         */
        fun setRestartHours(hours: Int): Builder = breakOptional(hours)
        fun setDailyDutyLimit(hours: Int): Builder = restReset(hours)
        fun setOffDutyHours(hours: Int): Builder = extraLimit(hours)

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * be adjusted and built again.
         */
        fun build(): DriveLimits = DriveLimits(this)
    }

    /**
     * The registry is filled once, when the companion is first used, from the four preset lists.
     */
    companion object {
        // US/Alaska presets are keyed by cycle and cargo name, all other presets by cycle name alone
        private val registry: HashMap<String, IDriveLimits> = HashMap()
        /**
         * Loops run in this order, so when two presets share a key the later one overwrites the
         * earlier: Alberta rules replace standard Canada rules, which replace state rules with the
         * same cycle name.
         */
        init {
            for (drive in UsCycles.getUsAlaskaRules()) {
                registry[drive.cycle.name + drive.cargo.name] = drive
            }
            for (drive in UsCycles.getStateRules()) {
                registry[drive.cycle.name] = drive
            }
            for (drive in CanadaCycles.getStandardRules()) {
                registry[drive.cycle.name] = drive
            }
            for (drive in CanadaCycles.getAlbertaRules()) {
                registry[drive.cycle.name] = drive
            }
        }

        // A preset keyed by the cycle alone wins over one keyed by cycle and cargo
        fun lookup(cycle: Cycle, cargo: Cargo): IDriveLimits? =
            when {
                // Keys are the cycle name followed directly by the cargo name with no separator,
                // matching how the US/Alaska loop stores them; null is returned when neither key
                // exists.
                registry.containsKey(cycle.name) -> registry[cycle.name]
                registry.containsKey(cycle.name + cargo.name) -> registry[cycle.name + cargo.name]
                else -> null
            }

        /**
         * Whitespace is stripped from the state name and both sides are lowercased with the
         * default locale. State rules are scanned in list order and the first match wins, so "New
         * York" with days 7 becomes "newyork" and matches the first cycle whose lowercased name
         * contains "newyork" and ends in "7days".
         */
        fun cycleFor(state: IftaState, days: Int): Cycle? {
            val stateName = state.stateName.replace("\\s+".toRegex(), "").lowercase(Locale.getDefault())
            for (drive in UsCycles.getStateRules()) {
                val cycle = drive.cycle
                val name = cycle.name.lowercase(Locale.getDefault())
                // This is a suffix test, so days 7 also accepts a name ending in "17days".
                if (name.contains(stateName) && name.endsWith("${days}days")) {
                    return cycle
                }
            }
            return null
        }
    }
}
