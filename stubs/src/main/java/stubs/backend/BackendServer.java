package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend servers, which cannot be had: a small in-memory HTTP server on
 * 127.0.0.1. The app reaches it through the JVM's HTTP proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=port), so requests for any host arrive here with absolute URIs. Paths under the
 * REST base (/Clear.RestAPI/webapi) are routed with that prefix stripped; other hosts' paths are
 * routed as they are. All state lives in {@link #store}; what one user stores another reads.
 * Handlers run one at a time (serialised on the store).
 */
public class BackendServer {
    /** Path prefix of Constants.REST_API_BASE, stripped before routing. */
    public static final String REST_PREFIX = "/Clear.RestAPI/webapi";
    /** Same settings as the app's ClearRestAPI: field names as declared, this date format. */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    public interface Handler { void handle(Req r) throws Exception; }

    private static class Route {
        final String method; final Pattern pattern; final Handler handler;
        Route(String method, Pattern pattern, Handler handler) { this.method = method; this.pattern = pattern; this.handler = handler; }
    }

    public final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;
    private ExecutorService pool;

    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer();
        AccountRoutes.register(s);
        MessageRoutes.register(s);
        GroupRoutes.register(s);
        ContactRoutes.register(s);
        BillingRoutes.register(s);
        CallRoutes.register(s);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::dispatch);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on 127.0.0.1:" + s.port()
                + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
    }

    /** Adds a route: method ("GET", "POST", "PUT", "DELETE") and a regex that must match the whole path. */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            if (path.startsWith(REST_PREFIX)) path = path.substring(REST_PREFIX.length());
            if (path.isEmpty()) path = "/";
            Req req = new Req(ex, uri, path);
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(ex.getRequestMethod()) && m.matches()) {
                    req.matcher = m;
                    synchronized (store) {
                        route.handler.handle(req);
                    }
                    if (!req.answered) req.noContent();
                    return;
                }
            }
            req.status(404);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                byte[] msg = String.valueOf(t).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, msg.length);
                ex.getResponseBody().write(msg);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** One multipart/form-data part. */
    public static class Part {
        public String name, filename, contentType;
        public byte[] bytes;
        public String text() { return new String(bytes, StandardCharsets.UTF_8); }
    }

    /** A request being answered. */
    public static class Req {
        public final HttpExchange exchange;
        public final String method, host, path;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;
        Matcher matcher;
        boolean answered;
        private Map<String, Part> parts;

        Req(HttpExchange ex, URI uri, String path) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            String h = uri.getHost();
            if (h == null) h = ex.getRequestHeaders().getFirst("Host");
            host = h;
            this.path = path;
            String q = uri.getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    if (kv.isEmpty()) continue;
                    int i = kv.indexOf('=');
                    String k = i < 0 ? kv : kv.substring(0, i);
                    String v = i < 0 ? "" : kv.substring(i + 1);
                    query.put(decode(k), decode(v));
                }
            }
            body = readAll(ex.getRequestBody());
        }

        /** %-decodes a query piece; a '+' stays a '+' (the app puts phone numbers in queries as they are). */
        private static String decode(String s) throws IOException {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        }

        /** Path group n of the route's regex (1-based). */
        public String group(int n) { return matcher.group(n); }
        public long groupLong(int n) { return Long.parseLong(matcher.group(n)); }
        public String query(String name) { return query.get(name); }

        /** The JSON body (or the multipart "data" part), or JsonNull when there is none. */
        public JsonElement json() {
            byte[] b = isMultipart() ? (part("data") == null ? new byte[0] : part("data").bytes) : body;
            String s = new String(b, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? com.google.gson.JsonNull.INSTANCE : JsonParser.parseString(s);
        }
        public <T> T json(Class<T> type) { return GSON.fromJson(json(), type); }
        public <T> T json(Type type) { return GSON.fromJson(json(), type); }

        public boolean isMultipart() {
            String ct = exchange.getRequestHeaders().getFirst("Content-Type");
            return ct != null && ct.toLowerCase().startsWith("multipart/form-data");
        }
        /** A multipart part by name, or null. */
        public Part part(String name) { return parts().get(name); }
        public Map<String, Part> parts() {
            if (parts == null) parts = isMultipart() ? parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body) : new HashMap<>();
            return parts;
        }

        /** Answers with the object as JSON (GSON). */
        public void json(int status, Object o) throws IOException {
            bytes(status, GSON.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
        public void bytes(int status, byte[] b, String contentType) throws IOException {
            answered = true;
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) {
                OutputStream os = exchange.getResponseBody();
                os.write(b);
                os.flush();
            }
        }
        public void text(int status, String s) throws IOException {
            bytes(status, s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }
        public void noContent() throws IOException { status(204); }
        /** An empty answer with this status. */
        public void status(int status) throws IOException {
            answered = true;
            exchange.sendResponseHeaders(status, -1);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headerEnd < 0 || next < 0) break;
            Part p = new Part();
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(line);
                    if (nm.find()) p.name = nm.group(1);
                    Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                    if (fm.find()) p.filename = fm.group(1);
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring(13).trim();
                }
            }
            int dataStart = headerEnd + 4, dataEnd = next - 2; // CRLF before the next delimiter
            p.bytes = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            if (p.name != null) parts.put(p.name, p);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
