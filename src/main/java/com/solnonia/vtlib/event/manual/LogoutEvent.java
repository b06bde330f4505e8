/*
 * Records the driver's ELD logout with an "ELD Disconnection" note. Unless the AOBRD rule skips
 * the event, it posts the event type as a sticky EventBus message for offline sessions, writes the
 * record, then signals the end of auto driving with the record's time.
 */
package com.solnonia.vtlib.event.manual;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.events.EventTypeWrapper;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public final class LogoutEvent extends ManualEvent {

    public LogoutEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

    @Override
    public EventType getEventType() {
        return EventType.Logout;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        return super.createHistoryBuilder(eventType).withNote("ELD Disconnection");
    }

    @Override
    public IDriverHistory recordEvent() {

        IDriverHistory historyRecord = null;

        // Under AOBRD only events of type 1 are recorded
        if (RegulationMode.AOBRD.equals(getRegulationMode()) && getEventType().getType() != 1) {
            return null;
        }

        // Posted before the record is written, in the same way as LoginEvent.
        if (getUserSession().isOfflineSession()) EventBus.getDefault().postSticky(new EventTypeWrapper(getEventType()));

        historyRecord = super.recordEvent();

        // Uses the time stored on the written record rather than the eventTime given to the
        // constructor.
        getEldEventActions().onAutoDrivingEnd(historyRecord.getEventTime());

        return historyRecord;
    }
}
