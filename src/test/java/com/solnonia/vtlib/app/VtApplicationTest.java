/*
 * Checks what starting VtApplication under Robolectric leaves behind. These are the static
 * instance, the region boundaries in IftaStateLocator, and the service and alert notification
 * channels. Sticky EventBus state must hold vehicle data and a connection status that is not
 * connected. The object graph and session manager must be reachable as the same objects through
 * the instance or the companion.
 */
package com.solnonia.vtlib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;

import com.solnonia.ifta.IftaStateLocator;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.events.VbusDataEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The application's start: boundaries, notification channels, sticky bus state, object graph. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class VtApplicationTest {

    @Test
    public void startLoadsBoundariesChannelsBusStateAndTheGraph() {
        VtApplication app = (VtApplication) RuntimeEnvironment.getApplication();

        assertSame(app, VtApplication.instance);
        assertEquals(56 + 13, IftaStateLocator.regions.size()); // the US and Canadian boundaries

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the ids the companion publishes; a null result means the channel was not
        // created at start.
        assertNotNull(notifications.getNotificationChannel(VtApplication.Companion.getServiceChannelId()));
        assertNotNull(notifications.getNotificationChannel(VtApplication.Companion.getAlertChannelId()));

        assertNotNull(EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData());
        assertFalse(EventBus.getDefault().getStickyEvent(ConnectionStatusEvent.class).getConnectionStatus().isConnected());

        // assertSame requires the identical instance, so both access paths share one graph and one
        // session manager.
        assertSame(app.getAppComponent(), VtApplication.Companion.getAppComponent(app));
        assertSame(VtApplication.Companion.getSessionManager(app), app.getSessionManager());
    }
}
