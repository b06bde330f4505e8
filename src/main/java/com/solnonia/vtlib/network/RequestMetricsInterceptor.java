/*
 * Records network data usage for each HTTP call while the data-usage debug preference is on, and
 * passes calls through untouched when it is off. For each recorded call it sizes the request body,
 * timestamps both sides of chain.proceed, reads the compressed and body sizes of the response, and
 * inserts one RequestDataMetric through the DAO before returning the response. The account name
 * comes from the "vt-account" header, so a row carries an account only when this interceptor runs
 * before SessionCookieInterceptor, which strips that header.
 */
package com.solnonia.vtlib.network;

import android.util.Log;

import com.solnonia.vtlib.model.impl.RequestDataMetric;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricDao;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

import org.joda.time.DateTime;

public class RequestMetricsInterceptor implements Interceptor {

    private final RequestDataMetricDao store;
    private final AppPreferences preferences;

    public RequestMetricsInterceptor(RequestDataMetricDao store, AppPreferences preferences) {
        this.store = store;
        this.preferences = preferences;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        Response response;

        if (!preferences.isDebugLogDataUsage()) {
            response = chain.proceed(request);
        } else {
            // Sized before the call; -1 means the request has no body.
            long sentBytes = requestBodyLength(request);
            DateTime startDate = new DateTime(System.currentTimeMillis());
            response = chain.proceed(request);
            DateTime endDate = new DateTime(System.currentTimeMillis());
            // Stays -1 unless the response is gzip-encoded and has a Content-Length that parses.
            long receivedBytes = responseHeaderLength(response);
            long bodyBytes = responseBodyLength(response);
            // Written as -1, the value used here for every unknown size.
            long elapsedBytes = -1L;

            String accountName = request.header("vt-account");

            RequestDataMetric requestData = new RequestDataMetric(request.url().toString(),
                    accountName,
                    startDate,
                    endDate,
                    elapsedBytes,
                    sentBytes,
                    receivedBytes,
                    bodyBytes);

            store.insert2(requestData);
        }

        return response;
    }

    /**
     * For a declared length of -1, which OkHttp uses for unknown, the body is written into a
     * buffer and its byte count is returned instead.
     */
    private long requestBodyLength(Request request) throws IOException {
        if (request.body() != null) {
            long payloadLength = request.body().contentLength();
            if (payloadLength == -1L) {
                // length unknown up front, so write the body into a buffer to count it
                Buffer sink = new Buffer();
                request.body().writeTo(sink);
                payloadLength = sink.size();
            }

            return payloadLength;
        } else {
            return -1L;
        }
    }

    /**
     * Example: Content-Encoding "GZIP" with Content-Length "512" gives 512, since the encoding
     * match ignores case. A Content-Length of "abc" is logged and leaves -1, as does any response
     * that is not gzip-encoded.
     */
    private long responseHeaderLength(Response response) {
        long receivedBytes = -1L;
        if (response.headers() != null) {
            if ("gzip".equalsIgnoreCase(response.headers().get("Content-Encoding"))) {
                if (response.headers().get("Content-Length") != null) {
                    String lenString = response.headers().get("Content-Length");
                    try {
                        receivedBytes = Long.parseLong(lenString);
                    } catch (NumberFormatException nfe) {
                        Log.e(this.getClass().getSimpleName(), "Error parsing content length: " + lenString);
                    }
                }
            }
        }
        return receivedBytes;
    }

    /**
     * peekBody copies the whole body into memory without consuming it, so the caller can still
     * read the response; Long.MAX_VALUE sets no size cap.
     */
    private long responseBodyLength(Response response) throws IOException {
        long bodyBytes = -1L;
        if (response.body() != null) {
            bodyBytes = response.body().contentLength();
            if (bodyBytes == -1) {
                byte[] bytes = response.peekBody(Long.MAX_VALUE).bytes();
                bodyBytes = bytes.length;
            }
        }
        return bodyBytes;
    }
}
