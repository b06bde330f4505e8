package com.solnonia.hos_integration.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.solnonia.hos_integration.SignedIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The status feed a listening partner app gets: a duty status change recorded by the app goes out
 * as HOS_DRIVER_HISTORY_UPDATE with the event's type, time, note and driver.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusBroadcastsTest {
    private static final String PREFIX = "com.solnonia.intent.action.";

    @Test
    public void aDutyChangeIsBroadcastToPartners() {
        Application app = RuntimeEnvironment.getApplication();
        SignedIn.driver("driver@example.com", 41L);
        List<Intent> heard = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(PREFIX + "HOS_DRIVER_HISTORY_UPDATE"));

        // The duty change, as a dispatcher's app asks for it.
        app.sendBroadcast(new Intent(PREFIX + "HOS_CHANGE_DRIVER_HISTORY").putExtra("HOS_EVENT_TYPE", "OnDuty")
                .putExtra("HOS_EVENT_NOTE", "Loading").putExtra("HOS_EVENT_LOCATION", "Yard 2")
                .putExtra("HOS_EVENT_REASON_CODE", "R1"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, heard.size());
        Intent update = heard.get(0);
        assertEquals("OnDuty", update.getStringExtra("HOS_EXTRA_DH_EVENT_TYPE"));
        assertEquals("Loading", update.getStringExtra("HOS_EXTRA_DH_NOTES"));
        assertEquals("driver@example.com", update.getStringExtra("HOS_EXTRA_DH_USERNAME"));
        org.joda.time.DateTime.parse(update.getStringExtra("HOS_EXTRA_DH_EVENT_TIME")); // ISO time, or it throws
    }
}
