/*
 * Follows one driver document through the list and edit screens and onto the server. The list's
 * add button hands off to the camera helper, the edit activity it asks for is built by hand from
 * that intent, and saving there is expected to add one row to the list's grid. Pausing the list is
 * what starts the upload, so the test polls the backend for the document and its photo, then
 * resumes the list to switch its view and delete the row. A second pause sends the deletion, which
 * the server copy shows as a deletedAt field.
 */
package com.solnonia.drivertraq.driver_documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.solnonia.hvat.MainLooper;
import com.solnonia.drivertraq.driver_documents.addoredit.AddOrEditDocumentActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.services.LoggedInDriver;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.HostCamera;
import start.HostSyncManager;

/**
 * A driver's documents: a photo taken with the camera app is described, listed and sent to the
 * server by the sync the list requests when it is left, then deleted from the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = HostSyncManager.class)
public class DriverDocumentFragmentTest {

    /**
     * The application context, used to resolve string resources such as the documents endpoint
     * path.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh for each test in signIn and stopped in stopBackend, so no server state carries
     * over between tests.
     */
    private LoggedInDriver driver;

    @Before
    public void signIn() throws Exception {
        driver = new LoggedInDriver("PERM_IS_DRIVER");
        // The driver's logs are on (the user preference the sync brings down).
        com.solnonia.vtlib.model.impl.UserPreferenceUtil prefs = (com.solnonia.vtlib.model.impl.UserPreferenceUtil) driver.session.getPreferenceUtil();
        // The preference is written straight into the backing store, skipping the sync that would
        // normally bring it down.
        prefs.getPrefsDataStore().putBoolean(app.getString(R.string.preference_show_driverlogs_key), true);
        // Drops cached preference values so the next read sees the value just written.
        prefs.clearCache();
        // Gives the main looper time to run work queued by the sign-in before any activity is
        // built.
        MainLooper.settle(2000);
    }

    @After
    public void stopBackend() {
        // Stops the backend after each test so the next one starts against an empty server.
        driver.backend.stop();
    }

    @Test
    public void aPhotographedDocumentIsListedAndSentToTheServer() throws Exception {
        // The controller is kept so the list can be paused and resumed later; pause is what
        // triggers the sync checked below.
        ActivityController<DriverDocumentListActivity> controller = Robolectric.buildActivity(DriverDocumentListActivity.class).setup();
        Activity list = controller.get();
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.addDriverDocumentBtn).performClick();
        // The returned uri names the file the camera helper wrote; its bytes are compared with the
        // uploaded photo at the end.
        Uri shot = HostCamera.takePhoto(list);

        // Robolectric records the started intent instead of launching it, so the edit activity is
        // built from that intent on the next lines.
        Intent describe = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(AddOrEditDocumentActivity.class.getName(), describe.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(AddOrEditDocumentActivity.class, describe).setup().get();
        MainLooper.settle(2000);
        ((EditText) edit.findViewById(R.id.referenceNoET)).setText("BOL-4471");
        ((EditText) edit.findViewById(R.id.noteET)).setText("Pallets of tiles");
        edit.findViewById(R.id.saveDocumentBtn).performClick();
        MainLooper.settle(2000);
        // A successful save finishes the edit screen.
        assertTrue(edit.isFinishing());

        GridView rows = list.findViewById(android.R.id.list);
        MainLooper.settle(2000);
        // The list's adapter must now hold exactly the one document just saved.
        assertEquals(1, rows.getAdapter().getCount());

        // Leaving the list sends the new document up.
        controller.pause();
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each round so
        // callbacks from the sync thread run; the loop ends early once the server holds an object.
        for (int i = 0; i < 200 && documentsOnServer().isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        List<JsonObject> sent = documentsOnServer();
        assertEquals(1, sent.size());
        assertEquals("BOL-4471", sent.get(0).get("referenceNumber").getAsString());
        // No type was picked on the edit screen, yet the server copy must carry this type.
        assertEquals(DocumentType.BILL_OF_LADING.name(), sent.get(0).get("documentType").getAsString());
        // the photo goes with it, the file the camera wrote
        byte[] photo = null;
        // The last upload whose path starts with the documents endpoint wins, and its first file
        // is taken; if none matches, photo stays null and the length check throws
        // NullPointerException.
        for (standin.backend.BackendStandIn.Upload upload : driver.backend.uploads()) {
            if (upload.path.startsWith(app.getString(R.string.api_driver_daily_documents))) photo = upload.files.values().iterator().next();
        }
        assertTrue(photo.length > 0);
        // The uploaded bytes must match the camera's file byte for byte.
        assertArrayEquals(HostCamera.read(shot), photo);

        // The list view has its column header (the grid has none); a row's Delete asks about the
        // document by its type's name, and Yes takes it off the list and off the server.
        controller.resume();
        MainLooper.settle(1000);
        // Before the view is switched the header label is not shown; after the change-view button
        // it is.
        assertFalse(list.findViewById(R.id.firstColumnHeaderLabelTv).isShown());
        list.findViewById(R.id.changeViewBtn).performClick();
        MainLooper.settle(1000);
        assertTrue(list.findViewById(R.id.firstColumnHeaderLabelTv).isShown());
        // The first child of the grid is the only row, the document saved above.
        rows.getChildAt(0).findViewById(R.id.documentActionDeleteBtn).performClick();
        MainLooper.settle(1000);
        android.app.DialogFragment confirm = (android.app.DialogFragment) list.getFragmentManager().findFragmentByTag("ConfirmDeleteDocumentDialog");
        // The confirmation title is the format resource filled with the type's label, so a title
        // built from the enum name would not match.
        assertEquals(app.getString(R.string.confirm_delete_document_format, DocumentType.BILL_OF_LADING.getLabel()),
                ((android.widget.TextView) confirm.getDialog().findViewById(R.id.alertTitle)).getText().toString());
        ((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
        MainLooper.settle(2000);
        // The row leaves the list as soon as Yes is tapped, before any sync.
        assertEquals(0, rows.getAdapter().getCount());
        // A second pause sends the deletion to the server.
        controller.pause();
        // The server keeps the object and is expected to gain a deletedAt field, so the loop polls
        // for that field rather than for an empty list.
        for (int i = 0; i < 200 && !documentsOnServer().get(0).has("deletedAt"); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(documentsOnServer().get(0).has("deletedAt"));
    }

    /**
     * Every object the backend holds under the driver daily documents endpoint, in the order the
     * backend returns them.
     */
    private List<JsonObject> documentsOnServer() {
        return driver.backend.objects(app.getString(R.string.api_driver_daily_documents));
    }
}
