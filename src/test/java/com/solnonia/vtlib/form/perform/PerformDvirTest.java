/*
 * Drives DVIRs through the real screens in Robolectric: the start screen, the area list, the
 * manage editor, the point report, the finish screen and the signature pad. It then reads the
 * results back from the DVIR manager, the session preferences and the backend's stored objects and
 * uploads. Each screen is built by hand from the intent the previous one started, and results go
 * back with receiveResult. Every step pumps the main looper, often polling with short sleeps while
 * background loads finish. startInspection stores the area-list intent in perform, and dvirId
 * reads the DVIR id from that intent, so lookups by id work only after startInspection has run.
 */
package com.solnonia.vtlib.form.perform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.drivertraq.dvir.DvirHistoryActivity;
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.dialogs.TextInputDialogFragment;
import com.solnonia.vtlib.form.edit.ManageDvirActivity;
import com.solnonia.vtlib.form.edit.ManageDvirFragment;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.view.TriStateCheckBox;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaReportActivity;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirCondition;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.model.impl.DvirPointSeverity;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.signature.SignatureActivity;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;
import start.HostCamera;
import start.HostPdfDocument;
import start.HostSyncManager;
import start.StartApp;

/**
 * A signed-in driver who took a truck and a trailer in the switch-equipment dialog inspects the
 * trailer with the fleet's form template (synced down from the backend stand-in): the DVIR start
 * screen creates the DVIR, the area list takes the answers, the finish screen takes the condition
 * and the signature and certifies. (Robolectric's bitmaps decode any bytes, so every DVIR here
 * starts with the driver's stored signature, even an empty one: the rule that a DVIR without a
 * signature can't be finished can't be shown here.) The certified DVIR's PDF is made on the host's
 * PDF writer (start.HostPdfDocument); its task's onSuccess requests the DVIR sync and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = {HostSyncManager.class, HostPdfDocument.class})
public class PerformDvirTest {

    // The signed-in driver and its backend; session and app are taken from it in the setup.
    private LoggedInDriver driver;
    private IUserSession session;
    private AppComponent app;
    // The intent that opened the latest area list. Every startInspection call overwrites it, so a
    // test that needs an earlier inspection must copy it first, as the unanswered-point test does.
    private Intent perform;

    // The template has two areas: Brakes with two points and Lights with one. The area list
    // therefore shows three groups, the two areas and a Finish entry, which is why the helpers
    // wait for a group count of 3.
    @Before
    public void aTrailerAndATemplateOnTheServer() throws Exception {
        driver = new LoggedInDriver("PERM_IS_DRIVER");
        session = driver.session;
        app = VtApplication.Companion.getAppComponent();
        // the fleet's trailer inspection form; the driver takes a truck and the trailer
        driver.backend.store(RuntimeEnvironment.getApplication().getString(R.string.api_dvir_form), JsonParser.parseString(
                "{\"name\":\"Trailer inspection\",\"isTemplate\":true,\"areas\":[{\"name\":\"Brakes\",\"points\":[{\"name\":\"Air lines\","
                + "\"type\":\"TRISTATE\"},{\"name\":\"Slack adjusters\",\"type\":\"TRISTATE\"}]},{\"name\":\"Lights\",\"points\":["
                + "{\"name\":\"Headlights\",\"type\":\"TRISTATE\"}]}]}").getAsJsonObject());
        // The trailer is chosen after the truck. startInspection relies on this order when it
        // takes asset row 1 as the trailer.
        DriverVehicle.choose(driver, "Truck 7", RegulationMode.ELD, "Trailer 3");
    }

    @After
    public void stopBackend() throws InterruptedException {
        // Stops the driver's backend after each test so the next test starts with a fresh one.
        driver.stop();
    }

    @Test
    public void aDriverFillsSignsAndCertifiesADvirThatGoesUpWithEveryPoint() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity areas = startInspection();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        // Two taps mark Air lines defective. One tap each marks the other two points passed, so
        // all three points are answered before the finish screen opens.
        answer(list, 0, 0, 2);
        report(areas, list, 0, 0, "Leaking at the coupling");
        answer(list, 0, 1, 1);
        answer(list, 1, 0, 1);
        Activity finish = openFinish(areas, list);
        finish.findViewById(R.id.conditionSatisfactory).performClick();
        sign(finish, true);
        // The finish button is enabled only once every point is answered, a condition is chosen
        // and a signature is present.
        assertTrue(finish.findViewById(R.id.btnFinish).isEnabled());

        // Finish first shows a confirmation dialog tagged CertifyLogDialog. The DVIR is certified
        // only after its positive button is clicked.
        finish.findViewById(R.id.btnFinish).performClick();
        ShadowLooper.idleMainLooper();
        yes(finish, "CertifyLogDialog");

        Dvir saved = app.getDvirManager().getDvir(dvirId());
        assertEquals(DvirStatus.CERTIFIED, saved.getStatus());
        assertEquals(DvirCondition.SATISFACTORY, saved.getEquipmentCondition());
        assertNotNull(saved.getEndTime());
        assertTrue(new File(saved.getSignature().getAbsolutePath()).length() > 0);
        assertEquals("Trailer inspection", saved.getDvirForms().get(0).getName());
        // the drawn signature becomes the driver's signature for the next DVIR
        assertFalse(session.getPreferenceUtil().getDriverSignature().isEmpty());

        // The PDF is made (the host's PDF writer); its onSuccess tells the driver, requests the DVIR
        // sync and closes the finish screen, and the area list closes with it.
        awaitPdf(finish);
        assertEquals(context.getString(R.string.successfully_certified), ShadowToast.getTextOfLatestToast());
        // The finish screen's result is not delivered to the area list automatically, so it is
        // passed on by hand. On receiving it, the area list finishes itself.
        Shadows.shadowOf(areas).receiveResult(finish.getIntent(),
                Shadows.shadowOf(finish).getResultCode(), Shadows.shadowOf(finish).getResultIntent());
        assertTrue(areas.isFinishing());
        // Waits for the DVIR sync that the PDF task's onSuccess requested, so that the uploads and
        // objects below exist.
        driver.awaitSyncsDone();
        // The sync sends the PDF, the form record with its areas and what isn't a plain pass, and the
        // DVIR with its form and signature.
        BackendStandIn.Upload pdf = driver.backend.uploads().stream()
                .filter(u -> u.path.equals(context.getString(R.string.api_dvir_reports))).findFirst().get();
        assertEquals("pre-trip", pdf.fields.get("dvir-type"));
        assertArrayEquals(Files.readAllBytes(new File(com.solnonia.vtlib.util.FileUtils.getStorageDir(context),
                pdf.fileNames.get("file")).toPath()), pdf.files.get("file"));
        assertEquals("%PDF", new String(pdf.files.get("file"), 0, 4, java.nio.charset.StandardCharsets.US_ASCII));
        // Worked example: only Air lines is sent, with value false, severity LOW and the report's
        // comment. "Lights:" is followed by nothing because its only point, Headlights, was a
        // plain pass and is left out.
        assertEquals("Brakes: Air lines=false LOW Leaking at the coupling; Lights:", sentForm());
        JsonObject sent = driver.backend.objects(context.getString(R.string.api_dvir)).get(0);
        assertEquals("CERTIFIED", sent.get("status").getAsString());
        // The DVIR is read again after the sync because the form and signature server ids are
        // assigned during the sync. The sent DVIR refers to both by those ids.
        saved = app.getDvirManager().getDvir(dvirId());
        assertEquals(saved.getDvirForms().get(0).getServerId(), sent.getAsJsonArray("dvirFormIds").get(0).getAsLong());
        assertEquals(sent.getAsJsonObject("signature").get("id").getAsLong(), saved.getSignature().getServerId());
        // the passed points are the template's: the device keeps every answer in its area
        StringBuilder kept = new StringBuilder();
        for (DvirArea area : saved.getDvirForms().get(0).getAreas()) {
            for (DvirPoint point : area.getDvirPoints()) kept.append(area.getName()).append(" ").append(point.getName()).append("=").append(point.getValue()).append(";");
        }
        // On the device the passed points keep their "true" answers, even though they were not
        // sent.
        assertEquals("Brakes Air lines=false;Brakes Slack adjusters=true;Lights Headlights=true;", kept.toString());

        // The DVIR start screen's inspection history lists it: the day, the trailer, the type, the
        // driver (named by the office), and its defective point.
        driver.name("Dana", "Reyes");
        ExpandableListView history = history();
        ExpandableListAdapter rows = history.getExpandableListAdapter();
        // One group for the single DVIR, with one child for its single defective point. The row's
        // date is the start time formatted as MM/dd/yyyy.
        assertEquals(1, rows.getGroupCount());
        View row = rows.getGroupView(0, false, null, history);
        assertEquals(saved.getStartTime().toString("MM/dd/yyyy") + " Trailer 3 " + context.getString(R.string.pre_trip) + " Dana Reyes",
                text(row, R.id.dateInspectedTv) + " " + text(row, R.id.equipmentNameTv) + " " + text(row, R.id.inspectionTypeTv)
                + " " + text(row, R.id.inspectorTv));
        assertEquals(1, rows.getChildrenCount(0));
        assertEquals("Air lines", text(rows.getChildView(0, 0, true, null, history), R.id.dvirPointNameTv));
    }

    @Test
    public void aPointAddedInTheManageScreenAfterASyncIsStoredOnceByNameAndSent() throws Exception {
        Activity areas = startInspection();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        answer(list, 0, 0, 2);
        // The sync runs before editing, so the point is added to a form that the server already
        // knows.
        driver.sync(SyncObjectType.DVIR);

        Activity editor = manage(areas, list);
        ExpandableListView rows = editor.findViewById(R.id.expandableList);
        // each row holds its own controls: the form's head only on the form's first area, a point row only the point's
        View lights = rows.getExpandableListAdapter().getGroupView(1, false, null, rows);
        assertFalse(shown(lights, R.id.deleteDvirForm));
        assertTrue(shown(lights, R.id.deleteDvirArea));
        // A point row has no area-delete control at all, so the lookup returns null rather than a
        // hidden view.
        assertNull(rows.getExpandableListAdapter().getChildView(0, 0, false, null, rows).findViewById(R.id.deleteDvirArea));
        addPoint(editor, rows, "Mud flaps");
        assertEquals(3, rows.getExpandableListAdapter().getChildrenCount(0));
        // No fragment under this tag means the first add raised no error; the duplicate add below
        // is expected to show one.
        assertNull(editor.getFragmentManager().findFragmentByTag(ManageDvirFragment.class.getSimpleName()));
        // the same name again: an error, and no second point
        addPoint(editor, rows, "Mud flaps");
        assertNotNull(editor.getFragmentManager().findFragmentByTag(ManageDvirFragment.class.getSimpleName()));
        // The count is read from the DVIR manager, not from the adapter, to prove that storage
        // holds no second "Mud flaps".
        assertEquals(3, app.getDvirManager().getDvir(dvirId()).getDvirForms().get(0).getAreas().get(0).getDvirPoints().size());

        // back in the area list, the new point's defect goes up with the form
        editor.finish();
        ShadowLooper.idleMainLooper();
        // Two taps make the new third point in Brakes defective.
        answer(list, 0, 2, 2);
        driver.sync(SyncObjectType.DVIR);
        // Unlike passed points, unanswered points are sent, with no value: sentForm prints an
        // empty string after "=" for Slack adjusters and Headlights.
        assertEquals("Brakes: Air lines=false LOW, Slack adjusters=, Mud flaps=false LOW; Lights: Headlights=", sentForm());
    }

    @Test
    public void aPhotoTakenInAPointsReportIsStoredWithThePointAndUploaded() throws Exception {
        // Reporting a camera feature is what makes the point row show its camera button.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity areas = startInspection();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        answer(list, 0, 0, 2);
        View point = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // on a phone with a camera the point's row offers its own camera button, showing its image
        ImageView camera = point.findViewById(R.id.btnCamera);
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertNotNull(camera.getDrawable());
        point.findViewById(R.id.btnComments).performClick();
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(areas).getNextStartedActivityForResult();
        Activity report = Robolectric.buildActivity(MediaReportActivity.class, opened.intent).setup().get();
        report.findViewById(R.id.btnCamera).performClick();
        Uri shot = HostCamera.takePhoto(report);
        // the photo is saved (scaled down) and shown in the report
        ViewGroup previews = report.findViewById(R.id.previewImageContainer);
        // Polls for up to about 5 seconds (100 × 50 ms) until the saved photo's preview appears.
        for (int i = 0; i < 100 && previews.getChildCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, previews.getChildCount());
        report.findViewById(R.id.image_report_ok_button).performClick();
        Shadows.shadowOf(areas).receiveResult(opened.intent, Shadows.shadowOf(report).getResultCode(), Shadows.shadowOf(report).getResultIntent());
        ShadowLooper.idleMainLooper();

        Media photo = app.getDvirManager().getDvir(dvirId()).getDvirForms().get(0).getAreas().get(0).getDvirPoints().get(0).getMedia().get(0);
        byte[] taken = Files.readAllBytes(new File(photo.getAbsolutePath()).toPath());
        assertTrue(taken.length > 0);
        // The stored media file must match, byte for byte, what HostCamera.read returns for the
        // taken shot.
        assertArrayEquals(HostCamera.read(shot), taken);
        driver.sync(SyncObjectType.DVIR);
        byte[] sent = null;
        // Upload file maps are keyed by file name. The loop keeps the form upload that carries the
        // photo under the media's own file name, and the last match wins.
        for (BackendStandIn.Upload upload : driver.backend.uploads()) {
            if (upload.path.equals(RuntimeEnvironment.getApplication().getString(R.string.api_dvir_form))) sent = upload.files.get(photo.getFileName());
        }
        assertArrayEquals(taken, sent);
    }

    @Test
    public void theDashboardOffersTheDvirTileWhereTheFleetHidesOnlyTheDvirCamera() throws Exception {
        // Only the DVIR camera property is turned off, and it takes effect through an
        // account-property sync before the dashboard is built.
        StartApp.property(driver.backend, RuntimeEnvironment.getApplication().getString(R.string.account_prop_hos_show_dvir_camera), "false");
        driver.sync(SyncObjectType.ACCOUNT_PROPERTY);
        Activity dashboard = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The DVIR tile is found by its tag string. It must still be visible and must carry the
        // DVIR label.
        View tile = dashboard.findViewById(android.R.id.content).findViewWithTag(dashboard.getString(R.string.main_dashboard_btn4_tag));
        assertEquals(dashboard.getString(R.string.main_hos_dvir), ((TextView) tile).getText().toString());
        assertEquals(View.VISIBLE, tile.getVisibility());
    }

    @Test
    public void aFormAddedInTheManageScreenStaysWithTheDvir() throws Exception {
        startInspection();  // the day's first inspection, so this one's id is not 1
        // The cache is cleared between the two inspections, as the reopen tests do, before the
        // next area list is built.
        DvirCache.clearInstance();
        Activity areas = startInspection();
        Activity editor = manage(areas, areas.findViewById(R.id.expandableAreaListView));
        editor.findViewById(R.id.addDvirForm).performClick();
        ShadowLooper.idleMainLooper();
        enter(editor, "Coupling");
        StringBuilder names = new StringBuilder();
        for (DvirForm form : app.getDvirManager().getDvir(dvirId()).getDvirForms()) names.append(form.getName()).append(";");
        // The added form is stored after the template's form, in the order they were created.
        assertEquals("Trailer inspection;Coupling;", names.toString());
    }

    @Test
    public void anUnansweredPointShowsNoDefectOfALaterInspection() throws Exception {
        startInspection();
        // Saved now because the next startInspection overwrites perform.
        Intent first = perform;
        DvirCache.clearInstance();
        // a later inspection of the trailer finds the air lines defective
        answer(startInspection().findViewById(R.id.expandableAreaListView), 0, 0, 2);
        DvirCache.clearInstance();
        // back in the first one, its unanswered air lines row has no earlier defect to show
        ExpandableListView list = Robolectric.buildActivity(PerformDvirActivity.class, first).setup().get()
                .findViewById(R.id.expandableAreaListView);
        // Polls for up to 5 seconds until the reopened list has its two areas and the Finish
        // entry.
        for (int i = 0; i < 50 && list.getExpandableListAdapter().getGroupCount() < 3; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // The repair-update row stays hidden even though a later inspection found Air lines
        // defective.
        assertEquals(View.GONE, row.findViewById(R.id.llRepairUpdate).getVisibility());
    }

    /** The area list's action bar opens the manage screen, once its rows are loaded. */
    private static Activity manage(Activity areas, View list) throws InterruptedException {
        // A PopupMenu provides an empty Menu, which the activity's own create and prepare
        // callbacks fill for the options panel. The manage item must be visible after prepare
        // before it is selected.
        Menu menu = new PopupMenu(areas, list).getMenu();
        areas.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        areas.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(R.id.manageDvir).isVisible());
        areas.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.manageDvir));
        Intent manage = Shadows.shadowOf(areas).getNextStartedActivity();
        assertEquals(ManageDvirActivity.class.getName(), manage.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(ManageDvirActivity.class, manage).setup().get();
        ExpandableListView rows = editor.findViewById(R.id.expandableList);
        // Polls for up to 5 seconds until the editor's adapter has loaded at least one group.
        for (int i = 0; i < 50 && rows.getExpandableListAdapter().getGroupCount() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return editor;
    }

    /** The manage screen's add button of the first area, the name typed, OK. */
    private static void addPoint(Activity editor, ExpandableListView rows, String name) throws InterruptedException {
        // Group 0 is the first area, Brakes, so the new point goes there.
        rows.getExpandableListAdapter().getGroupView(0, false, null, rows).findViewById(R.id.addDvirPoint).performClick();
        ShadowLooper.idleMainLooper();
        enter(editor, name);
    }

    /** The manage screen's name dialog: the name typed, OK. */
    private static void enter(Activity editor, String name) throws InterruptedException {
        TextInputDialogFragment input = null;
        // Picks the added TextInputDialogFragment; if more than one is added, the last one found
        // wins.
        for (android.app.Fragment f : editor.getFragmentManager().getFragments()) {
            if (f instanceof TextInputDialogFragment && f.isAdded()) input = (TextInputDialogFragment) f;
        }
        assertNotNull(input);
        android.app.AlertDialog dialog = (android.app.AlertDialog) input.getDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK the dialog is dismissed explicitly, then the looper is pumped for a fixed
        // second, since there is no state to poll for.
        input.dismiss();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The DVIR form record on the server, each area with its points' answers. */
    private String sentForm() {
        StringBuilder text = new StringBuilder();
        for (JsonObject form : driver.backend.objects(RuntimeEnvironment.getApplication().getString(R.string.api_dvir_form))) {
            // The template record is stored in the same collection as the filled forms and is
            // skipped.
            if (form.get("isTemplate").getAsBoolean()) continue;
            for (JsonElement area : form.getAsJsonArray("areas")) {
                // Areas are joined by "; " and points within an area by ", ", with a space before
                // the first point. An area with no sent points prints only its name and a colon,
                // as in "Lights:".
                text.append(text.length() == 0 ? "" : "; ").append(area.getAsJsonObject().get("name").getAsString()).append(":");
                String separator = " ";
                for (JsonElement p : area.getAsJsonObject().getAsJsonArray("points")) {
                    JsonObject point = p.getAsJsonObject();
                    text.append(separator).append(point.get("name").getAsString()).append("=").append(point.has("value") ? point.get("value").getAsString() : "");
                    if (point.has("severity")) text.append(" ").append(point.get("severity").getAsString());
                    if (point.has("comment")) text.append(" ").append(point.get("comment").getAsString());
                    separator = ", ";
                }
            }
        }
        return text.toString();
    }

    @Test
    public void finishingWaitsForEveryPointAndACondition() throws Exception {
        Activity areas = startInspection();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        // the list's last row reads Finish
        View finishRow = list.getExpandableListAdapter().getGroupView(2, false, null, list);
        assertTrue(shown(finishRow, R.id.insp_area_list_area_name));
        assertEquals("Finish", text(finishRow, R.id.insp_area_list_area_name));
        answer(list, 0, 0, 1);
        answer(list, 1, 0, 1);
        Activity finish = openFinish(areas, list);
        View finishButton = finish.findViewById(R.id.btnFinish);
        // Two of the three points are answered, and the missed list names the unanswered one as
        // "area - point".
        assertEquals("2/3", ((TextView) finish.findViewById(R.id.inspItemsInspectedTv)).getText().toString());
        ListView left = finish.findViewById(R.id.inspListMissed);
        assertEquals(1, left.getCount());
        assertEquals("Brakes - Slack adjusters", ((TextView) left.getAdapter().getView(0, null, left)
                .findViewById(android.R.id.text1)).getText().toString());
        finish.findViewById(R.id.conditionSatisfactory).performClick();
        // The button stays disabled even with a condition chosen, because one point is still
        // unanswered.
        assertFalse(finishButton.isEnabled());

        // the unanswered item leads back to its area in the list
        left.performItemClick(left.getAdapter().getView(0, null, left), 0, 0);
        // Choosing a missed item closes the finish screen with result code 101. That result is
        // then handed back to the area list.
        assertEquals(101, Shadows.shadowOf(finish).getResultCode());
        Shadows.shadowOf(areas).receiveResult(Shadows.shadowOf(areas).getNextStartedActivityForResult().intent,
                101, Shadows.shadowOf(finish).getResultIntent());
        answer(list, 0, 1, 1);

        finish = openFinish(areas, list);
        finishButton = finish.findViewById(R.id.btnFinish);
        // With the last point answered, the count reads 3/3 and Finish is enabled.
        assertEquals("3/3", ((TextView) finish.findViewById(R.id.inspItemsInspectedTv)).getText().toString());
        assertTrue(finishButton.isEnabled());
    }

    @Test
    public void anEmptySignaturePadLeavesTheDvirsSignature() throws Exception {
        Activity areas = startInspection();
        Activity finish = openFinish(areas, areas.findViewById(R.id.expandableAreaListView));
        String before = app.getDvirManager().getDvir(dvirId()).getSignature().getAbsolutePath();
        String driversBefore = session.getPreferenceUtil().getDriverSignature();

        // With no stroke drawn, the pad returns RESULT_CANCELED. Neither the DVIR's signature path
        // nor the driver's stored signature changes, and a toast reports that no signature was
        // found.
        sign(finish, false);
        assertEquals(finish.getString(R.string.no_signature_found), ShadowToast.getTextOfLatestToast());
        assertEquals(before, app.getDvirManager().getDvir(dvirId()).getSignature().getAbsolutePath());
        assertEquals(driversBefore, session.getPreferenceUtil().getDriverSignature());
    }

    @Test
    public void aDefectGetsALowSeverityThatAnotherAnswerClears() throws Exception {
        Activity areas = startInspection();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        // pass, then defective
        answer(list, 0, 0, 2);
        DvirPoint airLines = app.getDvirManager().getDvir(dvirId()).getDvirForms().get(0).getAreas().get(0).getDvirPoints().get(0);
        assertEquals("false", airLines.getValue());
        assertEquals(DvirPointSeverity.LOW, airLines.getSeverity());
        // then not applicable
        answer(list, 0, 0, 1);
        // The point is read again by id to get the value stored after the third tap.
        airLines = app.getDvirManager().getDvirPoint(airLines.getId());
        assertEquals("n/a", airLines.getValue());
        assertNull(airLines.getSeverity());
    }

    @Test
    public void aCertifiedDvirIsChangedOnlyOnceUncertified() throws Exception {
        Activity areas = startInspection();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        // All three points pass, so the DVIR has no defect; this is why the history below shows no
        // group for it.
        answer(list, 0, 0, 1);
        answer(list, 0, 1, 1);
        answer(list, 1, 0, 1);
        Activity finish = openFinish(areas, list);
        finish.findViewById(R.id.conditionSatisfactory).performClick();
        finish.findViewById(R.id.btnFinish).performClick();
        ShadowLooper.idleMainLooper();
        yes(finish, "CertifyLogDialog");
        awaitPdf(finish);
        assertEquals(DvirStatus.CERTIFIED, app.getDvirManager().getDvir(dvirId()).getStatus());
        // sent without a defect, it is not in the inspection history
        driver.awaitSyncsDone();
        // Exactly one DVIR record reaches the backend.
        assertEquals(1, driver.backend.objects(RuntimeEnvironment.getApplication().getString(R.string.api_dvir)).size());
        assertEquals(0, history().getExpandableListAdapter().getGroupCount());
        // the driver leaves the DVIR and opens it again from the day's list
        DvirCache.clearInstance();
        // The same intent reopens the same DVIR after the cache is cleared.
        areas = Robolectric.buildActivity(PerformDvirActivity.class, perform).setup().get();
        list = areas.findViewById(R.id.expandableAreaListView);
        for (int i = 0; i < 50 && list.getExpandableListAdapter().getGroupCount() < 3; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        View overlay = row.findViewById(R.id.uncertifyOverlay);
        // A certified DVIR shows an overlay on its point rows. Clicking it and confirming
        // UnCertifyInspectionDialog returns the DVIR to IN_PROGRESS, clears the daily log's
        // certification and hides the overlay.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        ShadowLooper.idleMainLooper();
        yes(areas, "UnCertifyInspectionDialog");

        assertEquals(DvirStatus.IN_PROGRESS, app.getDvirManager().getDvir(dvirId()).getStatus());
        assertFalse(session.getHosAlgorithm().getDriverDaily(app.getDvirManager().getDvir(dvirId()).getDate()).isCertified());
        assertEquals(View.GONE, list.getExpandableListAdapter().getChildView(0, 0, false, null, list)
                .findViewById(R.id.uncertifyOverlay).getVisibility());
    }

    /** From the DVIR start screen: the trailer's form, inspect, go on duty; the area list opens. */
    private Activity startInspection() throws InterruptedException {
        Activity select = Robolectric.buildActivity(SelectDvirFormActivity.class).setup().get();
        ListView assets = select.findViewById(R.id.assetDvirSelectionListView);
        View row = assets.getAdapter().getView(1, null, assets); // the trailer, after the truck
        Spinner forms = row.findViewById(R.id.dvirFormSpinner);
        // Polls for up to 5 seconds until the spinner holds at least two entries, with the
        // template at position 1.
        for (int i = 0; i < 50 && forms.getCount() < 2; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Trailer inspection", ((DvirForm) forms.getItemAtPosition(1)).getName());
        forms.setSelection(1);
        // The selection listener is called directly so the chosen form takes effect before the
        // inspect click, instead of waiting for the spinner to dispatch it.
        forms.getOnItemSelectedListener().onItemSelected(forms, null, 1, 1);
        row.findViewById(R.id.inspectAssetBtn).performClick();
        ShadowLooper.idleMainLooper();
        // a driver whose last record is off duty is asked to go on duty first (sign-in also records a remark)
        if (select.getFragmentManager().findFragmentByTag("ConfirmInspectVehicle") != null) yes(select, "ConfirmInspectVehicle");
        // Stored in the field that dvirId and the reopen tests read.
        perform = Shadows.shadowOf(select).getNextStartedActivity();
        assertEquals(PerformDvirActivity.class.getName(), perform.getComponent().getClassName());
        Activity areas = Robolectric.buildActivity(PerformDvirActivity.class, perform).setup().get();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        for (int i = 0; i < 50 && list.getExpandableListAdapter().getGroupCount() < 3; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Finish", ((DvirArea) list.getExpandableListAdapter().getGroup(2)).getName());
        return areas;
    }

    /** The DVIR start screen's history button; the history as it loads. */
    private static ExpandableListView history() throws InterruptedException {
        Activity select = Robolectric.buildActivity(SelectDvirFormActivity.class).setup().get();
        // Pumps one second of main-looper time so the start screen finishes loading before the
        // history button is clicked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        select.findViewById(R.id.dvirHistoryBtn).performClick();
        Intent open = Shadows.shadowOf(select).getNextStartedActivity();
        assertEquals(DvirHistoryActivity.class.getName(), open.getComponent().getClassName());
        Activity history = Robolectric.buildActivity(DvirHistoryActivity.class, open).setup().get();
        TextView empty = history.findViewById(android.R.id.empty);
        // Polls for up to 5 seconds until the empty view shows the empty-list text. That text
        // serves as the signal that the history load has finished.
        for (int i = 0; i < 100 && !empty.getText().toString().equals(history.getString(R.string.dvir_history_empty_list)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return history.findViewById(R.id.list);
    }

    /** The row's view of that id is visible with every parent up to the row. */
    private static boolean shown(View row, int id) {
        // Walks from the found view up through its parents but stops before the row, so the row's
        // own visibility is not checked.
        for (View v = row.findViewById(id); v != row; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private long dvirId() {
        // Returns 0 when the intent carries no DVIR id.
        return perform.getLongExtra("dvirId", 0L);
    }

    /** Taps the tri-state box of a point. */
    private static void answer(ExpandableListView list, int area, int point, int taps) {
        ExpandableListAdapter areas = list.getExpandableListAdapter();
        TriStateCheckBox box = areas.getChildView(area, point, false, null, list).findViewById(R.id.editor);
        for (int i = 0; i < taps; i++) {
            box.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The point's report: the comment typed, OK. */
    private static void report(Activity areas, ExpandableListView list, int area, int point, String comment) {
        // The comment typed in the point's report becomes the point's comment, the one sentForm
        // prints after the severity.
        list.getExpandableListAdapter().getChildView(area, point, false, null, list).findViewById(R.id.btnComments).performClick();
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(areas).getNextStartedActivityForResult();
        assertEquals(MediaReportActivity.class.getName(), opened.intent.getComponent().getClassName());
        Activity report = Robolectric.buildActivity(MediaReportActivity.class, opened.intent).setup().get();
        ((EditText) report.findViewById(R.id.image_report_message)).setText(comment);
        report.findViewById(R.id.image_report_ok_button).performClick();
        Shadows.shadowOf(areas).receiveResult(opened.intent, Shadows.shadowOf(report).getResultCode(), Shadows.shadowOf(report).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The list's last entry opens the finish screen (single pane). */
    private static Activity openFinish(Activity areas, ExpandableListView list) {
        // Expanding the last group, the Finish entry, starts the finish activity instead of
        // showing child rows.
        list.expandGroup(list.getExpandableListAdapter().getGroupCount() - 1);
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(areas).getNextStartedActivity();
        assertEquals(DvirPointFinishActivity.class.getName(), next.getComponent().getClassName());
        Activity finish = Robolectric.buildActivity(DvirPointFinishActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return finish;
    }

    /** The finish screen's signature button, the pad (a stroke drawn or not), done. */
    private static void sign(Activity finish, boolean draw) {
        finish.findViewById(R.id.btnChangeSignature).performClick();
        Intent signing = Shadows.shadowOf(finish).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), signing.getComponent().getClassName());
        Activity pad = Robolectric.buildActivity(SignatureActivity.class, signing).setup().get();
        // StartApp.sign draws a stroke on the pad. Done then returns RESULT_OK only when a stroke
        // was drawn, and the helper checks that result code.
        if (draw) StartApp.sign(pad);
        pad.findViewById(R.id.signatureDoneBtn).performClick();
        ShadowActivity signed = Shadows.shadowOf(pad);
        assertTrue(pad.isFinishing());
        assertEquals(draw ? Activity.RESULT_OK : Activity.RESULT_CANCELED, signed.getResultCode());
        Shadows.shadowOf(finish).receiveResult(signing, signed.getResultCode(), signed.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the PDF's task has ended in its onSuccess, which closes the finish screen. */
    private static void awaitPdf(Activity finish) throws InterruptedException {
        // Polls for up to about 5 seconds (250 × 20 ms). The finish screen closes only in the PDF
        // task's onSuccess.
        for (int i = 0; i < 250 && !finish.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(finish.isFinishing());
    }

    private static void yes(Activity activity, String tag) {
        // The dialog must already be shown under this tag; the assertion names the missing tag.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
