/*
 * Base for events the driver triggers: it marks each record with the Driver origin and offers
 * findLatestEventUuid, which subclasses use to link a new record to the latest active record of
 * one type.
 */
package com.solnonia.vtlib.event.manual;

import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.event.EventRecorder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.UUID;

import org.joda.time.DateTime;

public abstract class ManualEvent extends EventRecorder {

    public ManualEvent(IUserSession userSession, VbusData vbusData,  DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        return super.createHistoryBuilder(eventType).withRecordOrigin(RecordOrigin.Driver);
    }

    public final UUID findLatestEventUuid(EventType eventType) {

        // Walks a reversed copy of the HOS list made by Kotlin's reversed, so the first match is
        // the latest active record of the type.
        for (Object item : (Iterable) kotlin.collections.CollectionsKt.reversed((Iterable) getHosAlgorithm().getHosList())) {
            IDriverHos hos = (IDriverHos) item;
            if (RecordStatus.Active.equals(hos.getRecordStatus()) && eventType.equals(hos.getEventType())) {
                return hos.getUuid();
            }
        }

        // Null when the list is empty or holds no active record of that type.
        return null;
    }

    @Override
    protected abstract EventType getEventType();

}
