/*
 * Automatic event that records a driving status with the fixed EventType.Driving; the origin, note
 * and other fields come from AutoEvent and EventRecorder.
 */
package com.solnonia.vtlib.event.auto;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

public final class DrivingEvent extends AutoEvent {

    public DrivingEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

    @Override
    public EventType getEventType() {
        return EventType.Driving;
    }
}
