package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.widget.EditText;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.AssetGroup;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** The day's log form: carrier, shipping documents and the equipment the driver uses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class DriverLogFormDialogTest {

    @Test
    public void theFormShowsTheNamesOfTheDriversVehicleAndTrailer() {
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        Asset trailer = new Asset();
        trailer.setName2("Trailer 3");
        trailer.setImageUrl("https://example.com/trailer3.png");
        trailer.setAssetType(AssetType.Trailer);
        trailer.setVisibilitySetIds2(new long[] {1L});
        trailer.setAssetGroup(new AssetGroup());
        long trailerId = ContentUris.parseId(VtApplication.Companion.getAppComponent().getAssetProvider().insert2(trailer));
        session.getPreferenceUtil().setAttachedTrailerAssetIds(Collections.singletonList(trailerId));
        session.getPreferenceUtil().setTrailerAssetId(trailerId);
        DriverVehicle.choose(session, "Truck 7", RegulationMode.ELD);
        VtApplication.Companion.getAppComponent().getNetworkUtil().refreshDaily(session);

        Activity activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        DriverLogFormDialog.newInstance(LocalDate.now()).show(activity.getFragmentManager(), "LogForm");
        ShadowLooper.idleMainLooper();
        DialogFragment form = (DialogFragment) activity.getFragmentManager().findFragmentByTag("LogForm");

        assertEquals("Truck 7", ((EditText) form.getDialog().findViewById(R.id.etVehicleName)).getText().toString());
        assertEquals("Trailer 3", ((EditText) form.getDialog().findViewById(R.id.etTrailerName)).getText().toString());
    }
}
