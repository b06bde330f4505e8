/*
 * Checks that WifiScanDialog's negative button is disabled while its scan runs and enabled once
 * the scan-results broadcast arrives. The truck is chosen with a Wi-Fi device type and the shadow
 * WifiManager returns an empty result list. The dialog is shown and the main looper idled; then
 * sending SCAN_RESULTS_AVAILABLE_ACTION and idling again delivers the broadcast to the dialog.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wi-Fi device choice for a Lytx vehicle: a scan runs while the dialog is shown, and once its
 * results arrive the user can scan again.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiScanDialogTest {

    @Test
    public void scanResultsEndTheScanSoTheUserCanRescan() throws Exception {
        Asset truck = DriverVehicle.chooseTruck(LoggedInDriver.login("driver@fleet.test", 54L),
                "T-6", "", EldDeviceType2.LytxSV2, null, false);

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Empty results, so the dialog has nothing to list and only the button state changes.
        shadowOf(wifi).setScanResults(new ArrayList<>());
        Activity activity = Robolectric.setupActivity(Activity.class);
        WifiScanDialog scan = WifiScanDialog.newInstance(truck, "Lytx", "lytx_er_");
        scan.show(activity.getFragmentManager(), "WifiScanDialog");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) scan.getDialog();
        // Disabled because the scan started on showing is still running.
        assertFalse(dialog.getButton(Dialog.BUTTON_NEGATIVE).isEnabled());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Broadcast delivery runs on the main looper, so it has to be idled before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.getButton(Dialog.BUTTON_NEGATIVE).isEnabled());
    }
}
