/*
 * Device stand-in: a ValdeLin LMU-4230 on its Bluetooth serial or hard-wired (USB) link, as the
 * app sees it (SerialStreamAdapter). Each sendRecord() sends one "[KEY:VALUE;...]" record, CRLF
 * ended, built from the vehicle values set on it, in the units the LMU uses: position in 1e-7
 * degrees, odometer in metres, speed in cm/s, RPM in tenths, engine hours in twentieths, time in
 * epoch seconds. What the app writes (the hard-wired configuration packet) is kept for checks.
 */
package com.solnonia.devices;

import com.solnonia.vtlib.vbus.stream.SerialStreamAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class LmuSerialStandIn implements SerialStreamAdapter {

    public volatile String serial = "4230000001";
    public volatile double latitude = 45.5017;
    public volatile double longitude = -73.5673;
    public volatile double odometerKm;
    public volatile double speedKph;
    public volatile double rpm;
    public volatile double engineHours;
    public volatile String vin = "1HGCM82633A004352";

    private final ByteQueueInputStream toApp = new ByteQueueInputStream();
    private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();

    /** Sends one record with the current values. */
    public void sendRecord() {
        String record = String.format(Locale.US,
                "[I:1;S:%s;T:%d;LA:%d;LO:%d;OD:%d;VS:%d;ES:%d;EH:%d;VIN:%s]\r\n",
                serial, System.currentTimeMillis() / 1000,
                Math.round(latitude * 1e7), Math.round(longitude * 1e7),
                Math.round(odometerKm * 1000), Math.round(speedKph * 100000 / 3600),
                Math.round(rpm * 10), Math.round(engineHours * 20), vin);
        toApp.feed(record.getBytes());
    }

    /** The bytes the app wrote to the LMU. */
    public synchronized byte[] received() {
        return fromApp.toByteArray();
    }

    @Override
    public InputStream getInputStream() {
        return toApp;
    }

    @Override
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (LmuSerialStandIn.this) {
                    fromApp.write(b);
                }
            }
        };
    }

    @Override
    public void close() {
        toApp.close();
    }
}
