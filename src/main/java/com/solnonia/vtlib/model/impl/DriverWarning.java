/*
 * Value object for a rule violation predicted ahead of time, exposed through IDriverWarning. Only
 * the message, title and warning interval are checked for null at construction; the rule type and
 * the predicted violation time may be null. equals and hashCode tolerate those nulls, but
 * compareByOccurrence does not. The getters rename fields: getIssuedAt returns the predicted
 * violation time, getRemaining returns the warning interval and getDetail returns the title.
 * Warnings sort by predicted time, then by interval, then by rule-type name.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.model.IDriverWarning;
import com.solnonia.model.impl.DrivingRuleType;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.ReadableDuration;

public final class DriverWarning implements IDriverWarning {

    private final DrivingRuleType drivingRuleType;
    private final String message;
    private final DateTime timeWhenViolationWillOccur;
    private final String title;
    private final Duration warningInterval;

    public DriverWarning(DrivingRuleType drivingRuleType, String message,
                         DateTime timeWhenViolationWillOccur, String title, Duration warningInterval) {
        // The rule type and the predicted time are not checked, so they can be null in a
        // constructed warning.
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(warningInterval, "warningInterval");
        this.drivingRuleType = drivingRuleType;
        this.message = message;
        this.timeWhenViolationWillOccur = timeWhenViolationWillOccur;
        this.title = title;
        this.warningInterval = warningInterval;
    }

    @Override
    public int compareTo(IDriverWarning other) {
        // Delegates to compareByOccurrence, so sorting a list of warnings puts the soonest
        // predicted violation first.
        return compareByOccurrence((IDriverWarning) other);
    }

    public int compareByOccurrence(IDriverWarning other) {
        Intrinsics.checkParameterIsNotNull(other, "other");

        // A null predicted time throws a NullPointerException here, before anything is compared.
        if (timeWhenViolationWillOccur == null) Intrinsics.throwNpe();
        // Compares with the other warning's getIssuedAt; for a DriverWarning that is its predicted
        // violation time.
        int result = timeWhenViolationWillOccur.compareTo(other.getIssuedAt());
        if (result == 0) {
            // A tie on time falls to the warning interval: with equal times, a 5-minute interval
            // sorts before a 10-minute one.
            result = warningInterval.compareTo((ReadableDuration) other.getRemaining());
            if (result == 0) {
                // This is reached only after ties on both time and interval; a null rule type on
                // this side throws here, and a null on the other side throws when name() is
                // called.
                if (drivingRuleType == null) Intrinsics.throwNpe();
                result = drivingRuleType.name().compareTo(other.getRuleType().name());
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        boolean result;

        if (this == other) {
            result = true;
        } else if (!(other instanceof DriverWarning)) {
            result = false;
        } else {
            DriverWarning that = (DriverWarning) other;
            // Compares all five fields and allows a null rule type or predicted time, matching how
            // hashCode treats those two fields.
            result = Intrinsics.areEqual(drivingRuleType, that.drivingRuleType)
                    && Intrinsics.areEqual(message, that.message)
                    && Intrinsics.areEqual(title, that.title)
                    && ((timeWhenViolationWillOccur != null) ?
                    Intrinsics.areEqual(timeWhenViolationWillOccur, that.timeWhenViolationWillOccur)
                    : (that.timeWhenViolationWillOccur == null))
                    && Intrinsics.areEqual(warningInterval, that.warningInterval);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Nullable fields contribute 0, so a warning with no rule type and no predicted time still
        // hashes without throwing.
        int result = (drivingRuleType != null ? drivingRuleType.hashCode() : 0);
        result = 31 * result + message.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + (timeWhenViolationWillOccur != null ?
                timeWhenViolationWillOccur.hashCode() : 0);
        result = 31 * result + warningInterval.hashCode();
        return result;
    }

    @Override
    public Duration getRemaining() {
        return warningInterval;
    }

    @Override
    public DrivingRuleType getRuleType() {
        return drivingRuleType;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public DateTime getIssuedAt() {
        return timeWhenViolationWillOccur;
    }

    @Override
    public String getDetail() {
        return title;
    }

    @Override
    public String toString() {
        return "DriverWarning(drivingRuleType=" + drivingRuleType + ", message=" + message
                + ", timeWhenViolationWillOccur=" + timeWhenViolationWillOccur + ", title=" + title
                + ", warningInterval=" + warningInterval + ")";
    }

}
