/*
 * Checks SingleWebActivity, the screen behind the web tabs. It loads the url extra with JavaScript
 * on, and after a failed load it shows an error view and reloads on restart. A page alert becomes
 * an AlertDialog that confirms the JsResult, downloads open through an ACTION_VIEW intent, and the
 * left title button finishes the screen.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import gov.welnonex.pdac.activity.SingleWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebPageTest extends AppTestBase {

    private static final String PAGE = "https://portal.welnonex.gov.mo/pdac/c/iso.html";

    @Test
    public void pageLoadsWithJavaScriptAndLoadsAgainAfterAnError() {
        ActivityController<SingleWebActivity> controller = Robolectric.buildActivity(SingleWebActivity.class,
                new Intent().putExtra("url", PAGE).putExtra("act", "1")).setup();
        SingleWebActivity page = controller.get();
        WebView web = (WebView) page.findViewById(R.id.news_body);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // With act set to 1, the right title button is visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.image_title_right).getVisibility());

        // Error code -2 reports a failed host lookup, and the no-data view must then show.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", PAGE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_data).getVisibility());
        // Loading a blank page first makes the check below prove that the restart loaded PAGE
        // again, rather than reading the old value.
        web.loadUrl("about:blank");
        controller.stop().start();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void alertsShowInADialogDownloadsOpenOutsideAndBackFinishes() {
        SingleWebActivity page = start(SingleWebActivity.class, new Intent().putExtra("url", PAGE));
        WebView web = (WebView) page.findViewById(R.id.news_body);
        final boolean[] confirmed = {false};
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
                confirmed[0] = true;
            }
        });
        shadowOf(web).getWebChromeClient().onJsAlert(web, PAGE, "已送出", result);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已送出", shadowOf(alert).getMessage().toString());
        // Pressing OK confirms the JsResult; idling the main looper runs the queued callback that
        // sets confirmed.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);

        // The download URL is handed to another app as the data of a view intent.
        shadowOf(web).getDownloadListener().onDownloadStart(PAGE + "/form.pdf", "", "", "application/pdf", 1);
        Intent download = started(page);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(PAGE + "/form.pdf", download.getDataString());

        page.findViewById(R.id.image_title_left).performClick();
        assertTrue(page.isFinishing());
    }
}
