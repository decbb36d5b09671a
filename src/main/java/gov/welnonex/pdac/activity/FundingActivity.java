/*
 * Shows one document read from the file at Application.getClausePath(). The file's text is parsed
 * by DataUtils.getNews, and the first entry's msg_subject, createdate2 and msg_body fill the news
 * layout, with the body as HTML in a WebView. The title image comes from the intent's "title"
 * extra, and the bar's back button is wired last.
 */
package gov.welnonex.pdac.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.Application;
import gov.welnonex.pdac.DataUtils;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.base.BasisRoboActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * 私隐声明: shows the clause document that Application.initApplicationGranted copied to
 * Application.getClausePath(), under the title image given in the "title" extra.
 */
public class FundingActivity extends BasisRoboActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.news);

        // readFile returns whatever text it managed to read; if getNews yields no entries, all
        // three views keep what the layout gives them.
        List clauses = DataUtils.getNews(readFile(Application.getClausePath()));
        if (!clauses.isEmpty())
        {
            Map clause = (Map) clauses.get(0);
            ((TextView) findViewById(R.id.news_title)).setText(clause.get("msg_subject").toString());
            ((TextView) findViewById(R.id.news_date)).setText(String.valueOf(clause.get("createdate2")));
            WebView news_body = (WebView) findViewById(R.id.news_body);
            // Colour 0 is fully transparent, so the layout's background shows behind the body.
            news_body.setBackgroundColor(0);
            news_body.getSettings().setDefaultTextEncodingName("UTF-8");
            // The body is wrapped in a bare HTML page and loaded as UTF-8, matching the default
            // encoding set just above, so non-ASCII text in it renders correctly.
            news_body.loadDataWithBaseURL("", "<html><body>" + clause.get("msg_body").toString() + "</body></html>", "text/html", "UTF-8", "");
        }

        ActivityUtils.setTitle(this, getIntent().getIntExtra("title", 0));
        //退回
        ActivityUtils.onBarBack(this);
    }

    /**
     * The file's text, or "" when it can't be read.
     */
    private static String readFile(String path)
    {
        StringBuilder text = new StringBuilder();
        try
        {
            // Lines are joined with no separator, because readLine drops the line ends; on any
            // exception the trace is printed and the text read up to that point is returned.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
            reader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return text.toString();
    }
}
