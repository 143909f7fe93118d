/*
 * Stand-in support (not part of the app): the common part of the local stand-in servers that take
 * the place of the outside services the app calls (Trackbook, Pelias geocoder, elevation lookup).
 * A JDK HttpServer bound to 127.0.0.1 only, JSON replies written with Gson, helpers for query
 * strings and for reading the data files shipped in stubs/servers/resources.
 */
package standin.servers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StandInServer {

    /** Handles one request; the exchange is closed afterwards. */
    protected interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    protected static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer mServer;
    private final ExecutorService mExecutor;

    protected StandInServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
    }

    /** Serves every path starting with prefix; a failing handler answers 500. */
    protected void handle(String prefix, Handler handler) {
        mServer.createContext(prefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("msg", "Internal error: " + e);
                sendJson(exchange, 500, error);
            } finally {
                exchange.close();
            }
        });
    }

    protected void begin() {
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** Base address, without a trailing slash, e.g. http://127.0.0.1:8081 */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    protected static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decoded query parameters of the request (the first value of each name). */
    protected static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.putIfAbsent(name, value);
            }
        }
        return params;
    }

    /**
     * A data file shipped in stubs/servers/resources/standin/servers: taken from the class path
     * when that folder is a resource root, else read from the source tree (working directory =
     * repository root).
     */
    protected static InputStream resource(String name) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream(name);
        return in != null ? in : new FileInputStream("stubs/servers/resources/standin/servers/" + name);
    }

    /** Port from the first program argument, or the given default. */
    protected static int portArg(String[] args, int defaultPort) {
        return args.length > 0 ? Integer.parseInt(args[0]) : defaultPort;
    }
}
