/*
 * Builds a driver-origin record from values the caller supplies: type, edit flag and reason,
 * position, location text, note and odometer. The constructor only stores them;
 * createHistoryBuilder resolves the IFTA state from the given coordinates and stamps every value
 * on the record.
 */
package com.solnonia.vtlib.event.manual;

import com.solnonia.ifta.IftaResult;
import com.solnonia.ifta.IftaStateLocator;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

public final class ManualEntryEvent extends ManualEvent {

    /**
     * Passed to withDriverEdited, marking whether the record counts as edited by the driver.
     */
    private final boolean manual;
    /**
     * Caller-chosen type returned by getEventType, so this one class can record any event type.
     */
    private final EventType eventType;
    private final String reasonCode;
    private final double latitude;
    private final double longitude;
    private final String location;
    private final String note;
    /**
     * Written with withOdometerKm as given, together with its source.
     */
    private final double odometer;
    private final OdometerSource odometerSource;

    @Override
    public EventType getEventType() {
        return eventType;
    }

    public ManualEntryEvent(IUserSession userSession,
                            VbusData vbusData,
                            boolean manual,
                            EventType eventType,
                            String reasonCode,
                            double latitude,
                            double longitude,
                            String location,
                            String note,
                            double odometer,
                            OdometerSource odometerSource,
                            DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        this.manual = manual;
        this.eventType = eventType;
        this.reasonCode = reasonCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location = location;
        this.note = note;
        this.odometer = odometer;
        this.odometerSource = odometerSource;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        // Resolved when the record is built, not at construction; coordinates outside every IFTA
        // state put a null state on the record.
        IftaResult iftaResult = IftaStateLocator.locate(latitude, longitude);
        IftaState iftaState = (iftaResult != null) ? iftaResult.getState() : null;

        return super.createHistoryBuilder(eventType)
                .withDriverEdited(manual)
                .withEditReasonCode(reasonCode)
                .withIftaState(iftaState)
                .withLatitude(latitude)
                .withLongitude(longitude)
                .withLocation(location)
                .withNote(note)
                .withOdometerKm(odometer)
                .withOdometerSource(odometerSource);
    }
}
