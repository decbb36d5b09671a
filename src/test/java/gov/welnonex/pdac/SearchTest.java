/*
 * Exercises the course search screen against the fake portal, whose recorded query strings show
 * what each action asked for. It covers keyword results and paging on scroll, dropping a stale
 * page when the search restarts, not showing a dialog whose data arrives after the screen is
 * destroyed, the empty state, opening a result, and the category, agency and fee dialogs. Loading
 * runs off the main thread, so every step that fires a request is followed by settle or waitFor
 * before the adapter or the last query is read.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gov.welnonex.pdac.activity.SearchActivity;
import gov.welnonex.pdac.activity.SearchResultActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import test.pinnedheaderlistview.demo.ItemEntity;
import test.pinnedheaderlistview.demo.PinnedHeaderListView;

public class SearchTest extends AppTestBase {

    /**
     * The activity under test; each startSearch replaces it, and the dialog helpers click its
     * filter views.
     */
    private SearchActivity search;
    /**
     * The result list of the current search activity; rows and row read its adapter, so it must be
     * looked up again whenever search changes.
     */
    private ListView results;

    private void startSearch(String keyword) throws Exception {
        search = start(SearchActivity.class, new Intent().putExtra("keyword", keyword));
        results = (ListView) search.findViewById(R.id.search_view);
        settle();
    }

    /** Waits until no page was asked for half a second (the list asks more while its end shows). */
    private void settle() throws Exception {
        // One-element arrays let the anonymous Callable update its counters. seen starts at -1, so
        // the first poll always records the current count and starts the quiet clock. Any later
        // change restarts the clock, and the wait ends only after 500 ms with the same count.
        final int[] seen = {-1};
        final long[] quietSince = {0};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (portal.requests().size() != seen[0]) {
                    seen[0] = portal.requests().size();
                    quietSince[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - quietSince[0] > 500;
            }
        });
    }

    private int rows() {
        return results.getAdapter().getCount();
    }

    private Map row(int i) {
        return (Map) results.getAdapter().getItem(i);
    }

    private String lastQuery() {
        // The portal appends each query, so the last entry is the newest request; with no requests
        // at all, get(-1) throws.
        List<String> requests = portal.requests();
        return requests.get(requests.size() - 1);
    }

    private AlertDialog openDialog(int filter) throws Exception {
        // Remembered so that a dialog left from an earlier opening cannot satisfy the wait below.
        final AlertDialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
        search.findViewById(filter).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // A ProgressDialog showing meanwhile is skipped, so only a new, showing,
                // non-progress dialog counts as the opened filter.
                return latest != shownBefore && latest.isShowing() && !(latest instanceof ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickItem(ListView list, int position) {
        // The row view is built fresh with no recycled view, and the position doubles as the item
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void keywordSearchListsMatchingCoursesTenAPageWithTheNextOnScroll() throws Exception {
        startSearch("Excel");
        assertEquals(3, rows());
        assertTrue(lastQuery().contains("styleis=1") && lastQuery().contains("searchdata=Excel"));
        for (int i = 0; i < 3; i++) {
            assertTrue((row(i).get("training_name") + " " + row(i).get("content")).contains("Excel"));
        }

        int before = portal.requests().size();
        startSearch(null);
        // Passing first 0 and the full count as visible tells the activity the end of the list
        // shows. From the first page of 10, two such scrolls fetch pages 1 and 2, giving 10 + 10 +
        // 4 = 24 rows. The loop stops once 24 are shown and is capped at three tries.
        for (int i = 0; i < 3 && rows() < 24; i++) {
            search.onScroll(results, 0, rows(), rows());
            settle();
        }
        // One more scroll after the short last page must ask for nothing, so the requests since
        // before are exactly pages 0, 1 and 2.
        search.onScroll(results, 0, rows(), rows());
        List<String> asked = portal.requests().subList(before, portal.requests().size());
        assertEquals(3, asked.size());
        for (int page = 0; page < 3; page++) {
            assertTrue(asked.get(page).contains("stepis=10&pageis=" + page + "&"));
        }
        assertEquals(24, rows());
        assertEquals("C2020-0003", row(0).get("training_no"));
        assertEquals("C2023-0026", row(23).get("training_no"));
    }

    @Test
    public void aNewFilterDropsThePageStillLoadingForTheOldOne() throws Exception {
        startSearch(null);
        int before = portal.requests().size();
        // Two restarts in a row must both ask for page 0. The unique training numbers checked
        // below show the first answer was not appended to the second.
        search.refreshSearchList(false);
        search.refreshSearchList(false);
        settle();
        for (String query : portal.requests().subList(before, before + 2)) {
            assertTrue(query, query.contains("pageis=0&"));
        }
        Set<Object> shown = new HashSet<Object>();
        for (int i = 0; i < rows(); i++) {
            assertTrue(shown.add(row(i).get("training_no")));
        }
    }

    @Test
    public void aDialogStillLoadingWhenTheScreenClosesIsNotShown() throws Exception {
        ActivityController<SearchActivity> controller =
                Robolectric.buildActivity(SearchActivity.class, new Intent()).setup();
        search = controller.get();
        settle();
        search.findViewById(R.id.text_category).performClick();
        // The category dialog loads its items on this thread. It is fetched before destroy so the
        // test can wait for it to finish.
        Thread loading = ReflectionHelpers.getField(search, "showCategoryThread");
        int shown = ShadowDialog.getShownDialogs().size();
        controller.destroy();
        // Joining, then idling the main looper, runs anything the thread posted, so an unchanged
        // dialog count means nothing was shown after destroy.
        loading.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noDataWhenNothingMatches() throws Exception {
        startSearch("zzzz");
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_data).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void tappedCourseOpensItsDetail() throws Exception {
        startSearch("Excel");
        // The detail screen gets the whole row map and the keyword the search was started with.
        clickItem(results, 1);
        Intent detail = started(search);
        assertEquals(SearchResultActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(row(1), detail.getSerializableExtra("data"));
        assertEquals("Excel", detail.getStringExtra("keyword"));
    }

    @Test
    public void categoryDialogAllTogglesTheRestAndNarrowsTheSearch() throws Exception {
        startSearch(null);
        AlertDialog categories = openDialog(R.id.text_category);
        ListView list = categories.getListView();
        assertEquals(4, list.getAdapter().getCount());
        // Item 0 acts as all: after two clicks on it, every one of the four items is checked.
        clickItem(list, 0);
        clickItem(list, 0);
        for (int i = 0; i < 4; i++) {
            assertTrue(list.isItemChecked(i));
        }
        // Unchecking item 1 also clears the all item, leaving items 2 and 3 checked.
        clickItem(list, 1);
        assertFalse(list.isItemChecked(0));
        categories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // tname carries the encoded names of the checked categories, each followed by the same
        // separator. Rows of the excluded type must then be absent from the results.
        assertTrue(lastQuery().contains("tname=%E8%B3%87%E8%A8%8A%E7%A7%91%E6%8A%80%21%40%E8%81%B7%E6%A5%AD%E6%8A%80%E8%83%BD%21%40"));
        assertTrue(rows() > 0);
        for (int i = 0; i < rows(); i++) {
            assertFalse("語言及文化".equals(row(i).get("type_c")));
        }
    }

    @Test
    public void agencyDialogGroupsAgenciesAndNarrowsTheSearch() throws Exception {
        startSearch(null);
        AlertDialog agencies = openDialog(R.id.text_agency);
        PinnedHeaderListView list = (PinnedHeaderListView) agencies.findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        assertEquals("全部", itemTitle(adapter, 0));
        TextView pinned = (TextView) list.getPinnedHeader();
        assertEquals("全部", pinned.getText().toString());
        // Scrolling so that item 3 is the first visible must move the pinned header to that item's
        // title.
        shadowOf(list).getOnScrollListener().onScroll(list, 3, 2, adapter.getCount());
        assertEquals(itemTitle(adapter, 3), pinned.getText().toString());
        // Starting at 2 skips the all row; no agency may repeat next to itself with the same group
        // title.
        for (int i = 2; i < adapter.getCount(); i++) {
            assertTrue(!itemTitle(adapter, i).equals(itemTitle(adapter, i - 1))
                    || !itemContent(adapter, i).equals(itemContent(adapter, i - 1)));
        }
        int first = -1;
        int second = -1;
        // The search starts after the all row and keeps the first position of each named agency.
        // Clicking both picks must clear the all item.
        for (int i = 1; i < adapter.getCount(); i++) {
            if (itemContent(adapter, i).equals("海濱職業技能培訓中心") && first < 0) {
                first = i;
            } else if (itemContent(adapter, i).equals("新港電腦科技學院") && second < 0) {
                second = i;
            }
        }
        clickItem(list, first);
        clickItem(list, second);
        assertFalse(((ItemEntity) adapter.getItem(0)).getCheck());
        agencies.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Only courses of the two picked agencies may come back.
        assertTrue(lastQuery().contains("oname="));
        assertTrue(rows() > 0);
        for (int i = 0; i < rows(); i++) {
            String org = (String) row(i).get("org_name");
            assertTrue(org, org.equals("海濱職業技能培訓中心") || org.equals("新港電腦科技學院"));
        }

        agencies = openDialog(R.id.text_agency);
        list = (PinnedHeaderListView) agencies.findViewById(R.id.listview);
        // The reopened dialog is rebuilt; choosing all clears the earlier pick, and the next query
        // carries no agency filter.
        clickItem(list, 0);
        assertFalse(((ItemEntity) list.getAdapter().getItem(first)).getCheck());
        agencies.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(lastQuery().contains("oname="));
    }

    @Test
    public void moreDialogFiltersAndOrdersByFee() throws Exception {
        startSearch(null);
        search.findViewById(R.id.text_more).performClick();
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) more.findViewById(R.id.min_cost)).setText("500");
        ((EditText) more.findViewById(R.id.max_cost)).setText("1000");
        // order2 selects ordering by fee. With bounds 500 and 1000, the query carries fee_i, fee_e
        // and ordermethod in that order.
        more.findViewById(R.id.order2).performClick();
        more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(lastQuery().contains("fee_i=500&fee_e=1000&ordermethod=training_fee"));
        assertTrue(rows() > 0);
        // Starting at the lower bound, each fee must be no less than the one before and no more
        // than 1000, which checks both the range and the ascending order.
        int previous = 500;
        for (int i = 0; i < rows(); i++) {
            int fee = Integer.parseInt((String) row(i).get("training_fee"));
            assertTrue(fee >= previous && fee <= 1000);
            previous = fee;
        }
    }

    private static String itemTitle(ListAdapter adapter, int i) {
        return ((ItemEntity) adapter.getItem(i)).getTitle();
    }

    private static String itemContent(ListAdapter adapter, int i) {
        return ((ItemEntity) adapter.getItem(i)).getContent();
    }
}
