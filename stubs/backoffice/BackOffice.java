package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the back office (REST API and sign-in): an HTTP server on 127.0.0.1 that keeps its
 * state in memory. Handlers are registered by method and path pattern ({name} matches one path
 * segment); each area adds its own with {@link #route}. The environments' resources point at
 * {@link #PORT}.
 */
public class BackOffice {

    /** The port the environments' resources name. */
    public static final int PORT = 18480;
    /** Base path of the REST API (the environments' server base api path). */
    public static final String API = "/api/v1";

    /** One request as a handler sees it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> query;
        public final String body;
        private final HttpExchange exchange;

        Call(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = decodeForm(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public Map<String, String> form() {
            return decodeForm(body);
        }

        /** The consultant key the bearer token was issued to, or null for a missing or unknown token. */
        public String consultantKey() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ")
                    ? SignIn.get().consultantFor(auth.substring(7)) : null;
        }
    }

    /** A response: status, content type and body. */
    public static class Reply {
        final int status;
        final String type;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", String.valueOf(json));
        }

        public static Reply status(int status) {
            return new Reply(status, "text/plain; charset=utf-8", "");
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Handler {
        Reply handle(Call call) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private static final List<Route> ROUTES = new ArrayList<>();
    private static final List<Runnable> RESETS = new ArrayList<>();
    private static final String RUNNING = "backoffice.server";
    private static HttpServer server;

    /**
     * Adds a handler for a method and a path pattern such as "/api/v1/consultants/{key}/notes".
     * Later registrations of the same method and pattern win.
     */
    public static synchronized void route(String method, String pathPattern, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(pathPattern);
        StringBuffer regex = new StringBuffer();
        while (m.find()) {
            names.add(m.group(1));
            m.appendReplacement(regex, "([^/]+)");
        }
        m.appendTail(regex);
        ROUTES.add(0, new Route(method, Pattern.compile(regex + "/?"), names, handler));
    }

    /** Registers a state holder's clear step, run by {@link #reset()}. */
    public static synchronized void onReset(Runnable clear) {
        RESETS.add(clear);
    }

    /**
     * Starts the server and returns its port. Robolectric may load this class once per sandbox;
     * the copy that starts last takes the port over from the one running.
     */
    public static synchronized int start() throws IOException {
        Object running = System.getProperties().get(RUNNING);
        if (server != null && running == server) {
            return PORT;
        }
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        SignIn.get();
        Consultants.get();
        CustomerRecords.get();
        OrderDesk.get();
        Catalog.get();
        HttpServer s = bind();
        s.createContext("/", BackOffice::serve);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "back-office");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        System.getProperties().put(RUNNING, s);
        return PORT;
    }

    private static HttpServer bind() throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (java.net.BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
    }

    /** Forgets every stored value (tests start from a clean back office). */
    public static synchronized void reset() {
        for (Runnable clear : RESETS) {
            clear.run();
        }
    }

    private static Route[] routes() {
        synchronized (BackOffice.class) {
            return ROUTES.toArray(new Route[0]);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply = Reply.status(404);
        try {
            Call call = new Call(exchange, read(exchange.getRequestBody()));
            for (Route route : routes()) {
                Matcher m = route.pattern.matcher(call.path);
                if (route.method.equals(call.method) && m.matches()) {
                    for (int i = 0; i < route.names.size(); i++) {
                        call.params.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
                    }
                    reply = route.handler.handle(call);
                    break;
                }
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    static Map<String, String> decodeForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Back office listening on http://127.0.0.1:" + start());
        Thread.currentThread().join();
    }
}
