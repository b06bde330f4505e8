/*
 * Device stand-in: a Pacific Track tracker on the BLE Nordic-UART link, in place of the GATT
 * connection of the embedded PT SDK (Uart). The control frames the app writes ("$TYPE&k=v...\r",
 * in writes of up to 20 bytes) are joined and answered as the tracker does: RIF with its device
 * info (SIF), RGD with its status (SGD), RSV/RGV with S=0, RFS with SFS S=0, RDS with SDS; sendEvent()
 * sends an REV event from the vehicle values set on it, which the app acknowledges with SEV;
 * sendDiagDump() sends a diagnostics dump (RDD chunks, each acknowledged with SDD); pushed
 * firmware (binary frames after RFS) is kept and its end reported with RFE u=0.
 * Answers reach the SDK's message thread as the Uart's own framing hands them on, or, once
 * {@link #notifications} is set, go out as TX notifications of at most 20 bytes for a GATT link to
 * hand to the SDK's own Uart. It is not the device: no radio, no firmware, no timing.
 */
package com.pt.sdk;

import android.app.Service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TrackerStandInUart extends Uart {

    public volatile String product = "PT30";
    public volatile String serial = "PT30-0001";
    public volatile String vin = "1HGCM82633A004352";
    public volatile String mainVersion = "7,1.2.3";
    public volatile String bleVersion = "3,0.9";
    public volatile double speedKph;
    public volatile double rpm;
    public volatile double odometerKm;
    public volatile double engineHours;
    public volatile double latitude = 45.5017;
    public volatile double longitude = -73.5673;

    private final StringBuilder frame = new StringBuilder();
    private final List<String> received = new ArrayList<>();
    private final java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
    private int eventSeq;

    /** Where the tracker's frames go as BLE notifications (20-byte pieces); null: straight to the SDK. */
    public volatile java.util.function.Consumer<byte[]> notifications;

    public TrackerStandInUart(TrackerService trackerService, Service service) {
        super(trackerService, service);
        mConnectionState = STATE_CONNECTED;
        mBluetoothDeviceAddress = "00:11:22:33:44:55";
    }

    /** The control frames the app sent, without the $ and \r markers. */
    public synchronized List<String> receivedFrames() {
        return new ArrayList<>(received);
    }

    @Override
    public boolean writeRXCharacteristicSync(byte[] b) {
        String reply = null;
        synchronized (this) {
            frame.append(new String(b));
            if (frame.length() > 0 && frame.charAt(frame.length() - 1) == ControlFrame.EOR) {
                String f = frame.toString();
                frame.setLength(0);
                String body = f.substring(1, f.length() - 1);
                received.add(body);
                reply = answer(body);
            }
        }
        if (reply != null) {
            deliver(reply);
        }
        return true;
    }

    private String answer(String body) {
        String type = body.contains("&") ? body.substring(0, body.indexOf('&')) : body;
        switch (type) {
            case "RIF":
                return "SIF&S=0&P=" + product + "&v=" + vin + "&L=" + serial + "&M=" + mainVersion
                        + "&B=" + bleVersion;
            case "RGD":
                return "SGD&S=0&O=" + fmt(odometerKm) + "&G=" + geoloc() + "&D=" + now("yyyyMMdd")
                        + "&T=" + now("HHmmss");
            case "RSV":
                return "SSV&S=0";
            case "RGV":
                return "SGV&S=0";
            case "RFS":
                return "SFS&S=0";
            case "RDS":
                return "SDS&S=0";
            default:
                return null;
        }
    }

    /** Sends one live vehicle event with the current values. */
    public void sendEvent() {
        int seq;
        synchronized (this) {
            seq = ++eventSeq;
        }
        deliver("REV&N=" + seq + "&E=1&l=1&D=" + now("yyyyMMdd") + "&T=" + now("HHmmss")
                + "&V=" + fmt(speedKph) + "&R=" + fmt(rpm) + "&O=" + fmt(odometerKm)
                + "&H=" + fmt(engineHours) + "&G=" + geoloc());
    }

    /**
     * Binary frames of a file transfer (after RFS): a header byte (0x80 on the last frame, the
     * sequence in bits 5-6, the payload length in bits 0-4) and the payload. After the last frame
     * the tracker reports the transfer's end (RFE) with u=0.
     */
    @Override
    public boolean writeRXBinCharacteristicSync(byte[] frame) {
        boolean last;
        synchronized (this) {
            int len = frame[0] & 0x1F;
            file.write(frame, 1, len);
            last = (frame[0] & 0x80) != 0;
        }
        if (last) {
            deliver("RFE&u=0");
        }
        return true;
    }

    /** The bytes of the files pushed to the tracker so far. */
    public synchronized byte[] receivedFile() {
        return file.toByteArray();
    }

    /**
     * Sends a diagnostics dump as the tracker does once diagnostics started (RDS): the text in
     * URL-encoded chunks (RDD, numbered), then an empty chunk that ends the dump.
     */
    public void sendDiagDump(String text) {
        int seq = 0;
        try {
            for (int i = 0; i < text.length(); i += 32) {
                String chunk = text.substring(i, Math.min(text.length(), i + 32));
                deliver("RDD&N=" + (++seq) + "&p=" + java.net.URLEncoder.encode(chunk, "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        deliver("RDD&N=" + (++seq) + "&p=");
    }

    /** Hands a frame to the SDK as the Uart does once a frame is complete. */
    private void deliver(String body) {
        java.util.function.Consumer<byte[]> link = notifications;
        if (link != null) {
            byte[] b = (ControlFrame.SOR + body + ControlFrame.EOR).getBytes();
            for (int i = 0; i < b.length; i += 20) {
                link.accept(java.util.Arrays.copyOfRange(b, i, Math.min(b.length, i + 20)));
            }
            return;
        }
        ControlFrame f = new ControlFrame(new StringBuilder(ControlFrame.SOR + body + ControlFrame.EOR));
        if (f.mType.startsWith("R")) {
            mTrackerService.mMHT.onRxRequest(new BaseRequest(f));
        } else {
            mTrackerService.mMHT.onRxStatus(new BaseStatus(f));
        }
    }

    private String geoloc() {
        return "1,7," + fmt(latitude) + "," + fmt(longitude) + "," + Math.round(speedKph) + ",0";
    }

    private static String fmt(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String now(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
