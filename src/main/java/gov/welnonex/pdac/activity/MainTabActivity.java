/*
 * Builds the main screen: a vertical icon menu beside a TabHost whose tabs host the other
 * activities, built from a language-dependent table of menu rows. onCreate turns each table row
 * into a menu icon and, for page rows, into a tab with the same tag. changeMenu and the static
 * tabDefault keep the highlighted icon and the shown tab in step, and tabDefault outlives a
 * restart so the last choice comes back. The scanner row opens an activity for a result instead of
 * a tab, behind a camera permission check. onCreate also asks for the storage permission and
 * starts push registration, whose receiver and task onDestroy releases.
 */
package gov.welnonex.pdac.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gcm.GCMRegistrar;
import com.zijunlin.zxing.demo.CaptureActivity;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.Application;
import gov.welnonex.pdac.BitmapUtil;
import gov.welnonex.pdac.CommonUtilities;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.ServerUtilities;
import gov.welnonex.pdac.base.BaseTabActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

/**
 * 主程序标签
 */
public class MainTabActivity extends BaseTabActivity implements EasyPermissions.PermissionCallbacks {
	/**
	 * Tab container from the hosting TabActivity; each page row in menu becomes one tab whose tag
	 * is the row's tag string.
	 */
	private  TabHost tabHost;
	private LayoutInflater mInflater = null;
	@InjectView(R.id.scroll_main_menu)
	ScrollView scroll_main_menu;
	@InjectView(R.id.layout_main_menu)
	RadioGroup layout_main_menu = null;
	/**
	 * Static reference to the most recently created instance, set in onCreate and never cleared
	 * here.
	 */
	public static MainTabActivity mainTabActivity;
	/**
	 * Menu icon per row tag, filled for every non-null row including the scanner; changeMenu looks
	 * tags up here and highlights the icon's parent layout.
	 */
	public Map<String,ImageView> imageContents=new HashMap<>();

	/**
	 * Menu rows: [0] tag, [1] icon drawable, [2] kind, [3] activity class, and for kind 2 also [4]
	 * title drawable and [5] page URL. Kind 1 is a native tab, kind 2 a web page tab in
	 * SingleWebActivity, kind 3 a scanner launch without a tab; a null row draws a divider.
	 */
	Object[][] menu;
	/**
	 * Static, so it survives the finish and restart in refreshLanguage; onCreate reselects this
	 * tag, and changeMenu overwrites it on each selection.
	 */
	public static String tabDefault="img_menu_logo";
	
