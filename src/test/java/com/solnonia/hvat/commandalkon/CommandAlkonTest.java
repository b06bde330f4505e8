/*
 * Drives the concrete status workflow through its screens and its background path. The current
 * state lives in CommandAlkonPreferences' process-wide instance, which freshProcess clears by
 * reflection around each test and stored reads back. Messages land in the fake backend held by
 * LoggedInDriver and are polled by sentMessages. State changes from outside the screen travel as a
 * broadcast to a receiver, which starts CommandAlkonStateService; runStartedService replays that
 * start and waits for the service to stop itself. resolvedFrom sets a starting state, runs this
 * path and returns the stored result, so each state's rule is checked against the stored zones,
 * facts and tickets.
 */
package com.solnonia.hvat.commandalkon;

import static com.solnonia.hvat.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hvat.commandalkon.preferences.CommandAlkonPreferences;
import com.solnonia.hvat.commandalkon.state.CommandAlkonState;
import com.solnonia.hvat.commandalkon.state.CommandAlkonStateService;
import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.model.impl.Zone;
import com.solnonia.vtlib.provider.adapters.FactTable;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.ZoneAdapter;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Command Alkon concrete status workflow: the state screen from its home tile, messages to the
 * dispatcher, the debug sender's broadcast through the receiver and service, the water added and
 * left-over concrete reports, and each state's rule for advancing on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandAlkonTest {
    /**
     * Centre of the plant zone built below, which spans 0.01 degrees on each side of it.
     */
    private static final double PLANT_LAT = 41.50;
    private static final double PLANT_LNG = -87.50;

    /**
     * Refreshed by freshProcess before each test, so helpers always see the current application.
     */
    private Application app;

    @Before
    @After
    public void freshProcess() throws Exception {
        // The state store is a process-wide singleton: each test runs as a new app
        // process, which starts without it.
        Field instance = CommandAlkonPreferences.class.getDeclaredField("instance");
        // The field is private, so access must be forced; the first null in set is the receiver,
        // as the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    private CommandAlkonState stored() {
        return CommandAlkonPreferences.getInstance(app).getCurrentState();
    }

    /**
     * Polls up to 200 times at 10 ms, about 2 s, and returns whatever is there even when short, so
     * a shortfall fails at the caller's get or assertion.
     */
    private static List<JsonObject> sentMessages(LoggedInDriver driver, int count) throws InterruptedException {
        for (int i = 0; i < 200 && driver.backend.objects("api/messages").size() < count; i++) Thread.sleep(10);
        return driver.backend.objects("api/messages");
    }

    @Test
    public void theStateScreenStepsOnAndSendsMessages() throws Exception {
        // Backed by a fake server; it is stopped at the end of the test so the next test starts
        // without it.
        LoggedInDriver driver = new LoggedInDriver("PERM_IS_DRIVER");
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.command_alkon_icon).performClick();
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(CmdMainActivity.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(CmdMainActivity.class, opened).setup().get();
        settle();

        // Out of service: only the next state's button (log in) takes a click.
        assertTrue(screen.findViewById(R.id.btnDLI).isEnabled());
        assertFalse(screen.findViewById(R.id.btnISV).isEnabled());
        screen.findViewById(R.id.btnDLI).performClick();
        settle();
        // The click stores DLI at once, and the buttons then move on one step: in service enabled,
        // log in and water added disabled.
        assertEquals(CommandAlkonState.DLI, stored());
        assertTrue(screen.findViewById(R.id.btnISV).isEnabled());
        assertFalse(screen.findViewById(R.id.btnDLI).isEnabled());
        assertFalse(screen.findViewById(R.id.waterAddedBtn).isEnabled());

        // A free-text message goes to the dispatcher with the current state.
        screen.findViewById(R.id.customMessageBtn).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.customMessageEt)).setText("Running late");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The free-text message carries the state it was sent in, DLI.
        JsonObject message = sentMessages(driver, 1).get(0);
        assertEquals("Running late", message.get("MSG").getAsString());
        assertEquals("DLI", message.get("cfStatus").getAsString());

        // A pushed message is shown; acknowledging it answers with its id.
        Intent pushed = new Intent("com.solnonia.hvat.gcm.LOCAL_CGM_MESSAGE_BROADCAST")
                .putExtra("msgText", "Pour at gate 2").putExtra("msgId", "m-17");
        LocalBroadcastManager.getInstance(screen).sendBroadcast(pushed);
        settle();
        // The pushed message's dialog is reached through its DialogFragment, found by the
        // "messageDialogTag" tag.
        android.support.v7.app.AlertDialog shown = (android.support.v7.app.AlertDialog)
                ((DialogFragment) screen.getFragmentManager().findFragmentByTag("messageDialogTag")).getDialog();
        assertEquals("Pour at gate 2", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The acknowledgement is the second message sent, after the free-text one.
        JsonObject ack = sentMessages(driver, 2).get(1);
        assertEquals("m-17", ack.get("driverAck").getAsString());
        assertEquals("DLI", ack.get("cfStatus").getAsString());
        driver.backend.stop();
    }

    /** Runs the state service on what the receiver started, as Android would. */
    private void runStartedService() {
        // The shadow application records the service the receiver started; it must be the state
        // service.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(CommandAlkonStateService.class.getName(), started.getComponent().getClassName());
        CommandAlkonStateService service =
                Robolectric.buildService(CommandAlkonStateService.class, started).create().startCommand(0, 1).get();
        // The intent service works on its own thread and stops itself once the intent is handled.
        for (int i = 0; i < 1000 && !Shadows.shadowOf(service).isStoppedBySelf(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens a report dialog from the state screen, types the amount, picks the unit and taps Send. */
    private static void report(Activity screen, int button, String amount, int unit) {
        // Fails early if the current state does not allow this report.
        assertTrue(screen.findViewById(button).isEnabled());
        screen.findViewById(button).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.valueEt)).setText(amount);
        ((Spinner) dialog.findViewById(R.id.unitSpinner)).setSelection(unit);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The debug sender's state button, through the receiver and the state service. */
    private void sendState(Activity screen, int button) {
        // The debug button starts the sender screen, which is built by hand from the recorded
        // intent.
        screen.findViewById(R.id.debugCmdAlkonStateChangeBtn).performClick();
        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        Activity sender = Robolectric.buildActivity(CmdStateTestActivity.class, opened).setup().get();
        sender.findViewById(button).performClick();
        // Idling delivers the sender's broadcast to the receiver, which starts the service that
        // runStartedService then looks for.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
    }

    @Test
    public void theDebugSenderSetsTheStateAndTheDriverReportsWaterAndLeftOverConcrete() throws Exception {
        LoggedInDriver driver = new LoggedInDriver("PERM_IS_DRIVER");
        UserPreferenceUtil prefs = (UserPreferenceUtil) driver.session.getPreferenceUtil();
        // Turns on the debug setting; clearCache drops any cached value so the setting is read
        // again.
        prefs.getPrefsDataStore().putBoolean(app.getString(R.string.preference_debug_command_alkon_key), true);
        prefs.clearCache();
        Activity screen = Robolectric.buildActivity(CmdMainActivity.class).setup().get();

        sendState(screen, R.id.btnTJB);
        assertEquals(CommandAlkonState.TJB, stored());
        // Amount "40" with unit index 1 in state TJB gives the message WAT|Gallon|40|TJB: type,
        // unit, value and current state.
        report(screen, R.id.waterAddedBtn, "40", 1);
        JsonObject water = sentMessages(driver, 1).get(0);
        assertEquals("WAT|Gallon|40|TJB", String.join("|", water.get("cfType").getAsString(),
                water.get("cfUnit").getAsString(), water.get("cfValue").getAsString(), water.get("cfStatus").getAsString()));

        sendState(screen, R.id.btnPOU);
        assertEquals(CommandAlkonState.POU, stored());
        // Amount "1.5" with unit index 0 in state POU gives LEF|CY|1.5|POU.
        report(screen, R.id.leftOverConcreteBtn, "1.5", 0);
        JsonObject leftOver = sentMessages(driver, 2).get(1);
        assertEquals("LEF|CY|1.5|POU", String.join("|", leftOver.get("cfType").getAsString(),
                leftOver.get("cfUnit").getAsString(), leftOver.get("cfValue").getAsString(), leftOver.get("cfStatus").getAsString()));
        driver.backend.stop();
    }

    private void fact(double lat, double lng) {
        // Stores a fact timed now with no asset id; setPosition again takes longitude first.
        new FactTable(app).insert2(new Fact().setEventTime(org.joda.time.DateTime.now()).setPosition(lng, lat));
    }

    private void resolveThroughTheReceiver() {
        // Idling runs the receiver for this broadcast so it starts the state service.
        app.sendBroadcast(new Intent("com.solnonia.hvat.commandalkon.STATE_CHANGE_ACTION"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
    }

    private CommandAlkonState resolvedFrom(CommandAlkonState from) {
        CommandAlkonPreferences.getInstance(app).setCurrentState(from);
        resolveThroughTheReceiver();
        return stored();
    }

    @Test
    public void eachStateAdvancesOnItsOwnOnlyWhenItsRuleHolds() {
        SignedIn.driver("driver@example.com", 41L);
        GeometryFactory geometry = new GeometryFactory();
        // A closed square ring of five corners, 0.01 degrees either side of the plant centre,
        // longitude first.
        Zone plant = new Zone().setTitle("Plant").setShape(geometry.createPolygon(geometry.createLinearRing(new Coordinate[]{
                new Coordinate(PLANT_LNG - 0.01, PLANT_LAT - 0.01), new Coordinate(PLANT_LNG + 0.01, PLANT_LAT - 0.01),
                new Coordinate(PLANT_LNG + 0.01, PLANT_LAT + 0.01), new Coordinate(PLANT_LNG - 0.01, PLANT_LAT + 0.01),
                new Coordinate(PLANT_LNG - 0.01, PLANT_LAT - 0.01)}), null));
        // The updated millis 501 matches the "501" given below as the ticket's fromPlant and
        // toPlant.
        plant.setUpdatedMillis(501L);
        new ZoneAdapter(app).insert2(plant);

        // Log in: only at a plant; without a fix it stays.
        assertEquals(CommandAlkonState.DLI, resolvedFrom(CommandAlkonState.DLI));
        // One degree north of the centre lies outside the plant, so the state still stays.
        fact(PLANT_LAT + 1, PLANT_LNG);
        assertEquals(CommandAlkonState.DLI, resolvedFrom(CommandAlkonState.DLI));
        // At the centre the truck is inside the plant, so log in moves to in service.
        fact(PLANT_LAT, PLANT_LNG);
        assertEquals(CommandAlkonState.ISV, resolvedFrom(CommandAlkonState.DLI));
        // In service is stepped on by the driver only.
        assertEquals(CommandAlkonState.ISV, resolvedFrom(CommandAlkonState.ISV));
        // Loading needs a ticket, and ends once the truck has left its plant.
        assertEquals(CommandAlkonState.LDS, resolvedFrom(CommandAlkonState.LDS));

        // setLocation takes longitude first, placing the job site 0.10 degrees east of the plant
        // centre.
        JobSite site = new JobSite().setName("Tower").setLocation(PLANT_LNG + 0.10, PLANT_LAT);
        new JobSiteTable(app).insert2(site);
        // The ticket belongs to user 41, the driver signed in above.
        WorkOrder ticket = new WorkOrder().setDescription("Ticket 9").setJobSiteId(site.getId()).setUserServerId(41L);
        ticket.setField("fromPlant", "501");
        ticket.setField("toPlant", "501");
        VtApplication.instance.getAppComponent().getWorkOrderProvider().insert2(ticket);
        // With a ticket but the truck still inside the plant, loading stays.
        assertEquals(CommandAlkonState.LDS, resolvedFrom(CommandAlkonState.LDS));
        // 0.05 degrees east is outside the plant's 0.01 half-width, so loading ends in to job.
        fact(PLANT_LAT, PLANT_LNG + 0.05);
        assertEquals(CommandAlkonState.TJB, resolvedFrom(CommandAlkonState.LDS));
        // To job ends within 1000 m of the job site; wash ends 1200 m or more away from it.
        assertEquals(CommandAlkonState.TJB, resolvedFrom(CommandAlkonState.TJB));
        // At latitude 41.5 a degree of longitude is about 83.4 km, so 0.005 degrees from the site
        // is about 417 m, within 1000 m; the previous fact was about 4.2 km away.
        fact(PLANT_LAT, PLANT_LNG + 0.095);
        assertEquals(CommandAlkonState.AJB, resolvedFrom(CommandAlkonState.TJB));
        // Still about 417 m from the site, under 1200 m, so wash stays.
        assertEquals(CommandAlkonState.WSH, resolvedFrom(CommandAlkonState.WSH));
        // Back to about 4.2 km from the site, 1200 m or more, so wash ends in to plant.
        fact(PLANT_LAT, PLANT_LNG + 0.05);
        assertEquals(CommandAlkonState.TPL, resolvedFrom(CommandAlkonState.WSH));
        // To plant ends inside the ticket's plant and closes the ticket's work time.
        assertEquals(CommandAlkonState.TPL, resolvedFrom(CommandAlkonState.TPL));
        fact(PLANT_LAT, PLANT_LNG);
        assertEquals(CommandAlkonState.IYD, resolvedFrom(CommandAlkonState.TPL));
        // Closing the ticket sets a nonzero actual stop time and marks it DIRTY.
        WorkOrder closed = (WorkOrder) VtApplication.instance.getAppComponent().getWorkOrderProvider().getById(ticket.getId());
        assertNotEquals(0L, closed.getActualStopTime().getMillis());
        assertEquals(RestState.DIRTY, closed.getRestState());
    }

    @Test
    public void aTicketDeletedWhileTheScreenIsAwayLeavesItAsTheTruckReachesTheYard() {
        SignedIn.driver("driver@example.com", 41L);
        JobSite site = new JobSite().setName("Tower");
        new JobSiteTable(app).insert2(site);
        WorkOrder ticket = new WorkOrder().setDescription("Ticket 9").setJobSiteId(site.getId()).setUserServerId(41L);
        VtApplication.instance.getAppComponent().getWorkOrderProvider().insert2(ticket);
        // The controller is kept so the screen can be paused before the data changes.
        ActivityController<CmdMainActivity> screen = Robolectric.buildActivity(CmdMainActivity.class).setup();
        settle();
        // Pausing first makes the deletion and the state change arrive while the screen is away.
        screen.pause();

        VtApplication.instance.getAppComponent().getWorkOrderProvider().deleteById(ticket.getId());
        CommandAlkonPreferences.getInstance(app).setCurrentState(CommandAlkonState.IYD);
        settle();

        assertEquals(CommandAlkonState.IYD, stored());
        // The screen is not finishing after the ticket is gone and the state is IYD.
        assertFalse(screen.get().isFinishing());
    }
}
