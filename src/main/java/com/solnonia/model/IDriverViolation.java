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

    String getDescription();

    String getStartText();

    String getDetail();

    DateTime getOccurredAt();

    Country getCountry();

    String getEndText();

}
