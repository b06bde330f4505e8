/*
 * One HOS rule named by a DrivingRuleType: evaluateSpan turns a status record, an event end time
 * and the previous daily log into a TriSpan, and the describe methods build break, reset, warning
 * and violation text from the same inputs.
 */
package com.solnonia.model;

import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.TriSpan;

import org.joda.time.DateTime;

public interface IDrivingRule {


    DrivingRuleType getRuleType();

    String getRuleName();

    TriSpan evaluateSpan(IDriverHos hos, DateTime eventEndTime, IDriverDaily previous);

    String describeBreak(IDriverHos hos, DateTime now, IDriverDaily previous, DateTime eventEndTime);

    String describeReset(IDriverHos hos, DateTime now, IDriverDaily previous, DateTime eventEndTime);

    String describeWarning(IDriverHos hos, DateTime now, IDriverDaily previous);

    String describeViolation(IDriverHos hos, DateTime eventEndTime, IDriverDaily previous, DateTime warningTime);


}
