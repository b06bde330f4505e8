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

    String getDescription();

    String getStartText();

    String getDetail();

    DateTime getOccurredAt();

    Country getCountry();

    String getEndText();

}
