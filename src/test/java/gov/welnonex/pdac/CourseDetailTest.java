/*
 * Covers the course detail screen SearchResultActivity and the favourites tab MakeActivity against
 * the portal's course data. detail() opens the screen the way the app does, with a course map from
 * DataUtils.getDatas in "data" and an optional search keyword. The tests then read views, click
 * buttons and check the intents Robolectric records. The favourites test switches
 * MainTabActivity's tab images and waits on the main looper for background loads.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bj.android.util.CodeUtils;

import gov.welnonex.pdac.activity.MainTabActivity;
import gov.welnonex.pdac.activity.MakeActivity;
import gov.welnonex.pdac.activity.MapActivity;
import gov.welnonex.pdac.activity.SearchResultActivity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CourseDetailTest extends AppTestBase {

    private static SearchResultActivity detail(String trainingNo, String keyword) {
        // Only the first result for the single training number is used, so each number passed in
        // must exist in the portal data; the HashMap is cast to Serializable to travel as an
        // extra.
        HashMap course = (HashMap) DataUtils.getDatas(Arrays.asList(trainingNo)).get(0);
        return start(SearchResultActivity.class,
                new Intent().putExtra("data", (Serializable) course).putExtra("keyword", keyword));
    }

    private static int seatColour(SearchResultActivity detail) {
        // The seat count's text colour is what the checks below compare.
        return ((TextView) detail.findViewById(R.id.available)).getCurrentTextColor();
    }

    @Test
    public void detailShowsTheCourseWithSeatsColouredAndTheKeywordHighlighted() {
        SearchResultActivity detail = detail("C2021-0007", "Excel");
        assertEquals("辦公室文書處理", ((TextView) detail.findViewById(R.id.training_name)).getText().toString());
        assertEquals("海濱職業技能培訓中心", ((TextView) detail.findViewById(R.id.org_name)).getText().toString());
        assertEquals("13/03/2021", ((TextView) detail.findViewById(R.id.start_date_real)).getText().toString());
        // The three courses give three seat colours: rgb(90, 2, 0) for C2021-0007, rgb(239, 120,
        // 0) for C2020-0008 and rgb(41, 114, 45) for C2020-0011.
        assertEquals(Color.rgb(90, 2, 0), seatColour(detail));
        // The keyword shows up in the HTML loaded into the WebView, wrapped in a red font tag.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data
                .contains("<font color=\"red\">Excel</font>"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_map).getVisibility());

        SearchResultActivity noPlace = detail("C2020-0008", null);
        assertEquals(Color.rgb(239, 120, 0), seatColour(noPlace));
        // For C2020-0008 the map button is INVISIBLE rather than GONE, so it still takes up its
        // space in the layout.
        assertEquals(View.INVISIBLE, noPlace.findViewById(R.id.btn_map).getVisibility());
        assertEquals(Color.rgb(41, 114, 45), seatColour(detail("C2020-0011", null)));
    }

    @Test
    public void callDialsAndMapOpensTheCoursePlace() {
        SearchResultActivity detail = detail("C2020-0011", null);
        detail.findViewById(R.id.btn_call).performClick();
        Intent call = started(detail);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // ACTION_DIAL only fills in the number on the dialer; it places no call.
        assertEquals("tel:28000101", call.getDataString());

        detail.findViewById(R.id.btn_map).performClick();
        // The map intent is found by its target class, which skips any other starts recorded
        // before it.
        Intent map = started(MapActivity.class);
        // Both coordinates are checked as doubles with a 1e-9 tolerance, index 0 first and then
        // index 1.
        assertEquals(22.1946, map.getDoubleArrayExtra("location")[0], 1e-9);
        assertEquals(113.5452, map.getDoubleArrayExtra("location")[1], 1e-9);
        assertEquals("海濱職業技能培訓中心", map.getStringExtra("location_name"));

    }

    @Test
    public void sharePopupShowsOnceAndBookmarks() {
        SearchResultActivity detail = detail("C2021-0007", null);
        // The share popup appears on window focus, not in onCreate, so focus is simulated here.
        detail.onWindowFocusChanged(true);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View share = popup.getContentView();

        share.findViewById(R.id.image_feelbook).performClick();
        // The course page URL, encoded with encodeURIComponent, is the url parameter of both share
        // links below.
        String course = CodeUtils.encodeURIComponent(DataUtils.PublishTrainingMainUrl + "?Fsearch_training_no=5108");
        assertEquals("http://www.facebook.com/sharer/sharer.php?u=" + course, started(detail).getDataString());
        share.findViewById(R.id.image_neibo).performClick();
        assertEquals("http://service.weibo.com/share/share.php?title=share&url=" + course, started(detail).getDataString());

        // The bookmark button toggles: the first click stores C2021-0007 as a favourite and the
        // second removes it.
        share.findViewById(R.id.image_book_mark).performClick();
        assertTrue(DataUtils.isMake("C2021-0007", detail));
        share.findViewById(R.id.image_book_mark).performClick();
        assertFalse(DataUtils.isMake("C2021-0007", detail));

        popup.dismiss();
        // The first popup is dismissed so that, if no new popup appears, the latest one seen is
        // not showing; a second screen for the same course must not show the popup again.
        SearchResultActivity again = detail("C2021-0007", null);
        again.onWindowFocusChanged(true);
        assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void favoritesListTheBookmarkedCoursesEachTimeTheTabShows() throws Exception {
        MainTabActivity tabs = startTabs();
        final MakeActivity favorites = startTab(tabs, "img_menu_bookmark", MakeActivity.class);
        // Clicking the tab image shows the tab, which starts a reload; with no favourites yet, the
        // empty view appears.
        tabs.imageContents.get("img_menu_bookmark").performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return favorites.findViewById(R.id.no_data).getVisibility() == View.VISIBLE;
            }
        });

        // Both favourites are stored directly; switching to the home tab and back triggers a new
        // load.
        DataUtils.addMake("C2021-0007", app());
        DataUtils.addMake("E2023-0002", app());
        tabs.imageContents.get("img_menu_logo").performClick();
        tabs.imageContents.get("img_menu_bookmark").performClick();
        final ListView list = (ListView) favorites.findViewById(R.id.search_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        assertEquals(View.VISIBLE, list.getVisibility());
        // Position 1 opens E2023-0002, the second course added, so the list follows the order in
        // which favourites were added.
        list.performItemClick(null, 1, 1);
        Intent opened = started(SearchResultActivity.class);
        assertEquals("E2023-0002", ((HashMap) opened.getSerializableExtra("data")).get("training_no"));

        // shown again while its last load still runs: that load's list is dropped, not added
        tabs.imageContents.get("img_menu_logo").performClick();
        tabs.imageContents.get("img_menu_bookmark").performClick();
        // readDataThread holds the load started by the latest showing; the first one is kept here
        // so both loads can be joined.
        Thread first = ReflectionHelpers.getField(favorites, "readDataThread");
        tabs.imageContents.get("img_menu_logo").performClick();
        tabs.imageContents.get("img_menu_bookmark").performClick();
        // Both loads are joined, then the looper is idled to run what they posted; a count of 2
        // rather than 4 shows that the earlier load's list was not appended.
        first.join(10000);
        ((Thread) ReflectionHelpers.getField(favorites, "readDataThread")).join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
    }
}
