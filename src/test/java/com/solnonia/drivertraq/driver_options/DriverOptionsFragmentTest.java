/*
 * Covers the driver options screen as the integration dashboard's Options button opens it, and the
 * dialogs behind its buttons: shipping docs, remarks, HOS exceptions and gain time. Setup stores
 * an exception account property on the backend, turns the driver's logs on, runs the start syncs
 * and sets the driver's exceptions before the dashboard is built. The options activity is then
 * built from the intent the dashboard requests. Each button is found by its string tag and each
 * dialog by its fragment tag through open. Results are read from today's daily record, the user's
 * trip history rows, preferences and the HOS algorithm, polling where the algorithm works on its
 * own thread.
 */
package com.solnonia.drivertraq.driver_options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnonia.drivertraq.dialogs.TimeRemainingClocksDialog;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.hos_integration.dashboard.HosDriverOptionActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.circularprogressbar.ArcProgress;
import com.solnonia.vtlib.event.auto.DrivingEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.HostSyncManager;
import start.StartApp;

/**
 * The driver options screen as the dashboard's Options button opens it, and the dialogs of its
 * default buttons: shipping docs, remark, HOS exceptions and gain time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = HostSyncManager.class)
public class DriverOptionsFragmentTest {

    /**
     * Fresh for each test; its backend and session are stopped in stopBackend.
     */
    private LoggedInDriver driver;
    /**
     * The driver's session, shared by the helpers that read the HOS algorithm and preferences.
     */
    private IUserSession session;
    /**
     * The options activity built in setup; every dialog in the tests is opened from it.
     */
    private Activity options;

    @Before
    public void openOptionsFromTheDashboard() throws Exception {
        driver = new LoggedInDriver("PERM_IS_DRIVER");
        session = driver.session;
        // The account's setting on the server and the driver's own: one exception offered.
        JsonObject offered = new JsonObject();
        offered.addProperty("name", RuntimeEnvironment.getApplication().getString(R.string.account_prop_hos_ui_driver_hidden_exceptions));
        offered.addProperty("value", HosException.AdverseDrivingConditions.name());
        // Stored on the backend before the start syncs below so that they bring the property to
        // the device.
        driver.backend.store(RuntimeEnvironment.getApplication().getString(R.string.api_account_properties), offered);
        // The driver's logs on, as the office sets them; no vehicle picked yet, as after the start.
        driver.office(R.string.preference_show_driverlogs_key, "true");
        driver.syncAsAtStart();
        // Sets the driver's own exceptions to the one exception stored on the server.
        session.getPreferenceUtil().setHosExceptions(EnumSet.of(HosException.AdverseDrivingConditions));
        Activity dashboard = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The Options button is found by its tag, like the options screen's own buttons.
        tap(dashboard, R.string.main_dashboard_btn2_tag);
        // The integration dashboard opens its own options activity, which hosts this fragment too.
        Intent started = Shadows.shadowOf(dashboard).getNextStartedActivity();
        assertEquals(HosDriverOptionActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the intent, so the options activity is built from it here.
        options = Robolectric.buildActivity(HosDriverOptionActivity.class, started).setup().get();
        // The options fragment must be the activity's content fragment, the same fragment other
        // hosts use.
        assertTrue(options.getFragmentManager().findFragmentById(android.R.id.content) instanceof DriverOptionsFragment);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopBackend() throws Exception {
        driver.stop();
    }

    private static void tap(Activity activity, int tagRes) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a driver's tap, not a rapid repeat
        // Buttons are found by a tag string taken from resources rather than by id.
        activity.findViewById(android.R.id.content).findViewWithTag(activity.getString(tagRes)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the button with the given tag and returns the dialog of the fragment shown under
     * fragmentTag; the fragment tag doubles as the failure message when it is missing.
     */
    private AlertDialog open(int tagRes, String fragmentTag) {
        tap(options, tagRes);
        DialogFragment fragment = (DialogFragment) options.getFragmentManager().findFragmentByTag(fragmentTag);
        assertNotNull(fragmentTag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Presses the dialog's positive button and runs the resulting main-looper work, so the results
     * can be checked right after.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private IDriverDaily today() {
        // The daily record that holds the current moment, where shipping docs and exceptions are
        // kept.
        return session.getHosAlgorithm().getDailyAt(DateTime.now());
    }

    private boolean hasNote(String note) {
        // Every trip history row for this driver, searched for an exactly equal note.
        List<IDriverHistory> rows = VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(driver.userId);
        for (IDriverHistory row : rows) {
            if (note.equals(row.getNote())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shippingDocsAreKeptOnTodaysLogAndShownAgain() {
        AlertDialog dialog = open(R.string.driver_options_btn1_tag, "EnterShipmentID");
        ((EditText) dialog.findViewById(R.id.manifestNumberET)).setText("M-17");
        ((EditText) dialog.findViewById(R.id.shipperCommodityET)).setText("Acme / gravel");
        ok(dialog);

        // The daily record keeps both fields as typed.
        assertEquals("M-17", today().getShippingDocsManifest());
        assertEquals("Acme / gravel", today().getShippingDocsShipperCommodity());
        // The manifest is also kept in preferences.
        assertEquals("M-17", session.getPreferenceUtil().getShipmentDocsManifest());

        AlertDialog again = open(R.string.driver_options_btn1_tag, "EnterShipmentID");
        // Reopening the dialog fills both fields with the saved values.
        assertEquals("M-17", ((TextView) again.findViewById(R.id.manifestNumberET)).getText().toString());
        assertEquals("Acme / gravel", ((TextView) again.findViewById(R.id.shipperCommodityET)).getText().toString());
    }

    @Test
    public void aRemarkIsRecordedOnlyWithText() {
        AlertDialog dialog = open(R.string.driver_options_btn2_tag, "AddRemarks");
        ((EditText) dialog.findViewById(R.id.driverOptionRemarkTextEt)).setText("   ");
        // A remark of only spaces must record no note; the check below looks for an empty note,
        // which is what the spaces would leave once trimmed.
        ok(dialog);
        assertFalse(hasNote(""));

        dialog = open(R.string.driver_options_btn2_tag, "AddRemarks");
        ((EditText) dialog.findViewById(R.id.driverOptionRemarkTextEt)).setText(" Scale house ");
        ok(dialog);
        // The surrounding spaces are trimmed from the note that is recorded.
        assertTrue(hasNote("Scale house"));
    }

    @Test
    public void offRoadNotedWithARemarkIsWhatTheLockedClocksShow() throws InterruptedException {
        // Driving after his rest, the driver notes a remark: the status in force stays Driving.
        new DrivingEvent(session, new VbusData(), DateTime.now()).record();
        AlertDialog dialog = open(R.string.driver_options_btn2_tag, "AddRemarks");
        ((CheckBox) dialog.findViewById(R.id.cbOffRoad)).setChecked(true);
        // Checking off-road disables the toll-road box in the same dialog.
        assertFalse(dialog.findViewById(R.id.cbTollRoad).isEnabled());
        ok(dialog);
        assertTrue(hasNote(options.getString(R.string.scd_off_road)));
        // The off-road choice is also kept in preferences, which the clocks dialog reads below.
        assertTrue(session.getPreferenceUtil().isOffRoad());

        // The clocks VtActivity locks the screen with while moving read the same setting (a
        // connected device's records carry its name, not a type).
        VbusData connected = new VbusData();
        connected.setDeviceName(EldDeviceType2.Atlas.getLabel());
        // Posted sticky so the clocks dialog created next receives it when it subscribes.
        EventBus.getDefault().postSticky(new VbusDataEvent(connected));
        // The clocks dialog is shown here directly under the tag it is looked up by.
        TimeRemainingClocksDialog.newInstance(true).show(options.getFragmentManager(), "LockedTimeRemainingClocks");
        ShadowLooper.idleMainLooper();
        Dialog clocks = ((DialogFragment) options.getFragmentManager().findFragmentByTag("LockedTimeRemainingClocks")).getDialog();
        // The clocks dialog reflects the same off-road setting: off-road checked, toll road
        // disabled.
        assertTrue(((CheckBox) clocks.findViewById(R.id.cbOffRoad)).isChecked());
        assertFalse(clocks.findViewById(R.id.cbTollRoad).isEnabled());
        // Waits up to 200 rounds of 25 ms, about five seconds, until the current HOS record
        // carries the off-road note.
        for (int i = 0; i < 200 && !options.getString(R.string.scd_off_road).equals(session.getHosAlgorithm().getCurrentHos().getNote()); i++) {
            Thread.sleep(25); // the algorithm takes the remark on its own thread
        }
        // A second of main-looper time lets the clocks refresh from the updated HOS state.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The break clock's bottom text is the one expected once off-road is noted.
        assertEquals(options.getString(R.string.apc_break_time_left_bottom_sub_text),
                ((ArcProgress) clocks.findViewById(R.id.break_arcprogress)).getBottomSubtext());
    }

    @Test
    public void anExceptionNeedsARemark() {
        AlertDialog dialog = open(R.string.driver_options_btn5_tag, "AddException");
        // the debug-mode rule overrides (cycle, cargo, start hour, delete all events) are not a driver's
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.dvOptionRulesLl).getVisibility());
        ListView list = dialog.findViewById(R.id.lvExceptions);
        // Measuring and laying the list out at 480 by 2000 makes it create its row views, which
        // getChildAt needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // The first item is the one exception given in setup.
        assertEquals(HosException.AdverseDrivingConditions, list.getItemAtPosition(0));
        // the driver taps the exception's check box in its row
        android.view.View row = list.getChildAt(0), box = row.findViewById(R.id.cbException);
        // The box's centre inside its row is offset by the row's top, because the tap is given in
        // the list's coordinates.
        float x = box.getLeft() + box.getWidth() / 2f, y = row.getTop() + box.getTop() + box.getHeight() / 2f;
        StartApp.tap(list, x, y);
        // One second of idle time lets the tap finish before OK is pressed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ok(dialog);
        // OK without a remark shows the empty-reason warning, keeps the dialog open and records no
        // exception.
        assertNotNull(options.getFragmentManager().findFragmentByTag("ExceptReasonEmpty"));
        assertTrue(dialog.isShowing());
        assertTrue(today().getExceptions().isEmpty());

        ((EditText) dialog.findViewById(R.id.etExceptionRemarks)).setText("Snow on the pass");
        // With a remark, OK closes the dialog and saves the exception to today's record.
        ok(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(EnumSet.of(HosException.AdverseDrivingConditions), today().getExceptions());
        assertEquals("Snow on the pass", today().getExceptionRemark());
        // The history note is built from the exception's string form.
        assertTrue(hasNote("Added " + HosException.AdverseDrivingConditions + " exception"));
    }

    @Test
    public void theDebugOverridesKeepTheDaysCoDriver() {
        // Debug mode makes the rule override fields, including the co-driver field, available in
        // the exception dialog.
        VtApplication.Companion.getAppComponent().getPreferencesStore().setDebugMode(true);
        AlertDialog dialog = open(R.string.driver_options_btn5_tag, "AddException");
        ((EditText) dialog.findViewById(R.id.etExceptionRemarks)).setText("Snow on the pass");
        ((EditText) dialog.findViewById(R.id.dvOptionCoDriverEt)).setText("Lee Park");
        ok(dialog);
        // the day's co-driver (its co_driver_name), shown again in the field
        assertEquals("Lee Park", today().getOriginator());
        dialog = open(R.string.driver_options_btn5_tag, "AddException");
        // Reopening fills the co-driver field from the stored value.
        assertEquals("Lee Park", ((EditText) dialog.findViewById(R.id.dvOptionCoDriverEt)).getText().toString());
    }

    @Test
    public void gainTimeTellsARestedOrOnDutyDriverThatNoneCanBeGained() throws InterruptedException {
        // A driver who has not worked yet has all his hours: his reset is complete.
        AlertDialog rested = open(R.string.driver_options_btn4_tag, "GainTime");
        // A driver with no work recorded is shown the not-available message.
        assertEquals(options.getString(R.string.gain_time_message_na), ((TextView) rested.findViewById(R.id.gainTimeNaMessage)).getText().toString());
        ok(rested);

        // An automatic on-duty event five minutes ago makes On Duty the latest status.
        new com.solnonia.vtlib.event.auto.AutoOnDutyEvent(session, new VbusData(),
                DateTime.now().minusMinutes(5)).record();
        AlertDialog dialog = open(R.string.driver_options_btn4_tag, "GainTime");
        TextView message = dialog.findViewById(R.id.gainTimeNaMessage);
        assertEquals(options.getString(R.string.gain_time_message_on_duty_or_driving), message.getText().toString());
        // Confirms the message shown matches the status in force: the last history event is On
        // Duty.
        assertEquals(EventType.OnDuty, session.getHosAlgorithm().getLastHistory().getEventType());
        ok(dialog);

        // Off duty after work: the reset to come is told, without the not-available message.
        new com.solnonia.vtlib.event.manual.OffDutyEvent(session, new VbusData(), DateTime.now()).record();
        // Polls up to 200 rounds of 25 ms until the algorithm's last history event is Off Duty,
        // idling the main looper each round.
        for (int i = 0; i < 200 && session.getHosAlgorithm().getLastHistory().getEventType() != EventType.OffDuty; i++) {
            Thread.sleep(25); // the algorithm takes the status on its own thread
            ShadowLooper.idleMainLooper();
        }
        AlertDialog resting = open(R.string.driver_options_btn4_tag, "GainTime");
        // Off duty after work, the details section is shown and the not-available message is not.
        assertTrue(resting.findViewById(R.id.gainTimeDetailsLL).isShown());
        assertFalse(resting.findViewById(R.id.gainTimeNaMessage).isShown());
    }
}
