/*
 * Checks that Elm327Manager's initialize gives up with exactly one connection error when the
 * adapter answers every setup command with "?". The stub adapter discards every write and replays
 * the reply "?\r\r>" forever. initialize runs on its own thread, the test waits up to 5 s, stops
 * the manager, then compares the collected error messages.
 */
package com.solnonia.vtlib.vbus.ble;

import android.os.Handler;
import android.os.Looper;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.stream.SerialStreamAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.subjects.PublishSubject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/**
 * Elm327Manager's setup of the adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class Elm327ManagerTest {

    @Test
    public void anAdapterThatAnswersEveryInitCommandWithAQuestionMarkEndsInAConnectionError() throws Exception {
        // "?" is the adapter's reply to a command it does not know
        SerialStreamAdapter adapter = new SerialStreamAdapter() {
            // A reply stream that cycles: at counts the characters read, so at % 4 is the position
            // within "?\r\r>", and each reply ends with the '>' prompt.
            private final InputStream replies = new InputStream() {
                private int at;

                @Override
                public int read() {
                    return "?\r\r>".charAt(at++ % 4);
                }

                @Override
                public int available() {
                    // Reports the characters left in the current reply: after '?' is read (at = 1)
                    // it returns 3, and at the start of a reply it returns 4. It never returns 0,
                    // so polling available() always finds data.
                    return 4 - at % 4;
                }
            };

            @Override
            public InputStream getInputStream() {
                return replies;
            }

            @Override
            public OutputStream getOutputStream() {
                // Writes are dropped; the replies do not depend on what was sent.
                return new OutputStream() {
                    @Override
                    public void write(int b) {
                    }
                };
            }

            @Override
            public void close() {
            }
        };
        // A thread-safe list, since the listener runs on the setup thread while the test thread
        // reads it.
        List<String> errors = new CopyOnWriteArrayList<>();
        Elm327Manager elm = new Elm327Manager(RuntimeEnvironment.getApplication(),
                VtApplication.Companion.getAppComponent().getPreferencesStore(),
                LoggedInDriver.login("driver@fleet.test", 63L), new Handler(Looper.getMainLooper()),
                new Asset(), "ELM", adapter, EldDeviceType.ELM327_OBD2, PublishSubject.<VbusData>create(),
                new ConnectionErrorListener() {
                    @Override
                    public void onConnectionError(String message, boolean retry) {
                        errors.add(message);
                    }

                    @Override
                    public void onDeviceConnected(String message) {
                    }
                });
        // initialize blocks, so it runs off the test thread.
        Thread setup = new Thread(elm::initialize);
        setup.start();
        setup.join(5000);
        // stop is called whether or not join timed out, so a setup still running is halted before
        // the check.
        elm.stop();
        // Exactly one error with this text; a second callback would change the list's string.
        assertEquals("[ELM connection timed out]", errors.toString());
    }
}
