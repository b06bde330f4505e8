/*
 * Automatic intermediate event whose type depends on the personal-use preference, and whose record
 * carries the shipping document number from user preferences on top of the AutoEvent fields.
 */
package com.solnonia.vtlib.event.auto;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

public final class IntermediateEvent extends AutoEvent {

    public IntermediateEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

    @Override
    public EventType getEventType() {
        // The preference is read on each call, so the type follows its value when the record is
        // built: enabled gives InterRP, otherwise Inter.
        return (getUserPreferenceUtil().isPersonalUseEnabled()) ? EventType.InterRP : EventType.Inter;
    }

    /**
     * Also stamps the shipping document number held in user preferences.
     */
    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        return super.createHistoryBuilder(eventType)
                .withShippingDocsManifestNo(getUserPreferenceUtil().getShipmentDocsManifest());
    }

}
