/*
 * Shows the user's favorites as a list, loaded on a worker thread and handed back through a
 * handler. refreshSearchList clears the list, raises refreshCount and starts a ReadDataThread that
 * captures the count. The handler adds the results only if that count is still current and the
 * activity is alive, and shows the no-data notice when nothing is listed. The static
 * refreshActivity lets the main tab screen trigger a reload on the last created instance.
 */
package gov.welnonex.pdac.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bj.android.util.CodeUtils;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.DataUtils;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.adapter.SearchAdapter;
import gov.welnonex.pdac.base.BasisRoboActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 收藏页面
 */
public class MakeActivity extends BasisRoboActivity{
	/**
	 * Set in onCreate; refreshActivity throws until an instance exists.
	 */
	private static MakeActivity makeActivity;
	@InjectView(R.id.no_data)
	private TextView no_data;
	@InjectView(R.id.search_view)
	private ListView search_view;
	private SearchAdapter searchAdapter=null;
	LayoutInflater layoutInflater;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private ReadDataHandler handler= new ReadDataHandler();
	private ReadDataThread readDataThread=null;
	// Counts the refreshes, so that favorites loaded for an older one are dropped.
	private int refreshCount=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.make);
        makeActivity=this;
        layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
        
        ActivityUtils.onBarChangeMenu(this);
        String lang = ActivityUtils.getLanguage(this);
		if(lang.equals("zh_TW")){
	        ActivityUtils.setTitle(this, R.drawable.c_img_title_my_favorites_2x);
		}else {
			ActivityUtils.setTitle(this, R.drawable.p_img_title_my_favorites_2x);
		}
        List<HashMap<String,String>> searchList = new ArrayList<HashMap<String,String>>();
        searchAdapter=new SearchAdapter(this, searchList);
        search_view.setAdapter(searchAdapter);
        search_view.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's map goes to the detail screen as a Serializable extra under "data".
				HashMap<String,String> data=(HashMap<String,String>)searchAdapter.dataList.get(position);
				Intent intent=new Intent(MakeActivity.this, SearchResultActivity.class);
				Bundle bundle = new Bundle();  
				bundle.putSerializable("data", data);
				intent.putExtras(bundle);  
				startActivityForResult(intent, 1);
			}
		});
    }
	
	public static void refreshActivity(){
		makeActivity.refreshSearchList();
	}
	public void refreshSearchList(){
		no_data.setVisibility(View.GONE);
		search_view.setVisibility(View.VISIBLE);
		searchAdapter.dataList.clear();
		searchAdapter.notifyDataSetChanged();
		// Raised before the thread is built, so the new thread captures the new count.
		refreshCount++;
		readDataThread=new ReadDataThread();
    	readDataThread.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(readDataThread!=null&&readDataThread.isAlive()){
			handler.removeCallbacks(readDataThread);
			readDataThread=null;
		}
	}
	
	/**
	 * 返回键
	 */
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	// Two back presses within 2000 ms exit: with exitTime at 0 the first press always
        	// shows the toast, a second press 1500 ms later finishes and ends the process, and one
        	// 2500 ms later shows the toast again.
        	if ((System.currentTimeMillis() - exitTime) > 2000) {
        		Toast.makeText(getApplicationContext(), getString(R.string.out_app), Toast.LENGTH_SHORT).show();  
        		exitTime = System.currentTimeMillis();  
        	} else {  
				finish();
        	    System.exit(0);
        	}
    		return true;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	class ReadDataHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Stale replies are dropped: after refreshes 1 and 2, the reply tagged 1 no longer
			// matches 2 and is ignored, so no rows are added twice.
			if(isDestroyed()||msg.arg1!=refreshCount){
				return;
			}
			List<HashMap<String,String>> datas=(List<HashMap<String,String>>)msg.obj;
			if(CodeUtils.isNotEmpty(datas)){
				searchAdapter.dataList.addAll(datas);
				searchAdapter.notifyDataSetChanged();
			}
			// Also reached when datas is null, so an empty favorites store shows the no-data
			// notice.
			if(CodeUtils.isEmpty(searchAdapter.dataList)){
				no_data.setVisibility(View.VISIBLE);
				search_view.setVisibility(View.GONE);
			}
		}
	}
	
	public class ReadDataThread extends Thread {
		/**
		 * Set when the thread is constructed on the calling thread, which fixes the refresh this
		 * load belongs to.
		 */
		private int refresh=refreshCount;
		@Override
		public void run() {
			List<String> makes=DataUtils.getAllMake(MakeActivity.this);
			List<HashMap<String,String>> datas = null; 
			// datas stays null when no favorites are stored; the message is still sent so the
			// handler can show the empty state.
			if(CodeUtils.isNotEmpty(makes)){
				datas=DataUtils.getDatas(makes);
			}
			Message msg = new Message();
			msg.obj = datas;
			msg.arg1 = refresh;
			handler.sendMessage(msg);
		}
	}
}
