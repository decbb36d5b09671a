/*
 * Drives the home screen inside the tab host against the portal server through Robolectric. Each
 * test opens the home tab, waits until its sections have filled in, then taps views and checks the
 * intents started, the dialogs shown, the saved preference and the toast. Some tests first point a
 * DataUtils URL at a missing page or a closed port, so that section's load fails and the screen's
 * fallback can be checked. The tab host is kept because permission results are delivered to it,
 * not to the home activity.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import gov.welnonex.pdac.activity.MacauPublicServiceLoginActivity;
import gov.welnonex.pdac.activity.MainActivity;
import gov.welnonex.pdac.activity.MainTabActivity;
import gov.welnonex.pdac.activity.MessageActivity;
import gov.welnonex.pdac.activity.NewsActivity;
import gov.welnonex.pdac.activity.SearchActivity;
import gov.welnonex.pdac.activity.SingleWebActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {

    /**
     * Set by each start so that sign tests can feed permission results to the host activity.
     */
    private MainTabActivity tabs;

    private MainActivity startHome() throws Exception {
        tabs = startTabs();
        final MainActivity home = startTab(tabs, "img_menu_logo", MainActivity.class);
        // The sections fill in after the screen starts, so this polls until four things hold: news
        // rows exist, the ad pager has an adapter, the category label has text, and the video
        // strip either has rows or is hidden. The either-or on the videos lets a test with no
        // videos wait here too.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((LinearLayout) home.findViewById(R.id.new_content)).getChildCount() > 0
                        && ((ViewPager) home.findViewById(R.id.main_gallery)).getAdapter() != null
                        && ((TextView) home.findViewById(R.id.text_styleis)).length() > 0
                        && (((LinearLayout) home.findViewById(R.id.image_content)).getChildCount() > 0
                        || !home.findViewById(R.id.image_scrollView).isShown());
            }
        });
        return home;
    }

    @Test
    public void homeShowsThePortalsNewsAdsCategoryAndVideos() throws Exception {
        MainActivity home = startHome();
        LinearLayout news = (LinearLayout) home.findViewById(R.id.new_content);
        // The portal's news gives three rows, and each row's date is shown in day/month form.
        assertEquals(3, news.getChildCount());
        assertEquals("20/11", ((TextView) news.getChildAt(0).findViewById(R.id.new_date)).getText().toString());
        assertEquals("2024年第一季持續進修課程開放報名",
                ((TextView) news.getChildAt(0).findViewById(R.id.new_info)).getText().toString());
        ViewPager ads = (ViewPager) home.findViewById(R.id.main_gallery);
        // The pager holds two ads. A saved selectStyleis of 1 matches the chooser's rule of index
        // plus one, so the first category, index 0, is the one shown.
        assertEquals(2, ads.getAdapter().getCount());
        assertEquals("持續進修課程", ((TextView) home.findViewById(R.id.text_styleis)).getText().toString());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(home).getInt("selectStyleis", 0));

        // Tapping the first ad opens its training page through ACTION_VIEW, with the training
        // number passed as search_training_no.
        ads.getChildAt(0).performClick();
        Intent ad = started(home);
        assertEquals(Intent.ACTION_VIEW, ad.getAction());
        assertEquals(portal.baseUrl() + "/cessportal2020/edu/cess/publish_training/Publish_Training_main_page.jsp"
                + "?search_training_no=C2023-0026", ad.getDataString());

        LinearLayout videos = (LinearLayout) home.findViewById(R.id.image_content);
        assertEquals(2, videos.getChildCount());
        // A video tap opens SingleWebActivity and passes the video page, with its id and lang=c,
        // as the url extra.
        videos.getChildAt(0).findViewById(R.id.main_image_id).performClick();
        Intent video = started(home);
        assertEquals(SingleWebActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(portal.baseUrl() + "/video.html?id=39646&lang=c", video.getStringExtra("url"));
    }

    @Test
    public void categoryChooserSavesTheChosenStyle() throws Exception {
        MainActivity home = startHome();
        home.findViewById(R.id.text_styleis).performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The chooser lists two categories. Picking index 1 saves 2 and shows that category's name
        // on the label.
        assertEquals(2, chooser.getItems().length);
        chooser.clickOnItem(1);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(home).getInt("selectStyleis", 0));
        assertEquals("公開考試", ((TextView) home.findViewById(R.id.text_styleis)).getText().toString());
    }

    @Test
    public void withoutCategoriesTheCategoryTapOpensNoChooser() throws Exception {
        // no server there (the next test's pointDataUtils puts the portal back)
        DataUtils.searchCategUrl = DataUtils.searchCategUrl.replace(portal.baseUrl(), "http://127.0.0.1:1");
        tabs = startTabs();
        final MainActivity home = startTab(tabs, "img_menu_logo", MainActivity.class);
        // Only the video strip is waited for, because with no categories the label stays empty and
        // startHome's wait for label text would not be met.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((LinearLayout) home.findViewById(R.id.image_content)).getChildCount() > 0;
            }
        });
        // The latest dialog before the tap is kept, so finding the same dialog afterwards shows
        // that the tap opened none.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        home.findViewById(R.id.text_styleis).performClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutVideosTheVideoSectionHides() throws Exception {
        // With no video list, both image_scrollView and msg3 are gone, and startHome's either-or
        // still lets the wait finish.
        DataUtils.videoUrl = portal.baseUrl() + "/no-such-list?langsel=";
        MainActivity home = startHome();
        assertEquals(View.GONE, home.findViewById(R.id.image_scrollView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.msg3).getVisibility());
    }

    @Test
    public void searchMessagesAndBackOnTheHomeScreen() throws Exception {
        MainActivity home = startHome();
        ((EditText) home.findViewById(R.id.text_keyword)).setText("Excel");
        home.findViewById(R.id.image_search).performClick();
        // The typed keyword is passed to SearchActivity as the keyword extra.
        Intent search = started(home);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Excel", search.getStringExtra("keyword"));

        // The left title image opens the message list.
        home.findViewById(R.id.image_title_left).performClick();
        assertEquals(MessageActivity.class.getName(), started(home).getComponent().getClassName());

        // The back key is consumed (onKeyDown returns true), and the out_app toast is shown.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(home.getString(R.string.out_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedNewsOpensItsDetail() throws Exception {
        MainActivity home = startHome();
        ((LinearLayout) home.findViewById(R.id.new_content)).getChildAt(1).performClick();
        NewsActivity detail = start(NewsActivity.class, started(home));
        assertEquals("惡劣天氣下課程安排", ((TextView) detail.findViewById(R.id.news_title)).getText().toString());
        assertEquals("05-10-2023", ((TextView) detail.findViewById(R.id.news_date)).getText().toString());
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.news_body)).getLastLoadDataWithBaseURL().data
                .contains("八號或以上風球"));
    }

    @Test
    public void signOpensTheLoginOnlyOnceLocationAndCameraAreGranted() throws Exception {
        MainActivity home = startHome();
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
        // Request code 1000 is answered with the camera denied, so no login screen is started.
        home.findViewById(R.id.sign).performClick();
        tabs.onRequestPermissionsResult(1000, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(started(MacauPublicServiceLoginActivity.class));

        home.findViewById(R.id.sign).performClick();
        // Both permissions are granted on the application as well as in the result array, and only
        // then is the login started.
        shadowOf(app()).grantPermissions(perms);
        tabs.onRequestPermissionsResult(1000, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent login = started(MacauPublicServiceLoginActivity.class);
        MacauPublicServiceLoginActivity page = start(MacauPublicServiceLoginActivity.class, login);
        // The login page loads personal_account_url into its WebView, and the left title image
        // finishes the page.
        assertEquals(page.getString(R.string.personal_account_url),
                shadowOf((WebView) page.findViewById(R.id.news_body)).getLastLoadedUrl());
        page.findViewById(R.id.image_title_left).performClick();
        assertTrue(page.isFinishing());
    }
}
