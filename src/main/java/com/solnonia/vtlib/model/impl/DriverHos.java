/*
 * Adds per-record computed values (durations, timestamps, flags, a calc object and interval lists)
 * on top of a wrapped driver history record. Each setter from the interface stores into one
 * private field, and a paired getter returns it, though the pairs do not always match by name.
 * getRemainingAt and getRemainingDuty derive durations from the record's start and the stored
 * next-reset time. equals and hashCode use the same subset of fields plus the wrapper's own
 * equality.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.enummap.HosIntervals;
import com.solnonia.format.TimeUtils;
import com.solnonia.model.ICalc;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.util.DriverHistoryWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public final class DriverHos extends DriverHistoryWrapper implements IDriverHos {
    private double accumulatedOdometerKm;
    private Duration canDoubleDip;
    private Duration elapsedEngineHours = Duration.ZERO;
    private double endOdometerKm;
    private DateTime endTimestamp;
    private boolean isAgricultureException;
    private boolean isPersonalConveyance;
    private boolean isYardMoves;
    private DateTime lastStateBorderCrossedTimestamp;
    private IDriverViolation nextViolation;

    /**
     * Starts as a built Calc rather than null, so getCalc, equals and hashCode have a value before
     * setCalc is called.
     */
    private ICalc calc = new Calc.Builder().build();

    /**
     * A zero-length interval at epoch millisecond 0 until addInterval replaces it.
     */
    private Interval agriculturalOperationInterval = new Interval(0, 0);

    private List<Interval> yardMovesSpanList = new ArrayList();

    private List<Interval> personalUseSpanList = new ArrayList();

    public DriverHos(IDriverHistory history) {
        super(history);
    }

    /**
     * Returns the value stored by setDriveTotal. setDriveHours writes a different field.
     */
    @Override
    public double getDriveHours() {
        return this.accumulatedOdometerKm;
    }

    @Override
    public boolean isBreakTaken() {
        return this.isAgricultureException;
    }

    @Override
    public Interval getInterval() {
        return this.agriculturalOperationInterval;
    }

    @Override
    public ICalc getCalc() {
        return this.calc;
    }

    /**
     * Returns what setRemainingDrive stored, and null until that is called.
     */
    @Override
    public Duration getRemainingCycle() {
        return this.canDoubleDip;
    }

    /**
     * Returns what setRemainingDuty stored, and Duration.ZERO until then.
     */
    @Override
    public Duration getRemainingDrive() {
        return this.elapsedEngineHours;
    }

    @Override
    public DateTime getNextReset() {
        return this.endTimestamp;
    }

    @Override
    public DateTime getResetTime() {
        return this.lastStateBorderCrossedTimestamp;
    }

    @Override
    public IDriverViolation getLastViolation() {
        return this.nextViolation;
    }

    @Override
    public boolean isShiftActive() {
        return this.isPersonalConveyance;
    }

    @Override
    public boolean isInViolation() {
        return this.isYardMoves;
    }

    @Override
    public List<Interval> getDutyIntervals() {
        return this.yardMovesSpanList;
    }

    @Override
    public List<Interval> getDriveIntervals() {
        return this.personalUseSpanList;
    }

    /** Duration from the record start up to the earlier of the instant and the end timestamp. */
    @Override
    public Duration getRemainingAt(DateTime instant) {
        // The end point is capped at the stored next-reset time. For example, with a start of
        // 08:00, an instant of 12:00 and a next reset of 10:00, the plain result is 2 hours.
        DateTime earlierOf = TimeUtils.instance.earlierOf(instant, getNextReset());
        Duration duration = new Duration(getUpdatedAt(), earlierOf);
        // When setBreakTaken(true) was called, the span is passed to HosIntervals as a Joda
        // Interval instead. Interval throws IllegalArgumentException if the end is before the
        // start, whereas the plain Duration would just be negative.
        return this.isAgricultureException
                ? HosIntervals.INSTANCE.getEffectiveDuration(this, new Interval(getUpdatedAt(), earlierOf)) : duration;
    }

    @Override
    public Duration getRemainingDuty() {
        // Passing the next reset as the instant makes the cap a no-op, so this is the span from
        // the record start to the next reset.
        return getRemainingAt(getNextReset());
    }

    @Override
    public boolean isCycleReset() {
        // Both must hold: the record status is Active and the event type reports itself as a duty
        // status.
        return RecordStatus.Active.equals(getRecordStatus()) && getEventType().isDutyStatus();
    }

    /**
     * Stores into endOdometerKm through setEndOdometerKm, not into the field getDriveHours
     * returns. Unboxing a null argument throws NullPointerException.
     */
    @Override
    public void setDriveHours(Double odometerKm) {
        setEndOdometerKm(odometerKm.doubleValue());
    }

    @Override
    public void setDriveTotal(double accumulatedOdometerKm) {
        this.accumulatedOdometerKm = accumulatedOdometerKm;
    }

    @Override
    public void setBreakTaken(boolean isAgricultureException) {
        this.isAgricultureException = isAgricultureException;
    }

    /**
     * Replaces the single stored interval rather than adding to a collection, so only the last
     * call is kept.
     */
    @Override
    public void addInterval(Interval interval) {
        this.agriculturalOperationInterval = interval;
    }

    @Override
    public void setCalc(ICalc calc) {
        this.calc = calc;
    }

    @Override
    public void setRemainingDrive(Duration canDoubleDip) {
        this.canDoubleDip = canDoubleDip;
    }

    @Override
    public void setRemainingDuty(Duration elapsedEngineHours) {
        this.elapsedEngineHours = elapsedEngineHours;
    }

    public void setEndOdometerKm(double endOdometerKm) {
        this.endOdometerKm = endOdometerKm;
    }

    @Override
    public void setNextReset(DateTime endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    @Override
    public void setResetTime(DateTime lastStateBorderCrossedTimestamp) {
        this.lastStateBorderCrossedTimestamp = lastStateBorderCrossedTimestamp;
    }

    /**
     * Keeps only the latest violation passed in, and getLastViolation returns it.
     */
    @Override
    public void addViolation(IDriverViolation nextViolation) {
        this.nextViolation = nextViolation;
    }

    @Override
    public void setShiftActive(boolean isPersonalConveyance) {
        this.isPersonalConveyance = isPersonalConveyance;
    }

    @Override
    public void setInViolation(boolean isYardMoves) {
        this.isYardMoves = isYardMoves;
    }

    @Override
    public void setDutyIntervals(List<Interval> yardMovesSpanList) {
        this.yardMovesSpanList = yardMovesSpanList;
    }

    @Override
    public void setDriveIntervals(List<Interval> personalUseSpanList) {
        this.personalUseSpanList = personalUseSpanList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DriverHos)) {
            return false;
        }
        DriverHos driverHos = (DriverHos) obj;
        // Only the wrapper's equality, accumulatedOdometerKm, elapsedEngineHours, endTimestamp,
        // the two flags and calc take part. Two objects that differ only in their interval lists,
        // violation or reset time are equal.
        EqualsBuilder equalsBuilder = new EqualsBuilder().appendSuper(super.equals(obj)).append(this.accumulatedOdometerKm, driverHos.getDriveHours()).append(this.elapsedEngineHours, driverHos.getRemainingDrive());
        DateTime endTimestamp = this.endTimestamp;
        DateTime otherEndTimestamp = driverHos.endTimestamp;
        EqualsBuilder fullBuilder = equalsBuilder.append(endTimestamp, otherEndTimestamp).append(this.isPersonalConveyance, driverHos.isShiftActive()).append(this.isYardMoves, driverHos.isInViolation()).append(this.calc, driverHos.getCalc());
        return fullBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, so equal objects hash alike. A field added to
        // one method must be added to the other. HashCodeBuilder requires both seeds to be odd.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 31).appendSuper(super.hashCode()).append(this.accumulatedOdometerKm).append(this.elapsedEngineHours);
        DateTime endTimestamp = this.endTimestamp;
        return hashCodeBuilder.append(endTimestamp).append(this.isPersonalConveyance).append(this.isYardMoves).append(this.calc).toHashCode();
    }
}
