// Stand-in for the education portal the app reads (news, ads, videos, course categories,
// agencies, course search and course pages), served locally over http on 127.0.0.1.
package gov.welnonex.pdac.stubs;

import com.sun.net.httpserver.HttpExchange;

import gov.welnonex.pdac.DataUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the app's portal URLs from stubs/data/portal.json; /img/NAME serves the files of the
 * image folder. Query values are UTF-8, and a raw '+' is a plus (the app encodes spaces as %20).
 */
@SuppressWarnings("unchecked")
public final class PortalServer extends StubServer {

    private static final String APPS = "/cessportal2020/edu/cess/publish_training";
    private static final String HTML = "text/html; charset=UTF-8";

    private final File imageDir;
    private final Map<String, Object> news;
    private final Map<String, Object> ads;
    private final List<Map<String, Object>> videos;
    private final List<Map<String, Object>> styles;
    private final List<Map<String, Object>> types;
    private final List<Map<String, Object>> agencies;
    private final List<Map<String, Object>> courses;
    private final Map<String, Map<String, Object>> typeById = new HashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Object>> agencyById = new HashMap<String, Map<String, Object>>();

    private PortalServer(File dataFile, File imageDir) throws IOException {
        super(0);
        Map<String, Object> data =
                StubHttp.GSON.fromJson(Files.readString(dataFile.toPath()), Map.class);
        this.imageDir = imageDir;
        news = (Map<String, Object>) data.get("news");
        ads = (Map<String, Object>) data.get("ads");
        videos = (List<Map<String, Object>>) data.get("videos");
        styles = (List<Map<String, Object>>) data.get("styles");
        types = (List<Map<String, Object>>) data.get("types");
        agencies = (List<Map<String, Object>>) data.get("agencies");
        courses = (List<Map<String, Object>>) data.get("courses");
        for (Map<String, Object> type : types) {
            typeById.put(str(type, "id"), type);
        }
        for (Map<String, Object> agency : agencies) {
            agencyById.put(str(agency, "org_id"), agency);
        }
        server.start();
    }

    /** Loads the data and listens on 127.0.0.1 at a free port; imageDir holds the /img/ files. */
    public static PortalServer start(File dataFile, File imageDir) throws IOException {
        return new PortalServer(dataFile, imageDir);
    }

    /** "http://127.0.0.1:PORT", no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points DataUtils' portal URLs at the same paths on this server. */
    public void pointDataUtils() {
        DataUtils.newsUrl = local(DataUtils.newsUrl);
        DataUtils.adUrl = local(DataUtils.adUrl);
        DataUtils.videoUrl = local(DataUtils.videoUrl);
        DataUtils.PublishTrainingUrl = local(DataUtils.PublishTrainingUrl);
        DataUtils.PublishTrainingMainUrl = local(DataUtils.PublishTrainingMainUrl);
        DataUtils.searchCategUrl = local(DataUtils.searchCategUrl);
        DataUtils.allCategoryUrl = local(DataUtils.allCategoryUrl);
        DataUtils.allAgencyUrl = local(DataUtils.allAgencyUrl);
    }

