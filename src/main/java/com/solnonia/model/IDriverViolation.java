package com.solnonia.model;

import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.DrivingRuleType;

import org.joda.time.DateTime;

/**
 * Comparable, so violations can sit in ICalc's sorted violation set.
 */
public interface IDriverViolation extends Comparable<IDriverViolation>  {



    DrivingRuleType getRuleType();

    default DrivingRuleType getDrivingRuleType() { return getRuleType(); }

    /** The rule's title, kept as the start text. */
    default String getTitle() { return getStartText(); }

    default String getMessage() { return getDetail(); }

    /** The short label of the violation circle, kept as the description. */
    default String getCircleLabel() { return getDescription(); }

    default String getToolTipText() { return getEndText(); }

    default DateTime getTimestamp() { return getOccurredAt(); }

    String getDescription();

    String getStartText();

    String getDetail();

    DateTime getOccurredAt();

    Country getCountry();

    String getEndText();

}
