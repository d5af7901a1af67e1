package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the app's backend servers (the grid backend and the other servers the app
 * calls): a local HTTP server on 127.0.0.1 and a free port. It serves the content it is given
 * per path (text or binary, data files gzipped where the path asks for it) (404 for any other path; a status code may be given instead) and records each
 * request with its method, path, query and body. The app's own base-URL settings point at it.
 */
public class LocalServer {

    /** One request as it came in. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private HttpServer server;

    public LocalServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:PORT */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public LocalServer serve(String path, byte[] content) {
        contents.put(path, content);
        return this;
    }

    public LocalServer serve(String path, String content) {
        return serve(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves a data file of stubs/localserver/; "${baseUrl}" in it stands for this server's URL. A
     * path ending in ".gz" gets the file gzipped.
     */
    public LocalServer serveFile(String path, String fileName) throws IOException {
        String content = new String(Files.readAllBytes(Paths.get("stubs/localserver", fileName)), StandardCharsets.UTF_8);
        byte[] bytes = content.replace("${baseUrl}", baseUrl()).getBytes(StandardCharsets.UTF_8);
        if (path.endsWith(".gz")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
                zip.write(bytes);
            }
            bytes = zipped.toByteArray();
        }
        return serve(path, bytes);
    }

    /** Answers the path with this status code and an empty body. */
    public LocalServer fail(String path, int status) {
        statuses.put(path, status);
        return this;
    }

    /** Answers the path with a 302 to the location; "${baseUrl}" in it stands for this server's URL. */
    public LocalServer redirect(String path, String location) {
        redirects.put(path, location.replace("${baseUrl}", baseUrl()));
        return this;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        synchronized (requests) {
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(),
                    body.toString(StandardCharsets.UTF_8)));
        }
        if (redirects.containsKey(path)) {
            exchange.getResponseHeaders().set("Location", redirects.get(path));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] content = contents.get(path);
        int status = statuses.containsKey(path) ? statuses.get(path) : content == null ? 404 : 200;
        if (status != 200) {
            content = new byte[0];
        }
        String type = URLConnection.guessContentTypeFromName(path);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/json" : type);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
