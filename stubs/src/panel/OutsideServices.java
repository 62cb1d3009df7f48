package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside services the app calls by fixed https addresses (YouTube, the YouTube
 * search API, IMDb, weather, artwork hosts), used by runs and tests. stubs/hosts maps their names to
 * 127.0.0.1; this server takes port 443 there, with the stub panel's certificate (whose names
 * include them), and hands each request to the handler registered for its Host. Port 443 needs
 * root, and one JVM at a time holds it (the tests run in one JVM).
 */
public final class OutsideServices {
    /** The names stubs/hosts maps to 127.0.0.1 for these services; StubTls puts them in the certificate. */
    static final String[] HOSTS = {"www.youtube.com", "www.googleapis.com", "i.ytimg.com", "v3.sg.media-imdb.com",
            "m.media-amazon.com", "image.tmdb.org", "ipwho.is", "geocoding-api.open-meteo.com", "api.open-meteo.com"};
    private static final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private OutsideServices() {}

    /** Serves requests for host with handler. */
    static void register(String host, HttpHandler handler) { handlers.put(host, handler); }

    static synchronized void start(KeyStore keys) throws Exception {
        if (server != null) return;
        HttpsServer created;
        try {
            created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (java.net.BindException taken) {
            // Not root, or another JVM holds the port: the app then finds these services unreachable.
            System.err.println("Outside services stand-in not started: 127.0.0.1:443 " + taken.getMessage());
            return;
        }
        created.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext(keys)));
        created.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "stub-outside"); thread.setDaemon(true); return thread; }));
        created.createContext("/", OutsideServices::route);
        created.start();
        server = created;
    }

    private static void route(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":443$", "");
            HttpHandler handler = handlers.get(host);
            if (handler != null) handler.handle(exchange);
            else send(exchange, 404, "text/plain", "no stand-in for " + host);
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
