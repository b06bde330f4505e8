/*
 * Off-duty event whose note is fixed to "Break Time"; the type and all other fields come from
 * OffDutyEvent and ManualEvent.
 */
package com.solnonia.vtlib.event.manual;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

public final class BreakTimeEvent extends OffDutyEvent {

    public BreakTimeEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, "Break Time", eventTime);
    }
}
