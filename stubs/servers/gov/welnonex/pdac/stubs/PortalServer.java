// Stand-in for the education portal the app reads (news, ads, videos, course categories,
// agencies, course search and course pages), served locally over http on 127.0.0.1.
package gov.welnonex.pdac.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

/**
 * Serves, computed from a JSON data file (see stubs/data/portal.json):
 * <ul>
 * <li>LIST_PATH?id=58668&amp;langsel=C|P: news rows;</li>
 * <li>LIST_PATH?id=58669&amp;langsel=C|P: a header row, then ad rows;</li>
 * <li>LIST_PATH?id=58670&amp;langsel=c|p: a header row, then video rows;</li>
 * <li>APPS_PATH/func_subtype_page.jsp?langsel=C|P: {"styleId":"style name",..};</li>
 * <li>APPS_PATH/func_type_jsonp_page.jsp?styleis=N&amp;langsel=..: the course types of a
 * style;</li>
 * <li>APPS_PATH/func_org_name_jsonp_page.jsp?styleis=N&amp;tname=..&amp;langsel=..: (type,
 * agency) pairs that have courses;</li>
 * <li>APPS_PATH/Publish_Training_jsonp_page.jsp: course search, or the courses named by
 * search_training_no;</li>
 * <li>APPS_PATH/Publish_Training_main_page[.jsp]?Fsearch_training_no=id |
 * search_training_no=number: an HTML course page;</li>
 * <li>/video.html?id=..&amp;lang=c|p: an HTML video page; /img/NAME: files of the image
 * folder.</li>
 * </ul>
 * Query values are UTF-8; a raw '+' is a literal plus (the app encodes spaces as %20).
 */
@SuppressWarnings("unchecked")
public final class PortalServer {

    public static final String LIST_PATH = "/webdsejspace/api/jsonp/gen/JSONP_list_page.jsp";
    public static final String APPS_PATH = "/cessportal2020/edu/cess/publish_training";
    public static final String SEARCH_PATH = APPS_PATH + "/Publish_Training_jsonp_page.jsp";
    public static final String MAIN_PAGE_PATH = APPS_PATH + "/Publish_Training_main_page";
    public static final String MAIN_PAGE_JSP_PATH = APPS_PATH + "/Publish_Training_main_page.jsp";
    public static final String STYLES_PATH = APPS_PATH + "/func_subtype_page.jsp";
    public static final String TYPES_PATH = APPS_PATH + "/func_type_jsonp_page.jsp";
    public static final String AGENCIES_PATH = APPS_PATH + "/func_org_name_jsonp_page.jsp";
    public static final String VIDEO_PAGE_PATH = "/video.html";
    public static final String IMAGE_PREFIX = "/img/";
    public static final String NEWS_LIST_ID = "58668";
    public static final String AD_LIST_ID = "58669";
    public static final String VIDEO_LIST_ID = "58670";
    /** The public exam style: filtered and ordered on exam_date. */
    public static final String EXAM_STYLE = "2";
    public static final int DEFAULT_PAGE_SIZE = 10;
    /** The DataUtils fields that hold portal URLs and are repointed by pointDataUtils. */
    public static final String[] DATA_UTILS_URL_FIELDS = {
            "newsUrl", "adUrl", "videoUrl", "PublishTrainingUrl", "PublishTrainingMainUrl",
            "searchCategUrl", "allCategoryUrl", "allAgencyUrl"};

    private static final String LIST_SEPARATOR = "!@";
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern IMAGE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");
    private static final Pattern ORIGIN = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File imageDir;
    private final List<String> requests = new ArrayList<String>();

    // Data, read-only after start.
    private final Map<String, Object> news;
    private final Map<String, Object> ads;
    private final List<Map<String, Object>> videos;
    private final List<Map<String, Object>> styles;
    private final List<Map<String, Object>> types;
    private final List<Map<String, Object>> agencies;
    private final List<Map<String, Object>> courses;
    private final Map<String, Map<String, Object>> typeById = new HashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Object>> agencyById = new HashMap<String, Map<String, Object>>();

