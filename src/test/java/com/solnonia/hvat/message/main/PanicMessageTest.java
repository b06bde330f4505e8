package com.solnonia.hvat.message.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import start.HostPhone;

/**
 * The panic message screen on the host's phone: until a name, a message and a contact are
 * configured it hands over to the configuration; once they are, its button sends the message to
 * the contact as SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class PanicMessageTest {

    @Test
    public void theConfiguredMessageGoesToTheContactOnceConfigured() {
        HostPhone.play();
        SignedIn.driver("driver@example.com", 41L);

        Activity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();

        assertTrue(screen.isFinishing());
        Intent configure = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ConfigureActivity.class.getName(), configure.getComponent().getClassName());

        // the driver fills in the configuration screen and adds a contact
        Activity settings = Robolectric.buildActivity(ConfigureActivity.class, configure).setup().get();
        ((EditText) settings.findViewById(R.id.enter_name_et)).setText("Dana");
        ((EditText) settings.findViewById(R.id.enter_message_et)).setText("Truck broke down");
        settings.findViewById(R.id.add_new_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog contact = null;
        for (android.app.Fragment f : settings.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) contact = ((DialogFragment) f).getDialog();
        }
        ((EditText) contact.findViewById(R.id.enter_sms_number)).setText("5550100");
        ((AlertDialog) contact).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        screen.findViewById(R.id.message_messageButton).performClick();

        ShadowSmsManager.TextMultipartParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550100", sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        assertTrue(text, text.startsWith("Dana") && text.contains("Truck broke down"));
    }
}
