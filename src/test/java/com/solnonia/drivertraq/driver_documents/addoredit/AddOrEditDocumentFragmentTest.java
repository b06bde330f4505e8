package com.solnonia.drivertraq.driver_documents.addoredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.AssetGroup;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A fuel receipt described after its photo: the required fields and the units it is kept in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class AddOrEditDocumentFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private IUserSession session;

    @Before
    public void signIn() {
        session = LoggedInDriver.login("driver@example.com", 5L);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A fuel receipt's screen as the fuel receipts list opens it after the camera, with one truck in the fleet. */
    private Activity newFuelReceipt() throws Exception {
        Asset truck = new Asset();
        truck.setName2("Truck 7");
        truck.setAssetType(AssetType.Vehicle);
        truck.setUpdatedMillis(70L);
        truck.setVisibilitySetIds2(new long[] {1L});
        truck.setAssetGroup(new AssetGroup());
        VtApplication.Companion.getAppComponent().getAssetProvider().insert2(truck);
        File photo = new File(app.getCacheDir(), "receipt.jpg");
        try (FileOutputStream stream = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        Intent open = new Intent(app, AddOrEditDocumentActivity.class)
                .putExtra("EXTRA_MEDIA_URI", Uri.fromFile(photo)).putExtra("EXTRA_IS_FUEL_RECEIPT", true);
        Activity receipt = Robolectric.buildActivity(AddOrEditDocumentActivity.class, open).setup().get();
        settle();
        Spinner vehicles = receipt.findViewById(R.id.vehicleNameSpinner);
        assertEquals(1, vehicles.getCount());
        vehicles.getOnItemSelectedListener().onItemSelected(vehicles, null, 0, 0);
        return receipt;
    }

    private List<DriverDailyDocument> receipts() {
        return VtApplication.Companion.getAppComponent().getDriverDailyDocumentStore().getAll();
    }

    @Test
    public void aFuelReceiptInTheUsaIsKeptInLitersAndKilometersWithARemarkOnTheLog() throws Exception {
        Activity receipt = newFuelReceipt();
        ((EditText) receipt.findViewById(R.id.gallonsET)).setText("10");
        ((EditText) receipt.findViewById(R.id.costET)).setText("45");
        ((EditText) receipt.findViewById(R.id.odometerET)).setText("100");
        receipt.findViewById(R.id.saveDocumentBtn).performClick();
        settle();

        assertEquals(1, receipts().size());
        DriverDailyDocument saved = receipts().get(0);
        assertEquals(DocumentType.FUEL_RECEIPT, saved.getDocumentType());
        assertEquals(37.854, saved.getLiters(), 0.001);
        assertEquals(160.934, saved.getOdometerKm(), 0.001);
        assertEquals(45.0, saved.getCost(), 0.0);
        boolean remark = false;
        for (IDriverHos h : session.getHosAlgorithm().getHosList()) {
            remark |= app.getString(R.string.dd_fuel_receipt_remark_note, "10 gallons", "$45.0").equals(h.getNote());
        }
        assertTrue(remark);
        assertTrue(receipt.isFinishing());
    }

    @Test
    public void aFuelReceiptWithoutGallonsIsNotSaved() throws Exception {
        Activity receipt = newFuelReceipt();
        ((EditText) receipt.findViewById(R.id.costET)).setText("45");
        receipt.findViewById(R.id.saveDocumentBtn).performClick();
        settle();

        assertTrue(receipts().isEmpty());
        assertNotNull(((EditText) receipt.findViewById(R.id.gallonsET)).getError());
        assertTrue(!receipt.isFinishing());
    }
}
