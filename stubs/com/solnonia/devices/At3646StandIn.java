/*
 * Device stand-in: an ATBS Interpreter / MGNOBD (AT3646) on its Bluetooth serial link, as the app
 * sees it (SerialStreamAdapter). It answers the line commands the app sends: ATT with OK, ATI with
 * the VIN line ("*" VIN "*0"), ATS with OK and then a data frame; sendFrame() sends further frames.
 * A data frame is "@Y" and hex bytes, low byte first, in the J1939 steps: speed (1/256 km/h), engine
 * speed (1/8 rpm), engine hours (1/20 h), odometer (1/200 km), then the payload length and the 8-bit
 * sum of all bytes before it.
 */
package com.solnonia.devices;

import com.solnonia.vtlib.vbus.stream.SerialStreamAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class At3646StandIn implements SerialStreamAdapter {

    public volatile String vin = "1HGCM82633A004352";
    public volatile double rpm;
    public volatile double speedKph;
    public volatile double engineHours;
    public volatile double odometerKm;

    private final ByteQueueInputStream toApp = new ByteQueueInputStream();
    private final StringBuilder line = new StringBuilder();

    private final OutputStream fromApp = new OutputStream() {
        @Override
        public void write(int b) {
            if (b == '\n') {
                String c = line.toString().trim();
                line.setLength(0);
                answer(c);
            } else if (b != '\r') {
                line.append((char) b);
            }
        }
    };

    private void answer(String command) {
        switch (command) {
            case "ATT":
                send("OK");
                break;
            case "ATI":
                send("*" + vin + "*0");
                break;
            case "ATS":
                send("OK");
                sendFrame();
                break;
            default:
                send("?");
        }
    }

    /** Sends one data frame with the current values. */
    public void sendFrame() {
        byte[] payload = new byte[12];
        put(payload, 0, Math.round(speedKph * 256), 2);
        put(payload, 2, Math.round(rpm / 0.125), 2);
        put(payload, 4, Math.round(engineHours / 0.05), 4);
        put(payload, 8, Math.round(odometerKm / 0.005), 4);
        StringBuilder sb = new StringBuilder("@Y");
        int sum = 0;
        for (byte b : payload) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        sb.append(String.format(Locale.US, "%02X", payload.length));
        sum += payload.length;
        sb.append(String.format(Locale.US, "%02X", sum & 0xFF));
        send(sb.toString());
    }

    private static void put(byte[] b, int at, long v, int n) {
        for (int i = 0; i < n; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    private void send(String text) {
        toApp.feed((text + "\r\n").getBytes());
    }

    @Override
    public InputStream getInputStream() {
        return toApp;
    }

    @Override
    public OutputStream getOutputStream() {
        return fromApp;
    }

    @Override
    public void close() {
        toApp.close();
    }
}
