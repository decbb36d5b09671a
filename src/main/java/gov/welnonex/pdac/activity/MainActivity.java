/*
 * Builds the home screen, which holds a horizontal strip of news items, an ad gallery, a category
 * picker and a row of video thumbnails. onCreate starts two HTTP requests whose callbacks run off
 * the main thread, read the body there, and hand it to addNews or addAd on the UI thread. Once the
 * window is attached, a separate thread loads categories and videos and then fills the views via
 * runOnUiThread. The "setLanguage" preference picks the query variant for every load, and
 * "selectStyleis" holds the chosen category id shared by the picker and the loader. onCreate must
 * run first because it sets pre, options, mInflater, metric and the progress dialog that the later
 * steps use.
 */
package gov.welnonex.pdac.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.DataUtils;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.adapter.ImageAdapter;
import gov.welnonex.pdac.base.BasisRoboActivity;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import roboguice.inject.InjectView;

public class MainActivity extends BasisRoboActivity {
    @InjectView(R.id.image_title_left)
    ImageView image_title_left;
    @InjectView(R.id.main_gallery)
    private ViewPager main_gallery;
    @InjectView(R.id.new_content)
    private LinearLayout new_content;
    @InjectView(R.id.image_content)
    private LinearLayout image_content;
    @InjectView(R.id.main_ad_content)
    private LinearLayout main_ad_content;
    @InjectView(R.id.image_styleis)
    private ImageView image_styleis;
    @InjectView(R.id.text_styleis)
    private TextView text_styleis;
    @InjectView(R.id.image_title_right)
    private ImageView image_title_right;
    @InjectView(R.id.image_search)
    private ImageView image_search;
    @InjectView(R.id.text_keyword)
    private EditText text_keyword;
    @InjectView(R.id.sign)
    private View sign;
    /**
     * Screen size captured in onCreate; addNews derives each news item's size from its height.
     */
    private DisplayMetrics metric;
    private LayoutInflater mInflater = null;
    SharedPreferences pre = null;
    /**
     * Shared singleton loader; it is initialised in onCreate before any displayImage call uses it.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    int img_top_bar;
    /**
     * Category maps whose "id" and "name" values are strings. The loader thread writes this list
     * and the picker reads it; it stays null until then, or if loading throws.
     */
    List styleis = null;
    /**
     * Video maps read by key "url", "id" and "subpicurl"; filled by the loader thread.
     */
    List images = null;
    /**
     * Created at the end of onCreate, then shown and dismissed by the loader thread in
     * onAttachedToWindow.
     */
    ProgressDialog dialog = null;

