/*
 * Device stand-in support: a minimal HTTP/1.1 server on 127.0.0.1 (one request per connection,
 * Content-Length bodies) for the web services of the device stand-ins.
 */
package com.solnonia.devices;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class MiniHttpServer implements AutoCloseable {

    /** One request: method, path, raw query, lower-case headers and body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Status, content type and body of an answer. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final ServerSocket server;

    /** port 0 picks a free port. */
    protected MiniHttpServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** host:port as the app's host setting takes it. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    protected abstract Response handle(Request request);

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = new BufferedInputStream(s.getInputStream());
                String[] start = readLine(in).split(" ");
                Map<String, String> headers = new HashMap<>();
                String line;
                while (!(line = readLine(in)).isEmpty()) {
                    int c = line.indexOf(':');
                    if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
                }
                // A request body sent with Transfer-Encoding: chunked and no Content-Length is
                // read here as empty, so the handler sees no body, whereas an HTTP/1.1 server
                // decodes chunked bodies.
                int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
                byte[] body = new byte[length];
                int read = 0;
                while (read < length) {
                    int n = in.read(body, read, length - read);
                    if (n < 0) break;
                    read += n;
                }
                String target = start.length > 1 ? start[1] : "/";
                int q = target.indexOf('?');
                Response r;
                try {
                    r = handle(new Request(start[0], q < 0 ? target : target.substring(0, q),
                            q < 0 ? "" : target.substring(q + 1), headers, body));
                } catch (RuntimeException e) {
                    r = Response.json(500, "{\"error\":\"" + e + "\"}");
                }
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 " + r.status + " X\r\nContent-Type: " + r.contentType
                        + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.write(r.body);
                out.flush();
            } catch (IOException e) {
                // closed, or a broken request: go on with the next one
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return b.toString("UTF-8");
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
