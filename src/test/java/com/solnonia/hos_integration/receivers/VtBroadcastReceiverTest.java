/*
 * Checks the broadcast entry point end to end. Each test sends an implicit broadcast made of the
 * shared prefix plus a HOS_* action, lets the main looper deliver it, and collects what comes back
 * on the matching _RESULT action. send() registers a fresh collector for each request and tags the
 * request with REQUEST_CODE 7, so a test can check both the RESULT_CODE the app picks and the
 * echoed request code. Most tests sign in a fixed driver through SignedIn and then read state
 * back, such as history rows, preferences or a later query. The fleet-backed tests start a full
 * app with shadowed account and sync managers and stop it in finally.
 */
package com.solnonia.hos_integration.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import android.widget.TextView;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hos_integration.driverlogs.CertifiedLogPdfGeneratorActivity;
import com.solnonia.hvat.MainLooper;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.event.auto.DrivingEvent;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import start.HostAccountManager;
import start.HostSyncManager;
import start.StartApp;

/**
 * The broadcast API as a partner app uses it: an implicit broadcast reaches the manifest's
 * VtBroadcastReceiver, and the answer comes back on the action plus "_RESULT".
 */
@RunWith(RobolectricTestRunner.class)
public class VtBroadcastReceiverTest {
    private static final String PREFIX = "com.solnonia.intent.action.";

    private Application app;

    @Before
    public void setUp() {
        // Read before each test so that every helper uses the current test's application.
        app = RuntimeEnvironment.getApplication();
    }