    @Override
    void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubHttp.parseQuery(exchange.getRequestURI().getRawQuery());
        boolean pt = "P".equalsIgnoreCase(q.get("langsel"));
        if (path.equals("/webdsejspace/api/jsonp/gen/JSONP_list_page.jsp")) {
            list(exchange, q.get("id"), pt);
        } else if (path.equals(APPS + "/func_subtype_page.jsp")) {
            Map<String, Object> names = new LinkedHashMap<String, Object>();
            for (Map<String, Object> style : styles) {
                names.put(str(style, "id"), str(style, pt ? "name_p" : "name_c"));
            }
            StubHttp.json(exchange, names);
        } else if (path.equals(APPS + "/func_type_jsonp_page.jsp")) {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> type : types) {
                if (str(type, "style").equals(q.get("styleis"))) {
                    rows.add(StubHttp.object("type_id", str(type, "id"),
                            "type_c", str(type, "type_c"), "type_p", str(type, "type_p")));
                }
            }
            StubHttp.json(exchange, StubHttp.object("rows", rows));
        } else if (path.equals(APPS + "/func_org_name_jsonp_page.jsp")) {
            StubHttp.json(exchange,
                    StubHttp.object("rows", agencyRows(q.get("styleis"), names(q.get("tname")))));
        } else if (path.equals(APPS + "/Publish_Training_jsonp_page.jsp")) {
            StubHttp.json(exchange, q.containsKey("search_training_no") ? byNumbers(q, pt) : search(q, pt));
        } else if (path.equals(APPS + "/Publish_Training_main_page")
                || path.equals(APPS + "/Publish_Training_main_page.jsp")) {
            coursePage(exchange, q, pt);
        } else if (path.equals("/video.html")) {
            videoPage(exchange, q.get("id"), "p".equalsIgnoreCase(q.get("lang")));
        } else if (path.startsWith("/img/")) {
            image(exchange, new File(imageDir, path.substring("/img/".length())));
        } else {
            StubHttp.notFound(exchange);
        }
    }

    // ---------------------------------------------------------------- news, ads, videos

    private void list(HttpExchange exchange, String id, boolean pt) throws IOException {
        String lang = pt ? "P" : "C";
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if ("58668".equals(id)) {
            rows.addAll((List<Map<String, Object>>) news.get(lang));
        } else if ("58669".equals(id)) {
            // row 0 of the ad and video lists is the list itself
            rows.add(StubHttp.object("id", id, "title", pt ? "Publicidade" : "廣告",
                    "url", "", "subpicurl", ""));
            for (Map<String, Object> ad : (List<Map<String, Object>>) ads.get(lang)) {
                Map<String, Object> row = new LinkedHashMap<String, Object>(ad);
                row.put("url", absolute(str(ad, "url")));
                row.put("subpicurl", absolute(str(ad, "subpicurl")));
                rows.add(row);
            }
        } else if ("58670".equals(id)) {
            rows.add(StubHttp.object("id", id, "title", pt ? "Vídeos" : "宣傳影片",
                    "url", "", "p_url", "", "subpicurl", ""));
            for (Map<String, Object> video : videos) {
                rows.add(StubHttp.object("id", str(video, "id"),
                        "title", str(video, pt ? "title_p" : "title_c"),
                        "url", absolute(str(video, "url")),
                        "p_url", absolute(str(video, "p_url")),
                        "subpicurl", absolute(str(video, "subpicurl"))));
            }
        } else {
            StubHttp.notFound(exchange);
            return;
        }
        StubHttp.json(exchange, StubHttp.object("rows", rows));
    }

    // ---------------------------------------------------------------- agencies, courses

    /** A row per type of the style named in tnames (all if none) and agency with its courses. */
    private List<Map<String, Object>> agencyRows(String style, List<String> tnames) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> type : types) {
            if (!str(type, "style").equals(style) || !named(tnames, type, "type_c", "type_p")) {
                continue;
            }
            for (Map<String, Object> agency : agencies) {
                for (Map<String, Object> c : courses) {
                    if (str(c, "type").equals(str(type, "id"))
                            && str(c, "org_id").equals(str(agency, "org_id"))) {
                        rows.add(StubHttp.object("type_c", str(type, "type_c"), "type_p", str(type, "type_p"),
                                "org_id", str(agency, "org_id"), "org_name", str(agency, "org_name"),
                                "org_name_p", str(agency, "org_name_p")));
                        break;
                    }
                }
            }
        }
        return rows;
    }

    /** The courses of search_training_no, in its order. */
    private Map<String, Object> byNumbers(Map<String, String> q, boolean pt) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (String number : names(q.get("search_training_no"))) {
            Map<String, Object> c = course("training_no", number);
            if (c != null) {
                rows.add(courseRow(c, pt, rows.size() + 1));
            }
        }
        return StubHttp.object("maxpage", 1, "total", rows.size(), "rows", rows);
    }

    private Map<String, Object> search(Map<String, String> q, final boolean pt) {
        List<String> tnames = names(q.get("tname"));
        List<String> onames = names(q.get("oname"));
        String keyword = q.containsKey("searchdata")
                ? q.get("searchdata").trim().toLowerCase(Locale.ROOT) : "";
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : courses) {
            Map<String, Object> type = typeById.get(str(c, "type"));
            if (str(type, "style").equals(q.get("styleis"))
                    && named(tnames, type, "type_c", "type_p")
                    && named(onames, agencyById.get(str(c, "org_id")), "org_name", "org_name_p")
                    && matches(c, keyword)
                    && inRange(str(c, "start_date_real"), bound(q.get("date_i")), bound(q.get("date_e")))
                    && inRange(str(c, "exam_date"), bound(q.get("exam_date_i")), bound(q.get("exam_date_e")))
                    && inRange(number(str(c, "hours")), number(q.get("hours_i")), number(q.get("hours_e")))
                    && inRange(number(str(c, "training_fee")),
                            number(q.get("fee_i")), number(q.get("fee_e")))) {
                found.add(c);
            }
        }

        final String order = q.get("ordermethod");
        final Collator collator =
                Collator.getInstance(pt ? new Locale("pt", "PT") : Locale.TRADITIONAL_CHINESE);
        Collections.sort(found, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int r = 0;
                if ("exam_date".equals(order)) {
                    r = str(a, "exam_date").compareTo(str(b, "exam_date"));
                } else if ("training_fee".equals(order)) {
                    r = number(str(a, "training_fee")).compareTo(number(str(b, "training_fee")));
                } else if ("training_name".equals(order)) {
                    r = collator.compare(name(a, pt), name(b, pt));
                } else if ("org_name".equals(order)) {
                    r = collator.compare(orgName(a, pt), orgName(b, pt));
                }
                if (r == 0) {
                    r = str(a, "start_date_real").compareTo(str(b, "start_date_real"));
                }
                return r != 0 ? r : str(a, "training_no").compareTo(str(b, "training_no"));
            }
        });

        int step = Integer.parseInt(q.get("stepis"));
        int page = Integer.parseInt(q.get("pageis"));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (int i = page * step; i < found.size() && i < (page + 1) * step; i++) {
            rows.add(courseRow(found.get(i), pt, i + 1));
        }
        return StubHttp.object("maxpage", (found.size() + step - 1) / step,
                "total", found.size(), "rows", rows);
    }

    /** Whether the course's names or contents (either language, tags left out) hold keyword. */
    private static boolean matches(Map<String, Object> course, String keyword) {
        String[] keys = {"training_name", "training_name_p", "content_c", "content_p"};
        for (String key : keys) {
            if (str(course, key).replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT).contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /** Whether names is empty or holds the map's key1 or key2 value. */
    private static boolean named(List<String> names, Map<String, Object> map, String key1, String key2) {
        return names.isEmpty() || names.contains(str(map, key1)) || names.contains(str(map, key2));
    }

    /** A null bound is no bound. */
    private static <T extends Comparable<T>> boolean inRange(T value, T min, T max) {
        return (min == null || value.compareTo(min) >= 0) && (max == null || value.compareTo(max) <= 0);
    }

    private static String name(Map<String, Object> course, boolean pt) {
        return str(course, pt ? "training_name_p" : "training_name");
    }

    private String orgName(Map<String, Object> course, boolean pt) {
        return str(agencyById.get(str(course, "org_id")), pt ? "org_name_p" : "org_name");
    }

    /** The first course whose key is value, case aside, or null. */
    private Map<String, Object> course(String key, String value) {
        for (Map<String, Object> c : courses) {
            if (str(c, key).equalsIgnoreCase(value)) {
                return c;
            }
        }
        return null;
    }

    /** Every field the app reads, in the language asked for where it varies. */
    private Map<String, Object> courseRow(Map<String, Object> c, boolean pt, int rn) {
        Map<String, Object> type = typeById.get(str(c, "type"));
        Map<String, Object> agency = agencyById.get(str(c, "org_id"));
        return StubHttp.object(
                "org_name", str(agency, "org_name"),
                "training_name", name(c, pt),
                "rn", String.valueOf(rn),
                "time_p", str(c, "time_p"),
                "tel", str(agency, "tel"),
                "time_c", str(c, "time_c"),
                "training_type", str(type, "id"),
                "teacher_info_c", str(c, "teacher_info_c"),
                "type_c", str(type, "type_c"),
                "id", str(c, "id"),
                "time", str(c, pt ? "time_p" : "time_c"),
                "cert", str(c, "cert"),
                "exam_date", str(c, "exam_date"),
                "no_student", str(c, "no_student"),
                "teacher_info_p", str(c, "teacher_info_p"),
                "end_date_real", str(c, "end_date_real"),
                "fee_other", str(c, "fee_other"),
                "hours", str(c, "hours"),
                "training_no", str(c, "training_no"),
                "web", str(agency, "web"),
                "training_fee", str(c, "training_fee"),
                "available", str(c, "available"),
                "org_id", str(c, "org_id"),
                "content", str(c, pt ? "content_p" : "content_c"),
                "formal", str(c, "formal"),
                "months", str(c, "months"),
                "org_name_p", str(agency, "org_name_p"),
                "type_p", str(type, "type_p"),
                "google_xy", str(c.containsKey("google_xy") ? c : agency, "google_xy"),
                "start_date_real", str(c, "start_date_real"),
                "styleis", str(type, "style"));
    }

    // ---------------------------------------------------------------- HTML pages

    private void coursePage(HttpExchange exchange, Map<String, String> q, boolean pt) throws IOException {
        Map<String, Object> c = q.containsKey("Fsearch_training_no")
                ? course("id", q.get("Fsearch_training_no"))
                : course("training_no", q.get("search_training_no"));
        if (c == null) {
            StubHttp.notFound(exchange);
            return;
        }
        Map<String, Object> agency = agencyById.get(str(c, "org_id"));
        Map<String, Object> type = typeById.get(str(c, "type"));
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>").append(html(name(c, pt)))
                .append("</title></head><body><h1>").append(html(str(c, "training_name")))
                .append("</h1><h2>").append(html(str(c, "training_name_p"))).append("</h2><table>");
        row(sb, "課程編號 / N.º do curso", str(c, "training_no"));
        row(sb, "類別 / Tipo", str(type, "type_c") + " / " + str(type, "type_p"));
        row(sb, "機構 / Entidade", str(agency, "org_name") + " / " + str(agency, "org_name_p"));
        row(sb, "開課日期 / Início", str(c, "start_date_real"));
        row(sb, "結束日期 / Fim", str(c, "end_date_real"));
        if (str(c, "exam_date").length() > 0) {
            row(sb, "考試日期 / Data do exame", str(c, "exam_date"));
        }
        row(sb, "上課時間 / Horário", str(c, pt ? "time_p" : "time_c"));
        row(sb, "時數 / Horas", str(c, "hours"));
        row(sb, "學費 / Propina (MOP)", str(c, "training_fee"));
        row(sb, "餘額 / Vagas", str(c, "available"));
        row(sb, "電話 / Telefone", str(agency, "tel"));
        sb.append("</table><div class=\"content\">").append(str(c, pt ? "content_p" : "content_c"))
                .append("</div></body></html>");
        StubHttp.send(exchange, 200, HTML, sb.toString());
    }

    private static void row(StringBuilder sb, String label, String value) {
        sb.append("<tr><th>").append(html(label)).append("</th><td>").append(html(value))
                .append("</td></tr>");
    }

    private void videoPage(HttpExchange exchange, String id, boolean pt) throws IOException {
        for (Map<String, Object> video : videos) {
            if (str(video, "id").equals(id)) {
                String title = html(str(video, pt ? "title_p" : "title_c"));
                StubHttp.send(exchange, 200, HTML,
                        "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title
                        + "</title></head><body><h1>" + title + "</h1><img src=\""
                        + html(absolute(str(video, "subpicurl"))) + "\" alt=\"\"></body></html>");
                return;
            }
        }
        StubHttp.notFound(exchange);
    }

    private static void image(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            StubHttp.notFound(exchange);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        StubHttp.send(exchange, 200, type == null ? "application/octet-stream" : type,
                Files.readAllBytes(file.toPath()));
    }

    // ---------------------------------------------------------------- small helpers

    /** A value of the data; a field left out is "". */
    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    /** A path of this server as a full URL. */
    private String absolute(String url) {
        return url.startsWith("/") ? baseUrl() + url : url;
    }

    /** The same path and query on this server. */
    private String local(String url) {
        return baseUrl() + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    /** "a!@b!@" to {a, b}. */
    private static List<String> names(String value) {
        List<String> names = new ArrayList<String>();
        if (value != null) {
            for (String name : value.split("!@")) {
                if (name.length() > 0) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /** A date bound: null (none) when the value is missing or empty. */
    private static String bound(String value) {
        return value == null || value.length() == 0 ? null : value;
    }

    /** A number, or null (no bound) when missing or not a number. */
    private static Double number(String value) {
        try {
            return value == null ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
