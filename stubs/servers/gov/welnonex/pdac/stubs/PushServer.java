// Stand-in for the push notification server the app talks to on push.example:90 / api.example:90
// (/api.php device registration and per-device message list), served locally on 127.0.0.1.
package gov.welnonex.pdac.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * /api.php?m=Device&amp;a=Register (form DeviceToken, Status, Lang) keeps a device's status and
 * language; a=Message&amp;DeviceToken=..&amp;p=N gives page N of the messages in its language,
 * newest first, if it is active. The data file has "lang|yyyy-MM-dd HH:mm:ss|content" lines
 * ("\n" in the content is a line break; '#' lines are notes).
 */
public final class PushServer extends StubServer {

    private static final int PAGE_SIZE = 10;

    /** lang to {time, content} messages, newest first. */
    private final Map<String, List<String[]>> messages = new HashMap<String, List<String[]>>();
    private final Map<String, String> statuses = new HashMap<String, String>();
    private final Map<String, String> langs = new HashMap<String, String>();

    private PushServer(File dataFile) throws IOException {
        super(90);
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\|", 3);
            if (!messages.containsKey(parts[0])) {
                messages.put(parts[0], new ArrayList<String[]>());
            }
            messages.get(parts[0]).add(new String[]{parts[1], parts[2].replace("\\n", "\n")});
        }
        for (List<String[]> list : messages.values()) {
            Collections.sort(list, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    return b[0].compareTo(a[0]);
                }
            });
        }
        server.start();
    }

    /** Loads the messages and listens on 127.0.0.1:90. */
    public static PushServer start(File dataFile) throws IOException {
        return new PushServer(dataFile);
    }

    /** "active", "uninstalled", or null for a device never registered. */
    public synchronized String status(String token) {
        return statuses.get(token);
    }

    /** "zh-hant", "pt", or null. */
    public synchronized String lang(String token) {
        return langs.get(token);
    }

    @Override
    void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubHttp.parseQuery(exchange.getRequestURI().getRawQuery());
        params.putAll(StubHttp.parseQuery(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String action = exchange.getRequestURI().getPath().equals("/api.php") ? params.get("a") : "";
        String token = params.get("DeviceToken");
        String status = params.get("Status");
        if ("Register".equals(action)) {
            synchronized (this) {
                statuses.put(token, status);
                if (params.containsKey("Lang")) {
                    langs.put(token, params.get("Lang"));
                }
            }
            StubHttp.json(exchange,
                    StubHttp.object("Status", "ok", "DeviceToken", token, "DeviceStatus", status));
        } else if ("Message".equals(action)) {
            int page = Integer.parseInt(params.get("p"));
            List<String[]> all = null;
            synchronized (this) {
                if ("active".equals(statuses.get(token))) {
                    all = messages.get(langs.get(token));
                }
            }
            if (all == null) {
                all = Collections.emptyList();
            }
            List<Object> data = new ArrayList<Object>();
            for (int i = (page - 1) * PAGE_SIZE; i < all.size() && i < page * PAGE_SIZE; i++) {
                data.add(StubHttp.object("Content", all.get(i)[1], "SendTime", all.get(i)[0]));
            }
            int pages = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            StubHttp.json(exchange, StubHttp.object("Pages", StubHttp.object("Total", pages), "Data", data));
        } else {
            StubHttp.notFound(exchange);
        }
    }
}