    private PortalServer(HttpServer server, ExecutorService executor, File imageDir,
                         Map<String, Object> data) throws IOException {
        this.server = server;
        this.executor = executor;
        this.imageDir = imageDir;
        this.news = objectOf(data, "news");
        this.ads = objectOf(data, "ads");
        this.videos = listOf(data, "videos");
        this.styles = listOf(data, "styles");
        this.types = listOf(data, "types");
        this.agencies = listOf(data, "agencies");
        this.courses = listOf(data, "courses");
        for (int i = 0; i < types.size(); i++) {
            typeById.put(str(types.get(i), "id"), types.get(i));
        }
        for (int i = 0; i < agencies.size(); i++) {
            agencyById.put(str(agencies.get(i), "org_id"), agencies.get(i));
        }
        for (int i = 0; i < courses.size(); i++) {
            Map<String, Object> course = courses.get(i);
            if (!typeById.containsKey(str(course, "type"))
                    || !agencyById.containsKey(str(course, "org_id"))) {
                throw new IOException("course " + str(course, "training_no")
                        + ": unknown type or org_id");
            }
        }
    }

    /**
     * Loads the data and listens on 127.0.0.1 at a free port. imageDir (may be null) holds the
     * files served under /img/.
     */
    public static PortalServer start(File dataFile, File imageDir) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        Map<String, Object> data;
        try {
            data = (Map<String, Object>) StubJson.parse(text);
        } catch (RuntimeException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ExecutorService executor = StubHttp.newExecutor("portal-server");
        final PortalServer portal = new PortalServer(server, executor, imageDir, data);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                portal.handle(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
        return portal;
    }

    /**
     * "http://127.0.0.1:PORT", no trailing slash.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The same URL on this server: scheme, host and port are replaced by baseUrl().
     */
    public String localUrl(String url) {
        String rest = ORIGIN.matcher(url).replaceFirst("");
        if (!rest.startsWith("/")) {
            rest = "/" + rest;
        }
        return baseUrl() + rest;
    }

    /**
     * Points DataUtils' portal URL fields (DATA_UTILS_URL_FIELDS) at the same paths on this
     * server. DataUtils is looked up with this class's loader.
     */
    public void pointDataUtils() {
        try {
            pointDataUtils(Class.forName("gov.welnonex.pdac.DataUtils", true,
                    PortalServer.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("DataUtils is not on the class path", e);
        }
    }

    public void pointDataUtils(Class<?> dataUtils) {
        for (int i = 0; i < DATA_UTILS_URL_FIELDS.length; i++) {
            try {
                Field field = dataUtils.getField(DATA_UTILS_URL_FIELDS[i]);
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    throw new IllegalStateException(field + " is not static and non-final");
                }
                String current = (String) field.get(null);
                field.set(null, localUrl(current == null ? "" : current));
            } catch (NoSuchFieldException e) {
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Request targets (path + raw query) received so far, newest last.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (requests) {
                requests.add(StubHttp.rawTarget(exchange));
            }
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> q = StubHttp.parseQuery(exchange.getRequestURI().getRawQuery(), true);
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                Map<String, String> form = StubHttp.parseQuery(StubHttp.readBody(exchange), true);
                for (Map.Entry<String, String> e : form.entrySet()) {
                    if (!q.containsKey(e.getKey())) {
                        q.put(e.getKey(), e.getValue());
                    }
                }
            }
            if (LIST_PATH.equals(path)) {
                list(exchange, q);
            } else if (STYLES_PATH.equals(path)) {
                json(exchange, styles(portuguese(q)));
            } else if (TYPES_PATH.equals(path)) {
                json(exchange, rows(types(q.get("styleis"))));
            } else if (AGENCIES_PATH.equals(path)) {
                json(exchange, rows(agencyRows(q.get("styleis"), splitList(q.get("tname")))));
            } else if (SEARCH_PATH.equals(path)) {
                if (q.containsKey("search_training_no")) {
                    json(exchange, byTrainingNumbers(q));
                } else {
                    json(exchange, search(q));
                }
            } else if (MAIN_PAGE_PATH.equals(path) || MAIN_PAGE_JSP_PATH.equals(path)) {
                coursePage(exchange, q);
            } else if (VIDEO_PAGE_PATH.equals(path)) {
                videoPage(exchange, q);
            } else if (path.startsWith(IMAGE_PREFIX)) {
                image(exchange, StubHttp.decode(path.substring(IMAGE_PREFIX.length()), true));
            } else {
                StubHttp.sendNotFound(exchange);
            }
        } catch (RuntimeException e) {
            StubHttp.sendText(exchange, 500, StubHttp.JSON,
                    "{\"error\":" + StubJson.quote(String.valueOf(e)) + "}");
        }
    }

    private static void json(HttpExchange exchange, Object value) throws IOException {
        StubHttp.sendText(exchange, 200, StubHttp.JSON, StubJson.write(value));
    }

    private static Map<String, Object> rows(List<Map<String, Object>> rows) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("rows", rows);
        return reply;
    }

    /** langsel P or p selects Portuguese; anything else, or none, Chinese. */
    private static boolean portuguese(Map<String, String> q) {
        return "P".equalsIgnoreCase(trim(q.get("langsel")));
    }

    // ---------------------------------------------------------------- news, ads, videos

    private void list(HttpExchange exchange, Map<String, String> q) throws IOException {
        String id = trim(q.get("id"));
        boolean pt = portuguese(q);
        String lang = pt ? "P" : "C";
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (NEWS_LIST_ID.equals(id)) {
            List<Map<String, Object>> items = listOf(news, lang);
            for (int i = 0; i < items.size(); i++) {
                rows.add(new LinkedHashMap<String, Object>(items.get(i)));
            }
        } else if (AD_LIST_ID.equals(id)) {
            rows.add(headerRow(id, pt ? "Publicidade" : "廣告", false));
            List<Map<String, Object>> items = listOf(ads, lang);
            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> row = new LinkedHashMap<String, Object>(items.get(i));
                absolute(row, "url");
                absolute(row, "subpicurl");
                rows.add(row);
            }
        } else if (VIDEO_LIST_ID.equals(id)) {
            rows.add(headerRow(id, pt ? "Vídeos" : "宣傳影片", true));
            for (int i = 0; i < videos.size(); i++) {
                Map<String, Object> video = videos.get(i);
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("id", str(video, "id"));
                row.put("title", pt ? str(video, "title_p") : str(video, "title_c"));
                row.put("url", str(video, "url"));
                row.put("p_url", str(video, "p_url"));
                row.put("subpicurl", str(video, "subpicurl"));
                absolute(row, "url");
                absolute(row, "p_url");
                absolute(row, "subpicurl");
                rows.add(row);
            }
        } else {
            StubHttp.sendNotFound(exchange);
            return;
        }
        json(exchange, rows(rows));
    }

