package com.solnonia.hvat.message.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hvat.message.configure.ConfigureActivity;
import com.solnonia.vtlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import start.HostPhone;
import start.HostUpNavigation;

/**
 * The panic message screen on the host's phone: until a name, a message and a contact are
 * configured it hands over to the configuration, and Back leaves the configuration once it is
 * complete (up to its parent); then its button sends the message to the contact as SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostUpNavigation.class)
public class PanicMessageTest {

    @Test
    public void beforeItIsConfiguredTheConfigurationOpensAndOnceCompleteTheMessageGoesToTheContact() {
        HostPhone.play();
        SignedIn.driver("driver@example.com", 41L);

        Activity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();

        assertTrue(screen.isFinishing());
        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ConfigureActivity.class.getName(), opened.getComponent().getClassName());

        Activity setUp = Robolectric.buildActivity(ConfigureActivity.class, opened).setup().get();
        ((EditText) setUp.findViewById(R.id.enter_name_et)).setText("Dana");
        ((EditText) setUp.findViewById(R.id.enter_message_et)).setText("Truck broke down");
        setUp.findViewById(R.id.add_new_button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog contact = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(contact.findViewById(R.id.error_message).isShown()); // until a contact is refused
        ((EditText) contact.findViewById(R.id.enter_sms_number)).setText("5550100");
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        setUp.onBackPressed();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(setUp.isFinishing());

        screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        screen.findViewById(R.id.message_messageButton).performClick();

        ShadowSmsManager.TextMultipartParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550100", sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        // the name, then when it was sent: "Dana sent at: ..."
        assertTrue(text, text.startsWith("Dana sent at: ") && text.contains("Truck broke down"));
    }
}
