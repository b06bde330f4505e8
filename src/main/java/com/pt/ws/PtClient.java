package com.pt.ws;

import android.net.Uri;
import android.util.Log;

import com.pt.sdk.TrackerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PtClient {

    // The web service's scheme and host are settings: the app sets them (VbusService, from its
    // resources pt_ws_scheme and pt_ws_host) before the SDK is used.
    public static String SCHEME = "https";
    public static String HOST = "api.fleet-devices.example";
    /**
     * First path segment for GET and POST; DiagsMgt passes DIAG_API_NAME as PUT's first segment
     * instead.
     */
    public static final String API_NAME = "device-api";
    public static final String DIAG_API_NAME = "diags-api";
    /**
     * The stage segment is chosen per request: dev when TrackerService reports dev mode, otherwise
     * prod. DiagsMgt uses TRIAL_STAGE as PUT's service segment.
     */
    public static final String DEV_STAGE = "dev";
    public static final String PROD_STAGE = "prod";
    public static final String TRIAL_STAGE = "trial";


    public static final String TAG = "WS";

    /**
     * Holds only the API key; its constructor is package-private, so clients are created from
     * within com.pt.ws, as FirmwareMgt and DiagsMgt do.
     */
    public static class ParamsBuilder {
        protected String mApiKey;

        ParamsBuilder(String key) {
            mApiKey = key;
        }
        public PtClient build() {
            return new PtClient(this);
        }
    }

    /**
     * Last opened connection, overwritten by each request and disconnected in that request's
     * finally block.
     */
    HttpURLConnection mConnection;

    private final String mApiKey;

    private PtClient(ParamsBuilder builder) {
        mApiKey = builder.mApiKey;
    }

    public PtResponse get(String opName, String inParams) {

        BufferedReader reader = null;

        Uri.Builder uriB = new Uri.Builder();

        // encodedAuthority takes HOST as-is, so it may include a port.
        uriB.scheme(SCHEME).encodedAuthority(HOST);
        uriB.appendPath(API_NAME);

        if (TrackerService.getInstance().isDevMode()) uriB.appendPath(DEV_STAGE);
        else uriB.appendPath(PROD_STAGE);

        try {
            // encodedQuery inserts inParams without escaping, so callers pass an already-encoded
            // query such as "model=X&serial=Y", while appendPath escapes opName as a single
            // segment.
            Uri uri = uriB.appendPath(opName).encodedQuery(inParams).build();
            URL url = new URL(uri.toString());
            // Both branches leave the same object in mConnection; the https cast adds only a type
            // check.
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                mConnection = c;
            } else {
                mConnection = (HttpURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod("GET");
            mConnection.setRequestProperty("x-api-key", mApiKey);
            mConnection.setRequestProperty("Content-Type", "application/json");

            Log.d(TAG,"GET " + uri.toString());

            mConnection.connect();

            int status = mConnection.getResponseCode();
            Log.d(TAG,"STATUS: " + status);
            switch (status) {
                case 200:
                case 400:
                    // For 400 the body is on the error stream, because getInputStream throws for
                    // error statuses.
                    InputStream is = status == HttpURLConnection.HTTP_OK ? mConnection.getInputStream() : mConnection.getErrorStream();
                    StringBuffer buffer = new StringBuffer();
                    if (is == null) return new PtResponse(status,"");
                    reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = reader.readLine()) != null) buffer.append(line + "\n");
                    return new PtResponse(status, buffer.toString());

                default:
                    // Other statuses, such as 401 or 500, return the code with an empty body.
                    return new PtResponse(status, "");
            }
        } catch (IOException e) {
            // IO failures are logged and fall through to return null, so callers must handle a
            // null response.
            Log.w("PT", e.fillInStackTrace());
        } finally {
            if (mConnection != null) mConnection.disconnect();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return null;
    }

    /**
     * Works like get, but writes jsonBody as UTF-8 before reading the status. A null jsonBody
     * throws a NullPointerException that is not caught here, though finally still disconnects.
     */
    public PtResponse post(String opName, String inParams, String jsonBody) {

        BufferedReader reader = null;
        Uri.Builder uriB = new Uri.Builder();

        uriB.scheme(SCHEME).encodedAuthority(HOST);
        uriB.appendPath(API_NAME);

        if (TrackerService.getInstance().isDevMode()) uriB.appendPath(DEV_STAGE);
        else uriB.appendPath(PROD_STAGE);

        try {
            Uri uri = uriB.appendPath(opName).encodedQuery(inParams).build();
            URL url = new URL(uri.toString());
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                mConnection = c;
            } else {
                mConnection = (HttpURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod("POST");
            mConnection.setRequestProperty("x-api-key", mApiKey);
            mConnection.setRequestProperty("Content-Type", "application/json");
            mConnection.setDoInput(true);
            // setDoOutput(true) is required for getOutputStream and must be set before connect.
            mConnection.setDoOutput(true);

            Log.d(TAG,"POST " + uri.toString());
            Log.d(TAG,"Body " + jsonBody);

            mConnection.connect();

            OutputStream os = mConnection.getOutputStream();
            os.write(jsonBody.getBytes("UTF-8"));
            os.close();

            int status = mConnection.getResponseCode();
            Log.d(TAG,"STATUS: " + status);

            switch (status) {
                case 200:
                case 400:
                    InputStream is = status == HttpURLConnection.HTTP_OK ? mConnection.getInputStream() : mConnection.getErrorStream();
                    StringBuffer buffer = new StringBuffer();
                    if (is == null) return new PtResponse(status, "");
                    reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = reader.readLine()) != null) buffer.append(line + "\n");
                    return new PtResponse(status, buffer.toString());

                default:
                    return new PtResponse(status, "");
            }
        } catch (IOException e) {
            Log.w("PT", e.fillInStackTrace());
        } finally {
            if (mConnection != null) mConnection.disconnect();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return null;
    }

    protected PtResponse put(String scheme, String service, String deviceSN, String inParams, String data)
    {
        BufferedReader reader = null;
        Uri.Builder uriB = new Uri.Builder();

        uriB.scheme(SCHEME).encodedAuthority(HOST);
        uriB.appendPath(scheme);
        uriB.appendPath(service);
        // appendEncodedPath keeps slashes, so a value like "pt-diags/SN1" adds two segments.
        uriB.appendEncodedPath(deviceSN);

        try {
            Uri uri = uriB.build();
            URL url = new URL(uri.toString());
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                mConnection = c;
            } else {
                mConnection = (HttpURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod("PUT");
            // No x-api-key header is set here, unlike in get and post.
            mConnection.setRequestProperty("Content-Type", "application/text");
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);

            Log.d(TAG,"PUT " + uri.toString());
            Log.d(TAG,"Body " + data);

            mConnection.connect();

            OutputStream os = mConnection.getOutputStream();
            os.write(data.getBytes("UTF-8"));
            os.close();

            int status = mConnection.getResponseCode();
            Log.d(TAG,"STATUS: " + status);

            switch (status) {
                case 200:
                case 400:
                    InputStream is = status == HttpURLConnection.HTTP_OK ? mConnection.getInputStream() : mConnection.getErrorStream();
                    StringBuffer buffer = new StringBuffer();
                    if (is == null) return new PtResponse(status, "");
                    reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = reader.readLine()) != null) buffer.append(line);
                    return new PtResponse(status, buffer.toString());

                default:
                    return new PtResponse(status, "");
            }
        } catch (IOException e) {
            Log.w("PT", e.fillInStackTrace());
        } finally {
            if (mConnection != null) mConnection.disconnect();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return null;
    }
}
