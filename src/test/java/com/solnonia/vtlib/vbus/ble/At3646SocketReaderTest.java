package com.solnonia.vtlib.vbus.ble;

import android.os.Handler;
import android.os.Looper;

import com.solnonia.devices.At3646StandIn;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.stream.SerialStreamAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;

/**
 * The ATBS AT3646 line protocol against the device stand-in: ATT, ATI (VIN line), ATS, then "@Y"
 * frames whose fields are low byte first, followed by a length byte and an 8-bit sum.
 */
@RunWith(RobolectricTestRunner.class)
public class At3646SocketReaderTest {

    /**
     * Shared by the link and the assertions; its vin is set on the asset in setUp and expected
     * back in the record.
     */
    private final At3646StandIn device = new At3646StandIn();
    private boolean corruptFirstFrame;
    /**
     * Zero means off; otherwise it replaces one byte of the first line starting with '@', then
     * resets itself to zero.
     */
    private char firstLengthDigit;

    /**
     * The Bluetooth serial link; optionally one payload digit, or the first length digit, of the
     * first frame changes on the way.
     */
    private final SerialStreamAdapter link = new SerialStreamAdapter() {
        // Characters of the current line received so far; reset at each '\n', so the checks below
        // see positions within one line.
        private final StringBuilder line = new StringBuilder();

        @Override
        public InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    int b = device.getInputStream().read();
                    // line is checked before the byte is appended, so this matches the first
                    // character after the "@Y" prefix.
                    if (corruptFirstFrame && line.toString().equals("@Y")) {
                        corruptFirstFrame = false;
                        b = b == '0' ? '1' : '0';
                    }
                    // With 26 characters already in the line, the 27th byte is replaced, and the
                    // test's comments take this to be the first length digit.
                    if (firstLengthDigit != 0 && line.length() == 26 && line.charAt(0) == '@') {
                        b = firstLengthDigit;
                        firstLengthDigit = 0;
                    }
                    // Appended after any change, so line holds what the reader actually received.
                    if (b == '\n') line.setLength(0); else line.append((char) b);
                    return b;
                }
            };
        }

        @Override
        public OutputStream getOutputStream() {
            return device.getOutputStream();
        }

        @Override
        public void close() {
            device.close();
        }
    };

    private At3646SocketReader reader;
    /**
     * Incremented by the listener; the fault tests require it to stay zero.
     */
    private int errors;

    @Before
    public void setUp() {
        IUserSession session = LoggedInDriver.login("driver@fleet.test", 52L);
        Asset truck = new Asset();
        truck.setVin2(device.vin);
        reader = new At3646SocketReader(RuntimeEnvironment.getApplication(),
                VtApplication.Companion.getAppComponent().getPreferencesStore(), session,
                new Handler(Looper.getMainLooper()), truck, "AT3646", link,
                PublishSubject.<VbusData>create(), new ConnectionErrorListener() {
                    @Override
                    public void onConnectionError(String message, boolean retry) {
                        errors++;
                    }

                    @Override
                    public void onDeviceConnected(String message) {
                    }
                });
        // Each value has a fraction, and the assertions allow only 0.001 or 0.01, so the fraction
        // must survive encoding and decoding.
        device.rpm = 1500.5;
        device.speedKph = 88.25;
        device.engineHours = 1234.55;
        device.odometerKm = 456789.125;
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void frameFieldsAreDecodedLowByteFirstWithTheVinFromAti() throws Exception {
        VbusData data = read();
        assertEquals(device.vin, data.getVin());
        assertEquals(1500.5, data.getRpm(), 0.001);
        assertEquals(88.25, data.getSpeed(), 0.01);
        assertEquals(1234.55, data.getEngineHours(), 0.001);
        assertEquals(456789.125, data.getOdometer(), 0.001);
    }

    @Test
    public void frameFailingItsChecksumIsDroppedAndTheNextFrameIsUsed() throws Exception {
        // The flipped digit would read as 88.0 km/h; the frame's sum no longer matches.
        corruptFirstFrame = true;
        // The damaged frame is dropped, so this record comes from the next frame, which is why
        // speed is the exact 88.25.
        VbusData data = read();
        assertEquals(1500.5, data.getRpm(), 0.001);
        assertEquals(88.25, data.getSpeed(), 0.01);
        assertEquals(0, errors);
    }

    @Test
    public void frameWithANonHexLengthDigitIsDroppedAndTheNextFrameIsUsed() throws Exception {
        // 'G' is not a hexadecimal digit, so the length field cannot be parsed.
        firstLengthDigit = 'G';
        VbusData data = read();
        assertEquals(88.25, data.getSpeed(), 0.01);
        assertEquals(0, errors);
    }

    /** One record, read on a thread of its own as the reader's loop does. */
    private VbusData read() throws Exception {
        VbusData data = new VbusData();
        // initialize must run before readData, on the same thread, as in the reader's loop.
        Thread t = new Thread(() -> {
            reader.initialize();
            reader.readData(data);
        });
        t.start();
        // Waits at most 10 s; if the thread is still blocked, data is returned as it stands and
        // the assertions fail instead of the test hanging.
        t.join(10000);
        return data;
    }
}
