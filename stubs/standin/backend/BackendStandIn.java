package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.solnonia.vtlib.util.AccountKeyDeriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the app's own backend REST server, which can't be had. A small working replacement
 * on the JDK's HTTP server, serving 127.0.0.1 on the port it is given. It keeps in memory what it
 * is sent and answers from that; nothing is canned.
 *
 * What it serves (paths as in the app's R.string.api_* values, all under /api/):
 * - login: GET /api/login and /api/accept-eula with Basic credentials of a known user; the login
 *   answers with a JSESSIONID cookie. Every other call needs a JSESSIONID cookie of a session it
 *   knows, else 401 "Invalid user id or password"; a session older than the session lifetime is
 *   answered with error 13000 "Session timed out" (status 500).
 * - GET /api/my-user: the signed-in user, with the visibility sets the office gave the user
 *   (visibilitySetIds, ids of the sets whose assets the user sees; none unless given);
 *   GET /api/users-permissions?user-id=N: that user's permissions; GET /api/account-details: the
 *   stored account details object.
 * - the account's unidentified-driver user signs in with its key-derived credentials (see deviceUser).
 * - every other /api/{resource} is a sync resource of JSON objects:
 *   GET ?changedSince=ISO or ?from-change-timestamp=ISO[&user-id=N]: objects changed at or after
 *   that time, oldest first, one page at a time with a Link: &lt;url&gt;; rel="next" header;
 *   GET ?deletedSince=ISO or ?from-deleted-at=ISO: objects deleted at or after that time;
 *   GET /api/{resource}/{id}[+{id}...]: objects by server id; other query parameters filter on the
 *   object's fields (e.g. ?name=x, ?is-template=true on isTemplate, ?equipment-id=1,2 any of them; one
 *   that no object has is ignored); the DVIR form history also takes defects-only=true, a
 *   dvir.from-/to-start-time window and sort=-start_time (newest first), and answers each form
 *   with the start time, inspection and inspector type and user of the DVIR listing it;
 *   from-deleted-at=* beside a change time lists the changes with the deleted objects among them;
 *   PUT or POST (JSON array or object, or multipart with a "json" part and file parts, as the
 *   _method=POST|PUT uploads send): an object without an id is created with a new id, one with an
 *   id replaces the stored one (unknown id: error 3000, object not found);
 *   DELETE /api/{resource}/{id}: marks it deleted.
 * - multipart uploads without a "json" part (certified logs, DVIR reports, FMCSA email) are kept
 *   as uploads; their files, like the files of the json uploads, are served by GET /api/media/{id};
 *   in a json upload, each media entry ({"id": 0, "filename": f}) of a file sent is given its id.
 * - sign-up (GET /api/free-account-registration) and password reset (GET /api/password-reset)
 *   work without a session; an account signed up here signs in once it is given a password.
 * - FMCSA: POST /api/fmcsa-submit and GET /api/fmcsa-ping check the ELD identifier and
 *   registration id against the registrations given to the stand-in.
 * Errors are JSON bodies {code, message, description} with status 500, as the app parses them.
 *
 * Start: java standin.backend.BackendStandIn [--port N] [--user name:password]... [--eld id:reg]...
 *        [--permission name:PERM_...]... [--visibility-sets name:1,2]...
 *        [--seed api/resource=file.json]... [--page-size N] [--session-ttl seconds]
 * --seed loads objects the server already holds (e.g. the account properties that sign-in reads:
 * hos.eld.reseller.certificate and hos.eld.reseller.private.key).
 */
public final class BackendStandIn {

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Map<Long, JsonObject>> resources = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Upload> media = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final Map<String, String> eldRegistrations = new HashMap<>();
    private final List<JsonObject> fmcsaSubmissions = new ArrayList<>();
    private final List<Map<String, String>> registrations = new ArrayList<>();
    private JsonObject accountDetails;
    private long nextId = 1;
    private long lastChangeMillis;
    private int pageSize = 100;
    private long sessionTtlMillis = 3600_000L;

    static final class User {
        final long id;
        final String name;
        final String password;
        final List<String> permissions = new ArrayList<>();

