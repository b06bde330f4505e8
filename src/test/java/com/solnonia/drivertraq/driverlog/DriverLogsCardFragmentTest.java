/*
 * Drives the driver-logs card screen under Robolectric for a driver logged in with a home terminal
 * city preference set. openLogs builds the activity, drains the main looper and lays the
 * RecyclerView out at 480 by 40000 pixels, so every card becomes a child and the tests can treat
 * child index i as adapter position i. Tests click card buttons and press the positive buttons of
 * dialog fragments found by tag. They answer the signature screen with a result, then poll the
 * session's HOS algorithm, the trip DAO or the backend's uploads in sleep-and-idle loops until
 * work posted back to the main looper has landed. The helpers share the activity, list and session
 * fields, so they must run after openLogs.
 */
package com.solnonia.drivertraq.driverlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.signature.SignatureActivity;
import com.solnonia.vtlib.signature.SignatureChangeFragment;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The driver's logs list: one card per retained day, the newest open, and a past day signed and certified from its
 * card, then emailed among the certified logs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = start.HostPdfDocument.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverLogsCardFragmentTest {

    /**
     * Written with its package because the imported simple name LoggedInDriver refers to the
     * com.solnonia.drivertraq class; this one's login result supplies the session and the backend
     * the tests read.
     */
    private com.solnonia.vtlib.services.LoggedInDriver driver;
    private IUserSession session;
    private Activity activity;
    private RecyclerView list;

    @Before
    public void openLogs() {
        // The driver's home terminal, as the office sets it
        driver = com.solnonia.vtlib.services.LoggedInDriver.login("driver@example.com", 5L,
                office -> office.office(R.string.key_prefs_home_terminal_city, "Springfield"));
        session = driver.session;
        // setup() runs the activity through create, start and resume. The idle that follows runs
        // the posted work, so the adapter holds its days before the list is laid out.
        activity = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        list = activity.findViewById(R.id.recyclerView);
        // measure(0, 0) passes unspecified specs. The explicit layout with a 40000 pixel height is
        // what attaches cards beyond the first screenful, so that getChildAt(1) and getChildAt(2)
        // exist.
        list.measure(0, 0);
        list.layout(0, 0, 480, 40000);
    }

    /** The contrast ratio of two colours (WCAG): 1 for the same colour, 21 for black on white. */
    private static double contrast(int a, int b) {
        // Color.luminance gives relative luminance from 0 to 1. Adding 0.05 keeps the ratio finite
        // for black: white gives 1.05 / 0.05 = 21, and equal colours give 1.
        double la = android.graphics.Color.luminance(a) + 0.05;
        double lb = android.graphics.Color.luminance(b) + 0.05;
        // Dividing the larger by the smaller makes the result independent of argument order.
        return Math.max(la, lb) / Math.min(la, lb);
    }

    @Test
    public void theNewestDayOpensWithItsDetails() {
        // Only the first card, the newest day, starts expanded; the second stays collapsed.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.expandableContent).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.expandableContent).getVisibility());
        // Each card's date is readable on its header; a day without inspections says so.
        for (int i = 0; i < 2; i++) {
            android.widget.TextView date = list.getChildAt(i).findViewById(R.id.logDateTV);
            // The cast requires the header background to be a ColorDrawable; any other drawable
            // throws ClassCastException. The date text is the assertion message, so a failure
            // names the card.
            int header = ((android.graphics.drawable.ColorDrawable) list.getChildAt(i).findViewById(R.id.cardHeader).getBackground()).getColor();
            assertTrue(date.getText().toString(), contrast(date.getCurrentTextColor(), header) >= 3);
        }
        // The day's driver (the card's and the PDF's driver name) is read back from the stored log
        com.solnonia.model.IDriverDaily today = session.getHosAlgorithm().getDailyAt(org.joda.time.DateTime.now());
        // getById is keyed by the daily's created millis. The stored getRuleSet value must equal
        // the login e-mail.
        assertEquals("driver@example.com", ((com.solnonia.model.IDriverDaily) VtApplication.Companion.getAppComponent()
                .getDriverDailyDbHelper().getById(today.getCreatedMillis())).getRuleSet());
        android.widget.TextView noInspections = list.getChildAt(0).findViewById(R.id.noInspections);
        assertEquals(View.VISIBLE, noInspections.getVisibility());
        assertFalse(noInspections.getText().toString().trim().isEmpty());
        // and a day without violations says so beside its circles
        android.widget.TextView noViolations = list.getChildAt(0).findViewById(R.id.tvViolation);
        // The null check turns a missing tvViolation view into an assertion failure instead of a
        // NullPointerException.
        assertEquals(list.getContext().getString(R.string.dl_violation_default), noViolations == null ? null : noViolations.getText().toString());
    }

    @Test
    @Config(shadows = start.HostSyncManager.class)
    public void theLogFormEditsTheDriversName() throws Exception {
        // A truck is chosen in ELD mode before the form is opened.
        com.solnonia.drivertraq.DriverVehicle.choose(driver, "Truck 7", com.solnonia.model.impl.RegulationMode.ELD);
        list.getChildAt(0).findViewById(R.id.editDriverLogFormBtn).performClick();
        ShadowLooper.idleMainLooper();
        // The fragment is looked up only after idling, because the click's show is committed on
        // the looper.
        Dialog form = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("LogFormDialog")).getDialog();
        android.widget.EditText name = form.findViewById(R.id.etDriver);
        // The name field starts from the stored value, the login e-mail.
        assertEquals("driver@example.com", name.getText().toString());
        name.setText("Dana Driver");
        ((android.support.v7.app.AlertDialog) form).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's save run before the database is read back.
        ShadowLooper.idleMainLooper();
        // The day's driver name is stored (the card's and the PDF's driver); the main office address keeps its own
        com.solnonia.vtlib.model.impl.DriverDaily stored = (com.solnonia.vtlib.model.impl.DriverDaily) VtApplication.Companion.getAppComponent()
                .getDriverDailyDbHelper().getById(session.getHosAlgorithm().getDailyAt(DateTime.now()).getCreatedMillis());
        assertEquals("Dana Driver", stored.getRuleSet());
        // The typed name must land only in getRuleSet, leaving getRestartCycle untouched.
        assertFalse("Dana Driver".equals(stored.getRestartCycle()));
    }

    @Test
    public void yesterdayIsSignedForCertificationFromItsCard() throws Exception {
        // At least two cards are required, because card 1 is yesterday's.
        assertTrue(list.getAdapter().getItemCount() > 1);
        LocalDate yesterday = session.getHosAlgorithm().getLogDate(org.joda.time.DateTime.now()).minusDays(1);
        // Precondition: yesterday's isOffDuty starts false. The later poll waits for it to turn
        // true.
        assertFalse(session.getHosAlgorithm().getDailyForDate(yesterday).isOffDuty());

        list.getChildAt(1).findViewById(R.id.certifyBT).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CertifyLogDialog");
        assertNotNull(confirm);
        ((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // No signature saved yet: the driver signs, then the day's PDF is made in the background.
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // With no signature saved, certifying starts SignatureActivity for a result. If nothing
        // had been started, getNextStartedActivityForResult would return null and .intent would
        // throw.
        Intent signature = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SignatureActivity.class.getName(), signature.getComponent().getClassName());
        // Feeds RESULT_OK and the signature string, under the fragment's result key, back into the
        // activity's result handling.
        shadow.receiveResult(signature, Activity.RESULT_OK,
                new Intent().putExtra(SignatureChangeFragment.Companion.getSignatureResultKey(), "c2ln"));
        ShadowLooper.idleMainLooper();

        // The signed day's PDF is made (the host's PDF writer), then the day is certified.
        assertEquals("c2ln", session.getPreferenceUtil().getDriverSignature());
        // Polls at most 250 times with 20 ms sleeps, about 5 s, and idles each time so results
        // posted from background work are delivered. The loop ends as soon as isOffDuty turns
        // true.
        for (int i = 0; i < 250 && !session.getHosAlgorithm().getDailyForDate(yesterday).isOffDuty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(session.getHosAlgorithm().getDailyForDate(yesterday).isOffDuty());
        // The day's log (its PDF's header) gives the driver's home terminal as its address.
        com.solnonia.model.IDriverDaily stored = (com.solnonia.model.IDriverDaily) VtApplication.Companion.getAppComponent()
                .getDriverDailyDbHelper().getById(session.getHosAlgorithm().getDailyForDate(yesterday).getCreatedMillis());
        // getLabelText of the stored daily must carry the home terminal city set in openLogs.
        assertEquals("Springfield", stored.getLabelText());
        // |= keeps told true once any fragment in the manager is an ActionDialog.
        boolean told = false;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            told |= f instanceof com.solnonia.vtlib.dialogs.ActionDialog;
        }
        assertTrue(told);

        // The card reads certified (no recertification asked), and the day is among the certified logs to email.
        list.measure(0, 0);
        // Laid out again so that the rebinding after certification shows in the child views.
        list.layout(0, 0, 480, 40000);
        assertEquals(activity.getString(R.string.dl_continue_certify_log), ((android.widget.Button) list.getChildAt(1).findViewById(R.id.certifyBT)).getText().toString());
        assertFalse(((android.widget.TextView) list.getChildAt(1).findViewById(R.id.logDateTV)).getText().toString().contains(activity.getString(R.string.recertify)));
        // Exactly one certified log must be selectable. Launches recorded before this point are
        // drained, so the next one read is the e-mail screen.
        org.robolectric.shadows.ShadowApplication app = selectAllCertifiedLogs("1");

        // Emailed through the server: the address typed, the day's PDF sent with its date.
        activity.findViewById(R.id.multipleLogEmailBTN).performClick();
        // nextStarted returns null after about 5 s with nothing started; getComponent() would then
        // throw.
        Intent email = nextStarted(app);
        assertEquals(com.solnonia.vtlib.activities.SendEmailActivityDialog.class.getName(), email.getComponent().getClassName());
        // The e-mail screen is built from the captured intent, so it receives the same extras.
        Robolectric.buildActivity(com.solnonia.vtlib.activities.SendEmailActivityDialog.class, email).setup();
        android.support.v7.app.AlertDialog send = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView to = send.findViewById(R.id.emailAddressET);
        // onCheckIsTextEditor is true only for a view that takes typed input.
        assertTrue("the driver types the address", to.onCheckIsTextEditor());
        to.setText("office@example.com");
        send.getButton(Dialog.BUTTON_POSITIVE).performClick();
        standin.backend.BackendStandIn.Upload sent = null;
        // Each round rescans all recorded uploads for the path of the certified-log e-mail
        // endpoint. The last match in the list wins, and the loop stops once one is found or after
        // about 5 s.
        for (int i = 0; i < 250 && sent == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (standin.backend.BackendStandIn.Upload u : driver.backend.uploads()) {
                if (u.path.equals(activity.getString(R.string.api_certified_log_send_email))) sent = u;
            }
        }
        assertNotNull(sent);
        assertEquals("office@example.com", sent.fields.get("email-address"));
        // LocalDate.toString gives ISO yyyy-MM-dd, the form the log-date field must hold.
        assertEquals(yesterday.toString(), sent.fields.get("log-date"));
        // Exactly one attached file for the one selected day.
        assertEquals(1, sent.files.size());
        // The day's PDF draws its duty status (off duty all day) across the grid.
        assertTrue(longestDarkLine(sent.files.values().iterator().next()) > 500);
    }

    /** Certifies the day of the given card from it: Agree, the signature the first time, then its PDF. */
    private void certify(int card) throws Exception {
        // The date is read from adapter position card. It matches the clicked view only while
        // child index and position coincide.
        LocalDate date = ((DriverLogAdapter) list.getAdapter()).getItem(card).getLogDate();
        list.measure(0, 0);
        // Laid out again so that changes to the cards from an earlier certify call are in the
        // child views before the click.
        list.layout(0, 0, 480, 40000);
        list.getChildAt(card).findViewById(R.id.certifyBT).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CertifyLogDialog");
        ((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // This is null when a signature is already saved, so only the first certification answers
        // the signature screen.
        ShadowActivity.IntentForResult signature = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        if (signature != null) {
            Shadows.shadowOf(activity).receiveResult(signature.intent, Activity.RESULT_OK,
                    new Intent().putExtra(SignatureChangeFragment.Companion.getSignatureResultKey(), "c2ln"));
        }
        // Same 5 s poll as in the single-day test, keyed to the date captured before the click.
        for (int i = 0; i < 250 && !session.getHosAlgorithm().getDailyForDate(date).isOffDuty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(session.getHosAlgorithm().getDailyForDate(date).isOffDuty());
    }

    @Test
    public void twoCertifiedLogsAreEmailedTogetherOnce() throws Exception {
        // Certifies yesterday and then the day before; the second call skips the signature screen
        // because the signature is kept.
        certify(1);
        certify(2);
        // as certified on another device: their PDFs are not on this one
        for (int card = 1; card <= 2; card++) {
            // Deletes each day's PDF at the storage directory under getDotFileName. delete()
            // returns false if the file was absent, which fails the test.
            assertTrue(new java.io.File(com.solnonia.vtlib.util.FileUtils.getStorageDir(activity), com.solnonia.vtlib.util.FileUtils
                    .getDotFileName(((DriverLogAdapter) list.getAdapter()).getItem(card).getDriverDaily())).delete());
        }
        // Both certified days must be selected.
        org.robolectric.shadows.ShadowApplication app = selectAllCertifiedLogs("2");

        // Both days' PDFs are made, then the two logs go in one e-mail.
        activity.findViewById(R.id.multipleLogEmailBTN).performClick();
        com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment pdfs = null;
        // Picks the PdfDriverTraqFragment whose generationType argument is MISSING_PDF, the one
        // making the deleted files.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment && f.getArguments().getSerializable("generationType")
                    == com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment.GenerationType.MISSING_PDF) pdfs = (com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment) f;
        }
        // Allows up to 500 rounds of 20 ms, about 10 s, because two PDFs are made.
        for (int i = 0; i < 500 && !pdfs.isDone(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(pdfs.isDone());
        // One more idle so work posted when the PDFs finish, such as starting the e-mail screen,
        // runs.
        ShadowLooper.idleMainLooper();
        int emails = 0;
        // Drains every recorded launch and counts only SendEmailActivityDialog ones. Each must
        // carry both daily ids in EXTRA_DRIVER_DAILY_IDS.
        for (Intent started = app.getNextStartedActivity(); started != null; started = app.getNextStartedActivity()) {
            if (started.getComponent().getClassName().equals(com.solnonia.vtlib.activities.SendEmailActivityDialog.class.getName())) {
                emails++;
                assertEquals(2, started.getLongArrayExtra("EXTRA_DRIVER_DAILY_IDS").length);
            }
        }
        // Two logs must produce a single e-mail screen, not one per day.
        assertEquals(1, emails);
    }

    /**
     * The longest run of dark pixels along a row of the first page of a PDF that the host's PDF
     * writer made (start.HostPdfDocument: each page one RGB image).
     */
    private static int longestDarkLine(byte[] pdf) throws java.io.IOException {
        // The PDF is read as ISO-8859-1, which maps each byte to one char, so string offsets equal
        // byte offsets. The regex takes the first image's width, height and stream length, and
        // DOTALL lets .*? cross line breaks. end() falls on the first byte of the stream data.
        java.util.regex.Matcher image = java.util.regex.Pattern.compile("/Width (\\d+) /Height (\\d+) .*?/Length (\\d+) >>\nstream\n",
                java.util.regex.Pattern.DOTALL).matcher(new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1));
        assertTrue(image.find());
        int width = Integer.parseInt(image.group(1));
        int height = Integer.parseInt(image.group(2));
        // The Length bytes from end() are inflated as zlib data into width × height × 3 bytes,
        // three per pixel.
        byte[] rgb = new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(pdf, image.end(),
                Integer.parseInt(image.group(3)))).readAllBytes();
        int longest = 0;
        // run counts consecutive pixels in a row whose first byte is below 100 and resets on any
        // lighter pixel; runs never continue across rows. A row with 550 dark pixels in a row
        // gives 550, which passes the caller's > 500.
        for (int y = 0; y < height; y++) {
            for (int x = 0, run = 0; x < width; x++) {
                // & 255 turns the signed byte into 0 to 255 before comparing.
                run = (rgb[3 * (y * width + x)] & 255) < 100 ? run + 1 : 0;
                longest = Math.max(longest, run);
            }
        }
        return longest;
    }

    @Test
    @Config(shadows = start.HostSyncManager.class)
    public void emailingACertifiedLogIsNoNewCertification() throws Exception {
        // The truck is chosen in ELD mode, as in the other tests that count certify events.
        com.solnonia.drivertraq.DriverVehicle.choose(driver, "Truck 7", com.solnonia.model.impl.RegulationMode.ELD);
        certify(1);
        // Waits for the certification's Certify event to reach the trip DAO before e-mailing.
        for (int i = 0; i < 250 && certifications().size() < 1; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        org.robolectric.shadows.ShadowApplication app = selectAllCertifiedLogs("1");

        // The day's PDF made at its certification is sent: nothing is made or recorded again.
        activity.findViewById(R.id.multipleLogEmailBTN).performClick();
        Intent email = nextStarted(app);
        assertEquals(com.solnonia.vtlib.activities.SendEmailActivityDialog.class.getName(), email.getComponent().getClassName());
        // E-mailing must leave exactly one Certify event.
        assertEquals(1, certifications().size());
    }

    /**
     * Select certified logs and its dialog's OK: the given number of logs is selected, and the
     * screens started before are passed over.
     */
    private org.robolectric.shadows.ShadowApplication selectAllCertifiedLogs(String selected) {
        // The click shows the selection dialog; the idle commits it so findFragmentByTag can find
        // it.
        activity.findViewById(R.id.checkAllCertifiedLogsBT).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment select = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SelectAllCertifiedLogs");
        ((android.support.v7.app.AlertDialog) select.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // selectedLogTV shows the selected count as plain text, compared with the expected string.
        assertEquals(selected, ((android.widget.TextView) activity.findViewById(R.id.selectedLogTV)).getText().toString());
        // The application's shadow records activities started from any context, including the
        // activity.
        org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        // The empty body is intended: the loop only empties the queue of earlier launches.
        while (app.getNextStartedActivity() != null) {
            // the screens started before
        }
        return app;
    }

    /** The next screen started, waited for. */
    private static Intent nextStarted(org.robolectric.shadows.ShadowApplication app) throws InterruptedException {
        Intent email = null;
        // Returns null if nothing is started within 250 rounds of 20 ms.
        for (int i = 0; i < 250 && email == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            email = app.getNextStartedActivity();
        }
        return email;
    }

    /** The driver's certifications, oldest first. */
    private java.util.List<com.solnonia.model.IDriverHistory> certifications() {
        java.util.List<com.solnonia.model.IDriverHistory> found = new java.util.ArrayList<>();
        // Reads all history rows for user id 5, the id given at login, and keeps only
        // EventType.Certify.
        for (com.solnonia.model.IDriverHistory h : VtApplication.Companion.getAppComponent().getTripDao().getAllForUser(5L)) {
            if (h.getEventType() == com.solnonia.model.impl.EventType.Certify) found.add(h);
        }
        // Sorts ascending by created millis, so get(n - 1) is the nth certification.
        found.sort((a, b) -> Long.compare(a.getCreatedMillis(), b.getCreatedMillis()));
        return found;
    }

    @Test
    @Config(shadows = start.HostSyncManager.class)
    public void aDayCertifiedAgainCountsItsCertifications() throws Exception {
        com.solnonia.drivertraq.DriverVehicle.choose(driver, "Truck 7", com.solnonia.model.impl.RegulationMode.ELD);
        LocalDate yesterday = session.getHosAlgorithm().getLogDate(org.joda.time.DateTime.now()).minusDays(1);
        // Round 1 certifies yesterday fresh. Round 2 first records an edit on that day and then
        // certifies it again.
        for (int n = 1; n <= 2; n++) {
            if (n == 2) {
                // An edit made on the certified day: its card asks for it to be certified again.
                for (int i = 0; i < 250 && !session.getHosAlgorithm().getDailyForDate(yesterday).isOffDuty(); i++) {
                    Thread.sleep(20);
                    ShadowLooper.idleMainLooper();
                }
                // Noon of yesterday's log date, from its start of day in the default zone.
                DateTime edited = yesterday.toDateTimeAtStartOfDay().plusHours(12);
                // Records an OnDuty duty-status event at that instant with a manual odometer
                // source.
                new com.solnonia.vtlib.eld.event.DutyStatusEvent(session, new com.solnonia.vtlib.model.impl.VbusData(), true,
                        com.solnonia.model.impl.EventType.OnDuty, "", 0, 0, "", "", 0, com.solnonia.model.impl.OdometerSource.Manual, edited).record();
                // Waits up to about 2 s for an event at exactly that instant in the HOS list.
                // isEqual compares instants whatever the zone.
                for (int i = 0; i < 100 && session.getHosAlgorithm().getHosList().stream().noneMatch(h -> edited.isEqual(h.getEventTime())); i++) {
                    Thread.sleep(20);
                    ShadowLooper.idleMainLooper();
                }
            }
            // Advances the looper by one second so that posts delayed up to that long run before
            // the card is read.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            list.measure(0, 0);
            list.layout(0, 0, 480, 40000);
            // The recertify text must be in the date label only in round 2, after the edit.
            assertEquals(n == 2, ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.logDateTV)).getText().toString()
                    .contains(activity.getString(R.string.recertify)));
            list.getChildAt(1).findViewById(R.id.certifyBT).performClick();
            ShadowLooper.idleMainLooper();
            DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CertifyLogDialog");
            ((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult signature = Shadows.shadowOf(activity).getNextStartedActivityForResult();
            if (signature != null) { // the first time only: the signature is kept
                Shadows.shadowOf(activity).receiveResult(signature.intent, Activity.RESULT_OK,
                        new Intent().putExtra(SignatureChangeFragment.Companion.getSignatureResultKey(), "c2ln"));
            }
            // Waits until n Certify events exist.
            for (int i = 0; i < 250 && certifications().size() < n; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // Each certification of the day counts one more (the ELD file's certification event code).
            assertEquals(n, certifications().size());
            assertEquals(yesterday, certifications().get(n - 1).getLocalDate());
            // The event code counts the day's certifications: 1 the first time, 2 after
            // recertifying.
            assertEquals(n, certifications().get(n - 1).getEventCode());
        }
    }
}
