// Stand-in plumbing: the HTTP, JSON and seed-file helpers shared by the stand-ins for the
// store-finder server and Google's geocoder (plain JDK, no Android classes, no org.json).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A loopback HTTP server on a free port. Subclasses answer {@link #serve}; a {@link Failure} thrown
 * there becomes an error status with a small JSON body.
 */
abstract class StandInServer implements HttpHandler {
    private final String context;
    private volatile HttpServer server;
    /** 0 until the first start, which picks a free port; later starts reuse it. */
    private int port;

    /** @param context the path prefix every request must have ("" for none), e.g. "/webapi" */
    StandInServer(String context) {
        this.context = context;
    }

    /** Starts serving (once, or again after {@link #stop()}) and returns {@link #getBaseUrl()}. */
    public synchronized String start() throws IOException {
        if (server == null) {
            final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.createContext("/", this);
            // The dispatcher thread inherits daemon status from the thread that starts it, so
            // starting it from a daemon thread lets a JVM exit while the stand-in still runs.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = s;
            port = s.getAddress().getPort();
        }
        return getBaseUrl();
    }

    /** Stops serving, so connections are refused; the state stays for the next {@link #start()}. */
    public void stop() {
        HttpServer s;
        // serve() may wait for this lock while stop(0) waits for the exchange: stop outside it
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null) {
            s.stop(0);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + context;
    }

    /**
     * @param path the request path after the context, e.g. "/stores/get"
     * @param params query parameters, plus the fields of a urlencoded form body
     */
    abstract Reply serve(String method, String path, Map<String, String> params,
            String contentType, byte[] body);

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(context + "/")) {
                throw new Failure(404, "unknown path " + path);
            }
            reply = serve(ex.getRequestMethod(), path.substring(context.length()), params, type, body);
        } catch (Failure f) {
            reply = Reply.json(f.status, obj("success", false, "error", f.getMessage()));
        } catch (RuntimeException e) {
            reply = Reply.json(500, obj("success", false, "error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Decodes "a=1&b=x%20y"; a name without '=' gets "". */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Failure(400, "bad form encoding");
            }
        }
        return map;
    }

    static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Failure(400, "missing " + name);
        }
        return value.trim();
    }

    static double number(Map<String, String> params, String name) {
        try {
            return Double.parseDouble(required(params, name));
        } catch (NumberFormatException e) {
            throw new Failure(400, "bad " + name);
        }
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The tab-separated rows of a seed file under /standin/data/, without '#' comments and blank lines. */
    static List<String[]> rows(String name) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(open(name), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\t", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed file " + name, e);
        }
        return rows;
    }

    static byte[] bytes(String name) {
        try (InputStream in = open(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed file " + name, e);
        }
    }

    private static InputStream open(String name) {
        InputStream in = StandInServer.class.getResourceAsStream("/standin/data/" + name);
        if (in == null) {
            throw new IllegalStateException("missing seed file /standin/data/" + name);
        }
        return in;
    }

    /** JSON object from alternating names and values (see {@link #appendValue}). */
    static Json obj(Object... namesAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (i > 0) {
                sb.append(',');
            }
            appendValue(sb, namesAndValues[i]);
            sb.append(':');
            appendValue(sb, namesAndValues[i + 1]);
        }
        return new Json(sb.append('}').toString());
    }

    static Json arr(Collection<?> values) {
        StringBuilder sb = new StringBuilder("[");
        for (Object v : values) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            appendValue(sb, v);
        }
        return new Json(sb.append(']').toString());
    }

    /** Numbers, booleans and Json as they are, collections as arrays, anything else as a string. */
    private static void appendValue(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Json || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Collection) {
            sb.append(arr((Collection<?>) v));
        } else {
            String s = v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
            sb.append('"');
        }
    }

    /** JSON text, nested as is. */
    static final class Json {
        private final String text;

        Json(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Json json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An error status for the client, e.g. 400 for a missing parameter or 404 for an unknown store. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
