/*
 * Stand-in for the Pacific Track device web service that the embedded PT SDK (com.pt.ws) calls,
 * on this machine (the app's pt_ws_scheme/pt_ws_host settings point at it):
 *   GET  /device-api/{stage}/fw?model=..&bdMAC=..&serial=..&mvi=level,text&bvi=..  firmware newer
 *        than the device's main version for its model, as a JSON list
 *   POST /device-api/{stage}/tm  telemetry record, kept
 *   PUT  /diags-api/trial/pt-diags/{name}  diagnostics dump, kept
 *   GET  /files/{name}  a firmware binary registered with addFirmware
 * Requests to device-api must carry the x-api-key header the stand-in was given.
 */
package com.solnonia.devices;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PtWebServiceStandIn extends MiniHttpServer {

    private static final class Fw {
        final String model;
        final String label;
        final int level;
        final long type;
        final String name;

        Fw(String model, String label, int level, long type, String name) {
            this.model = model;
            this.label = label;
            this.level = level;
            this.type = type;
            this.name = name;
        }
    }

    private final String apiKey;
    private final List<Fw> firmware = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    private final List<String> telemetry = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> diagnostics = Collections.synchronizedMap(new HashMap<>());

    public PtWebServiceStandIn(int port, String apiKey) throws IOException {
        super(port);
        this.apiKey = apiKey;
    }

    /** Offers a firmware file of this model and version level. */
    public void addFirmware(String model, String label, int level, long type, String name, byte[] content) {
        firmware.add(new Fw(model, label, level, type, name));
        files.put(name, content);
    }

    public List<String> telemetry() {
        return new ArrayList<>(telemetry);
    }

    public Map<String, String> diagnostics() {
        return new HashMap<>(diagnostics);
    }

    @Override
    protected Response handle(Request r) {
        String[] p = r.path.substring(1).split("/");
        if (p.length == 3 && p[0].equals("device-api")) {
            if (!apiKey.equals(r.headers.get("x-api-key"))) {
                return Response.json(403, "{\"message\":\"Forbidden\"}");
            }
            if (p[2].equals("fw") && r.method.equals("GET")) return firmwareFor(query(r.query));
            if (p[2].equals("tm") && r.method.equals("POST")) {
                telemetry.add(r.bodyText());
                return Response.json(200, "{}");
            }
        }
        if (p.length == 4 && p[0].equals("diags-api") && r.method.equals("PUT")) {
            diagnostics.put(p[3], r.bodyText());
            return Response.json(200, "{}");
        }
        if (p.length == 2 && p[0].equals("files") && r.method.equals("GET") && files.containsKey(p[1])) {
            return new Response(200, "application/octet-stream", files.get(p[1]));
        }
        return Response.json(404, "{\"message\":\"Not found\"}");
    }

    private Response firmwareFor(Map<String, String> q) {
        String model = q.get("model");
        int level = 0;
        String mvi = q.get("mvi");
        if (mvi != null) {
            // VersionInfo.toString gives "text,level"
            String[] v = mvi.split(",");
            try {
                level = Integer.parseInt(v[v.length - 1]);
            } catch (NumberFormatException ignored) {
            }
        }
        JsonArray list = new JsonArray();
        synchronized (firmware) {
            for (Fw f : firmware) {
                if (f.model.equals(model) && f.level > level) {
                    JsonObject o = new JsonObject();
                    o.addProperty("model", f.model);
                    o.addProperty("versionLabel", f.label);
                    o.addProperty("versionLevel", f.level);
                    o.addProperty("url", getHost() + "/files/" + f.name);
                    o.addProperty("type", f.type);
                    list.add(o);
                }
            }
        }
        return Response.json(200, list.toString());
    }

    private static Map<String, String> query(String query) {
        Map<String, String> m = new HashMap<>();
        for (String kv : query.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) {
                try {
                    m.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8.name()));
                } catch (java.io.UnsupportedEncodingException ignored) {
                }
            }
        }
        return m;
    }
}
