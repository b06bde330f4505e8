/*
 * A warning tied to a driving rule type, with message, detail, issue time and remaining duration;
 * warnings compare among themselves, which lets ICalc keep them in a SortedSet.
 */
package com.solnonia.model;

import com.solnonia.model.impl.DrivingRuleType;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public interface IDriverWarning extends Comparable<IDriverWarning> {



    DrivingRuleType getRuleType();

    default DrivingRuleType getDrivingRuleType() { return getRuleType(); }

    /** The rule's title, kept as the detail. */
    default String getTitle() { return getDetail(); }

    String getMessage();

    String getDetail();

    DateTime getIssuedAt();

    Duration getRemaining();


}
