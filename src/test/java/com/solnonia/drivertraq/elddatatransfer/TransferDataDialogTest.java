/*
 * Runs the roadside data-transfer flow end to end under Robolectric. Before each test a driver
 * signs in on a new device, the account's ELD identity and the driver's name arrive by sync, and a
 * driving record from the previous morning is stored. Each test then goes from the dashboard to
 * the inspection screen, opens the transfer dialog, picks a channel and confirms a comment. The
 * assertions read what the backend received, the toasts, which dialogs stay open, and the local
 * diagnostic broadcasts caught by the receiver registered in setup. After each test the Joda clock
 * offset is undone and the backend is stopped.
 */
package com.solnonia.drivertraq.elddatatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.solnonia.hvat.MainLooper;
import com.solnonia.drivertraq.logreview.RoadsideInspectionStartActivity;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.compliance_tests.DataTransferDiagnostics;
import com.solnonia.vtlib.eld.event.DutyStatusEvent;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowToast;

import start.StartApp;

/**
 * Sending the ELD output file to FMCSA from the roadside inspection screen, as a driver reaches
 * it from the dashboard, against the backend stand-in's FMCSA endpoints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = start.HostSyncManager.class)
public class TransferDataDialogTest {

    /**
     * The Robolectric application, used for resource strings, the local broadcast manager and
     * system-service shadows.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private LoggedInDriver driver;
    /**
     * Every intent delivered on the three diagnostic actions, in arrival order. JUnit builds a new
     * test instance for each test, so the list starts empty each time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * The clock offset is set before any record is made, so record times and the day's log are
     * based on the same shifted clock.
     */
    @Before
    public void signIn() throws Exception {
        // Joda's clock from noon today, so the hours-old records fall on today's log at any hour
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(DateTime.now().withTimeAtStartOfDay().plusHours(12).getMillis() - System.currentTimeMillis());
        // signed in on a new device: the start screen sets up the device's own account
        driver = LoggedInDriver.signIn(LoggedInDriver.NAME, 0, true, new int[] {R.string.preference_show_driverlogs_key}, "PERM_IS_DRIVER");
        // The office's ELD identity for the account and the driver's name, as the next sync brings them.
        StartApp.property(driver.backend, "hos.eld.identifier", "SNIA01");
        StartApp.property(driver.backend, "hos.eld.registration.id.none", "R7X2");
        driver.sync(SyncObjectType.ACCOUNT_PROPERTY);
        driver.name("Dana", "Reyes");
        // Yesterday at 08:00. With Joda's clock at today's noon, this is 28 hours before "now".
        DateTime morning = DateTime.now().withTimeAtStartOfDay().minusDays(1).plusHours(8);
        new DutyStatusEvent(driver.session, new VbusData(), false, EventType.Driving, "", 0, 0, "", "", 0, OdometerSource.Manual, morning).record();
        // Runs what the recording posted to the main thread before the receiver is registered.
        ShadowLooper.idleMainLooper();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // One filter covers the monitoring, success and failure actions. The failure test reads
        // the extras of the last caught intent.
        IntentFilter filter = new IntentFilter(DataTransferDiagnostics.constants.getMonitoringAction());
        filter.addAction(DataTransferDiagnostics.constants.getSuccessAction());
        filter.addAction(DataTransferDiagnostics.constants.getFailureAction());
        // Registered on the local broadcast manager, so only in-process LocalBroadcastManager
        // broadcasts are caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * The real clock is restored before the backend stops, so a throw from stop still leaves the
     * next test on system time.
     */
    @After
    public void stopBackend() throws Exception {
        org.joda.time.DateTimeUtils.setCurrentMillisSystem();
        driver.stop();
    }

    /** The dashboard's roadside inspection button, then the data transfer on its screen. */
    private Activity openTransfer() throws Exception {
        Activity dashboard = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        // Lets the dashboard's delayed start-up work run for one simulated second before its
        // buttons are used.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The button is found by its tag string. Its click only records an intent, so the next
        // lines check that intent and build the inspection screen from it.
        dashboard.findViewById(android.R.id.content).findViewWithTag(app.getString(R.string.main_dashboard_btn1_tag)).performClick();
        Intent roadside = Shadows.shadowOf(dashboard).getNextStartedActivity();
        assertEquals(RoadsideInspectionStartActivity.class.getName(), roadside.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(RoadsideInspectionStartActivity.class, roadside).setup().get();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.dataTransferBtn).performClick();
        MainLooper.settle(2000);
        // Later steps in send and the assertions find the dialog under this same fragment tag.
        assertNotNull(screen.getFragmentManager().findFragmentByTag("TransferDataDialog"));
        return screen;
    }

    /** Taps a transfer channel and types the output file comment. */
    private void send(Activity screen, int channel, String comment) throws Exception {
        DialogFragment transfer = (DialogFragment) screen.getFragmentManager().findFragmentByTag("TransferDataDialog");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a driver's tap, not a rapid repeat
        // The channel is the id of a row inside the transfer dialog: the web-service, e-mail or
        // USB row.
        transfer.getDialog().findViewById(channel).performClick();
        ShadowLooper.idleMainLooper();
        // A channel tap opens the comment dialog. The typed comment is confirmed with its positive
        // button, which starts the transfer.
        DialogFragment commentDialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("CommentOutputFileDialog");
        ((EditText) commentDialog.getDialog().findViewById(R.id.fileCommentET)).setText(comment);
        ((AlertDialog) commentDialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        MainLooper.settle(2000);
    }

    /**
     * Maps the caught intents to their action strings, in the same order, for contains checks and
     * last-element checks.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : broadcasts) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void theOutputFileGoesToTheFmcsaWebServiceWithTheDriversComment() throws Exception {
        // Registering the identifier and registration id on the backend lets the submission be
        // accepted. The refusal test leaves this step out.
        driver.backend.registerEld("SNIA01", "R7X2");
        // The driver's licence, as the office sets it (twice: the first, new settings reach the
        // store but not the signed-in session's cache, SessionManager.onUserPreferencesChanged)
        for (int i = 0; i < 2; i++) {
            driver.office(R.string.key_prefs_cdl_issuing_state, "IL");
            driver.office(R.string.key_prefs_cdl_number, "D1234567");
            driver.syncAsAtStart();
        }
        Activity screen = openTransfer();
        // Longer than 60 characters, so the submission's comment field carries the text whole
        // while the file carries a shortened form.
        String comment = "Inspector asked for the last eight days of logs at the Elm Street weigh station";
        send(screen, R.id.webServiceLL, comment);

        // The JSON bodies the backend received on the web-service endpoint. Exactly one is
        // expected for a single tap.
        List<JsonObject> sent = driver.backend.fmcsaSubmissions();
        assertEquals(1, sent.size());
        assertEquals(comment, sent.get(0).get("comment").getAsString());
        String file = sent.get(0).get("eldFileContent").getAsString();
        assertTrue(file.startsWith("ELD File Header Segment:"));
        // The driver's line: last and first name, ELD username, licence state and number
        assertTrue(file, file.contains("\rReyes,Dana,driver@example.com,IL,D1234567,"));
        // In the file the comment is cut at a word within 60 characters, after the registration
        // id, the ELD identifier and the signed authentication value.
        assertTrue(file, file.contains("R7X2,SNIA01,"));
        // The kept part is 58 characters long. Adding the next word would reach 65, past the
        // 60-character limit, so the cut falls before it.
        assertTrue(file, file.contains(",Inspector asked for the last eight days of logs at the Elm,"));
        // On success there are three outcomes: the success toast, the success broadcast, and the
        // transfer dialog removed from the fragment manager.
        assertEquals(app.getString(R.string.data_transfer_success_message), ShadowToast.getTextOfLatestToast());
        assertTrue(actions().contains(DataTransferDiagnostics.constants.getSuccessAction()));
        assertNull(screen.getFragmentManager().findFragmentByTag("TransferDataDialog"));
    }

    /**
     * Linear scan over all of the user's local driver-history rows. Returns the row whose uuid
     * matches, or null.
     */
    private com.solnonia.model.IDriverHistory history(java.util.UUID uuid) {
        for (com.solnonia.model.IDriverHistory row : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(driver.userId)) {
            if (uuid.equals(row.getUuid())) return row;
        }
        return null;
    }

    @Test
    public void afterAcceptingAnOfficeEditTheFileListsTheEditorByName() throws Exception {
        driver.backend.registerEld("SNIA01", "R7X2");
        // On duty since two hours ago, the driver takes the office's truck; the office asks to put
        // the driver off duty an hour ago on that truck.
        new DutyStatusEvent(driver.session, new VbusData(), false, EventType.OnDuty, "", 0, 0, "", "", 0, OdometerSource.Manual, DateTime.now().minusHours(2)).record();
        // Choosing the truck in ELD mode leaves an asset on the backend. Its id is read next to
        // tie the office edit to that truck.
        com.solnonia.drivertraq.DriverVehicle.choose(driver, "TRK7", com.solnonia.model.impl.RegulationMode.ELD);
        // The first asset object on the backend is taken as that truck. Its id goes unquoted into
        // the edit request as a JSON number.
        String truck = driver.backend.objects(app.getString(R.string.api_assets)).get(0).get("id").getAsString();
        java.util.UUID uuid = java.util.UUID.randomUUID();
        // One timestamp, an hour ago, is used as both eventTime and validBeginTime. It lies inside
        // the on-duty period that began two hours ago.
        String at = DateTime.now().minusHours(1).toString();
        // An edit request in InactiveChangeRequested status that carries the editor's name. The
        // random uuid lets history() find it after the driver-history sync.
        driver.backend.store(app.getString(R.string.api_driver_history), com.google.gson.JsonParser.parseString("{\"userId\":"
                + driver.userId + ",\"eventTime\":\"" + at + "\",\"validBeginTime\":\"" + at
                + "\",\"eventType\":\"OffDuty\",\"recordOrigin\":\"EditRequest\",\"recordStatus\":\"InactiveChangeRequested\",\"uuid\":\""
                + uuid + "\",\"assetId\":" + truck + ",\"changeRequestedByName\":\"Mary Ann Smith\"}").getAsJsonObject());
        driver.sync(com.solnonia.vtlib.sync2.SyncObjectType.DRIVER_HISTORY);
        assertNotNull(history(uuid));

        // The driver accepts it when going to certify the day.
        Activity logs = Robolectric.buildActivity(com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        android.support.v7.widget.RecyclerView cards = logs.findViewById(R.id.recyclerView);
        // Under Robolectric the list has no real size. Measuring it and laying it out at 480 by
        // 40000 creates the card views, so the first card's certify button exists.
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 40000);
        // A simulated second passes before the click, as in send.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        cards.getChildAt(0).findViewById(R.id.certifyBT).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView rows = ((DialogFragment) logs.getFragmentManager().findFragmentByTag("HistorySuggestionsDialog")).getDialog().findViewById(android.R.id.list);
        // The suggestions list is laid out the same way so that its first row exists to be
        // accepted.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        // Accepting the first suggestion opens a dialog that asks for the driver's note.
        rows.getChildAt(0).findViewById(R.id.listViewAcceptBtn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog accept = (AlertDialog) ((DialogFragment) logs.getFragmentManager().findFragmentByTag("EditSuggestionAccept")).getDialog();
        ((EditText) accept.findViewById(R.id.noteET)).setText("Agreed, was loading");
        accept.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Once the note is confirmed, the requested change is expected to become the active
        // record.
        assertEquals(com.solnonia.model.impl.RecordStatus.Active, history(uuid).getRecordStatus());

        Activity screen = openTransfer();
        // An empty comment: only the file's user list is checked here.
        send(screen, R.id.webServiceLL, "");
        assertEquals(1, driver.backend.fmcsaSubmissions().size());
        // The user list names the office's editor by last and first name.
        String file = driver.backend.fmcsaSubmissions().get(0).get("eldFileContent").getAsString();
        assertTrue(file, file.contains(",Smith,Mary Ann,"));
        assertTrue(actions().contains(DataTransferDiagnostics.constants.getSuccessAction()));
    }

    @Test
    public void theUnidentifiedSectionListsTheTrucksUnidentifiedDrivingNotTheDriversOwn() throws Exception {
        driver.backend.registerEld("SNIA01", "R7X2");
        // On duty, the driver takes the office's truck and drives it; the truck also drove with
        // nobody signed in, which its vehicle-bus processing records for the device's unidentified
        // driver (the primary session).
        new DutyStatusEvent(driver.session, new VbusData(), false, EventType.OnDuty, "", 0, 0, "", "", 0, OdometerSource.Manual, DateTime.now().minusHours(3)).record();
        com.solnonia.drivertraq.DriverVehicle.choose(driver, "TRK7", com.solnonia.model.impl.RegulationMode.ELD);
        new DutyStatusEvent(driver.session, new VbusData(), false, EventType.Driving, "", 0, 0, "", "", 0, OdometerSource.Manual, DateTime.now().minusHours(2)).record();
        DateTime unidentified = DateTime.now().minusHours(1);
        // Recorded on the primary session, not on the driver's session, with the truck already
        // chosen by the driver.
        new com.solnonia.vtlib.event.auto.DrivingEvent(VtApplication.Companion.getAppState(app).getPrimarySession(), new VbusData(), unidentified).recordEvent();

        send(openTransfer(), R.id.webServiceLL, "");
        String file = driver.backend.fmcsaSubmissions().get(0).get("eldFileContent").getAsString();
        // The slice runs from the section header up to the end-of-file marker, so the header is
        // the first piece when it is split on carriage returns.
        String section = file.substring(file.indexOf("Unidentified Driver Profile Records:"), file.indexOf("End of File:"));
        // one record: active, automatic, Driving (type 1, code 3), at the unidentified drive's time
        String at = unidentified.withZone(driver.session.getPreferenceUtil().getTimeZone()).toString("MMddyy,HHmmss");
        // Two pieces after the split are the header and one record; a trailing empty piece is
        // dropped by split. So the driver's own drive two hours ago is not in this section.
        assertEquals(section, 2, section.split("\r").length);
        assertTrue(section, section.contains(",1,1,1,3," + at + ","));
    }

    /**
     * With no registerEld call, the backend does not know the identifier or the registration id.
     */
    @Test
    public void anUnregisteredEldIsRefusedWithFmcsasErrors() throws Exception {
        Activity screen = openTransfer();
        send(screen, R.id.webServiceLL, "");

        assertEquals(0, driver.backend.fmcsaSubmissions().size());
        assertEquals(app.getString(R.string.data_transfer_failure_message), ShadowToast.getTextOfLatestToast());
        // The last caught broadcast is the failure, and its failure-message extra carries the
        // backend's error text.
        Intent failure = broadcasts.get(broadcasts.size() - 1);
        assertEquals(DataTransferDiagnostics.constants.getFailureAction(), failure.getAction());
        assertEquals("Unknown ELD identifier or registration id",
                failure.getStringExtra(DataTransferDiagnostics.constants.getExtraFailureMessage()));
        // The transfer stays open for another try.
        assertNotNull(screen.getFragmentManager().findFragmentByTag("TransferDataDialog"));
        // the errors listed, each type on its coloured card
        android.widget.ListView errors = ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        android.view.View row = errors.getAdapter().getView(0, null, errors);
        row.measure(0, 0);
        // A non-zero measured height shows the card view was measured; a view set to GONE would
        // stay at zero.
        assertTrue(row.findViewById(R.id.errorTypeCv).getMeasuredHeight() > 0);
    }
    /**
     * The e-mail channel sends a multipart upload to the e-mail path, not a web-service
     * submission.
     */
    @Test
    public void byEmailTheFileIsUploadedForFmcsasMailboxAndNotKept() throws Exception {
        Activity screen = openTransfer();
        send(screen, R.id.emailLL, "Roadside check");

        // Keeps the last upload made to the FMCSA e-mail path, or null if there was none.
        standin.backend.BackendStandIn.Upload mail = null;
        for (standin.backend.BackendStandIn.Upload u : driver.backend.uploads()) {
            if (u.path.equals(app.getString(R.string.api_fmcsa_email))) mail = u;
        }
        assertNotNull(mail);
        assertEquals("SNIA01", mail.fields.get("eld-identifier"));
        assertEquals("R7X2", mail.fields.get("eld-registration-id"));
        assertEquals("Roadside check", mail.fields.get("email-message"));
        // The file part is decoded as UTF-8 and must start with the header segment, as the
        // web-service file does.
        assertTrue(new String(mail.files.get("eld-file"), "UTF-8").startsWith("ELD File Header Segment:"));
        // The CSV written for the mail is removed from the cache once sent.
        assertTrue(mail.fileNames.get("eld-file").endsWith(".csv"));
        // The cache directory is checked under the uploaded file name. So the file named in the
        // upload must be absent there after sending.
        assertTrue(!new java.io.File(app.getCacheDir(), mail.fileNames.get("eld-file")).exists());
        assertTrue(actions().contains(DataTransferDiagnostics.constants.getSuccessAction()));
    }

    @Test
    public void offlineNothingIsSentAndTheDriverIsTold() throws Exception {
        Activity screen = openTransfer();
        // Clearing the active network after the dialog opens, but before the channel is chosen,
        // makes the send find no connection.
        Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        send(screen, R.id.webServiceLL, "");

        assertEquals(0, driver.backend.fmcsaSubmissions().size());
        // No diagnostic broadcast at all, not even monitoring.
        assertTrue(broadcasts.isEmpty());
        boolean told = false;
        // Any ActionDialog among the screen's fragments counts as the driver having been told.
        for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
            told |= f instanceof com.solnonia.vtlib.dialogs.ActionDialog;
        }
        assertTrue(told);
    }

    @Test
    public void usbNeedsAUsbHostAndHandsTheFileToTheUsbScreen() throws Exception {
        Activity screen = openTransfer();
        DialogFragment transfer = (DialogFragment) screen.getFragmentManager().findFragmentByTag("TransferDataDialog");
        // Without the USB host feature, the tap only shows a toast and no comment dialog opens.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        transfer.getDialog().findViewById(R.id.usbLL).performClick();
        assertEquals(app.getString(R.string.error_usb_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(screen.getFragmentManager().findFragmentByTag("CommentOutputFileDialog"));

        // With the feature turned on, the same channel goes through the usual comment step.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_USB_HOST, true);
        send(screen, R.id.usbLL, "");
        // The file is handed over by an activity started for a result, so the USB screen's outcome
        // comes back to this screen.
        org.robolectric.shadows.ShadowActivity.IntentForResult usb = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UsbDataTransferActivity.class.getName(), usb.intent.getComponent().getClassName());
        java.io.File file = (java.io.File) usb.intent.getSerializableExtra(UsbDataTransferActivity.ARG_GENERATED_FILE);
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").startsWith("ELD File Header Segment:"));
        // At this point only monitoring has been broadcast. Success or failure waits for the USB
        // screen's result.
        assertEquals(DataTransferDiagnostics.constants.getMonitoringAction(), actions().get(actions().size() - 1));

        // The stick's verification file did not match: the transfer failed.
        Shadows.shadowOf(screen).receiveResult(usb.intent, UsbDataTransferActivity.RESULT_INVALID_VERIFICATION, null);
        ShadowLooper.idleMainLooper();
        assertEquals(DataTransferDiagnostics.constants.getFailureAction(), actions().get(actions().size() - 1));
        // After the failure, the transfer dialog is still there for another try.
        assertNotNull(screen.getFragmentManager().findFragmentByTag("TransferDataDialog"));
    }
}
