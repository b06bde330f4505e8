/*
 * Drives one mileage trip through the mileage screen under Robolectric. The recording service is
 * created by hand and registered with the shadow application, so a binding made by the screen
 * connects to this service's binder. The start button, the stop button and the confirmation
 * dialog's positive button are then pressed in turn. After each step the main looper is idled so
 * queued work runs. The trip is read back through MileageDao after start and again after
 * confirmation: it must be recording after start, and afterwards stopped with a stop time.
 */
package com.solnonia.hvat.mileage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.Mileage;
import com.solnonia.vtlib.provider.adapters.MileageDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A mileage trip: start and stop on the mileage screen, recorded through the app's provider, with
 * the recording service bound as Android binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class MileageTripTest {

    @Test
    public void aTripIsRecordedFromStartToStop() {
        SignedIn.driver("driver@example.com", 41L);
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, MileageRecordingService.class);
        MileageRecordingService service = Robolectric.buildService(MileageRecordingService.class, bind).create().get();
        // Registered before the screen is built, so that a binding the screen makes during setup
        // connects to this service's binder.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MileageRecordingService.class), service.onBind(bind));
        Activity screen = Robolectric.buildActivity(MileageActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        MileageDao trips = new MileageDao(app);

        screen.findViewById(R.id.mileageStartButton).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Read between start and stop, so it holds the state of the started trip; the same query
        // is repeated after the confirmation.
        Mileage started = trips.loadAuthority();
        screen.findViewById(R.id.mileageStopButton).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Stop only opens a confirmation, found by its fragment tag; the stopped record is read
        // only after its positive button is pressed.
        DialogFragment confirm = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ConfirmationCheckOutDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Mileage stopped = trips.loadAuthority();

        assertTrue(started.isRecording());
        assertFalse(stopped.isRecording());
        assertNotNull(stopped.getStopTime());
    }
}
