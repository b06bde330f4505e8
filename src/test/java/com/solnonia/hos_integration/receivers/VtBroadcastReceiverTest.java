package com.solnonia.hos_integration.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.solnonia.hos_integration.SignedIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The broadcast API as a partner app uses it: an implicit broadcast reaches the manifest's
 * VtBroadcastReceiver, and the answer comes back on the action plus "_RESULT".
 */
@RunWith(RobolectricTestRunner.class)
public class VtBroadcastReceiverTest {
    private static final String PREFIX = "com.solnonia.intent.action.";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Sends the request and returns the answers received on its _RESULT action. */
    private List<Intent> send(Intent request) {
        List<Intent> answers = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter(request.getAction() + "_RESULT"));
        app.sendBroadcast(request.putExtra("REQUEST_CODE", 7));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    private static Intent request(String action) {
        return new Intent(PREFIX + action);
    }

    @Test
    public void withoutAUserTheAnswerIsCodeOne() {
        List<Intent> answers = send(request("HOS_ACCOUNT_SETTINGS"));

        assertEquals(1, answers.size());
        assertEquals(1, answers.get(0).getIntExtra("RESULT_CODE", 0));
        assertEquals(7, answers.get(0).getIntExtra("REQUEST_CODE", 0));
    }

    @Test
    public void accountSettingsAnswerWithTheAccountsJson() {
        SignedIn.driver("driver@example.com", 41L);

        List<Intent> answers = send(request("HOS_ACCOUNT_SETTINGS"));

        assertEquals(1, answers.size());
        String json = answers.get(0).getStringExtra("HOS_EXTRA_ACCOUNT_SETTINGS_JSON");
        assertTrue(json, json.contains("\"personalConveyanceAllowed\":false"));
    }

    @Test
    public void unknownVehicleNameIsCode62() {
        SignedIn.driver("driver@example.com", 41L);

        List<Intent> answers = send(request("HOS_VEHICLE_QUERY").putExtra("HOS_VQ_VEHICLE_NAME", "Truck 9"));

        assertEquals(62, answers.get(0).getIntExtra("RESULT_CODE", 0));
        assertEquals(7, answers.get(0).getIntExtra("REQUEST_CODE", 0));
    }

    @Test
    public void switchVehicleWithoutNameOrIdIsCode91() {
        SignedIn.driver("driver@example.com", 41L);

        List<Intent> answers = send(request("HOS_SWITCH_VEHICLE"));

        assertEquals(91, answers.get(0).getIntExtra("RESULT_CODE", 0));
    }
}
