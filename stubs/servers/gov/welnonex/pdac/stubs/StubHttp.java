// Stand-in helper: the HTTP plumbing (server start-up, query and form decoding, replies) shared by
// the local test servers PushServer and PortalServer.
package gov.welnonex.pdac.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class StubHttp {

    private static final String JSON = "application/json; charset=UTF-8";

    private StubHttp() {
    }

    /**
     * A server on 127.0.0.1:port (0: any free port), to be started, that adds each request's path
     * and raw query to requests and passes it to handler. Its threads are daemons.
     */
    static HttpServer create(int port, final List<String> requests, final HttpHandler handler)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (requests) {
                    requests.add(exchange.getRequestURI().toString());
                }
                handler.handle(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        }));
        return server;
    }

    static void stop(HttpServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    /**
     * "a=1&amp;b=2" decoded as UTF-8. '+' is a space, or with plusIsLiteral a plus sign (the portal
     * client encodes spaces as %20 and leaves '+' as it is).
     */
    static Map<String, String> parseQuery(String raw, boolean plusIsLiteral) {
        Map<String, String> params = new HashMap<String, String>();
        if (raw == null) {
            return params;
        }
        if (plusIsLiteral) {
            raw = raw.replace("+", "%2B");
        }
        for (String pair : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void send(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, JSON, StubJson.write(value));
    }

    static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, JSON, "{\"error\":\"not found\"}");
    }
}
