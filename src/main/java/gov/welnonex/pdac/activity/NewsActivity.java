/*
 * Shows one news item passed as the "news" map extra, putting its subject and date into text views
 * and its HTML body into a WebView, then sets the title image for the current language and the
 * back bar.
 */
package gov.welnonex.pdac.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.base.BasisRoboActivity;

import java.util.Map;

public class NewsActivity extends BasisRoboActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.news);

        TextView news_title = (TextView) findViewById(R.id.news_title);
        TextView news_date = (TextView) findViewById(R.id.news_date);
        String msg_id = getIntent().getStringExtra("msg_id");
        Map news = (Map) getIntent().getSerializableExtra("news");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        WebView news_body = (WebView) findViewById( R.id.news_body );
        // Colour 0 is fully transparent, so the layout background shows through the web content.
        news_body.setBackgroundColor( 0 );

        // Without the extra the views keep their layout defaults.
        if (news != null)
        {
            // Calling toString on a missing key throws NullPointerException, so the map needs
            // msg_subject, createdate2 and msg_body.
            news_title.setText(news.get("msg_subject").toString());
            news_date.setText(news.get("createdate2").toString());
            news_body.getSettings().setDefaultTextEncodingName("UTF-8");
            try
            {
                // Wraps the stored body fragment in a minimal HTML page before loading it.
                news_body.loadDataWithBaseURL("", "<html><body>" + news.get("msg_body").toString() + "</body></html>", "text/html", "UTF-8", "");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        String language = ActivityUtils.getLanguage(NewsActivity.this);

        // The zh_TW locale gets the c_ title image; every other language gets the p_ one.
        if( language.equals("zh_TW") )
            ActivityUtils.setTitle(this, R.drawable.c_img_title_latest_news_2x);
        else
            ActivityUtils.setTitle(this, R.drawable.p_img_title_latest_news_2x);

      //退回
        ActivityUtils.onBarBack(this);
    }
}
