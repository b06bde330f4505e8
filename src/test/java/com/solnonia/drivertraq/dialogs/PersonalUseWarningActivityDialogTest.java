/*
 * Checks the personal conveyance warning around a vehicle power-on. A driver is signed in as user
 * 5 with personal conveyance on, then a power-on event is recorded, which must start
 * PersonalUseWarningActivityDialog. The activity is built from that captured intent, and its
 * dialog must clear the pending warning flag once shown. Answering No then finishes the activity
 * and leaves a ClearPU row among the user's trip records.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.event.auto.PowerOnEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The warning a vehicle's power-on raises while the driver is in personal conveyance. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class PersonalUseWarningActivityDialogTest {

    @Test
    public void answeringNoAtPowerOnEndsPersonalConveyance() {
        // User id 5 is also the id whose trip rows are searched at the end.
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        session.getPreferenceUtil().setPersonalConveyance(true);

        new PowerOnEvent(session, new VbusData(), VtApplication.Companion.getAppComponent().getAssetProvider(), DateTime.now()).record();
        // Pops the next intent the application started; it is null when the event started nothing.
        Intent warning = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(warning);
        assertEquals(PersonalUseWarningActivityDialog.class.getName(), warning.getComponent().getClassName());

        ActivityController<PersonalUseWarningActivityDialog> controller =
                Robolectric.buildActivity(PersonalUseWarningActivityDialog.class, warning).setup();
        // The most recent dialog shown, which is the one the activity opened during setup.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Shown once: the pending warning is cleared.
        assertFalse(VtApplication.Companion.getAppComponent().getPreferencesStore().shouldShowPersonalUseWarning(session));

        // The negative button is the No answer.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        // The rows are OR-ed together, so a ClearPU row anywhere in the history passes, whatever
        // its position.
        boolean cleared = false;
        for (IDriverHistory row : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(5L)) {
            cleared |= row.getEventType() == EventType.ClearPU;
        }
        assertTrue(cleared);
    }
}
