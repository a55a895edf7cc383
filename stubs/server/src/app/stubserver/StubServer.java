/*
 * Stand-in server for the app (stubs/): plain HTTP for the feed and media files under
 * stubs/server/data/files, and the forum's XML-RPC at /forum/ (ForumHandler). Tests and the start
 * run it in-process; `main` runs it alone. Port 8089 unless -Dstub.port says otherwise.
 */
package app.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StubServer {

    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private final ForumHandler forum;
    private final String lastModified;

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        forum = new ForumHandler();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        lastModified = format.format(new Date(System.currentTimeMillis() / 1000 * 1000));
        server.createContext("/forum/", forum);
        server.createContext("/", this::serveFile);
    }

    /** Starts a server on the default port, or the stub.port property. */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer(Integer.getInteger("stub.port", DEFAULT_PORT));
        stub.server.start();
        return stub;
    }

    public ForumHandler getForum() {
        return forum;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub server on http://localhost:" + Integer.getInteger("stub.port", DEFAULT_PORT) + "/");
    }

    static byte[] resource(String path) throws IOException {
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("stubserver/" + path)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** A file under data/files, with an ETag and Last-Modified (304 when they match) and ranges. */
    private void serveFile(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.contains("..") ? null : resource("files" + path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
            if (path.endsWith(".xml")) {
                exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            }
            // Validators match only as exact strings: one ETag in If-None-Match, or the exact
            // Last-Modified text in If-Modified-Since. An HTTP server would also accept a list of
            // ETags, *, or a later date, but here those get the full body.
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))
                    || lastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            // Only the open-ended form bytes=N- is honoured. A bounded range such as bytes=0-99,
            // which HTTP lets a server answer with 206, gets the whole body with 200 here.
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Math.min(body.length, Integer.parseInt(range.substring(6, range.length() - 1)));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        } finally {
            exchange.close();
        }
    }
}
