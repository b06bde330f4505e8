/*
 * Manual event that records the end of personal use as a ClearPU record linked to the most recent
 * active PersonalUse record.
 */
package com.solnonia.vtlib.event.manual;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.UUID;

import org.joda.time.DateTime;

public final class ClearPersonalUseEvent extends ManualEvent {

    public ClearPersonalUseEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

    @Override
    public EventType getEventType() {
        return EventType.ClearPU;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        // Null when the HOS list has no active PersonalUse record; the value goes to
        // withRelatedUuid as is.
        UUID statusActiveHosUuid = findLatestEventUuid(EventType.PersonalUse);
        return super.createHistoryBuilder(eventType).withRelatedUuid(statusActiveHosUuid);
    }
}