    /** Sends the request and returns the answers received on its _RESULT action. */
    private List<Intent> send(Intent request) {
        // Receivers are never unregistered, so a second send of the same action adds a second
        // collector. The earlier list also hears the new answer, but it is already discarded, so
        // each returned list holds only answers that arrived after its own registration. For
        // example, the two HOS_SWITCH_VEHICLE sends in one test each read code 91 and then code 92
        // from their own list.
        List<Intent> answers = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter(request.getAction() + "_RESULT"));
        // putExtra changes the request itself and returns it. The fixed code 7 is what tests
        // compare against the echoed REQUEST_CODE.
        app.sendBroadcast(request.putExtra("REQUEST_CODE", 7));
        // Delivers the broadcast and any answer sent on the main thread. Answers produced later on
        // other threads are not in the list yet, which is why the PDF test polls.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    private static Intent request(String action) {
        return new Intent(PREFIX + action);
    }

    @Test
    public void withoutAUserTheAnswerIsCodeOne() {
        // With nobody signed in, exactly one answer comes back, with code 1, and request code 7 is
        // still echoed.
        List<Intent> answers = send(request("HOS_ACCOUNT_SETTINGS"));

        assertEquals(1, answers.size());
        assertEquals(1, answers.get(0).getIntExtra("RESULT_CODE", 0));
        assertEquals(7, answers.get(0).getIntExtra("REQUEST_CODE", 0));
    }

    @Test
    public void accountSettingsAnswerWithTheAccountsJson() {
        SignedIn.driver("driver@example.com", 41L);

        List<Intent> answers = send(request("HOS_ACCOUNT_SETTINGS"));

        assertEquals(1, answers.size());
        String json = answers.get(0).getStringExtra("HOS_EXTRA_ACCOUNT_SETTINGS_JSON");
        // The JSON is the failure message, so a mismatch shows the whole settings text.
        assertTrue(json, json.contains("\"personalConveyanceAllowed\":false"));
    }

    @Test
    public void unknownVehicleNameIsCode62() {
        SignedIn.driver("driver@example.com", 41L);

        // Truck 9 is not a vehicle in this sign-in setup, so the query answers 62 and still echoes
        // the request code.
        List<Intent> answers = send(request("HOS_VEHICLE_QUERY").putExtra("HOS_VQ_VEHICLE_NAME", "Truck 9"));

        assertEquals(62, answers.get(0).getIntExtra("RESULT_CODE", 0));
        assertEquals(7, answers.get(0).getIntExtra("REQUEST_CODE", 0));
    }

    /** A switch names its vehicle (code 91), and none is made while the duty status is Driving (code 92). */
    @Test
    @Config(shadows = {HostAccountManager.class, HostSyncManager.class})
    public void switchVehicleWithoutNameOrIdIsCode91AndWhileDrivingCode92() throws Exception {
        LoggedInDriver driver = LoggedInDriver.startsTheApp(office -> StartApp.driverOfFleet(office, LoggedInDriver.NAME));
        try {
            driver.awaitSyncsDone(); // the start's sync brings the fleet's trucks
            // Neither a vehicle name nor an id is given.
            assertEquals(91, send(request("HOS_SWITCH_VEHICLE")).get(0).getIntExtra("RESULT_CODE", 0));

            // driving, then a partner app's remark: the duty status in force is still Driving
            new DrivingEvent(driver.session, new VbusData(), DateTime.now().minusMinutes(10)).record();
            Intent remark = send(request("HOS_CHANGE_DRIVER_HISTORY").putExtra("HOS_EVENT_TYPE", "Remark")
                    .putExtra("HOS_EVENT_NOTE", "Fuel").putExtra("HOS_EVENT_LOCATION", "Yard 2")
                    .putExtra("HOS_EVENT_REASON_CODE", "R1")).get(0);
            assertEquals(Activity.RESULT_OK, remark.getIntExtra("RESULT_CODE", 0));
            // Polls up to 400 times 25 ms, 10 seconds in all, until the current HOS entry is the
            // remark, so the test does not assume the remark has been applied by the time send
            // returns.
            for (int i = 0; i < 400 && driver.session.getHosAlgorithm().getCurrentHos().getEventType() != EventType.Remark; i++) {
                Thread.sleep(25);
            }
            assertEquals(EventType.Remark, driver.session.getHosAlgorithm().getCurrentHos().getEventType());

            // A name is given now, so the switch gets past the 91 check and must answer 92.
            Intent answer = send(request("HOS_SWITCH_VEHICLE").putExtra("HOS_SV_VEHICLE_NAME", "Truck 2")).get(0);
            assertEquals(92, answer.getIntExtra("RESULT_CODE", 0));
        } finally {
            driver.stop();
        }
    }

    @Test
    public void driversProfileAnswersWithTheDrivingRule() {
        SignedIn.driver("driver@example.com", 41L);

        Intent answer = send(request("HOS_GET_DRIVERS_PROFILE")).get(0);

        assertEquals(Activity.RESULT_OK, answer.getIntExtra("RESULT_CODE", 0));
        // The driver ID in the profile must be the 41 that this test signed in with.
        assertEquals(41L, answer.getLongExtra("HOS_EXTRA_DP_DRIVER_ID", 0));
        assertTrue(answer.getStringExtra("HOS_EXTRA_DP_DRIVING_RULE").length() > 0);
    }

    @Test
    public void loggedInUsersAndPendingEditsListEachAccount() {
        SignedIn.driver("driver@example.com", 41L);

        String users = send(request("HOS_GET_LOGGED_IN_USERS")).get(0).getStringExtra("HOS_EXTRA_LOGGED_IN_USERS_JSON");
        String pending = send(request("HOS_PENDING_EDIT_REQUESTS")).get(0).getStringExtra("HOS_EXTRA_NUMBER_OF_PENDING_REQUESTS_JSON");

        assertTrue(users, users.contains("\"userEmail\":\"driver@example.com\""));
        // A freshly signed-in account must show up with a pending count of 0.
        assertTrue(pending, pending.contains("{\"accountName\":\"driver@example.com\",\"pendingRequestCount\":0}"));
    }

    @Test
    public void addedShipmentsAreInTheShippingManifest() {
        SignedIn.driver("driver@example.com", 41L);

        // ADD pairs two ids with a single description. Only this answer's code is checked; the
        // REMOVE answer is ignored.
        Intent added = send(request("HOS_CHANGE_SHIPPING_MANIFEST").putExtra("HOS_ACTION_TYPE", "ADD")
                .putExtra("HOS_SHIPMENT_ID", new String[]{"BOL1", "BOL2"})
                .putExtra("HOS_SHIPMENT_DESCRIPTION", new String[]{"Gravel"})).get(0);
        send(request("HOS_CHANGE_SHIPPING_MANIFEST").putExtra("HOS_ACTION_TYPE", "REMOVE")
                .putExtra("HOS_SHIPMENT_ID", new String[]{"BOL1"})
                .putExtra("HOS_SHIPMENT_DESCRIPTION", new String[0]));
        Intent manifest = send(request("HOS_GET_SHIPPING_MANIFEST")).get(0);

        assertEquals(Activity.RESULT_OK, added.getIntExtra("RESULT_CODE", 0));
        // Traced: after ADD the ids are BOL1 and BOL2 with commodity Gravel. REMOVE with BOL1 and
        // empty descriptions leaves ids [BOL2], while the commodity list stays [Gravel].
        assertEquals("[BOL2]", java.util.Arrays.toString(manifest.getStringArrayExtra("HOS_EXTRA_SM_DOCUMENT_NUMBERS")));
        assertEquals("[Gravel]", java.util.Arrays.toString(manifest.getStringArrayExtra("HOS_EXTRA_SM_COMMODITY")));
    }

    @Test
    public void shipmentsWithoutIdsAreCode20() {
        SignedIn.driver("driver@example.com", 41L);

        // No action type, ids or descriptions at all answers code 20.
        assertEquals(20, send(request("HOS_CHANGE_SHIPPING_MANIFEST")).get(0).getIntExtra("RESULT_CODE", 0));
    }

    @Test
    public void equipmentListOfAnUnknownTypeIsCode90() {
        SignedIn.driver("driver@example.com", 41L);

        // Boat is not accepted as an equipment type, while Trailer is, as the trailer tests show.
        Intent answer = send(request("HOS_GET_EQUIPMENT_LIST").putExtra("HOS_EQUIPMENT_TYPE", "Boat")).get(0);

        assertEquals(90, answer.getIntExtra("RESULT_CODE", 0));
    }

    @Test
    public void driverHistoryChangeRecordsTheDutyStatus() {
        SignedIn.driver("driver@example.com", 41L);

        Intent answer = send(request("HOS_CHANGE_DRIVER_HISTORY").putExtra("HOS_EVENT_TYPE", "OnDuty")
                .putExtra("HOS_EVENT_NOTE", "Loading").putExtra("HOS_EVENT_LOCATION", "Yard 2")
                .putExtra("HOS_EVENT_REASON_CODE", "R1")).get(0);

        assertEquals(Activity.RESULT_OK, answer.getIntExtra("RESULT_CODE", 0));
        // Exactly one stored row must carry the OnDuty type and the note Loading.
        assertEquals(1, historyRows(EventType.OnDuty, "Loading"));
    }

    /** The driver's stored history rows of that type and note (the app's history table). */
    private long historyRows(EventType type, String note) {
        // Counts the stored rows for user 41 with the given type and note. Objects.equals lets a
        // null note match rows that have no note, which is the case the code-40 test checks.
        return new DriverHistoryTable(app).getAllForUser(41L).stream()
                .filter(h -> h.getEventType() == type && java.util.Objects.equals(note, h.getNote())).count();
    }

    @Test
    public void driverHistoryChangeWithoutItsTextExtrasIsCode40() {
        SignedIn.driver("driver@example.com", 41L);

        Intent answer = send(request("HOS_CHANGE_DRIVER_HISTORY").putExtra("HOS_EVENT_TYPE", "OnDuty")).get(0);

        assertEquals(40, answer.getIntExtra("RESULT_CODE", 0));
        // Only the type with a null note is counted, so this proves that no note-less OnDuty row
        // was written.
        assertEquals(0, historyRows(EventType.OnDuty, null));
    }

    @Test
    public void commandsOnMissingOrUnknownEquipmentAnswerTheirCodes() {
        SignedIn.driver("driver@example.com", 41L);

        // The trailer fleet test below hooks a named trailer the same way, without an action type,
        // and gets RESULT_OK; here, under this plain sign-in, TR9 answers 30.
        assertEquals(30, send(request("HOS_CHANGE_TRAILER").putExtra("HOS_TRAILER_NAME", "TR9")).get(0).getIntExtra("RESULT_CODE", 0));
        // DROP with no trailer name answers 31.
        assertEquals(31, send(request("HOS_CHANGE_TRAILER").putExtra("HOS_ACTION_TYPE", "DROP")).get(0).getIntExtra("RESULT_CODE", 0));
        // A missing e-mail and an unknown e-mail both answer 100.
        assertEquals(100, send(request("HOS_SWITCH_DRIVER")).get(0).getIntExtra("RESULT_CODE", 0));
        assertEquals(100, send(request("HOS_SWITCH_DRIVER").putExtra("HOS_SD_DRIVER_EMAIL", "nobody@example.com")).get(0).getIntExtra("RESULT_CODE", 0));
        assertEquals(3, send(request("HOS_ELD_LOGIN")).get(0).getIntExtra("RESULT_CODE", 0));
        assertEquals(5, send(request("HOS_ELD_LOGOUT")).get(0).getIntExtra("RESULT_CODE", 0));
    }

    /**
     * The README start's driver: a partner hooks the fleet's trailer, which the dashboard's trailer
     * field and the equipment list then show as the driver's; dropped, the field shows none again.
     */
    @Test
    @Config(shadows = {HostAccountManager.class, HostSyncManager.class})
    public void aHookedTrailerIsTheDriversOnTheDashboardUntilDropped() throws Exception {
        LoggedInDriver driver = LoggedInDriver.startsTheApp(office -> StartApp.driverOfFleet(office, LoggedInDriver.NAME));
        try {
            driver.awaitSyncsDone(); // the start's sync brings the fleet's trailer
            // The dashboard's trailer field on the running app's screen, read after each change.
            TextView trailer = driver.screen.findViewById(R.id.trailerIdTV);

            Intent hooked = send(request("HOS_CHANGE_TRAILER").putExtra("HOS_TRAILER_NAME", "Trailer 1")).get(0);
            // Lets the main thread catch up before the field is read.
            MainLooper.settle();
            String equipment = send(request("HOS_GET_EQUIPMENT_LIST").putExtra("HOS_EQUIPMENT_TYPE", "Trailer")).get(0)
                    .getStringExtra("HOS_EXTRA_EQUIPMENTS_JSON");

            assertEquals(Activity.RESULT_OK, hooked.getIntExtra("RESULT_CODE", 0));
            assertEquals("Trailer 1", trailer.getText().toString());
            // The equipment JSON must list the hooked trailer and mark it selected.
            assertTrue(equipment, equipment.contains("\"equipmentName\":\"Trailer 1\",\"equipmentType\":\"Trailer\",\"selected\":true"));
            Intent dropped = send(request("HOS_CHANGE_TRAILER").putExtra("HOS_TRAILER_NAME", "Trailer 1").putExtra("HOS_ACTION_TYPE", "DROP")).get(0);
            MainLooper.settle();
            assertEquals(Activity.RESULT_OK, dropped.getIntExtra("RESULT_CODE", 0));
            // Compared against the screen's own string resource, so the check does not depend on
            // the resource's wording.
            assertEquals(driver.screen.getString(R.string.none), trailer.getText().toString());
        } finally {
            driver.stop();
        }
    }

    @Test
    public void aFleetManagerHooksATrailerTheFleetHasNotYet() {
        // Same sign-in as other tests but with the fleet-manager permission, under which a trailer
        // name this fleet does not list is still hooked.
        SignedIn.driver("driver@example.com", 41L, UserPermission.PERM_IS_FLEET_MANAGER);

        Intent hooked = send(request("HOS_CHANGE_TRAILER").putExtra("HOS_TRAILER_NAME", "Trailer 9")).get(0);
        String equipment = send(request("HOS_GET_EQUIPMENT_LIST").putExtra("HOS_EQUIPMENT_TYPE", "Trailer")).get(0)
                .getStringExtra("HOS_EXTRA_EQUIPMENTS_JSON");

        // RESULT_DESC is the failure message, so a refused hook shows its reason.
        assertEquals(hooked.getStringExtra("RESULT_DESC"), Activity.RESULT_OK, hooked.getIntExtra("RESULT_CODE", 0));
        assertTrue(equipment, equipment.contains("\"equipmentName\":\"Trailer 9\",\"equipmentType\":\"Trailer\",\"selected\":true"));
    }

    @Test
    public void onlyAnAdminMayUpdateAVehicle() {
        SignedIn.driver("driver@example.com", 41L);

        Intent answer = send(request("HOS_VEHICLE_UPDATE").putExtra("HOS_VU_VEHICLE_NAME", "Truck 9")).get(0);

        // A plain signed-in driver updating a vehicle answers code 2.
        assertEquals(2, answer.getIntExtra("RESULT_CODE", 0));
    }

    @Test
    public void lockScreenSettingIsStoredForTheDriver() {
        IUserSession driver = SignedIn.driver("driver@example.com", 41L);

        Intent answer = send(request("HOS_SET_LOCKSCREEN_DISABLED").putExtra("DISABLE_LOCKSCREEN", true)).get(0);

        assertEquals(Activity.RESULT_OK, answer.getIntExtra("RESULT_CODE", 0));
        // The setting must land in the signed-in driver's preferences, not only in the answer.
        assertTrue(driver.getPreferenceUtil().isLockScreenDisabled());
    }

    @Test
    public void vbusConnectionQueryAnswersWithTheStatus() {
        SignedIn.driver("driver@example.com", 41L);

        Intent answer = send(request("HOS_VBUS_CONNECTION_CHANGED")).get(0);

        // In this setup no vehicle bus device is linked, so the status answered is DISCONNECTED.
        assertEquals("DISCONNECTED", answer.getStringExtra("HOS_EXTRA_VC_STATUS"));
    }

    @Test
    public void certifiedLogPdfOfAnUncertifiedDayIsCode81AndOfAFutureDayCode80() {
        SignedIn.driver("driver@example.com", 41L);

        // Dates travel as ISO strings from LocalDate.toString. Today is not certified and answers
        // 81; two days ahead answers 80.
        Intent today = send(request("HOS_GET_CERTIFIED_LOG_PDF").putExtra("CL_DATE", LocalDate.now().toString())).get(0);
        Intent future = send(request("HOS_GET_CERTIFIED_LOG_PDF").putExtra("CL_DATE", LocalDate.now().plusDays(2).toString())).get(0);

        assertEquals(81, today.getIntExtra("RESULT_CODE", 0));
        assertEquals(80, future.getIntExtra("RESULT_CODE", 0));
    }

    @Test
    @Config(shadows = start.HostPdfDocument.class)
    public void aCertifiedDaysMissingPdfIsMadeAndSentAlsoWhenTheScreenTurnsMeanwhile() throws Exception {
        IUserSession driver = SignedIn.driver("driver@example.com", 41L);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // certified on another device: its PDF is not on this one
        com.solnonia.model.IDriverDaily daily = driver.getHosAlgorithm().getDailyForDate(yesterday);
        // Yesterday is marked certified with no PDF stored on this device, so the request has to
        // make one.
        daily.setCertified(true);
        daily.setStartDateTime(DateTime.now());

        List<Intent> answers = send(request("HOS_GET_CERTIFIED_LOG_PDF").putExtra("CL_DATE", yesterday.toString()));
        // the screen that makes it turns (is made anew) while the PDF is made
        ActivityController<CertifiedLogPdfGeneratorActivity> screen = Robolectric.buildActivity(
                CertifiedLogPdfGeneratorActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
        // Recreating the generator screen while it works models a turn of the screen; the answer
        // must still arrive afterwards.
        screen.recreate();
        // Polls up to 500 times 20 ms, 10 seconds in all, idling the main looper each time,
        // because the answer comes only after the PDF is made.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, answers.get(0).getIntExtra("RESULT_CODE", 0));
        // The recreated screen must close itself once it has sent the answer.
        assertTrue(screen.get().isFinishing());
    }
}
