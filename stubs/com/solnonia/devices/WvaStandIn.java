/*
 * Device stand-in: a Digi WVA (Wireless Vehicle Bus Adapter) as the app's WVA client
 * (stubs/com/digi/wva) reaches it: JSON web services under /ws/ and the TCP event channel that
 * streams the subscribed vehicle data, one JSON object per line. It keeps what it is sent
 * (configuration, clock, subscriptions, alarms) and sends samples of the values set on it. It is
 * not the device: no CAN bus, no Wi-Fi.
 */
package com.solnonia.devices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WvaStandIn extends MiniHttpServer {

    public volatile String vin = "1HGCM82633A004352";
    public volatile String ecu = "can0ecu0";

    private final Map<String, String> config = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> subscriptions = Collections.synchronizedMap(new HashMap<>());
    private final List<Socket> channels = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket events;

    /** httpPort/eventPort 0 pick free ports. */
    public WvaStandIn(int httpPort, int eventPort) throws IOException {
        super(httpPort);
        events = new ServerSocket(eventPort, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!events.isClosed()) {
                try {
                    channels.add(events.accept());
                } catch (IOException e) {
                    return;
                }
            }
        }, "WvaStandIn events");
        t.setDaemon(true);
        t.start();
    }

    public int getEventPort() {
        return events.getLocalPort();
    }

    /** Whether a client holds the event channel open. */
    public boolean hasEventChannel() {
        return !channels.isEmpty();
    }

    /** Configuration groups set by the app, by path (e.g. "canbus/1"). */
    public Map<String, String> config() {
        return new HashMap<>(config);
    }

    /** Subscribed vehicle data endpoints and their JSON. */
    public Map<String, String> subscriptions() {
        return new HashMap<>(subscriptions);
    }

    @Override
    protected Response handle(Request r) {
        if (!r.path.startsWith("/ws/")) return Response.json(404, "{}");
        String path = r.path.substring(4);
        try {
            if (r.method.equals("PUT")) {
                if (path.startsWith("config/")) {
                    config.put(path.substring(7), r.bodyText());
                } else if (path.startsWith("subscriptions/")) {
                    subscriptions.put(path.substring(14).replace("~sub", ""), r.bodyText());
                } else if (!path.startsWith("alarms/")) {
                    return Response.json(404, "{}");
                }
                return Response.json(200, "{}");
            }
            switch (path) {
                case "vehicle":
                    return Response.json(200, new JSONObject().put("vehicle",
                            new JSONArray().put("vehicle/data").put("vehicle/ecus").put("vehicle/dtc")).toString());
                case "vehicle/ecus":
                    return Response.json(200, new JSONObject().put("ecus",
                            new JSONArray().put("vehicle/ecus/" + ecu)).toString());
                case "vehicle/dtc/can0_active":
                    return Response.json(200, new JSONObject().put("can0_active",
                            new JSONArray().put("vehicle/dtc/can0_active/ecu0")).toString());
                default:
                    if (path.equals("vehicle/ecus/" + ecu + "/VIN")) {
                        return Response.json(200, new JSONObject().put("VIN", vin).toString());
                    }
                    return Response.json(404, "{}");
            }
        } catch (JSONException e) {
            return Response.json(500, "{}");
        }
    }

    /** Sends one sample of a subscribed endpoint (e.g. "VehicleSpeed") to the event channels. */
    public void sendSample(String endpoint, double value) {
        try {
            JSONObject data = new JSONObject().put("uri", "vehicle/data/" + endpoint)
                    .put("type", "subscription")
                    .put(endpoint, new JSONObject().put("value", value)
                            .put("timestamp", new org.joda.time.DateTime().toString()));
            broadcast(new JSONObject().put("data", data).toString());
        } catch (JSONException ignored) {
        }
    }

    /** Sends an active fault code alarm. */
    public void sendFaultCode(String code) {
        try {
            JSONObject data = new JSONObject().put("uri", "vehicle/dtc/can0_active/ecu0")
                    .put("type", "alarm")
                    .put("ecu0", new JSONObject().put("value", code));
            broadcast(new JSONObject().put("data", data).toString());
        } catch (JSONException ignored) {
        }
    }

    private void broadcast(String line) {
        synchronized (channels) {
            for (Socket s : new ArrayList<>(channels)) {
                try {
                    OutputStream out = s.getOutputStream();
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    channels.remove(s);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        events.close();
        synchronized (channels) {
            for (Socket s : channels) s.close();
        }
    }
}
