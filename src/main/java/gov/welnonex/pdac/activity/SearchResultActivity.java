/*
 * Shows the details of one training course passed in as a map under the "data" extra. onCreate
 * fills the text views, picks the field set by the saved "setLanguage" value, and renders the
 * course HTML in a WebView with the search keyword marked in red. The call, map and share buttons
 * read the same `data` map from their listeners. initPopMenu builds the share popup at the end of
 * onCreate, with two share links and a bookmark toggle. The first time the window gains focus, the
 * popup is shown once as a tutorial unless the "showTutorials" flag is already set.
 */
package gov.welnonex.pdac.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bj.android.util.CodeUtils;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.DataUtils;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.base.BaseActivity;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class SearchResultActivity extends BaseActivity{
	@InjectView(R.id.org_name)
	TextView org_name;
	@InjectView(R.id.btn_call)
	Button btn_call;
	@InjectView(R.id.btn_map)
	Button btn_map;
	@InjectView(R.id.training_no)
	TextView training_no;
	@InjectView(R.id.training_name)
	TextView training_name;
	@InjectView(R.id.hours)
	TextView hours;
	@InjectView(R.id.start_date_real)
	TextView start_date_real;
	@InjectView(R.id.time)
	TextView time;
	@InjectView(R.id.training_fee)
	TextView training_fee;
	@InjectView(R.id.available)
	TextView available;
	@InjectView(R.id.no_student)
	TextView no_student;
	@InjectView(R.id.content)
	WebView content;
	@InjectView(R.id.image_title_right)
	ImageView image_title_right;// 分享
	/**
	 * Course record set in onCreate and read by every listener later on. Each key read with
	 * toString() must be present and non-null, or that call throws.
	 */
	HashMap data = null;
	/**
	 * Built only once by initPopMenu. onWindowFocusChanged and the share button assume it is
	 * already built.
	 */
	private PopupWindow shelfPop = null;
	private View mMenuView = null;
	ImageView image_feelbook;
	ImageView image_neibo;
	ImageView image_book_mark;
	/**
	 * Y position in pixels, used with showAtLocation on API N and above instead of a drop-down
	 * under the icon.
	 */
	private int screen_offset=190; //分享屏幕底边偏移值
	/**
	 * Goes from 0 to 1 on the first focus gain, so later focus changes never reach the tutorial
	 * check.
	 */
	int start=0;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// This runs on focus rather than in onCreate so that the anchor icon is attached to a
			// shown window when the popup opens.
			if(start==0){
			start++;
			SharedPreferences pp = PreferenceManager
	                .getDefaultSharedPreferences(this);
			// The flag is written only after the popup is shown. So the automatic tutorial appears
			// once per install, and the share button opens it afterwards.
			if(!pp.getBoolean("showTutorials", false)){
			// Below N the popup drops down from the share icon. From N on it is placed at the
			// fixed offset from the window's top-left, because of NO_GRAVITY.
			if (android.os.Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.N){
			shelfPop.showAsDropDown(image_title_right);
			} else{
				shelfPop.showAtLocation(image_title_right, Gravity.NO_GRAVITY, 0,screen_offset);
			}
	        Editor editor = pp.edit();
	        editor.putBoolean("showTutorials", true);
	        editor.commit();
			}
		}
	}
	}
	private void initPopMenu() {
		if (shelfPop == null) {
			mMenuView = getLayoutInflater().inflate(R.layout.search_result_share, null);
			
			// The popup is full-screen and focusable. A background is set, which older platform
			// versions need before a popup dismisses on back or outside touch.
			shelfPop = new PopupWindow(mMenuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
			shelfPop.setBackgroundDrawable(new BitmapDrawable());
			
			image_feelbook = (ImageView) mMenuView.findViewById(R.id.image_feelbook);
			image_neibo = (ImageView) mMenuView.findViewById(R.id.image_neibo);
			image_book_mark = (ImageView) mMenuView.findViewById(R.id.image_book_mark);

			image_feelbook
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Builds the public course URL from the record's "id" and encodes it
							// as a whole, so it travels as the value of the single "u" parameter.
							String url = CodeUtils.encodeURIComponent(DataUtils.PublishTrainingMainUrl+"?Fsearch_training_no="+data.get("id"));
							System.out.println("image_feelbook url is: "+"http://www.facebook.com/sharer/sharer.php?u="+url);
							Uri uri = Uri.parse("http://www.facebook.com/sharer/sharer.php?u="+url);
							Intent intent = new Intent(Intent.ACTION_VIEW,uri);
							startActivity(intent);

						}
					});

			image_neibo
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Uses the same course URL as the first share button, passed as the
							// "url" parameter of the second share service.
							String url = CodeUtils.encodeURIComponent(DataUtils.PublishTrainingMainUrl+"?Fsearch_training_no="+data.get("id"));
							System.out.println("image_neibo url is: "+"http://service.weibo.com/share/share.php?title=share&url="+url);
							Uri uri = Uri.parse("http://service.weibo.com/share/share.php?title=share&url="+url);
							Intent intent = new Intent(Intent.ACTION_VIEW,uri);
							startActivity(intent);

						}
					});
			
			// The bookmark key is "training_no", not "id". It is read once while the popup is
			// built and captured by the listener below.
			final String training_no = (String) data.get("training_no");
			// An already bookmarked course starts with the remove icon. Otherwise the layout's
			// default icon stays.
			if(DataUtils.isMake(training_no,this)){
				image_book_mark.setImageResource(R.drawable.btn_book_bark_remove);
			}
			image_book_mark.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The icon follows addMake's result: true shows the remove icon, false the add
					// icon.
					if (DataUtils.addMake(training_no,SearchResultActivity.this)) {
						image_book_mark
								.setImageResource(R.drawable.btn_book_bark_remove);
					} else {
						image_book_mark.setImageResource(R.drawable.btn_book_mark);
					}
				}
			});

			// 屏幕外点击隐藏
			mMenuView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Bounds of the inner panel in the popup's own coordinates. A finger lifted
					// outside them dismisses the popup.
					int height = mMenuView.findViewById(R.id.listview_pop_topLayout).getTop();
					int left = mMenuView.findViewById(R.id.listview_pop_topLayout).getLeft();
					int right = mMenuView.findViewById(R.id.listview_pop_topLayout).getRight();
					int bottom = mMenuView.findViewById(R.id.listview_pop_topLayout).getBottom();
					int y = (int) event.getY();
					int x = (int) event.getX();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < height || y > bottom || x < left || x > right) {
							shelfPopDismiss();
						}
					}
					// Every touch is consumed, so nothing behind the full-screen popup receives
					// it.
					return true;
				}
			});
		}
	}

	private void shelfPopDismiss() {
		if (shelfPop.isShowing()) {
			shelfPop.dismiss();
		}
	}

	/**
	 * Both are filled in onCreate and read later by the map button's listener.
	 */
	String google_xy, location_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_show_result);
		// The extras must hold a HashMap under "data". The casts below also expect String values
		// where they cast.
		data = (HashMap) getIntent().getExtras().get("data");
		String keyword = getIntent().getStringExtra("keyword");
		training_no.setText(data.get("training_no").toString());
		training_name.setText(data.get("training_name").toString());
		hours.setText(data.get("hours").toString());
		
		// Only a non-empty start date is written. Otherwise the layout's own text stays.
		if (CodeUtils.isNotEmpty((String) data
				.get("start_date_real")))
		start_date_real.setText(data.get("start_date_real").toString());
		
		training_fee.setText(data.get("training_fee").toString());
		available.setText(data.get("available").toString());
		no_student.setText(data.get("no_student").toString());

		// Colour follows the free places. Empty or "0" is shown as "0" in the first colour. A
		// one-character count such as "7" gets the second colour, and "12" or more gets the third.
		if (CodeUtils.isEmpty(data.get("available").toString())
				|| "0".equals(data.get("available").toString())) {
			available.setText("0");
			available.setTextColor(Color.rgb(90, 2, 0));
		} else if (data.get("available").toString().length() == 1) {
			available.setTextColor(Color.rgb(239, 120, 0));
		} else {
			available.setTextColor(Color.rgb(41, 114, 45));
		}

		String c = data.get("content").toString();
		if (CodeUtils.isNotEmpty(c)) {
			content.setBackgroundColor(0);
			content.getSettings().setJavaScriptEnabled(true);
			String dataStr;
			try {
				StringBuilder sb = new StringBuilder("<html><body>");
				// The match is literal and case-sensitive. The lookahead skips any match followed
				// by ">" before the next "<", which means a match inside a tag. For keyword "a" in
				// "<a href>a</a>", only the text "a" between the tags is wrapped.
				if (CodeUtils.isNotEmpty(keyword)) {
					// 高亮关键字（按字面匹配）
					// only outside the tags, so that the markup stays whole
					String n = c.replaceAll(Pattern.quote(keyword) + "(?![^<>]*>)", Matcher.quoteReplacement(
							"<font color=\"red\">" + TextUtils.htmlEncode(keyword) + "</font>"));
					sb.append(n);
				} else {
					sb.append(c);
				}
				sb.append("</body></html>");
				dataStr = sb.toString();
				// Loaded with an empty base URL, so relative links in the content have no base to
				// resolve against.
				content.getSettings().setDefaultTextEncodingName("UTF-8");
				content.loadDataWithBaseURL("", dataStr, "text/html", "UTF-8",
						"");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// "1" selects the "_p" field set; any other value, including the default "0", uses the
		// plain fields.
		String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("setLanguage", "0");

		if ("1".equals(lang)) {
			org_name.setText(data.get("org_name_p").toString());
			// 上課時間
			String dateTime_p = data.get("time_p").toString()
					.replace("<br/>", "\n");
			time.setText(dateTime_p);
			// 老师
			String teacher_p = data.get("teacher_info_p").toString();

			// Passed to MapActivity as the name of the place.
			location_name = data.get("org_name_p").toString();
		} else {
			org_name.setText(data.get("org_name").toString());
			// 上課時間
			String dateTime_c = data.get("time_c").toString()
					.replace("<br/>", "\n");
			time.setText(dateTime_c);
			// 老师
			String teacher_p = data.get("teacher_info_c").toString();
			location_name = data.get("org_name").toString();
		}

		image_title_right.setImageResource(R.drawable.btn_share);
		image_title_right.setVisibility(View.VISIBLE);
		image_title_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the view "sb" when the popup is opened by a tap. The automatic tutorial
				// opening leaves it visible.
				shelfPop.getContentView().findViewById(R.id.sb).setVisibility(View.GONE);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
					shelfPop.showAsDropDown(v);
				}else{
					shelfPop.showAtLocation(v, Gravity.NO_GRAVITY, 0, screen_offset);
				}
			}
		});

		btn_call.setText(data.get("tel").toString());
		btn_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials only when a number is present. ACTION_DIAL opens the dialer without
				// placing the call.
				if (CodeUtils.isNotEmpty((String) data
						.get("tel"))) {
					Uri uri = Uri.parse("tel:" + data
							.get("tel"));
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(intent);
				}
			}
		});

		google_xy = (String) data
				.get("google_xy");

		// INVISIBLE keeps the button's space in the layout when there are no coordinates.
		btn_map.setVisibility(CodeUtils.isEmpty(google_xy) ? View.INVISIBLE : View.VISIBLE);

		btn_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtils.mapEntrySet(data);
				// Splits at the first comma and trims both parts. For example, "22.19, 113.54"
				// gives x "22.19" and y "113.54". The value must hold two numbers separated by a
				// comma.
				String google_x = google_xy.substring(0,google_xy.indexOf(",")).trim();
				String google_y = google_xy.substring(google_xy.indexOf(",")+1,google_xy.length()).trim();
				System.out.println("google_x = "+google_x+", google_y = "+google_y);
				Double location_x = Double.parseDouble(google_x);
				Double location_y = Double.parseDouble(google_y);
				Intent intent = new Intent(SearchResultActivity.this,
						MapActivity.class);
				double[] location = { location_x, location_y };
				intent.putExtra("location", location);
				intent.putExtra("location_name", location_name);
				startActivity(intent);
			}
		});
		
		// This must come after `data` is set, because building the popup reads "training_no".
		initPopMenu();

		ActivityUtils.onBarBack(this);
		if(ActivityUtils.getLanguage(this).equals("zh_TW"))
		ActivityUtils.setTitle(this, R.drawable.c_img_title_course_details_2x);
		else
			ActivityUtils.setTitle(this,
					R.drawable.p_img_title_course_details_2x);
	}

}
