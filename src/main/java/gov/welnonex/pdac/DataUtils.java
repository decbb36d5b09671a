/*
 * Fetches JSON from the training portal's endpoints and flattens it into Lists of strings,
 * ItemEntity objects or Maps for the app's screens. It also keeps the user's followed courses in
 * default SharedPreferences. The URL fields are joined with query values, fetched through
 * CodeUtils.getUrl, and most responses are read from their "rows" array. Course searches build a
 * query string in the fourteen-argument getDatas and hand the response to the String overload,
 * which also writes SearchActivity.maxpage. getAllMake, isMake and addMake share the "Key_Make"
 * preference, stored as ",a,b,".
 */
package gov.welnonex.pdac;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bj.android.util.CodeUtils;

import gov.welnonex.pdac.activity.SearchActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import test.pinnedheaderlistview.demo.ItemEntity;

public class DataUtils {

    public static String appsHost = "https://portal.welnonex.gov.mo/cessportal2020/edu/cess/publish_training";
    public static String contact_web = "http://www.welnonex.gov.mo";
    public static String emailAddress = "pdac@welnonex.gov.mo";
    public static String portalHost = "https://portal.welnonex.gov.mo";
    /**
     * These three list URLs differ only in their id parameter; videoUrl ends with "langsel=", so
     * getVideos appends the language code directly.
     */
    public static String newsUrl = portalHost + "/webdsejspace/api/jsonp/gen/JSONP_list_page.jsp?id=58668";
    public static String adUrl = portalHost + "/webdsejspace/api/jsonp/gen/JSONP_list_page.jsp?id=58669";
    public static String videoUrl = portalHost + "/webdsejspace/api/jsonp/gen/JSONP_list_page.jsp?id=58670&langsel=";

    public static String PublishTrainingUrl = appsHost + "/Publish_Training_jsonp_page.jsp";
    public static String PublishTrainingMainUrl = appsHost + "/Publish_Training_main_page";
    /**
     * Ends with "langsel=", so getType(String) appends "P" or "C".
     */
    public static String searchCategUrl=appsHost + "/func_subtype_page.jsp?langsel=";

    /**
     * Ends with the search_training_no parameter name, so a training number can be appended as is.
     */
    public static final String qrcodeUrl = appsHost +
            "/Publish_Training_main_page.jsp?search_training_no=";
    /**
     * Both of these end with the styleis parameter name, so a style value can be appended.
     */
    public static String allCategoryUrl = appsHost + "/func_type_jsonp_page.jsp?styleis=";
    public static String allAgencyUrl = appsHost + "/func_org_name_jsonp_page.jsp?styleis=";

