/*
 * Holds process-wide static state (the storage root, folder paths for JSONP data, images, ads and
 * videos, a registration id and the unread message count) and derives every file path by appending
 * to ROOT_PATH. On process start, onCreate reads the "setLanguage" preference, turns it into a
 * Locale through SetActivity.getLanguage, applies it as the default and to the app resources, and
 * records it with ActivityUtils.setLanguage. initApplicationGranted must run before the path
 * getters give storage paths: it points ROOT_PATH at external storage, creates the folders, then
 * copies bundled raw resources to any target file that is missing.
 */
package gov.welnonex.pdac;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import com.bj.android.util.CodeUtils;

import gov.welnonex.pdac.activity.SetActivity;

import java.io.File;
import java.util.Locale;

public class Application extends android.app.Application {

    /**
     * Empty until initApplicationGranted runs; before that each getter returns its suffix alone,
     * e.g. getJsonpDir() gives "/pdac/jsonp/".
     */
    public static String ROOT_PATH = "";

    // 本地JSONP路径
    public static String FILE_JSONP = "/pdac/jsonp/";

    public static String VIDEO_IMAGE_PATH = "/pdac/video_image/";
    public static String AD_IMAGE_PATH = "/pdac/ad_image/";
    public static String VIDEO_MP4_PATH = "/pdac/video_mp4/";
    public static String AD_P_IMAGE_PATH = "/pdac/ad_image_p/";

    public static String regId = "";

    /**
     * Read by ActivityUtils.onBarWhat to decide whether and what to show on the message badge.
     */
    public static int MESSAGE_NUM = 0;

    /**
     * JSONP
     */
    public static String getJsonpDir() {
        // Example: ROOT_PATH "/storage/emulated/0" gives "/storage/emulated/0/pdac/jsonp/".
        return ROOT_PATH + FILE_JSONP;
    }

    public static String getVideoImagePath() {
        return ROOT_PATH + VIDEO_IMAGE_PATH;
    }

    public static String getAdImagePath() {
        return ROOT_PATH + AD_IMAGE_PATH;
    }

    public static String getAdPImagePath() {
        return ROOT_PATH + AD_P_IMAGE_PATH;
    }

    public static String getVideoMp4Path() {
        return ROOT_PATH + VIDEO_MP4_PATH;
    }

    /**
     * 新闻JSONP路径
     */
    public static String getNewsJsonpPath() {
        // The directory already ends in a slash, so the file name is appended without a separator.
        return getJsonpDir() + "news.jsonp";
    }

    /**
     * 视频JSONP路径
     */
    public static String getVideoJsonpPath() {
        return getJsonpDir() + "images.jsonp";
    }

    /**
     * 广告JSONP路径
     */
    public static String getAdJsonpPath() {
        return getJsonpDir() + "ad.jsonp";
    }

    public static String getNewsPJsonpPath() {
        return getJsonpDir() + "news_p.jsonp";
    }

    public static String getAdPJsonpPath() {
        return getJsonpDir() + "ad_p.jsonp";
    }

    /**
     * 补贴的JSONP文件
     */
    public static String getSubsidizePath() {
        return getJsonpDir() + "subsidize.jsonp";
    }

    /**
     * 法律JSONP
     */
    public static String getClausePath() {
        return getJsonpDir() + "clause.jsonp";
    }


    /**
     * 创建JSONP文件夹
     */
    public static void createFileDir() {
        // Five folders are made; the order does not matter because mkdirs creates any missing
        // parent such as "/pdac".
        createFileDir(new File(Application.getJsonpDir()));
        createFileDir(new File(Application.getVideoImagePath()));
        createFileDir(new File(Application.getAdImagePath()));
        createFileDir(new File(Application.getVideoMp4Path()));
        createFileDir(new File(Application.getAdPImagePath()));
    }

    public static void createFileDir(File file) {
        // An existing folder is left untouched; mkdirs also creates missing parent folders.
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the default preferences store, separate from the "PDACArgs" store that
        // ActivityUtils writes.
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
        // "0" is used as the code when no language choice has been saved.
        String language = pre.getString("setLanguage", "0");
        Locale myLocale = SetActivity.getLanguage(language);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Records the locale's toString form, e.g. a Locale for English in the US is stored as
        // "en_US".
        ActivityUtils.setLanguage(this, myLocale.toString());
        // Applying the new configuration makes app resources resolve strings for myLocale from
        // here on.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Sets both the single locale and a one-entry locale list so either lookup sees the same
     * language, then builds a new context from that configuration; only the returned context
     * carries it.
     */
    private static Context updateResources(Context context, Locale language) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(language);
        configuration.setLocales(new LocaleList(language));
        return context.createConfigurationContext(configuration);
    }

    public static Context getBaseContext(Context context, Locale language) {
        // Only API 26 (O) and above get a new context; on older versions the input context is
        // returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context = updateResources(context, language);
        }
        return context;
    }

    /**
     * 首页显示后的所有操作
     */
    public static void initApplicationGranted(Context ctx) {
        // Must come first: createFileDir and every path in the copy list read ROOT_PATH.
        ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
        createFileDir();
        String sdCardExist = Environment.getExternalStorageState();//判断sd卡是否存在
        if (sdCardExist.equals(Environment.MEDIA_MOUNTED)) {
        }
        // Each row pairs a raw resource id with its target file; the loop casts element 0 to
        // Integer and element 1 to File, so new rows must keep that order and those types.
        Object[][] rawCopyList = {{R.raw.ad, new File(Application.getAdJsonpPath())},
                {R.raw.images, new File(Application.getVideoJsonpPath())},
                {R.raw.news, new File(Application.getNewsJsonpPath())},
                {R.raw.ad_p, new File(Application.getAdPJsonpPath())},
                {R.raw.news_p, new File(Application.getNewsPJsonpPath())},
                {R.raw.clause, new File(Application.getClausePath())},
                {R.raw.subsidize, new File(Application.getSubsidizePath())},
                {R.raw.image_39646, new File(Application.getVideoImagePath() + "39646.jpg")},
                {R.raw.ad_39100, new File(Application.getAdImagePath() + "39100.jpg")},
                {R.raw.ad_39592, new File(Application.getAdImagePath() + "39592.jpg")},
                {R.raw.ad_39100_p, new File(Application.getAdPImagePath() + "39100.jpg")},
                {R.raw.ad_39592_p, new File(Application.getAdPImagePath() + "39592.jpg")},
                {R.raw.v_1, new File(Application.getVideoMp4Path() + "1.mp4")},
                {R.raw.v_2, new File(Application.getVideoMp4Path() + "2.mp4")},
                {R.raw.v_3, new File(Application.getVideoMp4Path() + "3.mp4")},
        };
        for (Object[] rawList : rawCopyList) {
            Integer raw = (Integer) rawList[0];
            File file = (File) rawList[1];
            // A file already on disk is never overwritten by the bundled copy, so only missing
            // files are restored.
            if (!file.exists()) {
                // CodeUtils copies the raw resource's content to the target path string.
                CodeUtils.copyResourcesToDB(ctx, raw, file.toString());
            }
        }
    }
}
