package com.solnonia.hvat.message.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hvat.message.configure.ConfigureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The panic message screen: until a name, a message and a contact are configured it hands over to
 * the configuration. (Sending itself goes through SmsManager.divideMessage, which needs the
 * platform's SMS service that Robolectric does not provide.)
 */
@RunWith(RobolectricTestRunner.class)
public class PanicMessageTest {

    @Test
    public void beforeItIsConfiguredTheConfigurationOpens() {
        SignedIn.driver("driver@example.com", 41L);

        Activity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();

        assertTrue(screen.isFinishing());
        assertEquals(ConfigureActivity.class.getName(),
                Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
