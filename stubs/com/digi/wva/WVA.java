/*
 * Stand-in for the Digi WVA client library (wvalib), which no registry serves: only the members
 * the app calls, written from those calls. It talks to a WVA (or the device stand-in in
 * stubs/com/solnonia/devices) over its JSON web services under /ws/ and reads vehicle data and
 * fault-code events from the TCP event channel, one JSON object per line:
 * {"data":{"uri":"vehicle/data/EngineSpeed","type":"subscription",
 *          "EngineSpeed":{"value":1500.0,"timestamp":"2020-01-01T00:00:00Z"}}}
 */
package com.digi.wva;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.digi.wva.async.AbstractEvent;
import com.digi.wva.async.EventChannelStateListener;
import com.digi.wva.async.FaultCodeCommon;
import com.digi.wva.async.FaultCodeEvent;
import com.digi.wva.async.FaultCodeListener;
import com.digi.wva.async.FaultCodeResponse;
import com.digi.wva.async.VehicleDataEvent;
import com.digi.wva.async.VehicleDataListener;
import com.digi.wva.async.VehicleDataResponse;
import com.digi.wva.async.WvaCallback;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WVA {

    private final String host;
    private String user;
    private String password;
    private boolean secure;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, VehicleDataListener> dataListeners = new ConcurrentHashMap<>();
    private volatile FaultCodeListener faultCodeListener;
    private volatile Socket channel;

    public WVA(String host) {
        this.host = host;
    }

    public WVA useBasicAuth(String user, String password) {
        this.user = user;
        this.password = password;
        return this;
    }

    public WVA useSecureHttp(boolean secure) {
        this.secure = secure;
        return this;
    }

    // ---- web services ----

    private interface Call<T> {
        T run() throws Exception;
    }

    private <T> void async(final Call<T> call, final WvaCallback<T> callback) {
        worker.execute(() -> {
            T result = null;
            Throwable error = null;
            try {
                result = call.run();
            } catch (Throwable t) {
                error = t;
            }
            deliver(callback, error, result);
        });
    }

    private <T> void deliver(final WvaCallback<T> callback, final Throwable error, final T result) {
        if (callback == null) return;
        if (callback.runsOnUiThread()) {
            mainHandler.post(() -> callback.onResponse(error, result));
        } else {
            callback.onResponse(error, result);
        }
    }

    /** One request to /ws/path; returns the JSON body (empty object when there is none). */
    JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
        URL url = new URL((secure ? "https" : "http") + "://" + host + "/ws/" + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Accept", "application/json");
            if (user != null) {
                String token = Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP);
                c.setRequestProperty("Authorization", "Basic " + token);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("WVA " + method + " /ws/" + path + ": HTTP " + code);
            }
            String text = readAll(c.getInputStream());
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            c.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String lastSegment(String uri) {
        int i = uri.lastIndexOf('/');
        return i < 0 ? uri : uri.substring(i + 1);
    }

    /** Names listed under key, e.g. {"ecus":["vehicle/ecus/can0ecu0"]} gives can0ecu0. */
    private static Set<String> names(JSONObject body, String key) throws JSONException {
        Set<String> result = new LinkedHashSet<>();
        JSONArray list = body.getJSONArray(key);
        for (int i = 0; i < list.length(); i++) result.add(lastSegment(list.getString(i)));
        return result;
    }

    /** A WVA answers the vehicle web service. */
    public void isWVA(WvaCallback<Boolean> callback) {
        async(() -> request("GET", "vehicle", null).has("vehicle"), callback);
    }

    /** Sets one configuration group, e.g. path "canbus/1" with {"rate":250000}. */
    public void configure(final String path, final JSONObject values, WvaCallback<Void> callback) {
        async(() -> {
            request("PUT", "config/" + path, new JSONObject().put(lastSegment(path), values));
            return null;
        }, callback);
    }

    public void setTime(final DateTime time, WvaCallback<DateTime> callback) {
        async(() -> {
            request("PUT", "config/clock", new JSONObject().put("clock",
                    new JSONObject().put("value", time.toString())));
            return time;
        }, callback);
    }

    public void subscribeToVehicleData(final String endpoint, final int intervalSeconds,
                                       WvaCallback<Void> callback) {
        async(() -> {
            request("PUT", "subscriptions/" + endpoint + "~sub", new JSONObject().put("subscription",
                    new JSONObject().put("uri", "vehicle/data/" + endpoint).put("interval", intervalSeconds)));
            return null;
        }, callback);
    }

    public void fetchEcus(WvaCallback<Set<String>> callback) {
        async(() -> names(request("GET", "vehicle/ecus", null), "ecus"), callback);
    }

    public void fetchEcuElementValue(final String ecu, final String element, WvaCallback<String> callback) {
        async(() -> request("GET", "vehicle/ecus/" + ecu + "/" + element, null).getString(element), callback);
    }

    public void fetchFaultCodeEcuNames(final FaultCodeCommon.Bus bus, WvaCallback<Set<String>> callback) {
        async(() -> {
            String key = bus.path() + "_" + FaultCodeCommon.FaultCodeType.ACTIVE.path();
            return names(request("GET", "vehicle/dtc/" + key, null), key);
        }, callback);
    }

    public void createFaultCodeAlarm(FaultCodeCommon.Bus bus, FaultCodeCommon.FaultCodeType type,
                                     String ecu, int intervalSeconds, WvaCallback<Void> callback)
            throws JSONException {
        final String uri = "vehicle/dtc/" + bus.path() + "_" + type.path() + "/" + ecu;
        final JSONObject alarm = new JSONObject().put("alarm", new JSONObject()
                .put("uri", uri).put("type", "change").put("interval", intervalSeconds));
        async(() -> {
            request("PUT", "alarms/" + bus.path() + "_" + type.path() + "_" + ecu + "~change", alarm);
            return null;
        }, callback);
    }

    // ---- event channel ----

    public void setVehicleDataListener(String endpoint, VehicleDataListener listener) {
        dataListeners.put(endpoint, listener);
    }

    public void setFaultCodeListener(FaultCodeListener listener) {
        faultCodeListener = listener;
    }

    public void removeAllVehicleDataListeners() {
        dataListeners.clear();
    }

    public void removeFaultCodeListener() {
        faultCodeListener = null;
    }

    public void connectEventChannel(final int port, final EventChannelStateListener listener) {
        Thread t = new Thread(() -> readEventChannel(port, listener), "WVA event channel");
        t.setDaemon(true);
        t.start();
    }

    /** Used by EventChannelStateListener.reconnectAfter. */
    public void reconnectEventChannel(final int port, final EventChannelStateListener listener,
                                      long delayMillis) {
        timer.schedule(() -> connectEventChannel(port, listener), delayMillis, TimeUnit.MILLISECONDS);
    }

    public void disconnectEventChannel() {
        Socket s = channel;
        channel = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void readEventChannel(int port, EventChannelStateListener listener) {
        Socket socket = null;
        try {
            // host may carry the web-service port ("ip:port"); the channel has its own port.
            int colon = host.lastIndexOf(':');
            socket = new Socket(colon > 0 ? host.substring(0, colon) : host, port);
            channel = socket;
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) dispatch(new JSONObject(line).getJSONObject("data"));
            }
        } catch (IOException | JSONException e) {
            // reported below
        }
        boolean closedByUs = channel != socket;
        channel = null;
        if (!closedByUs && listener != null) listener.onFailedConnection(this, port);
    }

    void dispatch(JSONObject data) throws JSONException {
        String uri = data.getString("uri");
        AbstractEvent.Type type = "alarm".equals(data.optString("type"))
                ? AbstractEvent.Type.ALARM : AbstractEvent.Type.SUBSCRIPTION;
        String name = lastSegment(uri);
        JSONObject value = null;
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String k = it.next();
            if (data.get(k) instanceof JSONObject) value = data.getJSONObject(k);
        }
        if (value == null) return;
        if (uri.startsWith("vehicle/data/")) {
            final VehicleDataListener l = dataListeners.get(name);
            if (l == null) return;
            DateTime time = value.has("timestamp") ? DateTime.parse(value.getString("timestamp")) : DateTime.now();
            Double v = value.isNull("value") ? null : value.getDouble("value");
            final VehicleDataEvent e = new VehicleDataEvent(type, uri, new VehicleDataResponse(v, time));
            if (l.runsOnUiThread()) mainHandler.post(() -> l.onEvent(e)); else l.onEvent(e);
        } else if (uri.startsWith("vehicle/dtc/")) {
            final FaultCodeListener l = faultCodeListener;
            if (l == null) return;
            final FaultCodeEvent e = new FaultCodeEvent(type, uri, new FaultCodeResponse(value.optString("value", null)));
            if (l.runsOnUiThread()) mainHandler.post(() -> l.onEvent(e)); else l.onEvent(e);
        }
    }
}
