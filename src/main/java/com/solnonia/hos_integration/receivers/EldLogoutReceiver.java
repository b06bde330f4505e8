/*
 * Handles an ELD logout request. When the sticky connection status shows a connection, it logs the
 * background session out through the application's session manager and replies with success.
 * Otherwise it replies with failure code 5.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.model.IUserSession;

import org.greenrobot.eventbus.EventBus;

public class EldLogoutReceiver extends AbstractReceiver {

    private static final String TAG = EldLogoutReceiver.class.getSimpleName();

    public EldLogoutReceiver(Context context, Intent intent) {
        super(context, intent);
    }

    public void handle() {
        ConnectionStatusEvent connectionStatusEvent = EventBus.getDefault().getStickyEvent(ConnectionStatusEvent.class);
        boolean connected = connectionStatusEvent.getConnectionStatus().isConnected();
        IUserSession userSession = getUserSession();

        if (!connected) {
            sendFailure(5, "Not logged in");
        } else {
            VtApplication vtApplication = VtApplication.Holder.getInstance();
            // The first argument, true, is passed unchanged to logout; the session is the one
            // captured by the base constructor.
            vtApplication.getSessionManager()
                    .logout(true, userSession);

            sendSuccess();
        }
    }

}
