// Stand-in for the push notification server the app talks to on push.example:90 / api.example:90
// (/api.php device registration and per-device message list), served locally on 127.0.0.1.
package gov.welnonex.pdac.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Endpoints on /api.php:
 * <ul>
 * <li>m=Device&amp;a=Register (POST form: DeviceToken, Status, Lang, Development, AppVersion):
 * stores the device's status and language, answers {"Status":"ok"}.</li>
 * <li>m=Device&amp;a=Message&amp;DeviceToken=..&amp;p=N (1-based): the broadcast messages of the
 * device's language, newest first, 10 a page:
 * {"Pages":{"Total":pages},"Data":[{"Content","SendTime"},..]}. Unknown or uninstalled devices
 * get {"Pages":{"Total":0},"Data":[]}.</li>
 * </ul>
 * The data file has one message a line, "lang|yyyy-MM-dd HH:mm:ss|content" ('#' lines and blank
 * lines are skipped; "\n" in the content stands for a line break).
 */
public final class PushServer {

    public static final int PORT = 90;
    public static final int PAGE_SIZE = 10;
    public static final String LANG_CHINESE = "zh-hant";
    public static final String LANG_PORTUGUESE = "pt";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_UNINSTALLED = "uninstalled";

    private final HttpServer server;
    private final ExecutorService executor;
    /** lang -> messages, newest first. Read-only after start. */
    private final Map<String, List<String[]>> messages;
    private final Object lock = new Object();
    private final Map<String, String> statuses = new HashMap<String, String>();
    private final Map<String, String> langs = new HashMap<String, String>();
    private final List<String> requests = new ArrayList<String>();

    private PushServer(HttpServer server, ExecutorService executor,
                       Map<String, List<String[]>> messages) {
        this.server = server;
        this.executor = executor;
        this.messages = messages;
    }

    /**
     * Loads the messages and listens on 127.0.0.1:90.
     */
    public static PushServer start(File dataFile) throws IOException {
        return start(dataFile, PORT);
    }

    /**
     * Same, on another port (0 picks a free one).
     */
    public static PushServer start(File dataFile, int port) throws IOException {
        Map<String, List<String[]>> messages = loadMessages(dataFile);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = StubHttp.newExecutor("push-server");
        final PushServer push = new PushServer(server, executor, messages);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                push.handle(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
        return push;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * "active", "uninstalled", or null for a device never registered.
     */
    public String status(String token) {
        synchronized (lock) {
            return statuses.get(token);
        }
    }

    /**
     * "zh-hant", "pt", or null for a device never registered.
     */
    public String lang(String token) {
        synchronized (lock) {
            return langs.get(token);
        }
    }

    /**
     * Request targets (path + raw query) received so far, newest last.
     */
    public List<String> requests() {
        synchronized (lock) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static Map<String, List<String[]>> loadMessages(File dataFile) throws IOException {
        List<String> lines = Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8);
        Map<String, List<String[]>> byLang = new HashMap<String, List<String[]>>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\|", 3);
            if (parts.length < 3) {
                throw new IOException(dataFile + ":" + (i + 1) + ": expected lang|time|content");
            }
            String lang = parts[0].trim();
            String time = parts[1].trim();
            String content = parts[2].trim().replace("\\n", "\n");
            List<String[]> list = byLang.get(lang);
            if (list == null) {
                list = new ArrayList<String[]>();
                byLang.put(lang, list);
            }
            list.add(new String[]{time, content});
        }
        for (List<String[]> list : byLang.values()) {
            // "yyyy-MM-dd HH:mm:ss" sorts as text; newest first.
            Collections.sort(list, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    return b[0].compareTo(a[0]);
                }
            });
        }
        return byLang;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (lock) {
                requests.add(StubHttp.rawTarget(exchange));
            }
            if (!"/api.php".equals(exchange.getRequestURI().getPath())) {
                StubHttp.sendNotFound(exchange);
                return;
            }
            Map<String, String> params =
                    StubHttp.parseQuery(exchange.getRequestURI().getRawQuery(), false);
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                // Form fields; on a clash the body wins over the query string.
                Map<String, String> form = StubHttp.parseQuery(StubHttp.readBody(exchange), false);
                params.putAll(form);
            }
            String m = params.get("m");
            String a = params.get("a");
            if ("Device".equals(m) && "Register".equals(a)) {
                register(exchange, params);
            } else if ("Device".equals(m) && "Message".equals(a)) {
                messages(exchange, params);
            } else {
                StubHttp.sendNotFound(exchange);
            }
        } catch (RuntimeException e) {
            StubHttp.sendText(exchange, 500, StubHttp.JSON,
                    "{\"Status\":\"error\",\"Message\":" + StubJson.quote(String.valueOf(e)) + "}");
        }
    }

    private void register(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("DeviceToken");
        String status = params.get("Status");
        String lang = params.get("Lang");
        if (token == null || token.trim().length() == 0) {
            sendError(exchange, "DeviceToken missing");
            return;
        }
        if (status == null || status.length() == 0) {
            status = STATUS_ACTIVE;
        }
        if (!STATUS_ACTIVE.equals(status) && !STATUS_UNINSTALLED.equals(status)) {
            sendError(exchange, "unknown Status " + status);
            return;
        }
        if (lang != null && lang.length() > 0
                && !LANG_CHINESE.equals(lang) && !LANG_PORTUGUESE.equals(lang)) {
            sendError(exchange, "unknown Lang " + lang);
            return;
        }
        synchronized (lock) {
            statuses.put(token, status);
            if (lang != null && lang.length() > 0) {
                langs.put(token, lang);
            } else if (!langs.containsKey(token)) {
                langs.put(token, LANG_CHINESE);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("Status", "ok");
        reply.put("DeviceToken", token);
        reply.put("DeviceStatus", status);
        StubHttp.sendText(exchange, 200, StubHttp.JSON, StubJson.write(reply));
    }

    private void sendError(HttpExchange exchange, String message) throws IOException {
        StubHttp.sendText(exchange, 400, StubHttp.JSON,
                "{\"Status\":\"error\",\"Message\":" + StubJson.quote(message) + "}");
    }

    private void messages(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("DeviceToken");
        int page = 1;
        try {
            page = Integer.parseInt(params.containsKey("p") ? params.get("p").trim() : "1");
        } catch (NumberFormatException e) {
            page = 1;
        }
        if (page < 1) {
            page = 1;
        }
        String status;
        String lang;
        synchronized (lock) {
            status = token == null ? null : statuses.get(token);
            lang = token == null ? null : langs.get(token);
        }
        List<String[]> all = null;
        if (STATUS_ACTIVE.equals(status)) {
            all = messages.get(lang);
        }
        if (all == null) {
            all = Collections.emptyList();
        }
        int total = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        List<Object> data = new ArrayList<Object>();
        for (int i = (page - 1) * PAGE_SIZE; i < all.size() && i < page * PAGE_SIZE; i++) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("Content", all.get(i)[1]);
            row.put("SendTime", all.get(i)[0]);
            data.add(row);
        }
        Map<String, Object> pages = new LinkedHashMap<String, Object>();
        pages.put("Total", Integer.valueOf(total));
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("Pages", pages);
        reply.put("Data", data);
        StubHttp.sendText(exchange, 200, StubHttp.JSON, StubJson.write(reply));
    }
}
