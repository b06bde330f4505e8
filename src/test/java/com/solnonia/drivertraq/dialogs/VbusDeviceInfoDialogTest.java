/*
 * Checks the details dialog for a connected vehicle-bus adapter, end to end inside one Robolectric
 * activity. An account property and the chosen truck give the adapter its identity, sticky
 * event-bus posts make it look connected with a reported firmware, and a click on the menu
 * indicator opens the dialog whose fields are read back. The main looper is idled after each click
 * so posted UI work and fragment transactions finish before fragments are looked up by tag. The
 * test then walks the two-step disconnect and expects the details fragment to be gone.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.sync2.SyncObjectType;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.StartApp;

/** The connected ELD device's details, opened from the action bar's vehicle-bus indicator. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class VbusDeviceInfoDialogTest {

    @Test
    public void theConnectedDeviceIsDescribedAndCanBeDisconnected() throws Exception {
        // The driver's truck with its Xirgo adapter, and the account's registration id for Xirgo
        // devices, as the office keeps them on the server.
        LoggedInDriver driver = LoggedInDriver.login("driver@example.com", 5L);
        // The registration id stored here is the value the dialog must show as the device
        // identifier; the sync on the next line brings it to the device, so it has to run before
        // the activity is built.
        StartApp.property(driver.backend, "hos.eld.registration.id.xirgo", "XG42");
        driver.sync(SyncObjectType.ACCOUNT_PROPERTY);
        // The device type chosen with the truck is what the dialog's type field is expected to
        // describe.
        DriverVehicle.chooseTruck(driver, "Truck 7", "", EldDeviceType2.Xirgo, null, false);
        // The adapter is connected and has reported its firmware.
        VbusData bus = new VbusData();
        bus.setFirmwareVersion("3.1.7");
        // Sticky posts are kept by the bus and handed to subscribers that register later, so the
        // activity and dialog created below still receive them; a plain post would be gone before
        // they subscribe.
        EventBus.getDefault().postSticky(new VbusDataEvent(bus));
        EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.CONNECTED));

        // setup() takes the activity through create, start and resume, so its options menu exists
        // before the indicator is clicked.
        Activity screen = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Clicking the menu item by id runs the same handler as a tap on the action bar's
        // indicator.
        Shadows.shadowOf(screen).clickMenuItem(R.id.vbus_connection_indicator);
        ShadowLooper.idleMainLooper();

        // findFragmentByTag returns null when no such dialog was shown, which the next assertion
        // reports.
        DialogFragment info = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ConnectedVbusDeviceInfoDialog");
        assertNotNull(info);
        Dialog dialog = info.getDialog();
        assertEquals("Xirgo XT6360", ((TextView) dialog.findViewById(R.id.vbusTypeConnected)).getText().toString());
        assertEquals("XG42", ((TextView) dialog.findViewById(R.id.vbusDeviceConnected)).getText().toString());
        assertEquals("3.1.7", ((TextView) dialog.findViewById(R.id.vbusFirmwareVersionTv)).getText().toString());
        // The firmware row is expected to be visible because a firmware version was reported on
        // the bus.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.vbusFirmwareVersionLL).getVisibility());

        // Disconnect asks first, then stops the vehicle-bus service and closes the details.
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // Lets the confirmation fragment be added before it is looked up by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) screen.getFragmentManager().findFragmentByTag("DisconnectConfirmationDialog");
        ((AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the queued work from the confirmation's Yes so that the details fragment is removed
        // before the final check.
        ShadowLooper.idleMainLooper();
        // A null result means the details fragment was removed from the manager, not only hidden.
        assertEquals(null, screen.getFragmentManager().findFragmentByTag("ConnectedVbusDeviceInfoDialog"));
    }
}
