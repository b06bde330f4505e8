/*
 * Starts the two alert activities under Robolectric and drives their dialogs through the buttons.
 * The helpers fetch the latest dialog, requiring that it be showing, and click a button, then idle
 * the main looper so posted work has run before the assertions. On the Bluetooth dialog both
 * buttons close the activity, and only the positive one also starts the enable request. The
 * location dialog ignores Back and closes only on its positive button.
 */
package com.solnonia.vtlib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The alert activities: Bluetooth off asks to turn it on, a lost location permission must be
 * acknowledged.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertActivityDialogsTest {

    private static AlertDialog shownDialog() {
        // The cast fails if the latest dialog is not an AlertDialog, and the helper asserts that
        // the dialog is still on screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs whatever the click posted to the main looper before the caller checks isFinishing
        // or started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothYesAsksToTurnBluetoothOnAndCloses() {
        BluetoothNotEnabledActivityDialog activity =
                Robolectric.buildActivity(BluetoothNotEnabledActivityDialog.class).setup().get();

        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);

        // getNextStartedActivity consumes the recorded intent and returns null when nothing was
        // started, which the negative-button test asserts.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothNoClosesWithoutAsking() {
        BluetoothNotEnabledActivityDialog activity =
                Robolectric.buildActivity(BluetoothNotEnabledActivityDialog.class).setup().get();

        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationPermissionWarningStaysUntilAcknowledged() {
        NoLocationPermissionActivityDialog activity =
                Robolectric.buildActivity(NoLocationPermissionActivityDialog.class).setup().get();
        AlertDialog dialog = shownDialog();

        // Back is pressed on the dialog itself, not on the activity, and must leave both the
        // dialog and the activity open.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
