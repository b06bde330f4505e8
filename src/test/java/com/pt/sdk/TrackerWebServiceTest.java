package com.pt.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pt.ws.PtClient;
import com.solnonia.devices.PtWebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Pacific Track SDK between the tracker and the device web service: the firmware check (the
 * tracker's status is posted as telemetry, then newer firmware for its model and version is looked
 * up) and the diagnostics dump upload. Tracker and web service are the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerWebServiceTest {

    private TrackerService ts;
    private TrackerStandInUart tracker;
    private PtWebServiceStandIn webService;

    @Before
    public void setUp() throws Exception {
        // The key given here matches the SDK's key set below; aWrongApiKeyFindsNoUpgrade changes
        // only the SDK's key so that lookups find nothing.
        webService = new PtWebServiceStandIn(0, "key-1");
        PtClient.SCHEME = "http";
        PtClient.HOST = webService.getHost();
        Service service = Robolectric.setupService(UartService.class);
        Sdk.getInstance().setApiKey("key-1").initialize(service);
        ts = TrackerService.getInstance();
        ts.initialize(service);
        tracker = new TrackerStandInUart(ts, service);
        ts.mUart = tracker;
        tracker.odometerKm = 12345.5;
        tracker.sync();
        // Polls every 10 ms for at most 5 s; if device info never arrives the loop just ends and
        // the tests that read it fail.
        long end = System.currentTimeMillis() + 5000;
        while (ts.getDeviceInfo() == null && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    @After
    public void tearDown() throws Exception {
        ts.mMHT.quit();
        webService.close();
        PtClient.SCHEME = "https";
        PtClient.HOST = "api.fleet-devices.example";
    }

    @Test
    public void newerFirmwareForTheTrackersModelIsAnUpgrade() {
        assertEquals("PT30-0001", ts.getDeviceInfo().SN);
        webService.addFirmware("PT40", "2.0.0", 9, 2, "pt40-main.bin", new byte[]{1, 2, 3});
        // Neither an image for another model nor this PT30 1.2.3 image may count as an upgrade.
        webService.addFirmware("PT30", "1.2.3", 7, 2, "pt30-main-same.bin", new byte[]{1, 2, 3});
        assertFalse(ts.isUpgradeAvailable());

        webService.addFirmware("PT30", "1.3.0", 8, 2, "pt30-main-1.3.0.bin", new byte[]{1, 2, 3});
        assertTrue(ts.isUpgradeAvailable());

        // There is one telemetry post per isUpgradeAvailable call, so index 1 is the second call's
        // status.
        assertEquals(2, webService.telemetry().size());
        String tm = webService.telemetry().get(1);
        assertTrue(tm, tm.contains("\"bdMAC\":\"001122334455\""));
        assertTrue(tm, tm.contains("\"serial\":\"PT30-0001\""));
        assertTrue(tm, tm.contains("\"odometer\":12345"));
    }

    @Test
    public void aWrongApiKeyFindsNoUpgrade() {
        webService.addFirmware("PT30", "1.3.0", 8, 2, "pt30-main-1.3.0.bin", new byte[]{1});
        Sdk.getInstance().setApiKey("other");
        assertFalse(ts.isUpgradeAvailable());
        assertTrue(webService.telemetry().isEmpty());
    }

    @Test
    public void diagnosticsDumpIsAcknowledgedJoinedAndUploaded() throws Exception {
        String dump = "boot-ok.vbat-12.6.can0-250k.gps-fix-3d.uptime-86400.err-none";
        runDiagsAndSend(dump);

        assertEquals(1, webService.diagnostics().size());
        java.util.Map.Entry<String, String> upload = webService.diagnostics().entrySet().iterator().next();
        // The log name ends with the serial from device info, which is why the failure test below
        // clears device info.
        assertTrue(upload.getKey(), upload.getKey().endsWith("_PT30-0001.log"));
        assertEquals(dump, upload.getValue());
        // every chunk, the empty end marker too, is acknowledged with its sequence number
        int acks = 0;
        for (String f : tracker.receivedFrames()) if (f.startsWith("SDD")) acks++;
        assertEquals(3, acks);
    }

    @Test
    public void diagnosticsDumpWithPercentAndPlusIsUploadedAsSent() throws Exception {
        // Percent and plus signs would change if the upload were form-decoded; the dump must
        // arrive exactly as sent.
        String dump = "cpu-load 95%+io-wait 3%.vbat=12.6";
        runDiagsAndSend(dump);

        assertEquals(1, webService.diagnostics().size());
        assertEquals(dump, webService.diagnostics().values().iterator().next());
    }

    @Test
    public void diagnosticsDumpWithoutDeviceInfoIsReportedFailed() throws Exception {
        List<Intent> failed = new ArrayList<>();
        LocalBroadcastManager.getInstance(ts.mUartService).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed.add(intent);
            }
        }, new IntentFilter(TrackerModel.ACTION_DIAG_DUMP_FAILED));
        ts.mModel.mDevInfo = null; // the tracker did not answer the device info request
        runDiagsAndSend("boot-ok");
        // Runs the main looper so the broadcast reaches the receiver before the asserts.
        ShadowLooper.idleMainLooper();

        assertEquals(1, failed.size());
        assertEquals(1, failed.get(0).getIntExtra("errorCode", 0));
    }

    /** Starts a diagnostics run, has the tracker send the dump once asked, and waits for its upload. */
    private void runDiagsAndSend(String dump) throws InterruptedException {
        ts.runDiags();
        long end = System.currentTimeMillis() + 5000;
        while (!tracker.receivedFrames().contains("RDS") && System.currentTimeMillis() < end) Thread.sleep(10);
        Thread.sleep(100);

        tracker.sendDiagDump(dump);

        end = System.currentTimeMillis() + 5000;
        while (webService.diagnostics().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    @Test
    public void upgradeDownloadsTheFirmwareAndPushesItInFramesUntilTheTrackerConfirms() throws Exception {
        byte[] firmware = new byte[100];
        // Each byte is i * 7 cut to 8 bits (i = 40 gives 280, stored as 24), so a dropped or
        // reordered frame changes the received file.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
        webService.addFirmware("PT30", "1.3.0", 8, 2, "pt30-main-1.3.0.bin", firmware);

        // upgrade returns 0 here and the transfer goes on in the upgrade thread, hence the polling
        // below.
        assertEquals(0, ts.upgrade());
        long end = System.currentTimeMillis() + 10000;
        // the upgrade thread counts as upgrading only once it has taken its start event, so wait for the file too
        while ((ts.isUpgrading() || !java.util.Arrays.equals(firmware, tracker.receivedFile())) && System.currentTimeMillis() < end) Thread.sleep(10);

        assertFalse(ts.isUpgrading());
        assertTrue(java.util.Arrays.equals(firmware, tracker.receivedFile()));
        String start = null;
        // The last RFS frame is kept; it must name the file, its size of 100 bytes, and I=2, the
        // same 2 given as addFirmware's fourth argument.
        for (String f : tracker.receivedFrames()) if (f.startsWith("RFS")) start = f;
        assertTrue(start, start.contains("F=pt30-main-1.3.0.bin") && start.contains("Z=100") && start.contains("I=2"));
    }
}
