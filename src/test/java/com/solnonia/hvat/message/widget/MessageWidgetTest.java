package com.solnonia.hvat.message.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;

import com.solnonia.hvat.dao.HvatDatabase;
import com.solnonia.hvat.message.Message2;
import com.solnonia.hvat.message.main.MessageHelper;
import com.solnonia.vtlib.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import start.HostPhone;

/**
 * The panic button on the home screen: a widget placed by the launcher gets its button; a press
 * reaches the widget's receiver, which sends the configured message to the stored contacts as SMS
 * from the phone (the host's), or asks for the configuration first.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageWidgetTest {

    @Before
    @After
    public void freshProcess() throws Exception {
        // The message database is a process-wide singleton: each test runs as a new app
        // process, which starts without it.
        Field instance = HvatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void pressButtonOfNewWidget() {
        Application app = RuntimeEnvironment.getApplication();
        int id = Shadows.shadowOf(AppWidgetManager.getInstance(app)).createWidget(MessageWidget.class, R.layout.message_widget);
        View widget = Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        widget.findViewById(R.id.btnMessage).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPressBeforeTheConfigurationAsksForIt() {
        pressButtonOfNewWidget();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_configure_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPressSendsTheConfiguredMessageToTheContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostPhone.play();
        MessageHelper.setName(app, "Dana");
        MessageHelper.setMessage(app, "Truck broke down");
        Message2 contact = new Message2();
        contact.setPhoneNumber("5550100");
        HvatDatabase.getInstance(app).messageDao.insert(contact);

        pressButtonOfNewWidget();

        // announced, then sent as SMS through the phone's SMS manager
        String sending = ShadowToast.getTextOfLatestToast();
        assertTrue(sending, sending.startsWith(String.format(app.getString(R.string.sending_sms_format), "Dana")));
        ShadowSmsManager.TextMultipartParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550100", sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        assertTrue(text, text.startsWith("Dana") && text.contains("Truck broke down"));
        assertTrue(text, text.contains(app.getString(R.string.map_location_not_available)));
    }
}
