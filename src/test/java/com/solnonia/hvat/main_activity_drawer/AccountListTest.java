/*
 * A Robolectric test that walks a driver and a co-driver through the drawer's account list. The
 * app is started with both users in the fleet. The helpers open the list from the header and
 * follow restarted screens back to the drawer as a given user. They find a row by a label's text
 * and join the names of the account rows. The one test adds the co-driver, switches back to the
 * driver after a wrong and then a right password, and logs the co-driver out twice. The first
 * logout is cancelled while he is off duty, and the second is confirmed while he is on duty. The
 * test then checks the sessions left and that the server shows him off duty.
 */
package com.solnonia.hvat.main_activity_drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.event.auto.AutoOnDutyEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import start.HostAccountManager;
import start.HostSyncManager;
import start.StartApp;

/**
 * The drawer's account list, after the start: a co-driver is added through the login, the driver
 * takes the screen back with the password, and the co-driver is logged out from the row's icon.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAccountManager.class, HostSyncManager.class})
public class AccountListTest {
    // Each pair is a user name and its password.
    private static final String[] DRIVER = {LoggedInDriver.NAME, "secret"};
    private static final String[] CO_DRIVER = {"codriver@example.com", "secret2"};

    /** Follows the screens the app starts, acting as the user on the EULA and login, to the drawer. */
    private static Activity toTheDrawer(Intent start, String[] user) throws Exception {
        // The screen class is read from the intent's component, so any screen the app restarts
        // into can be followed.
        return StartApp.follow(StartApp.open(Class.forName(start.getComponent().getClassName()), start), user, MainActivityDrawer.class);
    }

    /** Opens the account list from the drawer's header; its rows by name (the footers by title). */
    private static ListView accounts(Activity drawer) {
        // A click on the header shows the account list, and idling the main looper lets the change
        // run.
        drawer.findViewById(R.id.account_container).performClick();
        ShadowLooper.idleMainLooper();
        ListView accounts = drawer.findViewById(R.id.account_items);
        assertEquals(View.VISIBLE, accounts.getVisibility());
        // measure(0, 0) is unspecified on both axes; the layout at 480 × 800 creates the child
        // rows that row() searches.
        accounts.measure(0, 0);
        accounts.layout(0, 0, 480, 800);
        return accounts;
    }

    // Only laid-out children are searched, so a row scrolled out of the layout raises an
    // AssertionError just like a missing one.
    private static View row(ListView accounts, int textId, String text) {
        for (int i = 0; i < accounts.getChildCount(); i++) {
            TextView label = accounts.getChildAt(i).findViewById(textId);
            if (label != null && text.equals(label.getText().toString())) return accounts.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    // Rows are built from the adapter, so off-screen rows count too; footers have no account name
    // and are skipped. Two accounts give "first,second" in adapter order.
    private static String names(ListView accounts) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            View row = accounts.getAdapter().getView(i, null, accounts);
            TextView name = row.findViewById(R.id.account_name);
            if (name != null) names.append(names.length() > 0 ? "," : "").append(name.getText());
        }
        return names.toString();
    }

    // Reads the activity started through the application after idling; the result is null if
    // nothing was started.
    private static Intent restarted() {
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aCoDriverIsAddedSwitchedFromAndLoggedOutFromTheAccountList() throws Exception {
        LoggedInDriver driver = LoggedInDriver.startsTheApp(office -> {
            // The co-driver is added at the office, and both users are made drivers of the fleet,
            // before the app starts.
            office.addUser(CO_DRIVER[0], CO_DRIVER[1]);
            StartApp.driverOfFleet(office, DRIVER[0]);
            StartApp.driverOfFleet(office, CO_DRIVER[0]);
        });
        SessionManager sessions = VtApplication.Companion.getSessionManager(RuntimeEnvironment.getApplication());
        try {
            Activity drawer = driver.screen;
            ListView accounts = accounts(drawer);
            assertEquals(DRIVER[0], names(accounts));

            // Add driver: the login for the co-driver, who takes the screen; the driver drives on.
            row(accounts, R.id.drawer_title, drawer.getString(R.string.add_driver)).performClick();
            // The Add driver row starts the login, which is followed as the co-driver until the
            // drawer returns.
            drawer = toTheDrawer(Shadows.shadowOf(drawer).getNextStartedActivity(), CO_DRIVER);
            assertEquals(CO_DRIVER[0], sessions.getForegroundSession().getSessionId());
            assertEquals(DRIVER[0], sessions.getBackgroundSession().getSessionId());
            assertEquals(CO_DRIVER[0], ((TextView) drawer.findViewById(R.id.primary_account_name)).getText().toString());
            accounts = accounts(drawer);
            assertEquals(CO_DRIVER[0] + "," + DRIVER[0], names(accounts));

            // The driver's row asks for the driver's password, then the start screen switches.
            View driverRow = row(accounts, R.id.account_name, DRIVER[0]);
            int position = accounts.getPositionForView(driverRow);
            accounts.performItemClick(driverRow, position, position);
            ShadowLooper.idleMainLooper();
            // The password dialog is looked up by its fragment tag.
            Dialog password = ((DialogFragment) drawer.getFragmentManager().findFragmentByTag("SwitchDriverAuthenticationDialog")).getDialog();
            ((EditText) password.findViewById(R.id.passwordField)).setText("wrong");
            ((AlertDialog) password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A wrong password starts nothing and leaves the dialog open, so the same dialog takes
            // the right password next.
            assertEquals(null, restarted());
            ((EditText) password.findViewById(R.id.passwordField)).setText(DRIVER[1]);
            ((AlertDialog) password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            drawer = toTheDrawer(restarted(), DRIVER);
            assertEquals(DRIVER[0], sessions.getForegroundSession().getSessionId());

            // The co-driver's logout icon. Signed in with no status of his own, he is off duty: none offered.
            IUserSession coDriver = sessions.findSession(CO_DRIVER[0]);
            // The server id is read while the co-driver's session still exists, because only the
            // driver's session remains after the logout.
            long coDriverId = coDriver.getPreferenceUtil().getUserServerId();
            accounts = accounts(drawer);
            row(accounts, R.id.account_name, CO_DRIVER[0]).findViewById(R.id.logout_ic).performClick();
            ShadowLooper.idleMainLooper();
            // The negative button dismisses this first logout, so the co-driver stays signed in
            // for the second attempt.
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.cb_logout_go_off_duty).getVisibility());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // On duty, he is offered it: ticked and confirmed, synced, and the start screen logs him out.
            new AutoOnDutyEvent(coDriver, new VbusData(), DateTime.now().minusMinutes(5)).record();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a driver's tap, not a rapid repeat
            row(accounts, R.id.account_name, CO_DRIVER[0]).findViewById(R.id.logout_ic).performClick();
            ShadowLooper.idleMainLooper();
            CheckBox offDuty = ShadowDialog.getLatestDialog().findViewById(R.id.cb_logout_go_off_duty);
            assertEquals(View.VISIBLE, offDuty.getVisibility());
            offDuty.setChecked(true);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Polls for up to 800 × 25 ms = 20 s, advancing the looper each pass, until the logout
            // finishes the drawer.
            for (int i = 0; i < 800 && !drawer.isFinishing(); i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            }
            Intent splash = restarted();
            assertEquals(2, splash.getIntExtra("launch_type", -1));
            drawer = toTheDrawer(splash, DRIVER);
            // Only the driver's session is left after the co-driver's logout.
            assertEquals(1, sessions.getLoggedInSessions().size());
            assertEquals(DRIVER[0], names(accounts(drawer)));
            assertTrue(drawer instanceof MainActivityDrawer);
            // Polls for up to 20 s, since the synced off-duty status reaches the backend
            // asynchronously.
            for (int i = 0; i < 800 && !driver.offDutyOnServer(coDriverId); i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            }
            assertTrue(driver.offDutyOnServer(coDriverId));
        } finally {
            driver.stop();
        }
    }
}
