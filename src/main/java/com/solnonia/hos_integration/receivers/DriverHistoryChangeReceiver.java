/*
 * Records a driver history event from the HOS_EVENT_* string extras and answers with success or
 * with failure code 40. The event also carries the current user session and the latest VbusData
 * held as a sticky EventBus event.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hos_integration.events.HosIntegrationEvent;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.util.EnumParser;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class DriverHistoryChangeReceiver extends AbstractReceiver {

    private static final String TAG = DriverHistoryChangeReceiver.class.getSimpleName();

    public DriverHistoryChangeReceiver(Context context, Intent intent) {
        super(context, intent);
    }

    public void handle() {
        String eventTypeStr = getIntent().getStringExtra("HOS_EVENT_TYPE");
        String eventTimeStr = getIntent().getStringExtra("HOS_EVENT_TIME");
        String eventNote = getIntent().getStringExtra("HOS_EVENT_NOTE");
        String eventLocation = getIntent().getStringExtra("HOS_EVENT_LOCATION");
        String eventReasonCode = getIntent().getStringExtra("HOS_EVENT_REASON_CODE");

        try {
            // Null is passed as the fallback value for an unknown or missing type.
            EventType eventType = EnumParser.parseEnum(EventType.class, eventTypeStr, null);
            // A missing time means now; otherwise Joda parses the string as an ISO date-time.
            DateTime eventTime = eventTimeStr == null ? DateTime.now() : new DateTime(eventTimeStr);
            // getStickyEvent returns null when no VbusDataEvent was posted, which ends in the
            // catch with code 40.
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData();

            HosIntegrationEvent event = new HosIntegrationEvent(eventReasonCode, eventNote, eventTime, eventType,
                    eventLocation, getUserSession(), vbusData);
            event.recordEvent();

            sendSuccess();
        } catch (Exception e) {
            sendFailure(40, "Driver History Change Failure");
        }
    }
}