	/**
	 * Shows or hides the side menu: GONE becomes VISIBLE, and any other state becomes GONE.
	 */
	public void changeMenuState(){
		scroll_main_menu.setVisibility(scroll_main_menu.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
	}
	/**
	 * 主页
	 */
	public void setHomeTag(){
		tabHost.setCurrentTabByTag("img_menu_logo");
	}

	/**
	 * 重新选择语言
	 */
	public void refreshLanguage(){
		// Restarting with the same intent reruns onCreate, which rereads the language and rebuilds
		// the menu table and tabs, while the static tabDefault brings back the selected tab.
		finish();
		startActivity(getIntent());
	}

	/**
	 * EasyPermissions calls this method again once every permission asked under request code 1000
	 * is granted, so the login screen opens after the user accepts the prompt.
	 */
	@AfterPermissionGranted(1000)
	public void showLogin(){
		String[]  perms={Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.CAMERA};
		if(!EasyPermissions.hasPermissions(this,perms)) {
			EasyPermissions.requestPermissions(this, "需要打開相機和定位的權限", 1000, perms);
		}else {
			Intent i = new Intent(this, MacauPublicServiceLoginActivity.class);
			startActivity(i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android rejects window feature requests once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainTabActivity=this;
		
        tabHost = getTabHost();
        
        // Only "zh_TW" selects the c_ title images; any other language gets the p_ set and a
        // different contact page, with the same rows in the same order.
        String lang = ActivityUtils.getLanguage(this);
		if(lang.equals("zh_TW")){
			menu = new Object[][]{
					new Object[]{"img_menu_logo",R.drawable.img_menu_logo,1,MainActivity.class},
	                new Object[]{"img_menu_login",R.drawable.img_menu_login,2,SingleWebActivity.class,R.drawable.c_img_title_login_2x, getString(R.string.personal_account_url)},
					new Object[]{"img_menu_qrc_ode",R.drawable.img_menu_qrc_ode,3,CaptureActivity.class},
	                new Object[]{"img_menu_iso",R.drawable.img_menu_iso,2,SingleWebActivity.class,R.drawable.c_img_title_iso, getString(R.string.pdac_index_url)},
		            new Object[]{"img_menu_bookmark",R.drawable.img_menu_bookmark,1,MakeActivity.class},
		            null,
		            new Object[]{"img_menu_civil_participation",R.drawable.img_menu_civil_participation,2,SingleWebActivity.class,R.drawable.c_img_title_civil_participation_2x, getString(R.string.residents_participate_url)},
		            new Object[]{"img_menu_company_participation",R.drawable.img_menu_company_participation,2,SingleWebActivity.class,R.drawable.c_img_title_company_participation_2x, getString(R.string.sector_participation_url)},
		            new Object[]{"img_menu_kiosk",R.drawable.img_menu_kiosk,2,SingleWebActivity.class,R.drawable.c_img_title_kiosk_2x, getString(R.string.information_kiosks_url)},
		            new Object[]{"img_menu_guidelines",R.drawable.img_menu_guidelines,2,SingleWebActivity.class,R.drawable.c_img_title_guidelines_2x, getString(R.string.funding_guidelines_url)},
		            new Object[]{"img_menu_law",R.drawable.img_menu_law,2,SingleWebActivity.class,R.drawable.c_img_title_law_2x, getString(R.string.funding_regulations_url)},
		            new Object[]{"img_menu_download_form",R.drawable.img_menu_download_form,2,SingleWebActivity.class,R.drawable.c_img_title_form_download_2x, getString(R.string.download_forms_url)},
		            null,
		            new Object[]{"img_menu_contact_us",R.drawable.img_menu_contact_us,2,SingleWebActivity.class,R.drawable.c_img_title_contact_us_2x, "https://portal.example/2020/contact.php"},
		            new Object[]{"img_menu_settin",R.drawable.img_menu_settin,1,SetActivity.class} };
		}else{
			menu = new Object[][]{
					new Object[]{"img_menu_logo",R.drawable.img_menu_logo,1,MainActivity.class},
	                new Object[]{"img_menu_login",R.drawable.img_menu_login,2,SingleWebActivity.class,R.drawable.p_img_title_login_2x, getString(R.string.personal_account_url)},

	                new Object[]{"img_menu_qrc_ode",R.drawable.img_menu_qrc_ode,3,CaptureActivity.class},
	                new Object[]{"img_menu_iso",R.drawable.img_menu_iso,2,SingleWebActivity.class,R.drawable.p_img_title_iso, getString(R.string.pdac_index_url)},
		            new Object[]{"img_menu_bookmark",R.drawable.img_menu_bookmark,1,MakeActivity.class},
		            null,
	                new Object[]{"img_menu_civil_participation",R.drawable.img_menu_civil_participation,2,SingleWebActivity.class,R.drawable.p_img_title_civil_participation_2x, getString(R.string.residents_participate_url)},
		            new Object[]{"img_menu_company_participation",R.drawable.img_menu_company_participation,2,SingleWebActivity.class,R.drawable.p_img_title_company_participation_2x, getString(R.string.sector_participation_url)},
		            new Object[]{"img_menu_kiosk",R.drawable.img_menu_kiosk,2,SingleWebActivity.class,R.drawable.p_img_title_kiosk_2x, getString(R.string.information_kiosks_url)},
		            new Object[]{"img_menu_guidelines",R.drawable.img_menu_guidelines,2,SingleWebActivity.class,R.drawable.p_img_title_guidelines_2x, getString(R.string.funding_guidelines_url)},
		            new Object[]{"img_menu_law",R.drawable.img_menu_law,2,SingleWebActivity.class,R.drawable.p_img_title_law_2x, getString(R.string.funding_regulations_url)},
		            new Object[]{"img_menu_download_form",R.drawable.img_menu_download_form,2,SingleWebActivity.class,R.drawable.p_img_title_form_download_2x, getString(R.string.download_forms_url)},
		            null,
					new Object[]{"img_menu_contact_us",R.drawable.img_menu_contact_us,2,SingleWebActivity.class,R.drawable.p_img_title_contact_us_2x, "https://portal.example/2020/contact-p.php"},
					new Object[]{"img_menu_settin",R.drawable.img_menu_settin,1,SetActivity.class} };
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each icon row is 15 % of the screen width tall; for example a 1080 px wide screen gives
		// 162 px rows and 81 px dividers.
		int height = (int) (dm.widthPixels*0.15);
		for(int i=0;i<menu.length;i++){
			final Object[] objects=menu[i];
			if(objects!=null){
				final String tagName=(String)objects[0];
				int imageID=(int)objects[1];
				int typeMenu=(int)objects[2];
				LinearLayout layout_menu = (LinearLayout) mInflater.inflate(R.layout.main_meun, null);
				LinearLayout menu_image_content=(LinearLayout)layout_menu.findViewById(R.id.menu_image_content);
				ImageView menu_image=(ImageView)layout_menu.findViewById(R.id.menu_image);
				menu_image.setImageBitmap(BitmapUtil.ReadBitmapById(MainTabActivity.this, imageID, null));
				
				layout_main_menu.addView(layout_menu);
				LayoutParams params=menu_image_content.getLayoutParams();
				params.height= height;
				// Kinds 1 and 2 each get a tab tagged with the row tag; kind 2 also passes the
				// URL, the title image and act "1" to the page activity.
				if(typeMenu==1||typeMenu==2){//普通的主页面
					final Intent intent = new Intent(MainTabActivity.this, ((Class<?>)objects[3]));
					if(typeMenu==2){//web页面
						int resID=(int)objects[4];
						String menuUrl=(String)objects[5];
						intent.putExtra("url", menuUrl);
						intent.putExtra("title", resID);
						intent.putExtra("act", "1");
					}
					tabHost.addTab(buildTabSpec(tagName, R.string.app_name, intent));
					menu_image.setTag(objects[0]);
					// A click first highlights the icon and records tabDefault, then shows the tab
					// with the same tag.
					menu_image.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							changeMenu(tagName);
							tabHost.setCurrentTabByTag(tagName);
						}
					});
				}else if(typeMenu==3){
					// The scanner row gets no tab; its click goes through the camera permission
					// check in camera().
					final Class<?> clazz=(Class<?>) objects[3];
					menu_image.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							camera(tagName,clazz);
						}
					});
				}
				// Stored for every non-null row so changeMenu can find any tag, the scanner's
				// included.
				imageContents.put(tagName,menu_image);
			}else{//分割线
				View layout_line  = mInflater.inflate(R.layout.main_meun_line, null);
				layout_main_menu.addView(layout_line);
				int lineHeight = height/2;
				// layout_line was inflated without a parent, so it has layout params only after
				// addView above gives it the RadioGroup's defaults; reading them before that would
				// give null.
				LayoutParams lineParams=layout_line.getLayoutParams();
				lineParams.height=lineHeight;
			}
		}

        // Selecting the favorites tab, by click or in code, reloads its list through the static
        // MakeActivity hook.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if("img_menu_bookmark".equals(tabId)){//收藏页面
					MakeActivity.refreshActivity();
				}
			}
		});
        // tabDefault starts as the home tag, so a fresh start shows home, and after
        // refreshLanguage this restores the last tab chosen.
        if(tabDefault!=null){
			changeMenu(tabDefault);
	        getTabHost().setCurrentTabByTag(tabDefault);
        }
        // The bundled offline data is copied once the storage permission is granted.
        performCodeWithPermission("", new PermissionCallback() {
			@Override
			public void hasPermission() {
				Application.initApplicationGranted(MainTabActivity.this);
			}

			@Override
			public void noPermission() {
			}
		}, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any exception in push setup, such as from checkDevice or checkManifest on an unsupported
        // device, is printed and the rest of the setup is skipped; a failure before
        // registerReceiver leaves the receiver unregistered.
        try {//推送通知
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
			final Context context = this;
			// An empty id means the device is not registered with GCM yet, so registration is
			// requested; otherwise the stored id is sent to the app server in the background, and
			// the device is unregistered from GCM when that send fails.
			Application.regId = GCMRegistrar.getRegistrationId(this);
					if (Application.regId.equals("")) {
						GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
					} else {
						// Device is already registered on GCM, check server.
						if (GCMRegistrar.isRegisteredOnServer(this)) {//如果已经远程注册
							mRegisterTask = new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									boolean registered = ServerUtilities.register(context, Application.regId);
									if (!registered) {
										GCMRegistrar.unregister(context);
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									// Cleared on completion, so onDestroy cancels only a task
									// still running.
									mRegisterTask = null;
								}

							};
							mRegisterTask.execute(null, null, null);
						} else {
							mRegisterTask = new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									boolean registered = ServerUtilities.register(context, Application.regId);
									if (!registered) {
										GCMRegistrar.unregister(context);
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									mRegisterTask = null;
								}

							};
							mRegisterTask.execute(null, null, null);
						}
					}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding here is what lets EasyPermissions call the @AfterPermissionGranted method
		// showLogin after a grant.
		EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
		list.contains(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {

	}
	public void requestPermissions(){


	}
	/**
	 * Highlights the scan button and starts the scanner with request code 1. The tab host is not
	 * switched, and tabDefault keeps the shown tab, as the scanner has none.
	 */
	public void openQRCode(final String tagName, final Class<?> clazz){
		String shownTab=tabDefault;
		// changeMenu sets tabDefault to the scanner tag, so the shown tab is saved before the call
		// and put back after it.
		changeMenu(tagName);
		tabDefault=shownTab;
		Intent intent = new Intent(MainTabActivity.this, clazz);
		intent.setAction(Intent.ACTION_VIEW);
		startActivityForResult(intent, 1);
	}
	public void camera(final String tagName, final Class<?> clazz){
		// The callback decides the path: with camera permission the scanner opens; without it a
		// dialog that can't be cancelled explains the need, and its OK button only dismisses it.
		this.performCodeWithPermission("", new PermissionCallback() {
			@Override
			public void hasPermission() {
					openQRCode(tagName,clazz);
			}

			@Override
			public void noPermission() {
				new AlertDialog.Builder(MainTabActivity.this).setTitle(getString(R.string.permission_camera))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						}).show();
			}
		}, Manifest.permission.CAMERA);
	}

	/**
	 * 切换菜单
	 * @param tagName
	 */
	public  void changeMenu(final String tagName){
		new Thread(){public void run() {
			if(tagName.equals("img_menu_logo")){
			}else if(tagName.equals("img_menu_login")){
			}else if(tagName.equals("img_menu_qrc_ode")){
			}else if(tagName.equals("img_menu_bookmark")){
			}else if(tagName.equals("img_menu_civil_participation")){
			}else if(tagName.equals("img_menu_company_participation")){
			}else if(tagName.equals("img_menu_kiosk")){
			}else if(tagName.equals("img_menu_guidelines")){
			}else if(tagName.equals("img_menu_download_form")){
			}else if(tagName.equals("img_menu_contact_us")){
			}else if(tagName.equals("img_menu_settin")){
			}
		}}.start();
		tabDefault=tagName;
		// All icon parents are cleared first so that only the chosen one is highlighted; a tag
		// missing from imageContents makes the lookup below return null and throw.
		for(ImageView imageView:imageContents.values()){
			((View)imageView.getParent()).setBackgroundResource(android.R.color.transparent);
		}
		((View)imageContents.get(tagName).getParent()).setBackgroundResource(R.color.menu_select);
	}

	/**
	 * Every tab gets the app name as its label and no icon; the menu switches tabs by tag.
	 */
	private TabSpec buildTabSpec(String tag, int resLabel, final Intent content) {
		return tabHost.newTabSpec(tag).setIndicator(getString(resLabel),
				null)
				.setContent(content);
	}

	/**
	 * 推送消息需要的定义
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	protected void onDestroy() {
		try {
			// mRegisterTask is null when no task was started or the task has finished.
			if (mRegisterTask != null) {
				mRegisterTask.cancel(true);
			}
			// unregisterReceiver throws when push setup failed before registering; the catch lets
			// super.onDestroy still run in that case.
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	/**
	 * 接收 GCM message
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		// onReceive ignores every broadcast, so messages on DISPLAY_MESSAGE_ACTION have no visible
		// effect here.
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
}
