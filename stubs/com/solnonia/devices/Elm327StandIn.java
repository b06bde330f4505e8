/*
 * Device stand-in: an ELM327 / ELM325 OBD adapter (BAFX type) as the app sees it over a Bluetooth
 * serial link (SerialStreamAdapter). It answers the commands the app sends, each ended by '\r',
 * the way the adapter does: AT commands with OK (ATI/ATZ with the version), OBD-II mode 01/09
 * requests (speed, RPM, VIN), J1939 PGN requests (wheel speed FEF1, RPM F004, distance FEE0, engine
 * hours FEE5, VIN FEEC) and J1708 PID requests (54 speed, BE RPM), from the vehicle values set on
 * it, each reply ended by the '>' prompt. Each reply takes replyMillis, as a reply over the
 * Bluetooth link does. It is not the device: no bus.
 */
package com.solnonia.devices;

import com.solnonia.vtlib.vbus.stream.SerialStreamAdapter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Elm327StandIn implements SerialStreamAdapter {

    public volatile double speedKph;
    public volatile double rpm;
    public volatile double odometerKm;
    public volatile double engineHours;
    public volatile String vin = "1HGCM82633A004352";
    /** When false the adapter answers OBD requests with NO DATA (engine off, bus silent). */
    public volatile boolean busActive = true;
    /** How long the adapter takes to answer a command. */
    public volatile long replyMillis = 20;

    private final ByteQueueInputStream toApp = new ByteQueueInputStream();
    private final StringBuilder command = new StringBuilder();
    private final StringBuilder log = new StringBuilder();

    private final OutputStream fromApp = new OutputStream() {
        @Override
        public void write(int b) {
            if (b == '\r') {
                String c = command.toString().trim();
                command.setLength(0);
                if (!c.isEmpty()) {
                    synchronized (log) {
                        log.append(c).append('\n');
                    }
                    pause();
                    toApp.feed((answer(c.toUpperCase(Locale.US)) + "\r\r>").getBytes());
                }
            } else if (b != '\n') {
                command.append((char) b);
            }
        }
    };

    private void pause() {
        try {
            Thread.sleep(replyMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The commands received so far, one a line. */
    public String receivedCommands() {
        synchronized (log) {
            return log.toString();
        }
    }

    String answer(String c) {
        String compact = c.replace(" ", "");
        if (compact.startsWith("AT")) {
            if (compact.equals("ATI") || compact.equals("ATZ")) return "ELM327 v1.5";
            return "OK";
        }
        if (!busActive) return "NO DATA";
        switch (compact) {
            case "010D": return "41 0D " + hexBe((int) Math.round(speedKph), 1);
            case "010C": return "41 0C " + hexBe((int) Math.round(rpm * 4), 2);
            case "0902": return obdVin();
            case "00FEF11": return j1939(le((int) Math.round(speedKph * 256), 2, 1));
            case "00F0041": return j1939(le((int) Math.round(rpm * 8), 2, 3));
            case "00FEE01": return j1939(le((long) Math.round(odometerKm / 0.125), 4, 4));
            case "00FEE51": return j1939(le((long) Math.round(engineHours / 0.05), 4, 0));
            case "00FEEC3": return j1939Vin();
            case "541": return "80 54 " + hexBe((int) Math.round(speedKph / 0.805), 1);
            case "BE1": return "80 BE " + hexLe((int) Math.round(rpm * 4), 2);
            default: return "?";
        }
    }

    private static String hexBe(long v, int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes - 1; i >= 0; i--) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format(Locale.US, "%02X", (v >> (8 * i)) & 0xFF));
        }
        return sb.toString();
    }

    private static String hexLe(long v, int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format(Locale.US, "%02X", (v >> (8 * i)) & 0xFF));
        }
        return sb.toString();
    }

    /** Value bytes, low first, placed at offset in an 8-byte J1939 data field of FF. */
    private static int[] le(long v, int bytes, int offset) {
        int[] data = {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};
        for (int i = 0; i < bytes; i++) data[offset + i] = (int) ((v >> (8 * i)) & 0xFF);
        return data;
    }

    private static String j1939(int[] data) {
        StringBuilder sb = new StringBuilder();
        for (int d : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format(Locale.US, "%02X", d));
        }
        return sb.toString();
    }

    /** Multi-packet J1939 reply: byte count, then numbered lines of 7 bytes padded with FF. */
    private String j1939Vin() {
        byte[] text = (vin + "*").getBytes();
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "%03X", text.length));
        for (int line = 0; line * 7 < text.length; line++) {
            sb.append(String.format(Locale.US, "\r%02d:", line + 1));
            for (int i = 0; i < 7; i++) {
                int at = line * 7 + i;
                sb.append(String.format(Locale.US, " %02X", at < text.length ? text[at] : 0xFF));
            }
        }
        return sb.toString();
    }

    /** ISO 15765 multi-frame reply to mode 09 PID 02: 49 02 01 then the 17 VIN bytes. */
    private String obdVin() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(0x49);
        all.write(0x02);
        all.write(0x01);
        byte[] v = vin.getBytes();
        all.write(v, 0, v.length);
        byte[] b = all.toByteArray();
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "%03X", b.length));
        int pos = 0;
        for (int line = 0; pos < b.length; line++) {
            sb.append(String.format(Locale.US, "\r%d:", line));
            int n = line == 0 ? 6 : 7;
            for (int i = 0; i < n; i++, pos++) {
                sb.append(String.format(Locale.US, " %02X", pos < b.length ? b[pos] : 0));
            }
        }
        return sb.toString();
    }

    @Override
    public java.io.InputStream getInputStream() {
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
