/*
 * Downloads a resource over HTTP or HTTPS into a byte array, prefixing the caller's host-and-path
 * with PtClient's shared SCHEME. The read stops and returns null if more bytes arrive than the
 * server's declared content length. Any IOException is logged and also yields null, and the
 * connection is disconnected in the finally block.
 */
package com.pt.ws;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AwsClient {
    /**
     * Size of each read and initial output capacity, 4 KiB.
     */
    private static final int BUFFER_SIZE = (1024*4);
    HttpURLConnection mConnection;

    public byte[] getFile(String url) {

        byte[] buf = null;
        int pos = 0;

        try {
            URL apiUrl = new URL(PtClient.SCHEME + "://" + url);

            Log.d("PT","GET: " + apiUrl.toString());

            mConnection = (HttpURLConnection) apiUrl.openConnection();
            mConnection.setRequestMethod("GET");

            mConnection.connect();

            InputStream is = mConnection.getInputStream();
            if (is == null) {
                Log.e("PT", "No input stream");
                return null;
            }

            Integer len = mConnection.getContentLength();
            int status = mConnection.getResponseCode();

            Log.d("PT", "Response: " + status + ", content-length:" + len);

            ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
            byte[] chunk = new byte[BUFFER_SIZE];

            int sz;
            while ((sz = is.read(chunk)) != -1) {
                // getContentLength returns -1 when the length is unknown, which skips the check;
                // with len 100, a 4096-byte read at pos 0 returns null.
                if (len >= 0 && pos + sz > len) {
                    Log.e("PT", "Overflow: " + (pos + sz) + " greater than " + len);
                    return null;
                }
                out.write(chunk, 0, sz);
                pos += sz;
            }

            is.close();
            buf = out.toByteArray();
            return buf;
        } catch (IOException e) {
            Log.e("PT", "IO Exception", e.fillInStackTrace());
        } finally {
            if (mConnection != null) mConnection.disconnect();
        }

        return null;
    }
}
