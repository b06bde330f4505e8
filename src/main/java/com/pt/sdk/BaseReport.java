/*
 * Deprecated text report that parses or builds the '$type&key=value' format. One constructor
 * splits a received string into a header and a key/value map, the builder assembles a report from
 * ReportType and Key enums, and toString and toBytes serialise it back. Keys are stored as their
 * short letter codes, so getValue looks up Key.value() rather than the enum name.
 */
package com.pt.sdk;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @deprecated
 *
 * <p></p><b>The format of the BaseReport is: </b> {@code $<report_type>&<key1>=<value1>&<key2>=<value2>&<keyn>=<valuen>} where {@code $} and {@code &} are literal character. Value of {@code<report_type>} is one of the {@link ReportType} values.
 *
 */
@Deprecated
public class BaseReport implements Serializable {

    public static final String SOR = "$";
    public static final char EOR = '\r';
    public static final String KVS = "&";
    public static final String SVS = ",";

    public enum ReportType {
        STA("STA"), PER("PER"), SAK("SAK");
        String mVal;

        private ReportType(String val) {
            mVal = val;
        }

        public String value() {
            return mVal;
        }
    }

    public enum Key {
        SEQ("S"), EVENT("E"), DATE("D"), TIME("T"), GEOLOC("G"), ODO("O");
        String mVal;

        private Key(String val) {
            mVal = val;
        }

        public String value() {
            return mVal;
        }
    }

    String mHeader = null;
    HashMap<String, String> mParams = new HashMap<>();

    BaseReport(String r) {

        // The header ends at the first '&', so a report with no parameters is rejected.
        int fsInd = r.indexOf('&');

        if (fsInd == -1) {

            throw new IllegalArgumentException("No fixed header could be located");
        }

        // Starts at index 1 to skip the leading start character without checking it; for
        // "$STA&S=12&D=130715" the header is "STA".
        mHeader = r.substring(1, fsInd);

        // Prefixing '?' lets Uri parse the remainder as a query string; for a duplicate key
        // getQueryParameter returns only the first value, decoded, so the example yields S=12 and
        // D=130715.
        Uri params = Uri.parse("?" + r.substring(fsInd + 1));

        Set<String> keys = params.getQueryParameterNames();

        for (String key : keys) {
            String val = params.getQueryParameter(key);
            mParams.put(key, val);
        }

    }

    BaseReport(BaseReportBuilder builder) {

        if (builder == null) {
            throw new IllegalArgumentException();
        }

        mHeader = builder.mRT.value();
        // The builder's map is shared, not copied, so later setKV calls on the same builder change
        // this report too.
        mParams = builder.mParams;
    }

    public String getHdr() {
        return mHeader;
    }

    public Map<String, String> getKV() {
        return mParams;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(mHeader);

        // Pairs come out in HashMap order, not insertion order, and values are not encoded.
        for (Map.Entry<String, String> entry : getKV().entrySet()) {
            sb.append(KVS).append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    public byte[] toBytes() {

        byte[] report = toString().getBytes();
        // Two extra bytes make room for the start and end markers, so a SAK report with only
        // D=130715 becomes "$SAK&D=130715\r".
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


    public String getValue(Key key) {
        // Returns null when the key is absent.
        return mParams.get(key.value());
    }

    /**
     * A factory of {@link BaseReport} object.
     *
     * <p>Example:</p>
     * <pre>
     *     {@code
     *         BaseReport sak = new BaseReport.BaseReportBuilder(ReportType.SAK)
     *             .setKV(Key.DATE, "130715")
     *             .setKV(Key.TIME, "121212")
     *             .build();
     *     }
     * </pre>
     */
    public static class BaseReportBuilder {

        HashMap<String, String> mParams = new HashMap<>();

        ReportType mRT;

        public BaseReportBuilder(ReportType rt) {
            mRT = rt;
        }

        public BaseReportBuilder setKV(Key key, String val) {

            mParams.put(key.value(), val);
            return this;

        }

        public BaseReport build() {
            return new BaseReport(this);
        }

    }

}