        User(long id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    static final class Session {
        final User user;
        final long startedAt;

        Session(User user, long startedAt) {
            this.user = user;
            this.startedAt = startedAt;
        }
    }

    /** A multipart upload: its form fields and files, as sent. */
    public static final class Upload {
        public final String path;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();

        Upload(String path) {
            this.path = path;
        }
    }

    public BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        // the one account that the users of this server belong to
        accountDetails = new JsonObject();
        accountDetails.addProperty("id", nextId++);
        accountDetails.addProperty("accountToken", UUID.randomUUID().toString());
        accountDetails.addProperty("uuid", UUID.randomUUID().toString());
        accountDetails.addProperty("name", "Fleet");
    }

    public static void main(String[] args) throws IOException {
        int port = 8089;
        List<String[]> userArgs = new ArrayList<>();
        List<String[]> eldArgs = new ArrayList<>();
        List<String[]> permissionArgs = new ArrayList<>();
        List<String[]> visibilityArgs = new ArrayList<>();
        List<String[]> seedArgs = new ArrayList<>();
        Integer pageSize = null;
        Long ttl = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--user": userArgs.add(value.split(":", 2)); break;
                case "--eld": eldArgs.add(value.split(":", 2)); break;
                case "--permission": permissionArgs.add(value.split(":", 2)); break;
                case "--visibility-sets": visibilityArgs.add(value.split(":", 2)); break;
                case "--seed": seedArgs.add(value.split("=", 2)); break;
                case "--page-size": pageSize = Integer.parseInt(value); break;
                case "--session-ttl": ttl = Long.parseLong(value); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        BackendStandIn standIn = new BackendStandIn(port);
        for (String[] u : userArgs) standIn.addUser(u[0], u.length > 1 ? u[1] : "");
        for (String[] e : eldArgs) standIn.registerEld(e[0], e.length > 1 ? e[1] : "");
        for (String[] p : permissionArgs) standIn.grantPermission(p[0], p[1]);
        for (String[] v : visibilityArgs) {
            standIn.setVisibilitySets(v[0], java.util.Arrays.stream(v[1].split(",")).mapToLong(Long::parseLong).toArray());
        }
        for (String[] seed : seedArgs) {
            JsonElement data = JsonParser.parseString(new String(
                    java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(seed[1])), StandardCharsets.UTF_8));
            if (data.isJsonArray()) {
                for (JsonElement e : data.getAsJsonArray()) standIn.store(seed[0], e.getAsJsonObject());
            } else {
                standIn.store(seed[0], data.getAsJsonObject());
            }
        }
        if (pageSize != null) standIn.setPageSize(pageSize);
        if (ttl != null) standIn.setSessionTtlMillis(ttl * 1000L);
        standIn.start();
        System.out.println("Backend stand-in serving http://127.0.0.1:" + standIn.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized long addUser(String name, String password) {
        return addUser(name, password, nextId);
    }

    /** A user the office made under the given server id; later objects get higher ids. */
    public synchronized long addUser(String name, String password, long id) {
        nextId = Math.max(nextId, id + 1);
        User user = new User(id, name, password);
        users.put(name, user);
        JsonObject record = new JsonObject();
        record.addProperty("id", user.id);
        record.addProperty("username", name);
        record.addProperty("email", name);
        record.addProperty("firstName", "");
        record.addProperty("lastName", "");
        store("api/users", record);
        return user.id;
    }

    /** Sets an account's password, e.g. for one that signed up through the app. */
    public synchronized void setPassword(String userName, String password) {
        User old = users.get(userName);
        User user = new User(old.id, userName, password);
        user.permissions.addAll(old.permissions);
        users.put(userName, user);
    }

    public synchronized void grantPermission(String userName, String permission) {
        User user = users.get(userName);
        user.permissions.add(permission);
        // the user's record carries its permissions too, as {"name": "PERM_..."} (the app's UserConverter)
        JsonObject record = table("api/users").get(user.id).deepCopy();
        JsonArray permissions = record.has("permissions") ? record.getAsJsonArray("permissions") : new JsonArray();
        JsonObject granted = new JsonObject();
        granted.addProperty("name", permission);
        permissions.add(granted);
        record.add("permissions", permissions);
        store("api/users", record);
    }

    /** The visibility sets the office gives a user: the user sees the assets of these sets. */
    public synchronized void setVisibilitySets(String userName, long... setIds) {
        JsonObject record = userJson(users.get(userName));
        record.add("visibilitySetIds", gson.toJsonTree(setIds));
        store("api/users", record);
    }

    public synchronized void registerEld(String eldIdentifier, String registrationId) {
        eldRegistrations.put(eldIdentifier, registrationId);
    }

    public synchronized void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public synchronized void setSessionTtlMillis(long ttl) {
        this.sessionTtlMillis = ttl;
    }

    /** Ends every session, as a server restart or a session timeout would. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** The objects stored under a resource path such as "api/assets", deleted ones included. */
    public synchronized List<JsonObject> objects(String resource) {
        return new ArrayList<>(table(resource).values());
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized List<JsonObject> fmcsaSubmissions() {
        return new ArrayList<>(fmcsaSubmissions);
    }

    /** Stores an object as if a client had sent it, e.g. data that another user created. */
    public synchronized JsonObject store(String resource, JsonObject object) {
        Map<Long, JsonObject> table = table(resource);
        long id = object.has("id") && !object.get("id").isJsonNull() ? object.get("id").getAsLong() : 0;
        JsonObject copy = object.deepCopy();
        if (id <= 0) {
            id = nextId++;
            copy.addProperty("id", id);
        }
        copy.addProperty("lastChangedDate", ISO.format(Instant.ofEpochMilli(nextChangeMillis())));
        copy.remove("deletedAt");
        table.put(id, copy);
        return copy;
    }

    // ------------------------------------------------------------------ request handling

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            synchronized (this) {
                reply = dispatch(exchange);
            }
            send(exchange, reply);
        } catch (RuntimeException e) {
            send(exchange, error(500, 500, "Internal error: " + e));
        } finally {
            exchange.close();
        }
    }

    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private Reply dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().replaceAll("^/+", "").replaceAll("/+$", "");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());