    /**
     * Parses the news response and appends one clickable row per item to new_content. It must run
     * on the UI thread because it inflates and adds views.
     */
    public void addNews(String content) {
        int count = getResources().getInteger(R.integer.main_count_weight);
        int height = metric.heightPixels;
        int new_content_height_weight = getResources()
                .getInteger(R.integer.main_new_content_height_weight);
        // The news strip gets its weighted share of the screen height, for example weight 3 of
        // count 10 on a 1920 px screen gives 3/10*1920 = 576 px. The float cast keeps 3/10 from
        // becoming 0 under integer division.
        height = (int) ((float) new_content_height_weight / count * height);
        // Width follows a 16:9 box, so a height of 576 px gives 576/9*16 = 1024 px.
        int width = (int) (height / 9.0F * 16.0F);

        List newsList = DataUtils.getNews(content);

        for (int i = 0; i < newsList.size(); i++) {
            final Map newsItem = (Map) newsList.get(i);
            LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.main_new, null);
            // The item map rides on the view's tag, so the listener reads the tapped row's data
            // from the view it receives.
            view.setTag(newsItem);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Map newsItem = (Map) v.getTag();
                    Intent _intent = new Intent(MainActivity.this, NewsActivity.class);
                    _intent.putExtra("news", (Serializable) newsItem);
                    // Concatenating with "" sends the id as a string whatever its stored type; a
                    // missing id becomes "null".
                    _intent.putExtra("msg_id", newsItem.get("msg_id") + "");
                    _intent.putExtra("title", getString(R.string.news_title));
                    _intent.setAction(Intent.ACTION_VIEW);
                    MainActivity.this.startActivityForResult(_intent, 1);
                }
            });
            view.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.FILL_PARENT));
            TextView dateTv = (TextView) view.findViewById(R.id.new_date);
            TextView infoTv = (TextView) view.findViewById(R.id.new_info);
            // Dashes in the date become slashes, so "a-b-c" shows as "a/b/c". Both keys must be
            // present, otherwise toString throws and the remaining rows are not added.
            dateTv.setText(newsItem.get("createdate1").toString().replace("-", "/"));
            infoTv.setText(newsItem.get("msg_subject").toString());

            // Odd-indexed rows get the alternate background, so the rows alternate colours.
            if (i % 2 == 1) {
                dateTv.setBackgroundResource(R.color.massage_bg);
                infoTv.setBackgroundResource(R.color.massage_bg);
            }
            new_content.addView(view);
        }
    }

    /**
     * Parses the ad list into an ImageAdapter on the gallery. The shared listener expects the
     * clicked view's tag to be a URL string, which it opens with ACTION_VIEW.
     */
    public void addAd(String content) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse((String) v.getTag());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
        };

        List adList = DataUtils.getAds(content);
        ImageAdapter adapter = new ImageAdapter(MainActivity.this, adList, options, listener);
        this.main_gallery.setAdapter(adapter);

    }

    /**
     * Shows a single-choice dialog of category names with the row whose id matches the stored
     * "selectStyleis" preselected. If no id matches, selectId stays 0 and the first row is
     * checked; for example, a stored 7 with ids "3","7" preselects row 1.
     */
    public View.OnClickListener selectStyleis = new View.OnClickListener() {
        public void onClick(View v) {
            // styleis stays null while the category list has not loaded, and there is nothing to
            // choose from.
            if (styleis == null) {
                return;
            }
            int selectStyleisId = pre.getInt("selectStyleis", -1);
            int selectId = 0;
            int id;
            String[] names = new String[styleis.size()];
            for (int i = 0; i < styleis.size(); i++) {
                // Ids are stored as strings and parsed here, so a non-numeric id throws
                // NumberFormatException.
                id = Integer.valueOf((String) ((Map) styleis.get(i)).get("id"));
                names[i] = (String) ((Map) styleis.get(i)).get("name");
                if (id == selectStyleisId) {
                    selectId = i;
                }
            }

            AlertDialog _dlg = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getString(R.string.main_category))
                    .setSingleChoiceItems(names, selectId,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // which indexes the same order as names, so the pick maps back
                                    // to the matching category map. The chosen id is saved and the
                                    // label is updated before the dialog closes.
                                    Map _category = (Map) styleis.get(which);
                                    pre.edit().putInt("selectStyleis",
                                            Integer.valueOf((String) _category.get("id"))).commit();
                                    text_styleis.setText(names[which]);

                                    dialog.dismiss();

                                }
                            }).create();

            _dlg.show();
        }
    };

    /**
     * Each time the window attaches, a new background thread loads categories and videos and then
     * builds the video row on the UI thread.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        new Thread() {
            @Override
            public void run() {
                super.run();


                try {

                    // Dialog calls are posted to the UI thread because the thread started above
                    // cannot touch views directly.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                        }
                    });

                    // The default "0" selects "c" for the video query; any other value selects
                    // "p".
                    String lang = pre.getString("setLanguage", "0");
                    // Each load has its own try block, so a failed category load does not stop the
                    // video load.
                    try {
                        styleis = DataUtils.getType(lang);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        images = DataUtils.getVideos("0".equals(lang) ? "c" : "p");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // This runnable resets the selection to the first category on every load,
                    // replacing any previously saved pick.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // If the category list is null or empty, this throws, the catch
                                // skips the label update, and the video section still runs.
                                Map _selected_category = (Map) styleis.get(0);
                                String _selected_category_id = (String) _selected_category.get("id");
                                String _selected_category_name = (String) _selected_category.get("name");

                                pre.edit().putInt("selectStyleis",
                                        Integer.valueOf(_selected_category_id)).commit();
                                text_styleis.setText(_selected_category_name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // With an empty video list, the section's scroll view, divider and
                                // header are hidden.
                                if (images == null || images.size() == 0) {
                                    findViewById(R.id.image_scrollView).setVisibility(View.GONE);
                                    findViewById(R.id.line3).setVisibility(View.GONE);
                                    findViewById(R.id.msg3).setVisibility(View.GONE);
                                }
                                for (int i = 0; i < images.size(); i++) {
                                    final Map _video_item = (Map) images.get(i);
                                    final String _video_url = _video_item.get("url").toString();
                                    final String _video_id = (String) _video_item.get("id");
                                    final String _video_img = (String) _video_item.get("subpicurl");
                                    System.out.println("url:" + _video_url);
                                    System.out.println("subpicurl:" + _video_img);
                                    LinearLayout _video_layout = (LinearLayout) mInflater
                                            .inflate(R.layout.main_image, null);
                                    ImageView _video_img_item = (ImageView) _video_layout
                                            .findViewById(R.id.main_image_id);

                                    // Thumbnails load asynchronously using the stub, empty and
                                    // error images from options; the listener callbacks do
                                    // nothing.
                                    imageLoader.displayImage(_video_img, _video_img_item,
                                            options, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingStarted(String imageUri,
                                                                             View view) {

                                                }

                                                @Override
                                                public void onLoadingFailed(String imageUri,
                                                                            View view,
                                                                            FailReason failReason) {

                                                }

                                                @Override
                                                public void onLoadingComplete(String imageUri,
                                                                              View view,
                                                                              Bitmap loadedImage) {

                                                }
                                            });

                                    image_content.addView(_video_layout);

                                    _video_img_item.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            Intent i = new Intent(MainActivity.this, SingleWebActivity.class);
                                            i.setAction(Intent.ACTION_VIEW);
                                            // The title extra is a drawable resource id (an int),
                                            // not text.
                                            i.putExtra("title", R.drawable.c_img_title_promotion_video_2x);
                                            i.putExtra("url", _video_url);
                                            MainActivity.this.startActivity(i);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Dismissal comes after both try blocks, so the dialog closes even
                            // when either section failed.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    DisplayImageOptions options;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The loader must be initialised before any displayImage call; options supplies the
        // placeholder images and disk caching used by the adapters and the video row.
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheOnDisc()
                .build();

        // Injected view fields and findViewById only work once this layout is set.
        setContentView(R.layout.main);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        LinearLayout msg1 = (LinearLayout) findViewById(R.id.msg1);
        LinearLayout msg2 = (LinearLayout) findViewById(R.id.msg2);
        LinearLayout msg3 = (LinearLayout) findViewById(R.id.msg3);
        ((TextView) msg1.findViewById(R.id.message))
                .setText(getResources().getStringArray(R.array.main_msg)[0]);
        ((TextView) msg2.findViewById(R.id.message))
                .setText(getResources().getStringArray(R.array.main_msg)[1]);
        ((TextView) msg3.findViewById(R.id.message))
                .setText(getResources().getStringArray(R.array.main_msg)[2]);
        image_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, MessageActivity.class);
                i.setAction(Intent.ACTION_VIEW);
                MainActivity.this.startActivityForResult(i, 1);
            }
        });
        // The zh_TW locale picks one set of title images; every other locale gets the alternate
        // set.
        if (ActivityUtils.getLanguage(MainActivity.this).equals("zh_TW")) {
            img_top_bar = R.drawable.img_top_bar_1;
            ActivityUtils.setTitle(this, R.drawable.c_img_title);
        } else {
            img_top_bar = R.drawable.p_img_title_main_menu_2x;
            ActivityUtils.setTitle(this, R.drawable.p_img_title);
        }

        // pre must be set before the language lookup below and before onAttachedToWindow reads it.
        pre = PreferenceManager.getDefaultSharedPreferences(this);
        text_styleis.setOnClickListener(selectStyleis);
        image_styleis.setOnClickListener(selectStyleis);
        image_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String keyword = text_keyword.getText().toString();
                Intent _intent = new Intent(MainActivity.this, SearchActivity.class);
                _intent.setAction(Intent.ACTION_VIEW);
                _intent.putExtra("keyword", keyword);
                MainActivity.this.startActivityForResult(_intent, 1);
            }
        });

        //消息
        String lang = pre.getString("setLanguage", "0");
        // The news query suffix comes from the stored language: "0" gives C, anything else gives
        // P.
        String langSel = "0".equals(lang) ? "&langsel=C" : "&langsel=P";

        final String _url = DataUtils.newsUrl + langSel;

        // One client serves both the news and the ad requests.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(_url).get().build();
        Call call1 = client.newCall(request);
        // enqueue runs the request off the main thread. A failure is ignored and simply leaves the
        // news strip empty.
        call1.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read on the callback thread, and only addNews, which changes
                    // views, is posted to the UI thread.
                    final String _results = response.body().string();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            addNews(_results);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //广告
        String adLangSel = !"0".equals(lang) ? "&langsel=P" : "&langsel=C";
        // Same mapping as the news query, written inversely: anything other than "0" gives P,
        // otherwise C.
        final String adUrl = DataUtils.adUrl + adLangSel;

        Request request2 = new Request.Builder().url(adUrl).get().build();
        Call call2 = client.newCall(request2);
        call2.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final String _results = response.body().string();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            addAd(_results);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is delegated through the static mainTabActivity reference, which must
                // already be set when the sign view is tapped.
                MainTabActivity.mainTabActivity.showLogin();
            }
        });

        ActivityUtils.onBarWhat(this);
        ActivityUtils.onBarChangeMenu(this);
        MainTabActivity.mainTabActivity.changeMenuState();


        //设置进度条控件
        dialog = new ProgressDialog(this);
        // The dialog is created last in onCreate, which is still before the window attaches, so
        // the loader thread finds it ready.
        dialog.setMessage(getString(R.string.msg_loading));
        dialog.setCanceledOnTouchOutside(false);//点击对话框之外不取消对话框。
        // With both flags off, neither back nor an outside tap closes it; only the loader's
        // dismiss does.
        dialog.setCancelable(false);//开启cancleable标志后，如果用户按下后退按键，dialog会被cancel。
    }

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 means the first press
     * always shows the toast.
     */
    private long exitTime = 0;

    /**
     * 两秒内连按两次返回键退出应用
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first back press shows a toast and records the time; a second press within 2000 ms
        // finishes the activity and ends the process. For example, pressing again 1500 ms later
        // exits, while pressing again 2500 ms later only shows the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.out_app), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                // System.exit ends the whole process after finish, not just this screen.
                System.exit(0);
            }
            // Returning true consumes the key, so the default back handling never runs on the
            // first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
