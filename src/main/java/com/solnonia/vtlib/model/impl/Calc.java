/*
 * Stores calculation results that are built through the nested Builder. Builder setters store
 * values and return the builder for chaining. build() copies those values into a new Calc, putting
 * the violation and warning sets into fresh TreeSets so that later changes to the builder's sets
 * do not reach the Calc. The ICalc getters read the fields in a fixed pairing: getStartTime
 * returns the break reset timestamp, getEndTime the cycle reset, getLimitTime the shift reset,
 * getDrivingMillis the driver history id and getOnDutyMillis the user id. equals and overlaps
 * compare these fields against another ICalc's getters under that same pairing.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.model.ICalc;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IDriverWarning;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;

public final class Calc implements ICalc {

    private final DateTime breakResetTimestamp;

    private final DateTime cycleResetTimestamp;

    private final DateTime shiftResetTimestamp;

    private long driverHistoryId;

    private final long userId;

    /**
     * The set is sorted by the elements' natural order, so elements must be comparable, and
     * elements that compare equal collapse into one entry.
     */
    private final TreeSet<IDriverViolation> violations = new TreeSet<>();

    /**
     * The field is transient, so serializers that skip transient fields, such as Gson by default,
     * leave the warnings out; overlaps ignores them as well.
     */
    private final transient TreeSet<IDriverWarning> warnings = new TreeSet<>();

    public static final class Builder {

        private DateTime breakResetTimestamp;

        private DateTime cycleResetTimestamp;

        private DateTime shiftResetTimestamp;

        private long driverHistoryId;

        private long userId;

        /**
         * Both sets default to empty, so a build() without setViolations or setWarnings produces a
         * Calc with no violations and no warnings.
         */
        private SortedSet<IDriverViolation> violations = new TreeSet<>();

        private SortedSet<IDriverWarning> warnings = new TreeSet<>();

        public final DateTime getBreakResetTimestamp() {
            return breakResetTimestamp;
        }

        public final DateTime getCycleResetTimestamp() {
            return cycleResetTimestamp;
        }

        public final DateTime getShiftResetTimestamp() {
            return shiftResetTimestamp;
        }

        public final long getDriverHistoryId() {
            return driverHistoryId;
        }

        public final SortedSet<IDriverViolation> getViolations() {
            return violations;
        }

        public final SortedSet<IDriverWarning> getWarnings() {
            return warnings;
        }

        public final long getUserId() {
            return userId;
        }

        public Builder() {
        }

        public final Builder setBreakResetTimestamp(DateTime breakResetTimestamp) {
            this.breakResetTimestamp = breakResetTimestamp;
            return this;
        }

        public final Builder setCycleResetTimestamp(DateTime cycleResetTimestamp) {
            this.cycleResetTimestamp = cycleResetTimestamp;
            return this;
        }

        public final Builder setShiftResetTimestamp(DateTime shiftResetTimestamp) {
            this.shiftResetTimestamp = shiftResetTimestamp;
            return this;
        }

        public final Builder setDriverHistoryId(long driverHistoryId) {
            this.driverHistoryId = driverHistoryId;
            return this;
        }

        public final Builder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        /**
         * The given set is kept by reference until build(), which copies its contents.
         */
        public final Builder setViolations(SortedSet<IDriverViolation> violations) {
            Intrinsics.checkParameterIsNotNull(violations, "val");
            this.violations = violations;
            return this;
        }

        public final Builder setWarnings(SortedSet<IDriverWarning> warnings) {
            Intrinsics.checkParameterIsNotNull(warnings, "val");
            this.warnings = warnings;
            return this;
        }

        /**
         * Passes null as the Kotlin constructor marker. The marker is ignored and only selects the
         * public constructor, which delegates to the private one.
         */
        public final ICalc build() {
            return new Calc(this, null);
        }
    }

    @Override
    public DateTime getStartTime() {
        return breakResetTimestamp;
    }

    @Override
    public DateTime getEndTime() {
        return cycleResetTimestamp;
    }

    @Override
    public DateTime getLimitTime() {
        return shiftResetTimestamp;
    }

    @Override
    public SortedSet<IDriverViolation> getViolations() {
        // Returns the internal set itself, so a caller's additions or removals change this Calc
        // and its hashCode.
        return violations;
    }

    @Override
    public SortedSet<IDriverWarning> getWarnings() {
        return warnings;
    }

    @Override
    public long getDrivingMillis() {
        return driverHistoryId;
    }

    @Override
    public void setElapsed(long elapsed) {
        driverHistoryId = elapsed;
    }

    @Override
    public long getOnDutyMillis() {
        return userId;
    }

    private Calc(Builder builder) {
        breakResetTimestamp = builder.getBreakResetTimestamp();
        cycleResetTimestamp = builder.getCycleResetTimestamp();
        shiftResetTimestamp = builder.getShiftResetTimestamp();
        driverHistoryId = builder.getDriverHistoryId();
        userId = builder.getUserId();
        // addAll copies the elements into this object's own sets, and an element that is not
        // comparable throws here.
        violations.addAll(builder.getViolations());
        warnings.addAll(builder.getWarnings());
    }

    public Calc(Builder builder, DefaultConstructorMarker marker) {
        this(builder);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Accepts any ICalc, not only a Calc. Timestamps are compared with isEqual, which matches
        // on the instant alone, so the same moment in different zones counts as equal, and two
        // nulls also match.
        if (o instanceof ICalc) {
            ICalc calc = (ICalc) o;
            if ((breakResetTimestamp != null ? breakResetTimestamp.isEqual(calc.getStartTime()) : calc.getStartTime() == null)
                    && (shiftResetTimestamp != null ? shiftResetTimestamp.isEqual(calc.getLimitTime()) : calc.getLimitTime() == null)
                    && (cycleResetTimestamp != null ? cycleResetTimestamp.isEqual(calc.getEndTime()) : calc.getEndTime() == null)
                    && driverHistoryId == calc.getDrivingMillis()
                    && userId == calc.getOnDutyMillis()
                    && warnings.size() == calc.getWarnings().size()) {
                // Two sets count as equal when their sizes match and this set contains every
                // element of the other; the TreeSet finds each element by compareTo rather than by
                // equals.
                SortedSet<IDriverWarning> otherWarnings = calc.getWarnings();
                Intrinsics.checkExpressionValueIsNotNull(otherWarnings, "calc.warnings");
                if (warnings.containsAll(otherWarnings) && violations.size() == calc.getViolations().size()) {
                    SortedSet<IDriverViolation> otherViolations = calc.getViolations();
                    Intrinsics.checkExpressionValueIsNotNull(otherViolations, "calc.violations");
                    if (violations.containsAll(otherViolations)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int shiftHash;
        int cycleHash;
        DateTime breakReset = this.breakResetTimestamp;
        // Each long is folded to an int as (int)(v ^ (v >>> 32)), the same as Long.hashCode, and
        // added to a running total that is multiplied by 31 at each step. Timestamps hash by
        // getMillis, which keeps the zone out of the hash, in line with isEqual in equals.
        // Example: with all timestamps null, both longs 0 and both sets empty, every step yields
        // 0, so the result is 0.
        int hashCode = (breakReset != null ? (int) (breakReset.getMillis() ^ (breakReset.getMillis() >>> 32)) : 0) * 31;
        DateTime shiftReset = this.shiftResetTimestamp;
        if (shiftReset != null) {
            shiftHash = (int) (shiftReset.getMillis() ^ (shiftReset.getMillis() >>> 32));
        } else {
            shiftHash = 0;
        }
        int afterShift = (hashCode + shiftHash) * 31;
        DateTime cycleReset = this.cycleResetTimestamp;
        if (cycleReset != null) {
            cycleHash = (int) (cycleReset.getMillis() ^ (cycleReset.getMillis() >>> 32));
        } else {
            cycleHash = 0;
        }
        int afterCycle = (afterShift + cycleHash) * 31;
        long historyId = this.driverHistoryId;
        int afterHistory = (afterCycle + ((int) (historyId ^ (historyId >>> 32)))) * 31;
        long user = this.userId;
        // A set's hashCode is the sum of its elements' hash codes, so it does not depend on
        // iteration order.
        return ((((afterHistory + ((int) (user ^ (user >>> 32)))) * 31) + this.warnings.hashCode()) * 31) + this.violations.hashCode();
    }

    @Override
    public boolean overlaps(ICalc calc) {
        Intrinsics.checkParameterIsNotNull(calc, "calc");
        // Same comparison as equals but without the warning check: two calcs overlap when their
        // timestamps, both long values and their violation sets match, whatever their warnings
        // are.
        if ((breakResetTimestamp != null ? breakResetTimestamp.isEqual(calc.getStartTime()) : calc.getStartTime() == null)
                && (shiftResetTimestamp != null ? shiftResetTimestamp.isEqual(calc.getLimitTime()) : calc.getLimitTime() == null)
                && (cycleResetTimestamp != null ? cycleResetTimestamp.isEqual(calc.getEndTime()) : calc.getEndTime() == null)
                && driverHistoryId == calc.getDrivingMillis()
                && userId == calc.getOnDutyMillis()
                && violations.size() == calc.getViolations().size()) {
            SortedSet<IDriverViolation> otherViolations = calc.getViolations();
            Intrinsics.checkExpressionValueIsNotNull(otherViolations, "calc.violations");
            if (violations.containsAll(otherViolations)) {
                return true;
            }
        }
        return false;
    }
}