    //region 所有的培训类别
    /**
     * 所有的培训类别
     */
    public static List getType(String allCategoryUrl, String langsel) {
        Log.i("----- SearchActivity", "getAllCategory url is: " + allCategoryUrl);
        String result = CodeUtils.getUrl(allCategoryUrl);
        List list = new ArrayList();
        // An empty fetch gives an empty list, and a JSONException partway through keeps the
        // entries already added.
        if (CodeUtils.isNotEmpty(result)) {
            try {
                JSONObject rr = new JSONObject(result);
                JSONArray lst = (JSONArray) rr.get("rows");

                for (int i = 0; i < lst.length(); i++) {
                    String categStr = "";
                    // Only "1" selects the type_p field; any other value, null included, selects
                    // type_c. Blank names are skipped.
                    if ("1".equals(langsel)) {
                        categStr = ((JSONObject) lst.get(i)).get("type_p").toString();
                    } else {
                        categStr = ((JSONObject) lst.get(i)).get("type_c").toString();
                    }
                    if (CodeUtils.isNotEmpty(categStr)) {
                        list.add(categStr);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;

    }
    //endregion

    //region 所有的培训机构
    /**
     * 所有的培训机构
     */
    public static List getAllAgency(String allAgencyUrl, String langsel) {
        Log.i("----- SearchActivity", "initAllAgency url is: " + allAgencyUrl);
        String result = CodeUtils.getUrl(allAgencyUrl);
        List list = new ArrayList();
        if (CodeUtils.isNotEmpty(result)) {
            try {
                JSONObject rr = new JSONObject(result);
                JSONArray lst = (JSONArray) rr.get("rows");

                for (int i = 0; i < lst.length(); i++) {
                    String typeStr = "";
                    String agentStr = "";
                    // Only "1" picks the _p fields; otherwise type_c and org_name are read.
                    if ("1".equals(langsel)) {
                        typeStr = ((JSONObject) lst.get(i)).get("type_p").toString();
                        agentStr = ((JSONObject) lst.get(i)).get("org_name_p").toString();
                    } else {
                        typeStr = ((JSONObject) lst.get(i)).get("type_c").toString();
                        agentStr = ((JSONObject) lst.get(i)).get("org_name").toString();
                    }

                    // Rows missing either value are dropped, so the list can be shorter than rows.
                    if (CodeUtils.isNotEmpty(typeStr) && CodeUtils.isNotEmpty(agentStr)) {
                        list.add(new ItemEntity(typeStr, agentStr));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    //endregion

    public static void main(String[] args) {
        // A HashSet prints in no set order, while the TreeSet copy sorts the strings, so sb prints
        // "1" to "5" in ascending order.
        Set set = new HashSet();

        set.add("4");
        set.add("5");
        set.add("1");
        set.add("2");
        set.add("3");

        Set sb = new TreeSet();
        sb.addAll(set);

        System.out.println("set = " + set);
        System.out.println("set = " + sb);

        for (Iterator iterator = sb.iterator(); iterator.hasNext(); ) {
            Object object = iterator.next();
            System.out.println("sb = " + object);
        }
    }

    //region 所有的培训类别
    /**
     * 所有的培训类别
     */
    public static List getType(String langsel) {
        try {
            // Only "1" asks for the P list; every other value asks for C.
            String url = searchCategUrl + ("1".equals(langsel) ? "P" : "C");
            List list = new ArrayList();
            String result = CodeUtils.getUrl(url);
            // The response is read as one flat object whose keys are ids and whose values are
            // names, not as a rows array.
            JSONObject json = new JSONObject(result);

            // A TreeSet sorts the keys as strings, so "10" comes before "2".
            Set keys = new TreeSet();// 得到subtype内的type_id
            Iterator it = json.keys();
            for (; it.hasNext(); ) {
                keys.add((String) it.next());
            }

            for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                // A value that is not a String fails the cast. Any exception here, or a failed
                // fetch, ends in null rather than an empty list.
                String value = (String) json.get(key);
                Map map = new HashMap();
                map.put("id", key);
                map.put("name", value);
                list.add(map);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //endregion


    //region get special data
    /**
     * 在news字符串中，通过news id, 找到该news
     */
    public static Map getNewsByMsgId(String news_id, String newsStr) {
        List<Map> list = DataUtils.getNews(newsStr);
        for (int i = 0; i < list.size(); i++) {
            Map map = list.get(i);
            // The first test matches only when the stored id equals the string. The second
            // compares integers, so "07" matches 7. When the first test fails and news_id is not
            // numeric, Integer.valueOf throws.
            if (news_id.equals(map.get("msg_id")) || (Integer.valueOf(news_id).equals(Integer.valueOf(map.get("msg_id").toString())))) {
                return map;
            }
        }
        return null;
    }
    //endregion

    //region 得到所有的公告信息
    /**
     * 得到所有的公告信息
     */
    public static List getNews(String newsStr) {
        // createdate is parsed with the full timestamp pattern and also stored as day-month
        // (createdate1) and day-month-year (createdate2).
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");
        List list = new ArrayList();

        try {
            JSONObject rr = new JSONObject(newsStr);
            JSONArray lst = (JSONArray) rr.get("rows");

            for (int i = 0; i < lst.length(); i++) {
                Map map = new HashMap();
                JSONObject ads = (JSONObject) lst.get(i);

                Object msg_id = ads.get("msg_id");
                map.put("msg_id", msg_id);
                String createdate = (String) ads.get("createdate");
                // An unparseable createdate leaves all three date keys absent instead of dropping
                // the row.
                try {
                    Date time = inputFormat.parse(createdate);
                    map.put("createdate", time);
                    map.put("createdate1", sdf.format(time));
                    map.put("createdate2", sdf2.format(time));
                } catch (Exception e) {
                }

                // A missing msg_subject throws to the outer catch, which ends the loop and returns
                // the rows already built.
                map.put("msg_subject", ads.get("msg_subject"));

                // A missing msg_body becomes an empty string rather than ending the loop.
                try {
                    map.put("msg_body", ads.get("msg_body"));
                } catch (Exception e) {
                    map.put("msg_body", "");
                }

                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;

    }
    //endregion

    //region get ads
    /**
     * 得到所有的广告信息
     */
    public static List getAds(String adStr) {
        List list = new ArrayList();
        try {
            JSONObject rr = new JSONObject(adStr);
            JSONArray lst = (JSONArray) rr.get("rows");

            // The loop starts at index 1, so the first row is never included.
            for (int i = 1; i < lst.length(); i++) {
                Map map = new HashMap();
                JSONObject ads = (JSONObject) lst.get(i);

                Object id = ads.get("id");
                map.put("id", id);

                // getString throws when either key is missing, which ends the whole loop through
                // the outer catch. A blank url or subpicurl only skips this row.
                if (StringUtils.isAnyBlank(ads.getString("url"), ads.getString("subpicurl"))) {
                    continue;
                }
                Object adUrl = ads.get("url");
                map.put("url", adUrl);

                Object image = ads.get("subpicurl");
                map.put("subpicurl", image);

                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;

    }
    //endregion

    //region 得到所有的视频信息
    /**
     * 得到所有的视频信息
     */
    public static List _getVideos(String newsStr, String langsel) {
        List list = new ArrayList();
        try {
            JSONObject rr = new JSONObject(newsStr);
            JSONArray lst = (JSONArray) rr.get("rows");

            // As in getAds, the first row is not read.
            for (int i = 1; i < lst.length(); i++) {
                Map map = new HashMap();
                JSONObject ads = (JSONObject) lst.get(i);

                Object id = ads.get("id");
                map.put("id", id);

                Object adUrl = null;
                // Only lowercase "p" picks p_url; this is the same langsel string that getVideos
                // appended to the request URL.
                if ("p".equals(langsel)) {
                    adUrl = ads.get("p_url");
                } else {
                    adUrl = ads.get("url");
                }
                map.put("url", adUrl);

                Object image = ads.get("subpicurl");
                map.put("subpicurl", image);

                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;

    }

    //endregion

    public static List getVideos(String langsel) {
        // The same langsel is appended to the URL and passed on for field selection. _getVideos
        // catches its own exceptions and returns the rows parsed so far.
        String result = CodeUtils.getUrl(videoUrl + langsel);
        List list = null;
        try {
            list = _getVideos(result, langsel);
        } catch (Exception e) {
            list = new ArrayList();
        }
        return list;
    }


    //region 得到课程的信息
    /**
     * 得到课程的信息
     */
    public static List getDatas(List<String> training_no_array) {

        String url = "";
        url = PublishTrainingUrl;
        String no_str = "";
        // Each number is followed by "!@", so ["A","B"] gives "A!@B!@". The numbers are not
        // URL-encoded.
        for (int i = 0; i < training_no_array.size(); i++) {
            no_str += training_no_array.get(i) + "!@";
        }
        System.out.println("課程資訊 PublishTraining url is: " + url + "?search_training_no=" + no_str);
        String result = CodeUtils.getUrl(url + "?search_training_no=" + no_str);
        return getDatas(result);
    }

    public static List getDatas(String result) {

        List list = new ArrayList();

        // start_date_real is converted from year-month-day with dashes to day/month/year with
        // slashes.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        try {
            JSONObject rr = new JSONObject(result);
            JSONArray lst = (JSONArray) rr.get("rows");
            // Sets the static page count before any row is read. A missing maxpage throws
            // JSONException and leaves the list empty, while a non-numeric one throws
            // NumberFormatException to the caller.
            SearchActivity.maxpage = Integer.valueOf(rr.get("maxpage").toString());

            for (int i = 0; i < lst.length(); i++) {
                // get throws JSONException for any missing key, and the outer catch then returns
                // the rows already added.
                JSONObject jsobj = (JSONObject) lst.get(i);
                String time = null;
                Map map = new HashMap();
                map.put("org_name", jsobj.get("org_name"));
                map.put("training_name", jsobj.get("training_name"));

                map.put("rn", jsobj.get("rn"));
                map.put("time_p", jsobj.get("time_p"));
                map.put("tel", jsobj.get("tel"));
                map.put("time_c", jsobj.get("time_c"));
                map.put("training_type", jsobj.get("training_type"));
                map.put("teacher_info_c", jsobj.get("teacher_info_c"));
                map.put("type_c", jsobj.get("type_c"));

                map.put("id", jsobj.get("id"));
                map.put("time", jsobj.get("time"));
                map.put("cert", jsobj.get("cert"));
                map.put("exam_date", jsobj.get("exam_date"));
                map.put("no_student", jsobj.get("no_student"));
                map.put("teacher_info_p", jsobj.get("teacher_info_p"));

                map.put("end_date_real", jsobj.get("end_date_real"));
                map.put("fee_other", jsobj.get("fee_other"));
                map.put("hours", jsobj.get("hours"));
                map.put("training_no", jsobj.get("training_no"));
                map.put("web", jsobj.get("web"));
                map.put("training_fee", jsobj.get("training_fee"));
                map.put("available", jsobj.get("available"));
                map.put("org_id", jsobj.get("org_id"));
                map.put("content", jsobj.get("content"));
                map.put("formal", jsobj.get("formal"));
                map.put("months", jsobj.get("months"));
                map.put("org_name_p", jsobj.get("org_name_p"));
                map.put("type_p", jsobj.get("type_p"));
                map.put("google_xy", jsobj.get("google_xy"));

                // A missing start_date_real leaves time null.
                try {
                    time = jsobj.get("start_date_real").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    time = null;
                }

                if (CodeUtils.isEmpty(time)) {
                    try {
                        time = jsobj.get("start_date_real").toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // An empty or unparseable date leaves the map without a start_date_real key.
                if (CodeUtils.isNotEmpty(time)) {
                    try {
                        Date time2 = inputFormat.parse(time);
                        time = sdf.format(time2);
                        map.put("start_date_real", time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                list.add(map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
    //endregion

    /**
     * 取得課程資訊
     *
     * @param method 1:费用 2:课程名称 3:机构名称
     */
    public static List getDatas(int page, Integer cateid, String kcmc, String jgmc, String kkrqStart, String kkrqEnd, String jcsjMin, String jcsjMax,
                                String ffStart, String ffEnd, Integer method, Integer maxpage, String langsel, String searchdata) {
        // A null method becomes 0, which falls through to date ordering below.
        if (method == null) {
            method = 0;
        }
        // Negative pages are clamped to 0. stepis fixes the page size at 10.
        if (page < 0) {
            page = 0;
        }
        String url = "stepis=10&pageis=" + page;

        if (cateid != null) {
            url += "&styleis=" + cateid;
        }
        // maxpage is sent only when it is positive.
        if (maxpage != null && maxpage > 0) {
            url += "&maxpage=" + maxpage;
        }
        // Only searchdata, the organisation name and the course name are URL-encoded; the date,
        // hours and fee values are appended raw.
        if (CodeUtils.isNotEmpty(searchdata)) {
            url += "&searchdata=" + CodeUtils.encodeURIComponent(searchdata);
        }
        if ("1".equals(langsel)) {
            url += "&langsel=P";//葡萄牙语
        } else {
            url += "&langsel=C";//繁体中文
        }
        if (CodeUtils.isNotEmpty(jgmc)) {
            url += "&oname=" + CodeUtils.encodeURIComponent(jgmc);
            System.out.println("----- pdac oname " + jgmc);
            System.out.println("----- pdac tname " + CodeUtils.encodeURIComponent(jgmc));

        }
        if (CodeUtils.isNotEmpty(kcmc)) {
            url += "&tname=" + CodeUtils.encodeURIComponent(kcmc);
            System.out.println("----- pdac tname " + kcmc);
            System.out.println("----- pdac tname " + CodeUtils.encodeURIComponent(kcmc));
        }
        // cateid is dereferenced here and in the default ordering branch, so callers that pass a
        // date bound or a method outside 1 to 3 must pass a category.
        if (kkrqStart != null) {

            // Category 2 switches both date bounds to the exam_date parameters.
            if (cateid.intValue() == 2/* 公开考试 */) {
                url += "&exam_date_i=" + kkrqStart;
            } else {
                url += "&date_i=" + kkrqStart;
            }

        }
        if (kkrqEnd != null) {
            if (cateid.intValue() == 2/* 公开考试 */) {
                url += "&exam_date_e=" + kkrqEnd;
            } else {
                url += "&date_e=" + kkrqEnd;
            }

        }
        if (jcsjMin != null) {
            url += "&hours_i=" + jcsjMin;
        }
        if (jcsjMax != null) {
            url += "&hours_e=" + jcsjMax;
        }
        if (ffStart != null) {
            url += "&fee_i=" + ffStart;
        }
        if (ffEnd != null) {
            url += "&fee_e=" + ffEnd;
        }
        //排序 1:费用 2:课程名称 3: 机构名称 需要根据课程类型来选择（注意只能为三个字段之一才有用，否则按照开课日期来排序）
        if (method == 3) {
            url += "&ordermethod=org_name";
        } else if (method == 2) {
            url += "&ordermethod=training_name";
        } else if (method == 1) {
            url += "&ordermethod=training_fee";
        } else {
            // Example: page 0, cateid 2, langsel "1", method null gives
            // "stepis=10&pageis=0&styleis=2&langsel=P&ordermethod=exam_date".
            if (cateid.intValue() == 2/* 公开考试 */) {
                url += "&ordermethod=exam_date";
            } else {
                url += "&ordermethod=start_date_real";
            }

        }

        url = PublishTrainingUrl + "?" + url;

        System.out.println("課程查詢 PublishTrainingUrl url is: " + url);

        String result = CodeUtils.getUrl(url);
        return getDatas(result);
    }

    //region 得到关注的课程是哪些
    /**
     * 得到关注的课程是哪些
     */
    public static List getAllMake(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored form ",12,34," splits into "", "12", "34". The empty piece is filtered out,
        // leaving [12, 34].
        String makes = settings.getString("Key_Make", "");
        String[] make_array = makes.split(",");
        List list = new ArrayList();
        if (make_array != null && make_array.length > 0) {
            for (int i = 0; i < make_array.length; i++) {
                if (CodeUtils.isNotEmpty(make_array[i])) {
                    list.add(make_array[i]);
                }
            }
        }
        return list;
    }
    //endregion

    //region 判断 指定的id课程是否被关注了
    /**
     * 判断 指定的id课程是否被关注了
     */
    public static boolean isMake(String id, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String makes = settings.getString("Key_Make", "");
        // Surrounding commas make "3" not match inside ",13,". This depends on addMake writing a
        // leading and a trailing comma; an empty setting gives false.
        if (makes.indexOf("," + id + ",") > -1) {
            return true;
        }
        return false;
    }
    //endregion

    /**
     * 将指定id的课程加入或删除关注列表
     */
    public static boolean addMake(String id, Context context) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        String make_str_old = settings.getString("Key_Make", "");
        boolean result = false;
        List list = new ArrayList();
        String make_str_new = "";
        String[] make_array = make_str_old.split(",");
        if (make_array != null && make_array.length > 0) {
            for (int i = 0; i < make_array.length; i++) {
                if (CodeUtils.isNotEmpty(make_array[i])) {
                    list.add(make_array[i]);
                }
            }
        }

        // Toggles the id: returns true when it is added and false when it is removed.
        if (!list.contains(id)) {
            list.add(id);
            result = true;
        } else {
            list.remove(id);
            result = false;
        }

        make_array = (String[]) list.toArray(new String[]{});

        // Rebuilds ",a,b" and then appends a trailing comma, so an empty list is stored as ",".
        for (int i = 0; i < make_array.length; i++) {
            make_str_new += "," + make_array[i];
        }

        SharedPreferences.Editor editor = settings.edit();

        editor.putString("Key_Make", make_str_new + ",");
        // commit writes the change before returning.
        editor.commit();

        return result;
    }


}
