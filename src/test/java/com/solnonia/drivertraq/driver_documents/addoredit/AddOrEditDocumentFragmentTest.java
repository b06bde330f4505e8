/*
 * Tests the fuel-receipt edit screen opened with a real JPEG file and the fuel-receipt flag. Each
 * test signs in a driver whose fleet's trucks arrive through the start syncs, so the vehicle
 * spinner offers Truck 1 and Truck 2; newFuelReceipt picks Truck 1 before any field is filled.
 * Saved receipts are read back from the app's document store, and one test also syncs and reads
 * the copy the backend received. Covered are the unit conversion, the remark on the HOS log,
 * required-field checks, the photo count after a failed save and a second save left unchanged.
 */
package com.solnonia.drivertraq.driver_documents.addoredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.solnonia.hvat.MainLooper;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.model.IDriverHos;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.HostSyncManager;
import start.StartApp;

/** A fuel receipt described after its photo: the required fields, the units it is kept in, what the office gets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = HostSyncManager.class)
public class AddOrEditDocumentFragmentTest {

    /**
     * Application context for the cache directory, intents and string resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private LoggedInDriver driver;

    /** The README's start user: the fleet's trucks come down with the start's syncs. */
    @Before
    public void signIn() throws Exception {
        // A fresh driver per test, stopped in stopBackend.
        driver = new LoggedInDriver("PERM_IS_DRIVER");
        // Puts the driver into a fleet on the backend; the sync on the next line brings its trucks
        // down, and newFuelReceipt asserts on those trucks.
        StartApp.driverOfFleet(driver.backend, LoggedInDriver.NAME);
        driver.syncAsAtStart();
    }

    @After
    public void stopBackend() throws Exception {
        // Stops the driver's session and backend so no state reaches the next test.
        driver.stop();
    }

    /** A fuel receipt's screen as the fuel receipts list opens it after the camera: it offers the fleet's trucks; Truck 1 is picked. */
    private Activity newFuelReceipt() throws Exception {
        // A 40 by 30 bitmap compressed as JPEG at quality 90 gives the screen a real, decodable
        // image file in the app's cache directory.
        File photo = new File(app.getCacheDir(), "receipt.jpg");
        try (FileOutputStream stream = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        // The media uri and the fuel-receipt flag open the screen as it would be opened right
        // after the camera.
        Intent open = new Intent(app, AddOrEditDocumentActivity.class)
                .putExtra("EXTRA_MEDIA_URI", Uri.fromFile(photo)).putExtra("EXTRA_IS_FUEL_RECEIPT", true);
        Activity receipt = Robolectric.buildActivity(AddOrEditDocumentActivity.class, open).setup().get();
        MainLooper.settle(1000);
        Spinner vehicles = receipt.findViewById(R.id.vehicleNameSpinner);
        // The spinner must list exactly the fleet's two trucks, in this order.
        assertEquals(Arrays.asList("Truck 1", "Truck 2"), DriverVehicle.names(vehicles));
        // Calls the spinner's listener directly with position 0, the callback a driver's pick
        // fires, so Truck 1 is the selected vehicle before any save.
        vehicles.getOnItemSelectedListener().onItemSelected(vehicles, null, 0, 0);
        return receipt;
    }

    private List<DriverDailyDocument> receipts() {
        // Every stored daily document, read straight from the app's document store rather than
        // from the server.
        return VtApplication.Companion.getAppComponent().getDriverDailyDocumentStore().getAll();
    }

    @Test
    public void aFuelReceiptInTheUsaIsKeptInLitersAndKilometersWithARemarkOnTheLog() throws Exception {
        Activity receipt = newFuelReceipt();
        ((EditText) receipt.findViewById(R.id.gallonsET)).setText("10");
        ((EditText) receipt.findViewById(R.id.costET)).setText("45");
        ((EditText) receipt.findViewById(R.id.odometerET)).setText("100");
        // its date is set from the picker, which one tap on the field opens, whose OK keeps its place below the date and time
        StartApp.tap(receipt.findViewById(R.id.dateTimeET), 5, 5);
        MainLooper.settle(1000);
        // The OK button is looked up in the picker dialog found by its fragment tag.
        View ok = ((DialogFragment) receipt.getFragmentManager().findFragmentByTag("DateTimePickerSelected")).getDialog().findViewById(R.id.positive);
        // A positive height means the OK button was laid out on screen, not pushed out of the
        // dialog.
        assertTrue(ok.getHeight() > 0);
        ok.performClick();
        receipt.findViewById(R.id.saveDocumentBtn).performClick();
        MainLooper.settle(1000);

        assertEquals(1, receipts().size());
        DriverDailyDocument saved = receipts().get(0);
        assertEquals(DocumentType.FUEL_RECEIPT, saved.getDocumentType());
        // Gallons are converted and stored as liters: 10 gallons at 3.7854 liters each give
        // 37.854.
        assertEquals(37.854, saved.getLiters(), 0.001);
        // The odometer is taken in miles and stored in kilometers: 100 miles at 1.60934 km each
        // give 160.934.
        assertEquals(160.934, saved.getOdometerKm(), 0.001);
        // Cost is kept exactly as typed, with no conversion.
        assertEquals(45.0, saved.getCost(), 0.0);
        boolean remark = false;
        for (IDriverHos h : driver.session.getHosAlgorithm().getHosList()) {
            // Any HOS record whose note equals the remark built from "10 gallons" and "$45.0"
            // counts; the |= keeps a match once found.
            remark |= app.getString(R.string.dd_fuel_receipt_remark_note, "10 gallons", "$45.0").equals(h.getNote());
        }
        assertTrue(remark);
        assertTrue(receipt.isFinishing());

        // the office gets it with the picked truck (its server id) and the state
        driver.sync(SyncObjectType.DRIVER_DAILY_DOCUMENT);
        JsonObject sent = driver.backend.objects(app.getString(R.string.api_driver_daily_documents)).get(0);
        // The truck's server id is found by its name among the backend's assets; get() throws if
        // no asset is named Truck 1.
        JsonObject truck = driver.backend.objects("api/assets").stream().filter(a -> a.get("name").getAsString().equals("Truck 1")).findFirst().get();
        // The receipt must refer to the picked truck by its server id, not by its name.
        assertEquals(truck.get("id").getAsLong(), sent.get("assetId").getAsLong());
        assertEquals(37.854, sent.get("liters").getAsDouble(), 0.001);
        assertEquals("AL", sent.get("state").getAsString());
    }

    @Test
    public void aFuelReceiptWithoutGallonsIsNotSaved() throws Exception {
        Activity receipt = newFuelReceipt();
        ((EditText) receipt.findViewById(R.id.costET)).setText("45");
        receipt.findViewById(R.id.saveDocumentBtn).performClick();
        MainLooper.settle(1000);

        assertTrue(receipts().isEmpty());
        // The gallons field carries a validation error, which is how the driver is told why
        // nothing was saved.
        assertNotNull(((EditText) receipt.findViewById(R.id.gallonsET)).getError());
        // The screen stays open so the driver can fill in the missing field.
        assertTrue(!receipt.isFinishing());
    }

    @Test
    public void aFuelReceiptSavedAfterAFailedTryKeepsOnePhoto() throws Exception {
        Activity receipt = newFuelReceipt();
        ((EditText) receipt.findViewById(R.id.costET)).setText("45");
        // The first save runs without gallons and fails validation; the second follows with no
        // settle in between.
        receipt.findViewById(R.id.saveDocumentBtn).performClick();
        ((EditText) receipt.findViewById(R.id.gallonsET)).setText("10");
        receipt.findViewById(R.id.saveDocumentBtn).performClick();
        MainLooper.settle(1000);

        assertEquals(1, receipts().size());
        // Exactly one media item means the failed first save did not attach the photo a second
        // time.
        assertEquals(1, receipts().get(0).getMedia().size());
    }

    @Test
    public void aFuelReceiptSavedAgainUnchangedKeepsItsFractionalAmount() throws Exception {
        Activity receipt = newFuelReceipt();
        ((EditText) receipt.findViewById(R.id.gallonsET)).setText("10.5");
        ((EditText) receipt.findViewById(R.id.costET)).setText("45");
        receipt.findViewById(R.id.saveDocumentBtn).performClick();
        MainLooper.settle(1000);
        // Opening by document id instead of by media uri puts the screen in edit mode for the
        // stored receipt.
        Intent edit = new Intent(app, AddOrEditDocumentActivity.class)
                .putExtra("EXTRA_DAILY_DOCUMENT_ID", receipts().get(0).getId()).putExtra("EXTRA_IS_FUEL_RECEIPT", true);
        Activity editor = Robolectric.buildActivity(AddOrEditDocumentActivity.class, edit).setup().get();
        MainLooper.settle(1000);
        editor.findViewById(R.id.saveDocumentBtn).performClick();
        MainLooper.settle(1000);

        // 10.5 gallons at 3.7854 liters each is 39.747; if the form filled in the gallons rounded
        // to a whole number, the unchanged second save would store a different number of liters.
        assertEquals(39.747, receipts().get(0).getLiters(), 0.001);
    }
}
