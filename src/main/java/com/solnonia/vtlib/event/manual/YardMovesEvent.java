/*
 * Records a driver's manual switch into yard moves, adding a location and an optional note to the
 * history row built by the inherited ManualEvent.
 */
package com.solnonia.vtlib.event.manual;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

public final class YardMovesEvent extends ManualEvent {
    private final String location;
    private final String note;

    @Override
    public EventType getEventType() {
        return EventType.YardMoves;
    }

    /**
     * The short form passes an empty note, so the stored note is never null from this path.
     */
    public YardMovesEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime, String location) {
        this(userSession, vbusData, eventTime, location, "");
    }

    public YardMovesEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime, String location, String note) {
        super(userSession, vbusData, eventTime);
        this.location = location;
        this.note = note;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        // The override builds on the parent's builder, so the base fields stay and only location
        // and note are added.
        return super.createHistoryBuilder(eventType).withLocation(location).withNote(note);
    }
}
