/*
 * Base for events the code raises by itself rather than from driver input: it starts from
 * EventRecorder's builder, marks each record as automatic with a fixed note, and leaves the event
 * type to subclasses.
 */
package com.solnonia.vtlib.event.auto;

import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.event.EventRecorder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

public abstract class AutoEvent extends EventRecorder {

    public AutoEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        // Subclasses call this first and chain their own fields onto the result, so the Auto
        // origin and the "Automatic Transition" note reach their records too.
        return super.createHistoryBuilder(eventType)
                .withRecordOrigin(RecordOrigin.Auto)
                .withNote("Automatic Transition");
    }

    @Override
    protected abstract EventType getEventType();

}
