/*
 * Carries the edit reason, note, time, type and location of an integration request into a
 * ManualEvent. The stored type answers getEventType, and the other values are layered onto the
 * base history builder, so the resulting history entry records them.
 */
package com.solnonia.hos_integration.events;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.event.manual.ManualEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * HOS event created from an integration request.
 */

public class HosIntegrationEvent extends ManualEvent {
    private String editReasonCode;
    private String eventNote;
    private DateTime eventTime;
    private EventType eventType;
    private String location;

    public HosIntegrationEvent(String editReasonCode, String eventNote, DateTime eventTime,
                               EventType eventType, String location, IUserSession userSession,
                               VbusData vbusData) {
        // The event time goes both to the base event and to the stored field; the stored copy is
        // what createHistoryBuilder writes into the history entry.
        super(userSession, vbusData, eventTime);
        this.editReasonCode = editReasonCode;
        this.eventNote = eventNote;
        this.eventTime = eventTime;
        this.eventType = eventType;
        this.location = location;
    }

    @Override
    protected EventType getEventType() {
        return eventType;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        // The base class builds the entry for the given type first. Reason, time, location and
        // note are then set on top of it.
        return super.createHistoryBuilder(eventType)
                    .withEditReasonCode(editReasonCode)
                    .withEventTime(eventTime)
                    .withLocation(location)
                    .withNote(eventNote);
    }
}
