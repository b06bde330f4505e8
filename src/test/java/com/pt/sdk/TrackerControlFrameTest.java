/*
 * Robolectric tests of the PT tracker SDK's request and status path. setUp initializes Sdk and
 * TrackerService, then swaps the service's mUart for a RecordingUart, so outgoing chunks are
 * captured instead of written over GATT. Incoming frames are injected by calling Uart's private
 * GATT callback through reflection. waitFor polls for results because the SDK delivers them on its
 * own thread. Timeouts are driven by advancing the shadow system clock rather than by waiting.
 */
package com.pt.sdk;

import android.app.Service;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.pt.sdk.request.GetDeviceStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The PT control-frame link: requests go out as "$TYPE&k=v\r" in BLE writes of at most 20 bytes,
 * the tracker's notifications are joined into frames and matched to the waiting request.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerControlFrameTest {

    /** The BLE link with the GATT write replaced by a recorder; everything else is the SDK's. */
    static class RecordingUart extends Uart {
        /**
         * Uses a thread-safe list because the SDK's thread appends to it while the test thread
         * reads it in waitFor.
         */
        final List<byte[]> writes = new CopyOnWriteArrayList<>();

        RecordingUart(TrackerService ts, Service service) {
            super(ts, service);
            // Marks the link as connected, so the SDK sends requests without a real GATT
            // connection.
            mConnectionState = STATE_CONNECTED;
        }

        @Override
        public boolean writeRXCharacteristicSync(byte[] b) {
            // Records each chunk as the SDK split it, and reports every write as successful.
            writes.add(b);
            return true;
        }

        String sent() {
            // Joins the chunks in write order, so a frame split across several writes reads back
            // whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] w : writes) out.write(w, 0, w.length);
            return out.toString();
        }
    }

    private TrackerService ts;
    private RecordingUart uart;

    @Before
    public void setUp() {
        Service service = Robolectric.setupService(UartService.class);
        Sdk.getInstance().initialize(service);
        ts = TrackerService.getInstance();
        ts.initialize(service);
        uart = new RecordingUart(ts, service);
        ts.mUart = uart;
    }

    @After
    public void tearDown() {
        ts.mMHT.quit();
    }

    /** The tracker notifies a frame in 20-byte pieces, as over the Nordic UART TX characteristic. */
    private void trackerSends(String frame) throws Exception {
        Field f = Uart.class.getDeclaredField("mGattCallback");
        f.setAccessible(true);
        BluetoothGattCallback cb = (BluetoothGattCallback) f.get(uart);
        byte[] bytes = frame.getBytes();
        // A 44-byte frame becomes pieces of 20, 20 and 4 bytes. Each piece arrives as a change of
        // the TX characteristic, so the SDK has to join them into one frame.
        for (int i = 0; i < bytes.length; i += 20) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(Uart.TX_CHAR_UUID, 0, 0);
            c.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            cb.onCharacteristicChanged(null, c);
        }
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // Checks every 10 ms and fails with "timed out" once about 5000 ms of wall time have
        // passed.
        long end = System.currentTimeMillis() + 5000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void deviceInfoRequestAndStatusRoundTrip() throws Exception {
        // sync is expected to write exactly $RIF\r, and the injected $SIF frame stands as its
        // reply.
        uart.sync();
        waitFor(() -> uart.sent().equals("$RIF\r"));

        trackerSends("$SIF&S=0&P=PT30&v=1HGCM82633A004352&L=SN0042&M=7,1.2.3&B=3,0.9\r");

        waitFor(() -> ts.getDeviceInfo() != null);
        assertEquals("PT30", ts.getDeviceInfo().product);
        assertEquals("1HGCM82633A004352", ts.getDeviceInfo().VIN);
        assertEquals("SN0042", ts.getDeviceInfo().SN);
        // M=7,1.2.3 yields level 7 and text 1.2.3. B=3,0.9 is expected to print as 0.9,3, with the
        // text before the level.
        assertEquals(Integer.valueOf(7), ts.getDeviceInfo().mvi.level);
        assertEquals("1.2.3", ts.getDeviceInfo().mvi.text);
        assertEquals("0.9,3", ts.getDeviceInfo().bvi.toString());
    }

    @Test
    public void longRequestIsWrittenInTwentyByteChunks() throws Exception {
        com.pt.sdk.request.FileTransferStart rfs =
                new com.pt.sdk.request.FileTransferStart("2", "firmware-main-v1.2.3.bin", 40960);
        ts.sendRequest(rfs, null, 0);
        waitFor(() -> uart.writes.size() >= 3);
        for (byte[] w : uart.writes) assertTrue(w.length <= 20);
        String sent = uart.sent();
        assertTrue(sent.startsWith("$RFS&"));
        assertTrue(sent.endsWith("\r"));
        assertTrue(sent.contains("F=firmware-main-v1.2.3.bin"));
        assertTrue(sent.contains("Z=40960"));
        assertTrue(sent.contains("I=2"));
    }

    @Test
    public void unansweredRequestTimesOutAndLateStatusIsStale() throws Exception {
        final CountDownLatch error = new CountDownLatch(1);
        final AtomicReference<BaseStatus> received = new AtomicReference<>();
        ts.sendRequest(new GetDeviceStatus(), new StatusHandler() {
            @Override
            public void onRecv(Context context, BaseStatus status) {
                received.set(status);
            }

            @Override
            public void onError(Context context) {
                error.countDown();
            }
        }, 100);
        waitFor(() -> uart.sent().equals("$RGD\r"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));

        assertTrue(error.await(5, TimeUnit.SECONDS));
        // A reply arriving after the timeout must not reach onRecv. The 200 ms sleep gives the
        // SDK's thread time to deliver it, if it were going to.
        trackerSends("$SGD&S=0&O=1234.5\r");
        Thread.sleep(200);
        assertNull(received.get());
    }

    @Test
    public void requestAwaitingItsReplyFailsWhenTheLinkDrops() throws Exception {
        final CountDownLatch error = new CountDownLatch(1);
        ts.sendRequest(new GetDeviceStatus(), new StatusHandler() {
            @Override
            public void onRecv(Context context, BaseStatus status) {
            }

            @Override
            public void onError(Context context) {
                error.countDown();
            }
        }, 100);
        waitFor(() -> uart.sent().equals("$RGD\r"));
        Field f = Uart.class.getDeclaredField("mGattCallback");
        f.setAccessible(true);
        ((BluetoothGattCallback) f.get(uart)).onConnectionStateChange(null, 0, BluetoothProfile.STATE_DISCONNECTED);
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));

        assertTrue(error.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void statusGoesToTheRequestThatExpectsItsType() throws Exception {
        final AtomicReference<BaseStatus> received = new AtomicReference<>();
        ts.sendRequest(new GetDeviceStatus(), new StatusHandler() {
            @Override
            public void onRecv(Context context, BaseStatus status) {
                received.set(status);
            }

            @Override
            public void onError(Context context) {
            }
        }, 0);
        waitFor(() -> uart.sent().equals("$RGD\r"));

        // An $SIF status has the wrong type for GetDeviceStatus, so the waiting request must not
        // receive it.
        trackerSends("$SIF&S=0&P=PT30\r");
        Thread.sleep(200);
        assertNull(received.get());

        // In G=1,7,45.5,-73.6,12,270, the leading 1 is expected as locked and the final 270 as
        // heading. S=0 is the code, and O arrives as the string 1234.5.
        trackerSends("$SGD&S=0&O=1234.5&G=1,7,45.5,-73.6,12,270\r");
        waitFor(() -> received.get() != null);
        assertEquals(Integer.valueOf(0), received.get().getCode());
        assertEquals("1234.5", received.get().getValue(BaseStatus.Key.ODO));
        GeolocParam geo = new GeolocParam(received.get());
        assertTrue(geo.isLocked);
        assertEquals(Integer.valueOf(270), geo.heading);
        assertNotNull(geo.latitude);
    }
}
