/*
 * Exercises switching the foreground session between two logged-in team members through the driver
 * options' switch-driver chooser and its password dialog. Both accounts are logged in first, and
 * the order decides which one is in the foreground. askPassword walks from the dashboard to the
 * options activity, opens the chooser and picks the account's row. Each test then submits a
 * password, and splashRestart scans the activities the application started for the splash screen.
 * The extras of that intent name the account and carry the launch type or the service restart
 * flag.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.hos_integration.dashboard.HosDriverOptionActivity;
import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Switching to the co-driver of a team from the driver options: the co-driver's password is asked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class ChooseDriverDialogTest {

    @Test
    public void theCoDriverTakesOverAfterHisPassword() {
        // The account logged in last becomes the foreground session, as the assertion below shows.
        LoggedInDriver.login("codriver@example.com", 6L);
        LoggedInDriver.login("driver@example.com", 5L);
        SessionManager sessions = VtApplication.Companion.getAppState(RuntimeEnvironment.getApplication());
        assertEquals("driver@example.com", sessions.getForegroundSession().getVtAccount().getName());

        AlertDialog ask = askPassword("codriver@example.com");
        EditText field = ask.findViewById(R.id.passwordField);
        // A refused password sets an error on the field and leaves the foreground session
        // unchanged.
        field.setText("wrong");
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(field.getError());
        assertEquals("driver@example.com", sessions.getForegroundSession().getVtAccount().getName());

        // The same dialog stays open after a refusal, so the second password is submitted from it.
        field.setText("secret");
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The app restarts from its splash screen as the co-driver.
        Intent restart = splashRestart();
        assertEquals("codriver@example.com", restart.getStringExtra("account_name"));
        // Launch type 1 is the splash's switch without Make driver, as the next test notes; -1 is
        // only the default for a missing extra.
        assertEquals(1, restart.getIntExtra("launch_type", -1));
        // the co-driver already drives: no Make driver
        assertEquals(View.GONE, ask.findViewById(R.id.makeDriver).getVisibility());
    }

    /** The driver, back on the screen, hands the driving to the co-driver: Make driver restarts the services for him. */
    @Test
    public void theDriverMakesTheCoDriverTheDriver() {
        LoggedInDriver.login("driver@example.com", 5L);
        LoggedInDriver.login("codriver@example.com", 6L);
        SessionManager sessions = VtApplication.Companion.getAppState(RuntimeEnvironment.getApplication());
        // the splash's switch back to the driver without Make driver (StartupPresenter, launch type 1)
        sessions.assignForegroundSession(sessions.findSession("driver@example.com"));

        AlertDialog ask = askPassword("codriver@example.com");
        CheckBox makeDriver = ask.findViewById(R.id.makeDriver);
        // Make driver is offered here because the co-driver is not in the foreground, unlike in
        // the first test.
        assertEquals(View.VISIBLE, makeDriver.getVisibility());
        makeDriver.setChecked(true);
        ((EditText) ask.findViewById(R.id.passwordField)).setText("secret");
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent restart = splashRestart();
        assertEquals("codriver@example.com", restart.getStringExtra("account_name"));
        // With Make driver checked, the restart carries restart_services; false is only the
        // default for a missing extra.
        assertTrue(restart.getBooleanExtra("restart_services", false));
    }

    /** From the dashboard's driver options, the chooser's row of the account opens its password dialog. */
    private static AlertDialog askPassword(String accountName) {
        Activity dashboard = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // A second of looper time passes so the dashboard tap is not treated as a rapid repeat.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        dashboard.findViewById(android.R.id.content).findViewWithTag(dashboard.getString(R.string.main_dashboard_btn2_tag)).performClick();
        // The dashboard button only starts the options activity; that intent is taken from the
        // shadow and used to build it.
        Intent started = Shadows.shadowOf(dashboard).getNextStartedActivity();
        Activity options = Robolectric.buildActivity(HosDriverOptionActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        options.findViewById(android.R.id.content).findViewWithTag(options.getString(R.string.driver_options_btn7_tag)).performClick();
        ShadowLooper.idleMainLooper();

        DialogFragment chooser = (DialogFragment) options.getFragmentManager().findFragmentByTag("SwitchDriver");
        assertNotNull(chooser);
        ListView drivers = ((AlertDialog) chooser.getDialog()).getListView();
        // Two accounts are logged in, so the chooser must list two rows.
        assertEquals(2, drivers.getCount());
        // If row 0 holds the wanted account, the click goes to row 0; otherwise it goes to row 1.
        int row = accountName.equals(drivers.getItemAtPosition(0)) ? 0 : 1;
        drivers.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();

        DialogFragment password = (DialogFragment) options.getFragmentManager().findFragmentByTag("SwitchDriverAuthenticationDialog");
        assertNotNull(password);
        return (AlertDialog) password.getDialog();
    }

    private static Intent splashRestart() {
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other activities may have been started first, and each is skipped until the splash
        // intent. Running out of intents leaves null and fails the check below.
        while (restart != null && !SplashActivity.class.getName().equals(restart.getComponent().getClassName())) {
            restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(restart);
        return restart;
    }
}
