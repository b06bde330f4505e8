/*
 * Manual event that records an on-duty status with a driver note, empty by default, on top of
 * ManualEvent's Driver origin.
 */
package com.solnonia.vtlib.event.manual;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

public final class OnDutyNoteEvent extends ManualEvent {

    private final String note;

    public OnDutyNoteEvent(IUserSession userSession, VbusData vbusData, String note, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        this.note = note;
    }

    public OnDutyNoteEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        this(userSession, vbusData, "", eventTime);
    }

    @Override
    public EventType getEventType() {
        // Same OnDuty type as AutoOnDutyEvent; only the origin and note set by the base classes
        // tell the two apart.
        return EventType.OnDuty;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        return super.createHistoryBuilder(eventType).withNote(note);
    }
}