        if (path.equals("api/login") || path.equals("api/accept-eula")) {
            User user = basicUser(exchange);
            if (user == null) return text(401, "Invalid user id or password");
            if (path.equals("api/accept-eula")) return json(200, userJson(user));
            String token = UUID.randomUUID().toString();
            sessions.put(token, new Session(user, System.currentTimeMillis()));
            Reply reply = json(200, userJson(user));
            reply.headers.put("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
            return reply;
        }

        if (path.equals("api/free-account-registration")) {
            // sign-up (and "resend the activation email" with resetPassword=true), before any login
            String name = query.get("accountName");
            if (name == null || name.isEmpty()) return text(200, "Error: Account name is required");
            boolean exists = users.containsKey(name);
            if ("true".equals(query.get("resetPassword"))) {
                return text(200, exists ? "OK" : "Error: Account name not found");
            }
            if (exists) return text(200, "Error: Account name, and hardware id already exist");
            registrations.add(new LinkedHashMap<>(query));
            // the account exists from now on; it signs in once a password is set for it
            users.put(name, new User(nextId++, name, null));
            return text(200, "OK");
        }
        if (path.equals("api/password-reset")) {
            User target = users.get(query.get("email"));
            if (target != null) return text(200, "OK");
            Reply reply = text(200, "<Error><ErrorCode>11001</ErrorCode><Message>User not found</Message><Details/></Error>");
            reply.contentType = "text/xml";
            return reply;
        }

        Session session = session(exchange);
        // a session it knows that has outlived the session lifetime is a timeout; one it doesn't know, a 401
        if (session != null && System.currentTimeMillis() - session.startedAt >= sessionTtlMillis) {
            return error(500, 13000, "Session timed out");
        }
        if (session == null) return text(401, "Invalid user id or password");
        User user = session.user;

        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.startsWith("multipart/");

        switch (path) {
            case "api/my-user":
                return json(200, userJson(user));
            case "api/users-permissions": {
                User target = userById(query.containsKey("user-id") ? Long.parseLong(query.get("user-id")) : user.id);
                JsonArray permissions = new JsonArray();
                // each permission as {"name": "PERM_..."}, as the app's UserPermissionAdapter reads it
                if (target != null) for (String p : target.permissions) {
                    JsonObject permission = new JsonObject();
                    permission.addProperty("name", p);
                    permissions.add(permission);
                }
                return json(200, permissions);
            }
            case "api/account-details":
                if (method.equals("GET")) {
                    return accountDetails == null ? error(500, 3000, "Object not found") : json(200, accountDetails);
                }
                accountDetails = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                return json(200, accountDetails);
            case "api/fmcsa-ping":
                return json(200, fmcsaPing(query));
            case "api/fmcsa-submit":
                return json(200, fmcsaSubmit(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()));
            default:
                break;
        }

        if (path.startsWith("api/media/") && method.equals("GET")) {
            Upload upload = media.get(parseId(path.substring("api/media/".length())));
            if (upload == null) return error(500, 3000, "Object not found");
            Reply reply = new Reply();
            reply.contentType = "application/octet-stream";
            reply.body = upload.files.values().iterator().next();
            return reply;
        }

        // a sync resource: "api/x" or "api/x/{ids}"
        String resource = path;
        String idPart = null;
        int slash = path.indexOf('/', "api/".length());
        if (slash > 0) {
            resource = path.substring(0, slash);
            idPart = path.substring(slash + 1);
        }

        if (multipart) {
            Upload upload = parseMultipart(path, contentType, body);
            String jsonPart = upload.fields.remove("json");
            if (jsonPart == null) {
                // the query parameters (e.g. log-date, the email addresses) belong to the upload too
                for (Map.Entry<String, String> q : query.entrySet()) upload.fields.putIfAbsent(q.getKey(), q.getValue());
                uploads.add(upload);
                long id = nextId++;
                media.put(id, upload);
                JsonObject result = new JsonObject();
                result.addProperty("id", id);
                return json(200, result);
            }
            JsonElement sent = JsonParser.parseString(jsonPart);
            for (Map.Entry<String, byte[]> file : upload.files.entrySet()) {
                Upload single = new Upload(path);
                single.files.put(file.getKey(), file.getValue());
                single.fileNames.put(file.getKey(), upload.fileNames.get(file.getKey()));
                long mediaId = nextId++;
                media.put(mediaId, single);
                // the media entries of the JSON naming this file now carry its id
                nameMedia(sent, upload.fileNames.get(file.getKey()), mediaId);
            }
            uploads.add(upload);
            return save(resource, sent);
        }

        switch (method) {
            case "GET":
                if (idPart != null) return json(200, byIds(resource, idPart));
                return list(exchange, resource, query);
            case "PUT":
            case "POST":
                return save(resource, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
            case "DELETE": {
                JsonObject stored = idPart == null ? null : table(resource).get(parseId(idPart));
                if (stored == null || stored.has("deletedAt")) return error(500, 3000, "Object not found");
                // a deletion is a change: the app's deletion cursor follows the record's change time
                String deletedAt = ISO.format(Instant.ofEpochMilli(nextChangeMillis()));
                stored.addProperty("deletedAt", deletedAt);
                stored.addProperty("lastChangedDate", deletedAt);
                JsonArray result = new JsonArray();
                result.add(stored);
                return json(200, result);
            }
            default:
                return error(500, 12000, "Unsupported operation " + method);
        }
    }

    private Reply save(String resource, JsonElement sent) {
        List<JsonObject> objects = new ArrayList<>();
        if (sent.isJsonArray()) {
            for (JsonElement e : sent.getAsJsonArray()) objects.add(e.getAsJsonObject());
        } else {
            objects.add(sent.getAsJsonObject());
        }
        Map<Long, JsonObject> table = table(resource);
        for (JsonObject object : objects) {
            long id = object.has("id") && !object.get("id").isJsonNull() ? object.get("id").getAsLong() : 0;
            if (id > 0 && (!table.containsKey(id) || table.get(id).has("deletedAt"))) {
                return error(500, 3000, "Object not found: " + resource + "/" + id);
            }
        }
        JsonArray result = new JsonArray();
        for (JsonObject object : objects) result.add(store(resource, object));
        return json(200, result);
    }

    private JsonArray byIds(String resource, String idPart) {
        JsonArray result = new JsonArray();
        Map<Long, JsonObject> table = table(resource);
        for (String id : idPart.split("[+ ]")) {
            if (id.isEmpty()) continue;
            JsonObject object = table.get(parseId(id));
            if (object != null && !object.has("deletedAt")) result.add(object);
        }
        return result;
    }

    private Reply list(HttpExchange exchange, String resource, Map<String, String> query) {
        Map<String, String> filters = new LinkedHashMap<>(query);
        String deletedSince = first(filters, "deletedSince", "from-deleted-at");
        String changedSince = first(filters, "changedSince", "from-change-timestamp");
        String userId = filters.remove("user-id");
        int page = filters.containsKey("page") ? Integer.parseInt(filters.remove("page")) : 1;
        // "from-deleted-at=*" beside a change time: the changes, deleted objects included
        boolean withDeleted = "*".equals(deletedSince);
        if (withDeleted) deletedSince = null;
        boolean deletions = deletedSince != null;
        long since = parseTime(deletions ? deletedSince : changedSince);
        String timeField = deletions ? "deletedAt" : "lastChangedDate";
        // the DVIR form history: each form with the fields of its DVIR, with a defective point
        // (value "false") when defects-only, its DVIR started in the dvir.from-/to-start-time
        // window, newest first with sort=-start_time
        boolean defectsOnly = "true".equals(filters.remove("defects-only"));
        String sort = filters.remove("sort");
        long startFrom = parseTime(query.get("dvir.from-start-time"));
        String startTo = query.get("dvir.to-start-time");

        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject stored : table(resource).values()) {
            JsonObject object = startTo == null ? stored : withDvir(stored);
            if (!withDeleted && deletions != object.has("deletedAt")) continue;
            // "from" times are inclusive: the app asks from its last seen change time plus 1 ms
            if (parseTime(object.get(timeField).getAsString()) < since) continue;
            if (userId != null && object.has("userId") && !object.get("userId").isJsonNull()
                    && !object.get("userId").getAsString().equals(userId)) continue;
            if (!matchesFilters(object, filters)) continue;
            if (defectsOnly && !hasDefect(object)) continue;
            if (startTo != null && (!object.has("startTime") || parseTime(object.get("startTime").getAsString()) < startFrom
                    || parseTime(object.get("startTime").getAsString()) > parseTime(startTo))) continue;
            matches.add(object);
        }
        matches.sort(Comparator.comparingLong((JsonObject o) -> parseTime(o.get(timeField).getAsString()))
                .thenComparingLong(o -> o.get("id").getAsLong()));
        if ("-start_time".equals(sort)) {
            matches.sort(Comparator.comparingLong((JsonObject o) -> parseTime(o.get("startTime").getAsString())).reversed());
        }

        int from = Math.min((page - 1) * pageSize, matches.size());
        int to = Math.min(from + pageSize, matches.size());
        JsonArray result = new JsonArray();
        for (JsonObject object : matches.subList(from, to)) result.add(object);
        Reply reply = json(200, result);
        if (to < matches.size()) {
            Map<String, String> next = new LinkedHashMap<>(query);
            next.put("page", String.valueOf(page + 1));
            String host = exchange.getRequestHeaders().getFirst("Host");
            reply.headers.put("Link", "<http://" + host + "/" + resource + "?" + formatQuery(next) + ">; rel=\"next\"");
        }
        return reply;
    }

