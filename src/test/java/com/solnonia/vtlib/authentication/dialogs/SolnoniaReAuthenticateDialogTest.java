/*
 * A Robolectric test that the forced re-login screen ignores Back. On its button the screen
 * removes the app's accounts, clears the password-changed flag for user 5 and starts
 * StartMainActivity with CLEAR_TOP before it finishes. It runs under VtApplication so that the app
 * component and the preference store exist.
 */
package com.solnonia.vtlib.authentication.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.model.IUserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The forced re-login screen of a driver whose server password changed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class SolnoniaReAuthenticateDialogTest {

    @Test
    public void theDriverCanOnlyLeaveByLoggingInAgain() {
        Context app = RuntimeEnvironment.getApplication();
        // The session is for user server id 5; the flag is read back later under that id.
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        // Sets the flag that the screen is expected to clear.
        session.getPreferenceUtil().setServerPasswordChanged(true);
        Activity screen = Robolectric.buildActivity(SolnoniaReAuthenticateDialog.class).setup().get();

        // Back leaves the screen open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.reauthenticate_btn).performClick();
        // Runs the work the button posted before the results are checked.
        ShadowLooper.idleMainLooper();
        // No account of the app's type is left on the device.
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).length);
        // The password-changed preference for user 5 is false again.
        assertFalse(VtApplication.Companion.getAppComponent().getPreferenceStore()
                .findByKey(5L, app.getString(R.string.preference_server_password_changed_key)).getBooleanValue());
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(StartMainActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP makes the start screen clear the activities above it in the task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
