/*
 * Immutable record of one driving-rule violation, exposed through IDriverViolation. The
 * constructor rejects a null in any argument, so the getters, hashCode and the comparison can use
 * every field without null checks. The interface getters return stored fields under other names:
 * description is the icon label, detail is the message, start text is the title and end text is
 * the tool-tip text. Violations sort by occurrence time and then by rule-type name, while equals
 * and hashCode use all six fields, so two violations can compare as 0 yet still be unequal.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.DrivingRuleType;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

public final class DriverViolation implements IDriverViolation {

    private final String iconLabel;
    private final DrivingRuleType drivingRuleType;
    private final String message;
    private final DateTime timestamp;
    private final String title;
    private final String toolTipText;

    public DriverViolation(String iconLabel, DrivingRuleType drivingRuleType, String message,
                           DateTime timestamp, String title, String toolTipText) {
        // Every argument is checked here, so a null fails at construction instead of later in
        // hashCode, getCountry or compareByTimestampAndRule.
        Intrinsics.checkParameterIsNotNull(iconLabel, "iconLabel");
        Intrinsics.checkParameterIsNotNull(drivingRuleType, "drivingRuleType");
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(timestamp, "timestamp");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(toolTipText, "toolTipText");
        this.iconLabel = iconLabel;
        this.drivingRuleType = drivingRuleType;
        this.message = message;
        this.timestamp = timestamp;
        this.title = title;
        this.toolTipText = toolTipText;
    }

    @Override
    public int compareTo(IDriverViolation other) {
        // Delegates to compareByTimestampAndRule, so sorted collections put the oldest violation
        // first.
        return compareByTimestampAndRule((IDriverViolation) other);
    }

    @Override
    public Country getCountry() {
        // The country is not stored; it is read from the rule type on each call, and a null from
        // the rule type is rejected with an exception.
        Country country = drivingRuleType.getCountry();
        Intrinsics.checkExpressionValueIsNotNull(country, "drivingRuleType.country");
        return country;
    }

    @Override
    public DrivingRuleType getRuleType() {
        return drivingRuleType;
    }

    @Override
    public String getDescription() {
        return iconLabel;
    }

    @Override
    public String getDetail() {
        return message;
    }

    @Override
    public DateTime getOccurredAt() {
        return timestamp;
    }

    @Override
    public String getStartText() {
        return title;
    }

    @Override
    public String getEndText() {
        return toolTipText;
    }

    public int compareByTimestampAndRule(IDriverViolation other) {
        Intrinsics.checkParameterIsNotNull(other, "other");

        // The timestamp decides first; only when both instants are exactly equal does the
        // alphabetical order of the rule types' enum names break the tie, so a result of 0 means
        // the same instant and the same rule.
        int result = timestamp.compareTo(other.getOccurredAt());
        return result != 0 ? result
                : drivingRuleType.name().compareTo(other.getRuleType().name());
    }

    @Override
    public boolean equals(Object other) {
        boolean result;

        if (this == other) {
            result = true;
        } else if (!(other instanceof DriverViolation)) {
            result = false;
        } else {
            DriverViolation that = (DriverViolation) other;
            // All six fields must match, including the display strings, which keeps equals
            // consistent with hashCode.
            result = ((timestamp != null) ? Intrinsics.areEqual(timestamp, that.timestamp)
                    : (that.timestamp == null))
                    && Intrinsics.areEqual(drivingRuleType, that.drivingRuleType)
                    && Intrinsics.areEqual(iconLabel, that.iconLabel)
                    && Intrinsics.areEqual(message, that.message)
                    && Intrinsics.areEqual(title, that.title)
                    && Intrinsics.areEqual(toolTipText, that.toolTipText);

        }

        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, with the usual 31 multiplier, in the
        // order timestamp, rule type, icon label, message, title, tool-tip text.
        int result = timestamp.hashCode();
        result = 31 * result + drivingRuleType.hashCode();
        result = 31 * result + iconLabel.hashCode();
        result = 31 * result + message.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + toolTipText.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DriverViolation(iconLabel=" + iconLabel + ", drivingRuleType=" + drivingRuleType
                + ", message=" + message + ", timestamp=" + timestamp + ", title=" + title
                + ", toolTipText=" + toolTipText + ")";
    }
}
