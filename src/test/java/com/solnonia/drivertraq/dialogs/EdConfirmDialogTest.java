/*
 * Robolectric test of the exempt-driver prompt shown when the app starts. The fake backend gets
 * the driver permission and the show-driver-logs and exempt-driver preferences, then the app is
 * started. The test waits for the prompt tagged "ExemptDriverPrompt" and for today's daily to
 * reach the server. Answering Yes must add the ShortHaulNoLog exception to today's daily both in
 * the local HOS algorithm and in the server's copy. A second prompt, shown directly and answered
 * No, must remove it locally. The helpers read the shared driver field, so they only work after
 * startsTheApp has set it.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonObject;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.HostAccountManager;
import start.HostSyncManager;
import start.StartApp;

/** The exempt-driver prompt a USA driver gets when the app starts after the login: Yes keeps no log today. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = {HostAccountManager.class, HostSyncManager.class})
public class EdConfirmDialogTest {

    // Set inside the test rather than in a setup method, and read by every helper below.
    private LoggedInDriver driver;

    /** Today's daily as the server holds it, or null. */
    private JsonObject todayOnServer() {
        // Scans every object the fake backend holds under the driver-daily API resource and
        // compares its logDate string with today's LocalDate.toString(); when nothing matches, the
        // loop falls through to null.
        for (JsonObject daily : driver.backend.objects(RuntimeEnvironment.getApplication().getString(R.string.api_driver_daily))) {
            if (LocalDate.now().toString().equals(daily.get("logDate").getAsString())) return daily;
        }
        return null;
    }

    private boolean serverKeepsNoLog() {
        JsonObject daily = todayOnServer();
        // The server copy keeps its exceptions as one string, so a substring test on the enum name
        // is used; a missing daily or a missing exceptions field both count as keeping a log.
        return daily != null && daily.has("exceptions") && daily.get("exceptions").getAsString().contains(HosException.ShortHaulNoLog.name());
    }

    private boolean keepsNoLog() {
        // Checks the local side: the daily that the HOS algorithm holds for this moment, as
        // opposed to the server copy checked above.
        return driver.session.getHosAlgorithm().getDailyAt(DateTime.now()).getExceptions().contains(HosException.ShortHaulNoLog);
    }

    private DialogFragment prompt(String tag) {
        // Returns null until a fragment with this tag has been added to the driver's current
        // screen.
        return (DialogFragment) driver.screen.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void anExemptDriverAnsweringYesAtTheStartKeepsNoLogToday() throws Exception {
        driver = LoggedInDriver.startsTheApp(backend -> {
            backend.grantPermission(LoggedInDriver.NAME, "PERM_IS_DRIVER");
            StartApp.preference(backend, LoggedInDriver.NAME, R.string.preference_show_driverlogs_key, "true");
            StartApp.preference(backend, LoggedInDriver.NAME, R.string.key_prefs_exempt_driver, "true");
        });
        try {
            // The prompt comes up while the start's syncs send the driver's new dailies; the driver
            // answers as soon as today's has reached the server.
            for (long end = System.currentTimeMillis() + 20000; (prompt("ExemptDriverPrompt") == null || todayOnServer() == null)
                    && System.currentTimeMillis() < end; Thread.sleep(5)) {
                // Polls for up to 20 seconds of wall time, idling the main looper 5 ms and
                // sleeping 5 ms on each pass so background syncs can progress; a timeout is
                // reported by the assertNotNull after the loop.
                ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            }
            assertNotNull(prompt("ExemptDriverPrompt"));
            // Today's log must not be exempt before the answer, so the later checks show that the
            // Yes click made the change.
            assertFalse(keepsNoLog());
            ((AlertDialog) prompt("ExemptDriverPrompt").getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

            // Once the syncs have run, both today's log and the server's copy of it keep the answer.
            for (long end = System.currentTimeMillis() + 20000; !(serverKeepsNoLog() && keepsNoLog())
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                // The loop ends only when both the server copy and the local log carry the
                // exception, or when 20 seconds have passed, so it does not matter which side
                // changes first.
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
            assertTrue(serverKeepsNoLog());
            assertTrue(keepsNoLog());

            // Asked again, No takes it back.
            EdConfirmDialog.newInstance().show(driver.screen.getFragmentManager(), "ExemptDriverPrompt2");
            // Runs the pending transaction that adds the second prompt before its dialog is looked
            // up.
            ShadowLooper.idleMainLooper();
            ((AlertDialog) prompt("ExemptDriverPrompt2").getDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            // After No, only the local log is checked; there is no wait for the server copy.
            assertFalse(keepsNoLog());
        } finally {
            driver.stop();
        }
    }
}
