package com.pt.sdk;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <h1>Overview</h1>
 * This class represents low level {@link Tracker} control frames in various forms e.g. requests, status messages etc.
 * All frames have a type, specified in the first substring before the first {@code &} literal
 * character and everything following it are key value paired parameters identified based on the {@link BaseRequest.Key}
 * or {@link BaseStatus.Key} enumerations. The concept is similar to that of HTTP URLs and related query strings to include
 * any optional parameters.
 *
 * <p></p><b>The general format of a frame is as follows:</b> {@code $<frame_type>&<key1>=<value1>&<key2>=<value2>&<keyn>=<valuen>}
 * where {@code $} and {@code &} are literal characters.
 *
 *<p></p>All parameters are paired by equal signs and separated with ampersand.
 */
public class ControlFrame {

    public final static String SOR = "$";
    public static final char EOR = '\r';
    public static final String KVS = "&";
    public static final String SVS = ",";

    public final String mType;

    /**
     * Final map that subclasses fill directly, e.g. BaseStatus puts S here.
     */
    final HashMap<String, String> mParams = new HashMap<>();

    protected ControlFrame(String type) {
        mType = type;
    }

    /**
     * Copies the entries into this frame's own map, so later changes to either frame do not affect
     * the other.
     */
    protected ControlFrame(ControlFrame frame) {
        mType = frame.mType;
        getKV().putAll(frame.getKV());
    }

    /**
     * Expects the whole frame with both markers and drops the first and last characters unchecked.
     * Example: "$SIF&S=200\r" gives type SIF and S=200. Input shorter than 2 characters throws
     * StringIndexOutOfBoundsException, and input without '&' throws IllegalArgumentException.
     */
    protected ControlFrame(StringBuilder response) {

        String r = response.toString();
        String sb = r.substring(1, r.length() - 1);
        int fsInd = sb.indexOf('&');

        if (fsInd == -1) {

            throw new IllegalArgumentException("No frame type could be located");
        }

        mType = sb.substring(0, fsInd);

        // A repeated key keeps only its first value, and values come back decoded.
        Uri params = Uri.parse("?" + sb.substring(fsInd + 1));

        Set<String> keys = params.getQueryParameterNames();

        for (String key : keys) {
            String val = params.getQueryParameter(key);
            mParams.put(key, val);
        }

    }

    public Map<String, String> getKV() {
        return mParams;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mType);

        for (Map.Entry<String, String> entry : getKV().entrySet()) {
            sb.append(KVS).append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * @return prepare request as byte array.
     */
    public byte[] toBytes() {

        // Encodes with the platform default charset.
        byte[] report = toString().getBytes();
        ByteArrayOutputStream os = new ByteArrayOutputStream(report.length + 2);

        try {

            os.write(SOR.getBytes()[0]);
            os.write(report);
            os.write(EOR);

        } catch (IOException e) {
            Log.w("PT", e.fillInStackTrace());
        }

        return os.toByteArray();
    }

}