    private boolean matchesFilters(JsonObject object, Map<String, String> filters) {
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            if (filter.getKey().startsWith("_") || filter.getKey().contains(".") || filter.getKey().startsWith("from-")
                    || filter.getKey().startsWith("to-")) continue;
            // "is-template" filters the field isTemplate; a field no object has (allUsers) filters nothing
            JsonElement value = object.get(camelCase(filter.getKey()));
            if (value == null) continue;
            // a comma list (equipment-id=70,80) matches any of its values
            if (value.isJsonNull() || !value.isJsonPrimitive()
                    || !java.util.Arrays.asList(filter.getValue().split(",")).contains(value.getAsString())) return false;
        }
        return true;
    }

    /**
     * A DVIR form with the start time, inspection and inspector type and user of the DVIR that lists
     * it in dvirFormIds (the form keeps its own equipment); the form itself when no DVIR lists it.
     */
    private JsonObject withDvir(JsonObject form) {
        for (JsonObject dvir : table("api/dvir").values()) {
            if (dvir.has("deletedAt") || !dvir.has("dvirFormIds") || !dvir.get("dvirFormIds").isJsonArray()) continue;
            if (!dvir.getAsJsonArray("dvirFormIds").contains(form.get("id"))) continue;
            JsonObject joined = form.deepCopy();
            for (String field : new String[] {"startTime", "inspectionType", "inspectorType", "userId"}) {
                if (dvir.has(field)) joined.add(field, dvir.get(field));
            }
            return joined;
        }
        return form;
    }

    /** Whether a DVIR form has a point of any of its areas marked defective. */
    private static boolean hasDefect(JsonObject form) {
        if (!form.has("areas") || !form.get("areas").isJsonArray()) return false;
        for (JsonElement area : form.getAsJsonArray("areas")) {
            JsonElement points = area.getAsJsonObject().get("points");
            if (points == null || !points.isJsonArray()) continue;
            for (JsonElement point : points.getAsJsonArray()) {
                JsonElement value = point.getAsJsonObject().get("value");
                if (value != null && value.isJsonPrimitive() && "false".equals(value.getAsString())) return true;
            }
        }
        return false;
    }

    /** Gives every object in the tree whose "filename" is the given name, and that has no id yet, that id. */
    private static void nameMedia(JsonElement tree, String fileName, long mediaId) {
        if (tree.isJsonArray()) {
            for (JsonElement e : tree.getAsJsonArray()) nameMedia(e, fileName, mediaId);
        } else if (tree.isJsonObject()) {
            JsonObject object = tree.getAsJsonObject();
            JsonElement name = object.get("filename");
            JsonElement id = object.get("id");
            if (name != null && name.isJsonPrimitive() && name.getAsString().equals(fileName)
                    && (id == null || id.isJsonNull() || id.getAsLong() == 0)) {
                object.addProperty("id", mediaId);
            }
            for (Map.Entry<String, JsonElement> e : object.entrySet()) nameMedia(e.getValue(), fileName, mediaId);
        }
    }

    private static String camelCase(String dashed) {
        StringBuilder sb = new StringBuilder();
        for (String part : dashed.split("-")) {
            sb.append(sb.length() == 0 || part.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return sb.toString();
    }

    private JsonObject fmcsaPing(Map<String, String> query) {
        JsonObject result = new JsonObject();
        boolean registered = isRegisteredEld(query.get("eld-identifier"), query.get("eld-registration-id"));
        result.addProperty("status", registered ? "Success" : "InvalidRegistrationData");
        if (!registered) result.addProperty("detail", "Unknown ELD identifier or registration id");
        return result;
    }

    private JsonObject fmcsaSubmit(JsonObject submission) {
        JsonObject result = new JsonObject();
        JsonArray errors = new JsonArray();
        if (!isRegisteredEld(string(submission, "eldIdentifier"), string(submission, "eldRegistrationId"))) {
            errors.add(fmcsaError("Unknown ELD identifier or registration id"));
        }
        String content = string(submission, "eldFileContent");
        if (content == null || content.trim().isEmpty()) {
            errors.add(fmcsaError("The output file is empty"));
        }
        result.addProperty("errorCount", errors.size());
        result.addProperty("status", errors.size() == 0 ? "Valid" : "Error");
        result.add("errors", errors);
        if (errors.size() == 0) {
            fmcsaSubmissions.add(submission);
            result.addProperty("submissionId", String.valueOf(nextId++));
        }
        return result;
    }

    private JsonObject fmcsaError(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorType", "Error");
        error.addProperty("message", message);
        return error;
    }

    private boolean isRegisteredEld(String eldIdentifier, String registrationId) {
        return eldIdentifier != null && registrationId != null
                && registrationId.equals(eldRegistrations.get(eldIdentifier));
    }

    // ------------------------------------------------------------------ helpers

    private Map<Long, JsonObject> table(String resource) {
        return resources.computeIfAbsent(resource, r -> new LinkedHashMap<>());
    }

    /** Change times strictly increase, so no two changes share a time. */
    private long nextChangeMillis() {
        lastChangeMillis = Math.max(System.currentTimeMillis(), lastChangeMillis + 1);
        return lastChangeMillis;
    }

    private static long parseTime(String text) {
        if (text == null || text.isEmpty()) return Long.MIN_VALUE;
        return java.time.OffsetDateTime.parse(text.endsWith("Z") || text.matches(".*[+-]\\d\\d:\\d\\d$") ? text : text + "Z")
                .toInstant().toEpochMilli();
    }

    private static long parseId(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String first(Map<String, String> map, String a, String b) {
        String va = map.remove(a);
        String vb = map.remove(b);
        return va != null ? va : vb;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private User basicUser(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) return null;
        User user = users.get(decoded.substring(0, colon));
        if (user == null) user = deviceUser(decoded.substring(0, colon), decoded.substring(colon + 1));
        return user != null && user.password != null && user.password.equals(decoded.substring(colon + 1)) ? user : null;
    }

    /**
     * The account's unidentified-driver (device) user, known from its first login: the app signs
     * it in as {account id}@{AccountKeyDeriver's domain} with the key derived from that name and
     * the account's uuid, made a driver with the driver logs on. Any other name or key: null.
     */
    private User deviceUser(String name, String password) {
        if (accountDetails == null || !name.equals(accountDetails.get("id").getAsString() + "@" + AccountKeyDeriver.instance.getDomain())) {
            return null;
        }
        try {
            if (!AccountKeyDeriver.instance.deriveAccountKey(name, accountDetails.get("uuid").getAsString()).equals(password)) return null;
        } catch (Exception e) {
            return null;
        }
        addUser(name, password);
        // made as the app expects its unidentified driver: a driver, with the driver logs on (so its records sync)
        grantPermission(name, "PERM_IS_DRIVER");
        store("api/user-preference", JsonParser.parseString("{\"userId\": " + users.get(name).id
                + ", \"prefType\": \"BOOL_PREF\", \"stringVal\": \"true\", \"key\": \"preference_show_driverlogs_key\"}").getAsJsonObject());
        return users.get(name);
    }

    private Session session(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
                    if (sessions.containsKey(pair[1])) return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private User userById(long id) {
        for (User user : users.values()) if (user.id == id) return user;
        return null;
    }

    private JsonObject userJson(User user) {
        JsonObject stored = table("api/users").get(user.id);
        JsonObject result = stored != null ? stored.deepCopy() : new JsonObject();
        result.addProperty("id", user.id);
        result.addProperty("username", user.name);
        if (!result.has("visibilitySetIds")) result.add("visibilitySetIds", new JsonArray());
        return result;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return result;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return result;
    }

    private static String formatQuery(Map<String, String> query) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body into its fields (text parts) and files. */
    private static Upload parseMultipart(String path, String contentType, byte[] body) {
        Upload upload = new Upload(path);
        String boundary = null;
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.startsWith("boundary=")) boundary = p.substring("boundary=".length()).replace("\"", "");
        }
        if (boundary == null) return upload;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    upload.files.put(name, content);
                    upload.fileNames.put(name, fileName);
                } else {
                    upload.fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return upload;
    }

    private static String headerParam(String headers, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Reply json(int status, JsonElement body) {
        Reply reply = new Reply();
        reply.status = status;
        reply.body = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private Reply text(int status, String body) {
        Reply reply = new Reply();
        reply.status = status;
        reply.contentType = "text/plain; charset=utf-8";
        reply.body = body.getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    /** An error body as the app's ApiResponseParser reads it: JSON {code, message, description}. */
    private Reply error(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("description", new JsonPrimitive("<Error><Code>" + code + "</Code><Message>" + message
                .replace("&", "&amp;").replace("<", "&lt;") + "</Message><Details/></Error>"));
        return json(status, error);
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }
}