    /** Row 0 of the ad and video lists: the list itself, with no link and no image. */
    private static Map<String, Object> headerRow(String id, String title, boolean video) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", id);
        row.put("title", title);
        row.put("url", "");
        if (video) {
            row.put("p_url", "");
        }
        row.put("subpicurl", "");
        return row;
    }

    private void absolute(Map<String, Object> row, String key) {
        String value = str(row, key);
        if (value.startsWith("/")) {
            row.put(key, baseUrl() + value);
        }
    }

    // ---------------------------------------------------------------- styles, types, agencies

    private Map<String, Object> styles(boolean pt) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        for (int i = 0; i < styles.size(); i++) {
            Map<String, Object> style = styles.get(i);
            reply.put(str(style, "id"), pt ? str(style, "name_p") : str(style, "name_c"));
        }
        return reply;
    }

    /** The types of a style in data order; a missing or unknown style id gives all types. */
    private List<Map<String, Object>> typesOfStyle(String styleis) {
        String style = trim(styleis);
        boolean known = false;
        for (int i = 0; i < styles.size(); i++) {
            if (str(styles.get(i), "id").equals(style)) {
                known = true;
            }
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < types.size(); i++) {
            if (!known || str(types.get(i), "style").equals(style)) {
                result.add(types.get(i));
            }
        }
        return result;
    }

    private List<Map<String, Object>> types(String styleis) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> list = typesOfStyle(styleis);
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("type_id", str(list.get(i), "id"));
            row.put("type_c", str(list.get(i), "type_c"));
            row.put("type_p", str(list.get(i), "type_p"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * One row per (type, agency) with at least one course, types in data order, then agencies
     * in data order. tnames (either language) narrows the types; empty means all of the style.
     */
    private List<Map<String, Object>> agencyRows(String styleis, Set<String> tnames) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> list = typesOfStyle(styleis);
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> type = list.get(i);
            if (!tnames.isEmpty() && !tnames.contains(str(type, "type_c"))
                    && !tnames.contains(str(type, "type_p"))) {
                continue;
            }
            for (int j = 0; j < agencies.size(); j++) {
                Map<String, Object> agency = agencies.get(j);
                boolean has = false;
                for (int k = 0; k < courses.size() && !has; k++) {
                    has = str(courses.get(k), "type").equals(str(type, "id"))
                            && str(courses.get(k), "org_id").equals(str(agency, "org_id"));
                }
                if (has) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    row.put("type_c", str(type, "type_c"));
                    row.put("type_p", str(type, "type_p"));
                    row.put("org_id", str(agency, "org_id"));
                    row.put("org_name", str(agency, "org_name"));
                    row.put("org_name_p", str(agency, "org_name_p"));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- courses

    private Map<String, Object> byTrainingNumbers(Map<String, String> q) {
        boolean pt = portuguese(q);
        Set<String> numbers = splitList(q.get("search_training_no"));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (String number : numbers) {
            Map<String, Object> course = courseByNumber(number);
            if (course != null) {
                rows.add(courseRow(course, pt, rows.size() + 1));
            }
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("maxpage", Integer.valueOf(1));
        reply.put("total", Integer.valueOf(rows.size()));
        reply.put("rows", rows);
        return reply;
    }

    private Map<String, Object> search(Map<String, String> q) {
        final boolean pt = portuguese(q);
        String style = trim(q.get("styleis"));
        Set<String> tnames = splitList(q.get("tname"));
        Set<String> onames = splitList(q.get("oname"));
        String keyword = trim(q.get("searchdata")).toLowerCase(Locale.ROOT);
        String dateFrom = date(q.get("date_i"));
        String dateTo = date(q.get("date_e"));
        String examFrom = date(q.get("exam_date_i"));
        String examTo = date(q.get("exam_date_e"));
        Double hoursMin = number(q.get("hours_i"));
        Double hoursMax = number(q.get("hours_e"));
        Double feeMin = number(q.get("fee_i"));
        Double feeMax = number(q.get("fee_e"));
        int step = positiveInt(q.get("stepis"), DEFAULT_PAGE_SIZE);
        int page = positiveInt(q.get("pageis"), 0);

        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < courses.size(); i++) {
            Map<String, Object> c = courses.get(i);
            Map<String, Object> type = typeById.get(str(c, "type"));
            Map<String, Object> agency = agencyById.get(str(c, "org_id"));
            if (style.length() > 0 && !style.equals(str(type, "style"))) {
                continue;
            }
            if (!tnames.isEmpty() && !tnames.contains(str(type, "type_c"))
                    && !tnames.contains(str(type, "type_p"))) {
                continue;
            }
            if (!onames.isEmpty() && !onames.contains(str(agency, "org_name"))
                    && !onames.contains(str(agency, "org_name_p"))) {
                continue;
            }
            if (keyword.length() > 0 && !matches(c, keyword)) {
                continue;
            }
            if (!inRange(str(c, "start_date_real"), dateFrom, dateTo)
                    || !inRange(str(c, "exam_date"), examFrom, examTo)) {
                continue;
            }
            if (!inRange(number(str(c, "hours")), hoursMin, hoursMax)
                    || !inRange(number(str(c, "training_fee")), feeMin, feeMax)) {
                continue;
            }
            found.add(c);
        }

        String order = trim(q.get("ordermethod"));
        if (!"exam_date".equals(order) && !"training_fee".equals(order)
                && !"training_name".equals(order) && !"org_name".equals(order)) {
            order = EXAM_STYLE.equals(style) ? "exam_date" : "start_date_real";
        }
        Collections.sort(found, comparator(order, pt));

        int maxpage = (found.size() + step - 1) / step;
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        long first = (long) page * step;
        for (long i = first; i < found.size() && i < first + step; i++) {
            rows.add(courseRow(found.get((int) i), pt, (int) i + 1));
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("maxpage", Integer.valueOf(maxpage));
        reply.put("total", Integer.valueOf(found.size()));
        reply.put("rows", rows);
        return reply;
    }

    private static boolean matches(Map<String, Object> course, String keyword) {
        String[] keys = {"training_name", "training_name_p", "content_c", "content_p"};
        for (int i = 0; i < keys.length; i++) {
            String text = str(course, keys[i]).replaceAll("<[^>]*>", " ");
            if (text.toLowerCase(Locale.ROOT).contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /** Empty value with a bound set: out of range. */
    private static boolean inRange(String value, String from, String to) {
        if (from == null && to == null) {
            return true;
        }
        if (value.length() == 0) {
            return false;
        }
        return (from == null || value.compareTo(from) >= 0) && (to == null || value.compareTo(to) <= 0);
    }

    private static boolean inRange(Double value, Double min, Double max) {
        if (min == null && max == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        return (min == null || value.doubleValue() >= min.doubleValue())
                && (max == null || value.doubleValue() <= max.doubleValue());
    }

    private Comparator<Map<String, Object>> comparator(final String order, final boolean pt) {
        final Collator collator = Collator.getInstance(pt ? new Locale("pt", "PT") : Locale.TRADITIONAL_CHINESE);
        return new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int r = 0;
                if ("exam_date".equals(order)) {
                    r = compareBlankLast(str(a, "exam_date"), str(b, "exam_date"));
                } else if ("training_fee".equals(order)) {
                    Double fa = number(str(a, "training_fee"));
                    Double fb = number(str(b, "training_fee"));
                    if (fa == null || fb == null) {
                        r = fa == null ? (fb == null ? 0 : 1) : -1;
                    } else {
                        r = fa.compareTo(fb);
                    }
                } else if ("training_name".equals(order)) {
                    r = collator.compare(name(a, pt), name(b, pt));
                } else if ("org_name".equals(order)) {
                    r = collator.compare(orgName(a, pt), orgName(b, pt));
                }
                if (r == 0) {
                    r = compareBlankLast(str(a, "start_date_real"), str(b, "start_date_real"));
                }
                if (r == 0) {
                    r = str(a, "training_no").compareTo(str(b, "training_no"));
                }
                return r;
            }
        };
    }

    private static int compareBlankLast(String a, String b) {
        if (a.length() == 0 || b.length() == 0) {
            return a.length() == 0 ? (b.length() == 0 ? 0 : 1) : -1;
        }
        return a.compareTo(b);
    }

    private static String name(Map<String, Object> course, boolean pt) {
        String p = str(course, "training_name_p");
        return pt && p.length() > 0 ? p : str(course, "training_name");
    }

    private String orgName(Map<String, Object> course, boolean pt) {
        Map<String, Object> agency = agencyById.get(str(course, "org_id"));
        return pt ? str(agency, "org_name_p") : str(agency, "org_name");
    }

    private Map<String, Object> courseByNumber(String number) {
        for (int i = 0; i < courses.size(); i++) {
            if (str(courses.get(i), "training_no").equalsIgnoreCase(number.trim())) {
                return courses.get(i);
            }
        }
        return null;
    }

    private Map<String, Object> courseById(String id) {
        for (int i = 0; i < courses.size(); i++) {
            if (str(courses.get(i), "id").equals(id.trim())) {
                return courses.get(i);
            }
        }
        return null;
    }

    /** Every field the app reads, all as strings, in the language asked for where it varies. */
    private Map<String, Object> courseRow(Map<String, Object> c, boolean pt, int rn) {
        Map<String, Object> type = typeById.get(str(c, "type"));
        Map<String, Object> agency = agencyById.get(str(c, "org_id"));
        String contentP = str(c, "content_p");
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("org_name", str(agency, "org_name"));
        row.put("training_name", name(c, pt));
        row.put("rn", String.valueOf(rn));
        row.put("time_p", str(c, "time_p"));
        row.put("tel", str(agency, "tel"));
        row.put("time_c", str(c, "time_c"));
        row.put("training_type", str(type, "id"));
        row.put("teacher_info_c", str(c, "teacher_info_c"));
        row.put("type_c", str(type, "type_c"));
        row.put("id", str(c, "id"));
        row.put("time", pt ? str(c, "time_p") : str(c, "time_c"));
        row.put("cert", str(c, "cert"));
        row.put("exam_date", str(c, "exam_date"));
        row.put("no_student", str(c, "no_student"));
        row.put("teacher_info_p", str(c, "teacher_info_p"));
        row.put("end_date_real", str(c, "end_date_real"));
        row.put("fee_other", str(c, "fee_other"));
        row.put("hours", str(c, "hours"));
        row.put("training_no", str(c, "training_no"));
        row.put("web", str(agency, "web"));
        row.put("training_fee", str(c, "training_fee"));
        row.put("available", str(c, "available"));
        row.put("org_id", str(c, "org_id"));
        row.put("content", pt && contentP.length() > 0 ? contentP : str(c, "content_c"));
        row.put("formal", str(c, "formal"));
        row.put("months", str(c, "months"));
        row.put("org_name_p", str(agency, "org_name_p"));
        row.put("type_p", str(type, "type_p"));
        row.put("google_xy", c.containsKey("google_xy") ? str(c, "google_xy") : str(agency, "google_xy"));
        row.put("start_date_real", str(c, "start_date_real"));
        row.put("styleis", str(type, "style"));
        return row;
    }

    // ---------------------------------------------------------------- HTML pages, images

    private void coursePage(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<String, Object> c = null;
        if (q.containsKey("Fsearch_training_no")) {
            c = courseById(q.get("Fsearch_training_no"));
        }
        if (c == null && q.containsKey("search_training_no")) {
            c = courseByNumber(q.get("search_training_no"));
        }
        if (c == null) {
            StubHttp.sendText(exchange, 404, StubHttp.HTML,
                    "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>404</title></head>"
                            + "<body><p>課程不存在 / Curso inexistente</p></body></html>");
            return;
        }
        boolean pt = portuguese(q);
        Map<String, Object> agency = agencyById.get(str(c, "org_id"));
        Map<String, Object> type = typeById.get(str(c, "type"));
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(StubHttp.html(name(c, pt))).append("</title></head><body>");
        sb.append("<h1>").append(StubHttp.html(str(c, "training_name"))).append("</h1>");
        sb.append("<h2>").append(StubHttp.html(str(c, "training_name_p"))).append("</h2>");
        sb.append("<table>");
        row(sb, "課程編號 / N.º do curso", str(c, "training_no"));
        row(sb, "類別 / Tipo", str(type, "type_c") + " / " + str(type, "type_p"));
        row(sb, "機構 / Entidade", str(agency, "org_name") + " / " + str(agency, "org_name_p"));
        row(sb, "開課日期 / Início", str(c, "start_date_real"));
        row(sb, "結束日期 / Fim", str(c, "end_date_real"));
        if (str(c, "exam_date").length() > 0) {
            row(sb, "考試日期 / Data do exame", str(c, "exam_date"));
        }
        row(sb, "上課時間 / Horário", pt ? str(c, "time_p") : str(c, "time_c"));
        row(sb, "時數 / Horas", str(c, "hours"));
        row(sb, "學費 / Propina (MOP)", str(c, "training_fee"));
        row(sb, "餘額 / Vagas", str(c, "available"));
        row(sb, "電話 / Telefone", str(agency, "tel"));
        sb.append("</table><div class=\"content\">")
                .append(pt && str(c, "content_p").length() > 0 ? str(c, "content_p") : str(c, "content_c"))
                .append("</div></body></html>");
        StubHttp.sendText(exchange, 200, StubHttp.HTML, sb.toString());
    }

    private static void row(StringBuilder sb, String label, String value) {
        sb.append("<tr><th>").append(StubHttp.html(label)).append("</th><td>")
                .append(StubHttp.html(value)).append("</td></tr>");
    }

    private void videoPage(HttpExchange exchange, Map<String, String> q) throws IOException {
        String id = trim(q.get("id"));
        boolean pt = "p".equalsIgnoreCase(trim(q.get("lang")));
        for (int i = 0; i < videos.size(); i++) {
            Map<String, Object> video = videos.get(i);
            if (str(video, "id").equals(id)) {
                String title = pt ? str(video, "title_p") : str(video, "title_c");
                String image = str(video, "subpicurl");
                if (image.startsWith("/")) {
                    image = baseUrl() + image;
                }
                StubHttp.sendText(exchange, 200, StubHttp.HTML,
                        "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>"
                                + StubHttp.html(title) + "</title></head><body><h1>"
                                + StubHttp.html(title) + "</h1><img src=\""
                                + StubHttp.html(image) + "\" alt=\"\"></body></html>");
                return;
            }
        }
        StubHttp.sendText(exchange, 404, StubHttp.HTML,
                "<!DOCTYPE html><html><body><p>404</p></body></html>");
    }

    private void image(HttpExchange exchange, String name) throws IOException {
        File file = imageDir == null || !IMAGE_NAME.matcher(name).matches()
                ? null : new File(imageDir, name);
        if (file == null || !file.isFile()) {
            StubHttp.sendNotFound(exchange);
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String type = "application/octet-stream";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            type = "image/jpeg";
        } else if (lower.endsWith(".png")) {
            type = "image/png";
        } else if (lower.endsWith(".gif")) {
            type = "image/gif";
        } else if (lower.endsWith(".webp")) {
            type = "image/webp";
        }
        StubHttp.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    // ---------------------------------------------------------------- small helpers

    private static String str(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : value.toString();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /** "a!@b!@" -> {a, b}: split after decoding, blanks dropped, order kept. */
    private static Set<String> splitList(String value) {
        Set<String> set = new LinkedHashSet<String>();
        if (value == null) {
            return set;
        }
        String[] parts = value.split(Pattern.quote(LIST_SEPARATOR));
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() > 0) {
                set.add(part);
            }
        }
        return set;
    }

    /** A yyyy-MM-dd bound, or null (no bound) when empty or malformed. */
    private static String date(String value) {
        String v = trim(value);
        return DATE.matcher(v).matches() ? v : null;
    }

    /** A numeric bound or value, or null when empty or not a number. */
    private static Double number(String value) {
        String v = trim(value);
        if (v.length() == 0) {
            return null;
        }
        try {
            double d = Double.parseDouble(v);
            return Double.isNaN(d) || Double.isInfinite(d) ? null : Double.valueOf(d);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int positiveInt(String value, int fallback) {
        try {
            int n = Integer.parseInt(trim(value));
            if (fallback > 0 ? n > 0 : n >= 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // fall through
        }
        return fallback;
    }

    private static Map<String, Object> objectOf(Map<String, Object> map, String key) throws IOException {
        Object value = map.get(key);
        if (!(value instanceof Map)) {
            throw new IOException("portal data: \"" + key + "\" must be an object");
        }
        return (Map<String, Object>) value;
    }

    private static List<Map<String, Object>> listOf(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (!(value instanceof List)) {
            return new ArrayList<Map<String, Object>>();
        }
        return (List<Map<String, Object>>) value;
    }
}
