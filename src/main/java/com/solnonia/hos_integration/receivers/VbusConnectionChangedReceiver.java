/*
 * Forwards the connection status from the latest sticky ConnectionStatusEvent to
 * IntegrationPointsPublisher each time it handles an intent, without reading the intent's extras.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.events.ConnectionStatusEvent;

import org.greenrobot.eventbus.EventBus;

public class VbusConnectionChangedReceiver extends AbstractReceiver {
    private final IntegrationPointsPublisher integrationPointsPublisher;

    VbusConnectionChangedReceiver(Context context, IntegrationPointsPublisher integrationPointsPublisher, Intent intent) {
        super(context, intent);
        this.integrationPointsPublisher = integrationPointsPublisher;
    }

    public void handle() {
        ConnectionStatusEvent connectionStatusEvent = EventBus.getDefault().getStickyEvent(ConnectionStatusEvent.class);
        // No success or failure reply is sent; the publisher call is the only output.
        integrationPointsPublisher.sendVbusConnectionChanged(connectionStatusEvent.getConnectionStatus());
    }

}
