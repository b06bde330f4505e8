package com.solnonia.vtlib.eld.event;

import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.vtlib.event.manual.ManualEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * A duty-status change the driver enters by hand (change duty status dialog): the status, time,
 * location, odometer and note come from the driver, not from the device; the edit reason and
 * whether the driver edited the suggested values are kept on the record.
 */
public final class DutyStatusEvent extends ManualEvent {
    private final boolean driverEdited;
    private final EventType eventType;
    private final String reason;
    private final double latitude;
    private final double longitude;
    private final String location;
    private final String note;
    private final double odometerKm;
    private final OdometerSource odometerSource;

    public DutyStatusEvent(IUserSession userSession, VbusData vbusData, boolean driverEdited, EventType eventType,
                           String reason, double latitude, double longitude, String location, String note,
                           double odometerKm, OdometerSource odometerSource, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        this.driverEdited = driverEdited;
        this.eventType = eventType;
        this.reason = reason;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location = location;
        this.note = note;
        this.odometerKm = odometerKm;
        this.odometerSource = odometerSource;
    }

    @Override
    protected EventType getEventType() {
        return eventType;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        return super.createHistoryBuilder(eventType)
                .withDriverEdited(driverEdited)
                .withEditReasonCode(reason)
                .withLatitude(latitude)
                .withLongitude(longitude)
                .withLocation(location)
                .withNote(note)
                .withOdometerKm(odometerKm)
                .withOdometerSource(odometerSource);
    }
}
