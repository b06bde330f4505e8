/*
 * Opens the vehicle-bus connection-failed alert with a device id in the ERROR_MESSAGE extra and
 * checks three things. The message must show that id, the activity must react to connection-status
 * events posted on the default EventBus, and the "don't show again" choice must persist. The
 * second test starts the activity twice and uses Robolectric's record of shown dialogs to prove
 * the second start never showed one.
 */
package com.solnonia.vtlib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.model.impl.ConnectionStatus;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The vehicle-bus connection-failed alert: names the device, closes on reconnection, and stays
 * away once the driver ticks "don't show again".
 */
@RunWith(RobolectricTestRunner.class)
public class VbusConnectionFailedActivityDialogTest {

    private static VbusConnectionFailedActivityDialog start(String deviceId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VbusConnectionFailedActivityDialog.class)
                .putExtra("ERROR_MESSAGE", deviceId);
        // setup() takes the activity through create, start and resume, so the dialog is already up
        // when this returns.
        return Robolectric.buildActivity(VbusConnectionFailedActivityDialog.class, intent).setup().get();
    }

    @Test
    public void namesTheDeviceAndClosesWhenConnected() {
        VbusConnectionFailedActivityDialog activity = start("ELD-42");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        TextView message = dialog.findViewById(R.id.hosWarningMessageTv);
        assertTrue(message.getText().toString().contains("ELD-42"));

        // A DISCONNECTED status leaves the alert open. Only CONNECTED finishes the activity, and
        // this is checked right after posting, with no looper idle.
        EventBus.getDefault().post(new ConnectionStatusEvent(ConnectionStatus.DISCONNECTED));
        assertFalse(activity.isFinishing());
        EventBus.getDefault().post(new ConnectionStatusEvent(ConnectionStatus.CONNECTED));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dontShowAgainKeepsItClosed() {
        start("ELD-42");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.dontShowAgainCb)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handling run, so the ticked box is in effect before
        // the next start.
        shadowOf(Looper.getMainLooper()).idle();

        VbusConnectionFailedActivityDialog again = start("ELD-42");
        // The second start finishes at once, and the shown-dialog count stays at 1, the first
        // alert's dialog only.
        assertTrue(again.isFinishing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
