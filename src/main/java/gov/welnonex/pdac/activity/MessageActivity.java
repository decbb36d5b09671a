/*
 * Shows a paged list of messages fetched from a remote API and loads the next page whenever the
 * list is scrolled to its last row. Each ReadDataThread run fetches one page off the main thread
 * and posts two messages to ReadDataHandler: what 0 to show the progress dialog, then what 1
 * carrying the parsed rows, or null on failure. The handler runs on the main thread, appends rows
 * to dataList (which the SimpleAdapter displays) and sets isLoad, which gates further
 * scroll-triggered loads. The first load starts in onAttachedToWindow, and onCreate also starts a
 * thread that registers the device's registration id with the server.
 */
package gov.welnonex.pdac.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bj.android.util.CodeUtils;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.Application;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.ServerUtilities;
import gov.welnonex.pdac.base.BasisRoboActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class MessageActivity extends BasisRoboActivity
{
    @InjectView(R.id.no_data)
    private TextView no_data;
    @InjectView(R.id.view_message)
    public ListView view_message;

    /**
     * Bound to dataList, so the list changes only after rows are added there and
     * notifyDataSetChanged is called.
     */
    public SimpleAdapter adapter = null;
    /**
     * Page number sent as the p parameter; the fetch thread reads it and increments it, so page 1
     * is requested first.
     */
    public int page = 1;
    /**
     * Set true only after a page returns at least one row and false after an empty page; a failed
     * fetch leaves it unchanged.
     */
    public boolean isLoad = false;
    /**
     * Rows are maps with keys Content and SendTime; only the handler adds to it, on the main
     * thread.
     */
    private List dataList = new ArrayList();
    ProgressDialog dialog = null;

    private ReadDataHandler handler = new ReadDataHandler();
    private ReadDataThread  readDataThread = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be called before setContentView, or requesting the window feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message);

        String language = ActivityUtils.getLanguage(MessageActivity.this);

        if (language.equals("zh_TW"))
        {
            ActivityUtils.setTitle(this, R.drawable.c_img_title_special_news_2x);
        } else
        {
            ActivityUtils.setTitle(this, R.drawable.p_img_title_special_news_2x);
        }

      //退回
        ActivityUtils.onBarBack(this);

        view_message.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Fires when the last row is visible, e.g. first 10 + visible 5 == total 15;
                // isLoad keeps this from loading before a first non-empty page or after an empty
                // one.
                if( isLoad && firstVisibleItem+visibleItemCount==totalItemCount)
                {
                    // Starts a fetch only when none is running, so two pages are never requested
                    // at once from scrolling.
                    if( readDataThread==null || readDataThread.isAlive()==false )
                    {
                        refreshSearchList();
                    }
                }
            }
        });

        adapter = new SimpleAdapter(this, dataList,
                R.layout.message_row,
                new String[] { "Content", "SendTime"},
                new int[] { R.id.text1, R.id.text2 });
        view_message.setAdapter( adapter );

        dialog = new ProgressDialog( MessageActivity.this );
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.msg_loading));

        final android.content.Context context = this;

        // Registration does network work, so it runs on its own thread instead of the main thread.
        new Thread()
        {
            public void run()
            {
                ServerUtilities.register(context, Application.regId, true);
            }
        }.start();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Loads the first page; unlike the scroll path, this call does not check for a running
        // fetch.
        refreshSearchList();
    }

    public void refreshSearchList()
    {
        readDataThread = new ReadDataThread();
        readDataThread.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if( readDataThread!=null && readDataThread.isAlive() )
        {
            handler.removeCallbacks( readDataThread );
            readDataThread = null;
        }
    }

    /**
     * 執行緒資料處理
     *
     */
    class ReadDataHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // the screen is gone
            if( isDestroyed() )
            {
                return;
            }

            if( msg.what==0 )
            {
                //執行緒開始前-顯示訊息框
                if( dialog.isShowing()==false )
                {
                    dialog.show();
                }
            }
            else if( msg.what==1 )
            {
                //執行緒結束後
                List tempdata = (List) msg.obj;

                // Three cases: rows present means append and keep loading, an empty list means the
                // last page was reached, and null (failure) leaves isLoad as it was.
                if( CodeUtils.isNotEmpty(tempdata) )
                {
                    isLoad = true;
                    dataList.addAll(tempdata);
                    adapter.notifyDataSetChanged();
                }
                else if( tempdata!=null )
                {
                    isLoad = false;
                }

                // Swaps the list for the no-data view only when nothing has been loaded at all.
                if (adapter.getCount() == 0)
                {
                    no_data.setVisibility(View.VISIBLE);
                    view_message.setVisibility(View.GONE);
                }

                if( dialog.isShowing()==true )
                    dialog.dismiss();
            }
        }
    }//end class

    //執行緒從遠端取得資料
    public class ReadDataThread extends Thread
    {

        @Override
        public void run()
        {
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage( msg );

            int total = 1;
            // Local list, separate from the activity's field, built off the main thread and handed
            // over in msg.obj so the shared list is changed only in the handler.
            List dataList = new ArrayList();

            try
            {
                // Post-increment: with page 1 the request uses p=1 and page becomes 2.
                String strurl = "http://api.example:90/api.php?m=Device&a=Message&AppID=YOUR_APP_ID&Secret=YOUR_SECRET&DeviceToken="+Application.regId+"&p=" + page++;
                String str = CodeUtils.getUrl(strurl);
                JSONObject json = new JSONObject(str);
                // Expects a JSON object with Pages.Total and a Data array; a missing key or
                // malformed text throws into the catch.
                total = Integer.valueOf(((JSONObject) json.get("Pages")).get("Total").toString()) ;
                JSONArray array = (JSONArray) json.get("Data");

                // Each element must carry Content and SendTime, or the whole page fails.
                for (int i = 0; i < array.length(); i++)
                {
                    Map map = new HashMap();
                    map.put("Content", ((JSONObject) array.get(i)).get("Content").toString());
                    map.put("SendTime", ((JSONObject) array.get(i)).get("SendTime").toString());
                    dataList.add(map);
                }

                str = null;
                strurl = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // failed: the page is asked for again, whole, on the next scroll
                page--;
                dataList = null;
            }

            // The what 1 message is sent even after a failure, so the dialog is always dismissed.
            msg = new Message();
            msg.what = 1;
            msg.obj = dataList;
            handler.sendMessage( msg );
        }
    }
}
