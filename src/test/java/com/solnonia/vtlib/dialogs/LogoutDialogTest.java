/*
 * Drives the main screen's logout menu under Robolectric for a driver who is signed in and then
 * put on duty, with the fleet's off-duty-on-logout preference chosen per test. logoutOnDuty seeds
 * the backend, starts the app, records an automatic on-duty event, taps the logout item and
 * returns the dialog found among the screen's fragments. One test ticks the off-duty box and
 * confirms. It then polls until the splash activity is started, opens it, and polls until the
 * server reports the driver off duty. The other test checks that the box is hidden when the
 * preference is false.
 */
package com.solnonia.vtlib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.event.auto.AutoOnDutyEvent;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.HostAccountManager;
import start.HostSyncManager;
import start.StartApp;

/** Logging out from the main screen's menu: a driver on duty may go off duty as he logs out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = {HostAccountManager.class, HostSyncManager.class})
public class LogoutDialogTest {

    // Set only by logoutOnDuty, so each test must call it before the teardown's stop() reads this
    // field.
    private LoggedInDriver driver;

    @After
    public void stop() throws Exception {
        driver.stop();
    }

    /** The README's start user, signed in and on duty, opens the logout dialog from the menu. */
    private AlertDialog logoutOnDuty(boolean fleetOffersOffDuty) throws Exception {
        // The lambda seeds the backend before the app starts: the start user as a fleet driver,
        // and the off-duty-on-logout preference stored as the string "true" or "false".
        driver = LoggedInDriver.startsTheApp(backend -> {
            StartApp.driverOfFleet(backend, LoggedInDriver.NAME);
            StartApp.preference(backend, LoggedInDriver.NAME, R.string.preference_off_duty_on_logout_key, String.valueOf(fleetOffersOffDuty));
        });
        // The start's syncs must finish so the fleet preference is in the app before the dialog
        // reads it.
        driver.awaitSyncsDone();
        // An automatic on-duty event five minutes back puts the driver on duty, the state in which
        // the dialog's off-duty choice applies.
        new AutoOnDutyEvent(driver.session, new VbusData(), DateTime.now().minusMinutes(5)).record();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a driver's tap, not a rapid repeat
        // The click posts the dialog's fragment transaction, and the idle that follows runs it so
        // the fragment can be found below.
        Shadows.shadowOf(driver.screen).clickMenuItem(R.id.menu_logout);
        ShadowLooper.idleMainLooper();
        // Returns the AlertDialog of the first LogoutDialog among the screen's fragments, so no
        // tag is needed.
        for (Fragment f : driver.screen.getFragmentManager().getFragments()) {
            if (f instanceof LogoutDialog) return (AlertDialog) ((LogoutDialog) f).getDialog();
        }
        throw new AssertionError("no logout dialog");
    }

    @Test
    public void theDriverGoesOffDutyAsHeLogsOut() throws Exception {
        // true: the fleet offers going off duty, so the checkbox must be visible.
        AlertDialog dialog = logoutOnDuty(true);
        CheckBox offDuty = dialog.findViewById(R.id.cb_logout_go_off_duty);
        assertEquals(View.VISIBLE, offDuty.getVisibility());
        offDuty.setChecked(true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();

        // The logout's sync runs, then the start screen logs the driver out.
        Intent splash = null;
        // Waits at most 30 s of real time. Each turn idles 25 ms of looper time and sleeps 25 ms,
        // because the logout's sync finishes off the main thread.
        for (long end = System.currentTimeMillis() + 30000; splash == null && System.currentTimeMillis() < end; Thread.sleep(25)) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            splash = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Any started activity other than the splash is dropped, so the loop keeps waiting for
            // the splash.
            if (splash != null && !SplashActivity.class.getName().equals(splash.getComponent().getClassName())) splash = null;
        }
        assertNotNull(splash);
        // Opening the splash with the intent it was started with lets it carry out the logout.
        StartApp.open(SplashActivity.class, splash);
        // Same 30 s bound, now waiting until the server shows the driver off duty.
        for (long end = System.currentTimeMillis() + 30000; !driver.offDutyOnServer(driver.userId) && System.currentTimeMillis() < end; Thread.sleep(25)) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue(driver.offDutyOnServer(driver.userId));
    }

    @Test
    public void noOffDutyIsOfferedWhereTheFleetTurnedItOff() throws Exception {
        // false: the fleet turned the choice off, so the checkbox is GONE rather than merely
        // unchecked.
        AlertDialog dialog = logoutOnDuty(false);
        assertEquals(View.GONE, dialog.findViewById(R.id.cb_logout_go_off_duty).getVisibility());
    }
}
