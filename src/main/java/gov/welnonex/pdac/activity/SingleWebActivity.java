/*
 * Shows one web page whose URL comes from the "url" extra, with JavaScript on. When loading fails,
 * a no-data view replaces the WebView and isLoad is set, so the next onStart loads the URL again.
 * JavaScript alerts appear as dialogs, and downloads are handed to another app through
 * ACTION_VIEW. An "act" value of "1" marks a top-level screen, which gets the menu bar and the
 * double-back exit. Any other value gets a back bar.
 */
package gov.welnonex.pdac.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.bj.android.util.CodeUtils;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.base.BasisRoboActivity;

import roboguice.inject.InjectView;

public class SingleWebActivity extends BasisRoboActivity {

	@InjectView(R.id.news_body)
	private WebView news_body;
	@InjectView(R.id.no_data)
	private TextView no_data;
	/**
	 * Set to true by onReceivedError and cleared after a reload, so one failure causes one retry
	 * on the next onStart.
	 */
	private boolean isLoad;
	private String url = null;
	private String act;
	private long exitTime = 0;

	@Override
	public void onStart() {
		super.onStart();
		// Shows the WebView again before reloading, undoing the error state.
		if (isLoad && CodeUtils.isNotEmpty(url)) {
			try {
				no_data.setVisibility(View.GONE);
				news_body.setVisibility(View.VISIBLE);
				news_body.loadUrl(url);
				isLoad = false;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.single_web);
		url = getIntent().getStringExtra("url");
		act = getIntent().getStringExtra("act");

		news_body.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				no_data.setVisibility(View.VISIBLE);
				news_body.setVisibility(View.GONE);
				isLoad = true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open inside this WebView instead of leaving for another app.
				view.loadUrl(url);
				return true;
			}

			public boolean onJsAlert(WebView view, String url,
					final String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SingleWebActivity.this);
				builder.setTitle("Alert");
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
				return true;
			}

		});
		// Alerts become dialogs. The dialog cannot be cancelled, so the page waits until OK calls
		// confirm.
		news_body.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SingleWebActivity.this);
				builder.setTitle("Alert");
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
				return true;
			}

		});
		if (CodeUtils.isNotEmpty(url)) {
			try {
				// The download listener and JavaScript are set only when a URL is present, before
				// the first load.
				news_body.setDownloadListener(new MyWebViewDownLoadListener());
				news_body.getSettings().setJavaScriptEnabled(true);
				news_body.loadUrl(url);
				isLoad = false;
			} catch (Exception e) {
			}
		}
		// The title image resource comes from the "title" extra, with 0 if it is missing.
		ActivityUtils.setTitle(this, getIntent().getIntExtra("title", 0));
		if ("1".equals(act)) {
			ActivityUtils.onBarChangeMenu(this);
		} else {
			ActivityUtils.onBarBack(this);
		}
	}

	/**
	 * Passes a download URL to any app that can view it. If none exists, the exception is only
	 * printed.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only top-level screens use the double-back exit. Otherwise back behaves as normal.
		if ("1".equals(act)) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				// The first press shows a toast and starts a two-second window. A second press
				// within it finishes and exits the process.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.out_app), Toast.LENGTH_SHORT)
							.show();
					exitTime = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0);
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
