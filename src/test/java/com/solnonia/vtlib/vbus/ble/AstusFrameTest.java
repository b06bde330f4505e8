/*
 * Feeds hand-built byte streams into an AstusBleDataReader through its GATT callback and checks
 * the VbusData it publishes. setUp signs a driver in, limits the required vehicle-bus variables to
 * the odometer, chooses a vehicle and subscribes a list to the reader's PublishSubject. Each test
 * builds frames with frame and crc, splits them into notifications with notify, and asserts on
 * what reached the list. No Bluetooth connection is made: the callback is called directly with a
 * null gatt.
 */
package com.solnonia.vtlib.vbus.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import io.reactivex.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;

/**
 * Astus TAG frames as the BLE notifications bring them: 0xEB, a big-endian payload length, a
 * CRC-16 (0x1021, initial 0xFFFF) over the four header bytes, the payload, and a CRC-16 over the
 * payload. Notifications split and join frames; noise and frames failing a CRC are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class AstusFrameTest {

    /**
     * Every VbusData the reader publishes, in order; it starts empty in each test because JUnit
     * makes a new instance per test.
     */
    private final List<VbusData> delivered = new ArrayList<>();
    private BluetoothGattCallback gattCallback;

    @Before
    public void setUp() throws Exception {
        LoggedInDriver driver = LoggedInDriver.login("driver@fleet.test", 53L);
        IUserSession session = driver.session;
        // The Astus reports no VIN: the vehicle-bus settings require the odometer only.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet(RuntimeEnvironment.getApplication().getString(R.string.preference_required_vars_key),
                        new java.util.HashSet<>(java.util.Collections.singletonList("ODOMETER")))
                .commit();
        // The driver's current vehicle, whose settings the reader consults.
        Asset tag = DriverVehicle.chooseTruck(driver, "A-1", "", null, null, false);
        PublishSubject<VbusData> data = PublishSubject.create();
        // The subscription is made before any bytes are fed, because a PublishSubject does not
        // replay earlier items.
        data.subscribe(delivered::add);
        AstusBleDataReader reader = new AstusBleDataReader(RuntimeEnvironment.getApplication(),
                VtApplication.Companion.getAppComponent().getPreferencesStore(), session,
                new Handler(Looper.getMainLooper()), tag, "Astus",
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), data,
                new ConnectionErrorListener() {
                    @Override
                    public void onConnectionError(String message, boolean retry) {
                    }

                    @Override
                    public void onDeviceConnected(String message) {
                    }
                });
        gattCallback = reader.getGattCallback();
    }

    private static int crc(byte[] b, int from, int len) {
        // A CRC-16 computed bit by bit, most significant bit first: each byte is XORed into the
        // high half, then each of eight shifts XORs in 0x1021 when the top bit was set. The 0xFFFF
        // mask keeps the value to 16 bits inside a 32-bit int.
        int crc = 0xFFFF;
        for (int i = from; i < from + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    /** A data frame: time, odometer (m), engine seconds, fuel values and the status byte. */
    private static byte[] frame(int odometerMetres, int engineSeconds, int status) {
        // 24 bytes: two single bytes, five ints (20 bytes), and two more single bytes with the
        // status byte last.
        ByteBuffer payload = ByteBuffer.allocate(24);
        payload.put((byte) 1).put((byte) 0).putInt(100).putInt(odometerMetres).putInt(engineSeconds)
                .putInt(0).putInt(0).put((byte) 0).put((byte) status);
        byte[] p = payload.array();
        // Six header bytes (0xEB, a byte 1, the two-byte length, the header CRC), the payload,
        // then the two-byte payload CRC: 6 + 24 + 2 = 32 bytes.
        ByteBuffer f = ByteBuffer.allocate(6 + p.length + 2);
        f.put((byte) 0xEB).put((byte) 1).putShort((short) p.length);
        // The header CRC covers only the four bytes already written; ByteBuffer writes shorts
        // big-endian, as the frame needs.
        f.putShort((short) crc(f.array(), 0, 4));
        f.put(p).putShort((short) crc(p, 0, p.length));
        return f.array();
    }

    /** The device notifies the bytes in pieces of at most 20, as over BLE. */
    private void notify(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 20) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"), 0, 0);
            c.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            gattCallback.onCharacteristicChanged(null, c);
        }
        // Runs the main looper after all pieces are fed, so work posted to the main-looper Handler
        // given to the reader is done before the assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void frameSplitOverNotificationsAfterNoiseIsDecoded() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Three noise bytes, including a stray 0xEB, come before the frame; the 35 bytes then
        // arrive as pieces of 20 and 15, so the frame is split across notifications.
        bytes.write(0x00);
        bytes.write(0xEB);
        bytes.write(0x55);
        byte[] f = frame(123456, 7200, 3);
        bytes.write(f, 0, f.length);
        notify(bytes.toByteArray());

        assertEquals(1, delivered.size());
        VbusData d = delivered.get(0);
        // 123456 metres reads as 123.456, and 7200 engine seconds as 2.0 hours (7200 / 3600); with
        // status 3 the test expects a speed of 1000.
        assertEquals(123.456, d.getOdometer(), 1e-9);
        assertEquals(2.0, d.getEngineHours(), 1e-9);
        assertEquals(1000.0, d.getSpeed(), 1e-9);
    }

    @Test
    public void framesFailingEitherCrcAreSkippedAndTheNextFrameUsed() {
        byte[] badPayload = frame(111000, 3600, 0);
        // Index 14 is payload byte 8 (after the 6 header bytes), inside the odometer int, so only
        // the payload CRC fails.
        badPayload[14] ^= 0x01;
        byte[] badHeader = frame(222000, 3600, 0);
        // Index 3 is the low byte of the length, so the header CRC fails and the length it gives
        // can't be relied on.
        badHeader[3] ^= 0x02;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(badPayload, 0, badPayload.length);
        bytes.write(badHeader, 0, badHeader.length);
        byte[] good = frame(333000, 3600, 0);
        bytes.write(good, 0, good.length);
        notify(bytes.toByteArray());

        assertEquals(1, delivered.size());
        assertEquals(333.0, delivered.get(0).getOdometer(), 1e-9);
        assertEquals(0.0, delivered.get(0).getSpeed(), 1e-9);
    }
}
