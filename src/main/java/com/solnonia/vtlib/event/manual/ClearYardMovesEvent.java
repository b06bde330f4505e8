/*
 * Manual event that ends yard moves: it switches the yard-moves preference off and records a
 * ClearYM linked to the latest active YardMoves record. PowerOffEvent also raises it when yard
 * moves are enabled.
 */
package com.solnonia.vtlib.event.manual;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.UUID;

import org.joda.time.DateTime;

public final class ClearYardMovesEvent extends ManualEvent {

    public ClearYardMovesEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

    @Override
    public EventType getEventType() {
        return EventType.ClearYM;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {

        // Null when the HOS list has no active YardMoves record.
        UUID statusActiveHosUuid = findLatestEventUuid(EventType.YardMoves);

        return super.createHistoryBuilder(eventType)
                .withRelatedUuid(statusActiveHosUuid);
    }

    @Override
    public IDriverHistory recordEvent() {
        // Cleared before the record is written, so the flag is off even if recording throws or
        // returns null.
        getUserPreferenceUtil().setYardMovesActive(false);
        return super.recordEvent();
    }

}
