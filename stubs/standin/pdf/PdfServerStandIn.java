package standin.pdf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * STAND-IN for the PDF server that turns the app's report XML into a PDF, which can't be had. A
 * small working replacement on the JDK's HTTP server, serving 127.0.0.1 on the port it is given
 * (PdfSender builds {scheme of the server setting, http by default}://{R.string.pdf_server_url}/{pdf path},
 * so the app reaches it on port 80).
 *
 * POST with the report XML (as PdfDtXmlSerializer and PdfInspXmlSerializer write it: "reports"
 * with daily logs and inspections, or "inspections" alone) and the app's "vt-account" and "Cookie"
 * headers: the answer is a plain PDF that lists every element with text, one "name: text" line
 * each, in document order; embedded images (logo, chart, signatures) are shown as "[image]".
 * A request without "vt-account" gets 401, a body that is not XML gets 400.
 *
 * Start: java standin.pdf.PdfServerStandIn [--port N]   (default 80)
 */
public final class PdfServerStandIn {

    private static final int LINES_PER_PAGE = 60;
    private static final int IMAGE_TEXT_LENGTH = 200;

    private final HttpServer server;

    public PdfServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        int port = 80;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        PdfServerStandIn standIn = new PdfServerStandIn(port);
        standIn.start();
        System.out.println("PDF server stand-in on 127.0.0.1:" + standIn.getPort());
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

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST the report XML".getBytes(StandardCharsets.UTF_8));
            } else if (exchange.getRequestHeaders().getFirst("vt-account") == null) {
                send(exchange, 401, "text/plain", "vt-account header missing".getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] body = readAll(exchange.getRequestBody());
                List<String> lines;
                try {
                    lines = reportLines(body);
                } catch (XMLStreamException e) {
                    send(exchange, 400, "text/plain", ("not a report: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, "application/pdf", toPdf(lines));
            }
        } finally {
            exchange.close();
        }
    }

    /** One "name: text" line for each element that holds text, in document order. */
    static List<String> reportLines(byte[] xml) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(xml));
        List<String> lines = new ArrayList<>();
        String element = null;
        StringBuilder text = new StringBuilder();
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    element = reader.getLocalName();
                    text.setLength(0);
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                    text.append(reader.getText());
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String value = text.toString().trim();
                    if (element != null && element.equals(reader.getLocalName()) && !value.isEmpty()) {
                        if (value.length() > IMAGE_TEXT_LENGTH && !value.contains(" ")) {
                            value = "[image]";
                        }
                        for (String part : value.split("\n")) {
                            lines.add(element + ": " + part.trim());
                        }
                    } else if (element == null) {
                        lines.add("");
                    }
                    element = null;
                    text.setLength(0);
                    break;
                default:
                    break;
            }
        }
        return lines;
    }

    /** A plain PDF 1.4 in Helvetica 10 pt, LINES_PER_PAGE lines a page; at least one page. */
    static byte[] toPdf(List<String> lines) {
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < lines.size(); i += LINES_PER_PAGE) {
            pages.add(lines.subList(i, Math.min(lines.size(), i + LINES_PER_PAGE)));
        }
        if (pages.isEmpty()) {
            pages.add(new ArrayList<>());
        }

        // Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream per page.
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages.size(); p++) {
            kids.append(4 + 2 * p).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < pages.size(); p++) {
            StringBuilder content = new StringBuilder("BT /F1 10 Tf 12 TL 40 800 Td\n");
            for (String line : pages.get(p)) {
                content.append('(').append(escape(line)).append(") Tj T*\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
            objects.add("<< /Length " + stream.length + " >>\nstream\n" + content + "\nendstream");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n");
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        long xref = out.size();
        StringBuilder trailer = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) {
            trailer.append(String.format("%010d 00000 n \n", offset));
        }
        trailer.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, trailer.toString());
        return out.toByteArray();
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 32 || c > 255) {
                sb.append('?');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
