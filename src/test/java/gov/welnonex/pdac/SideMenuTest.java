/*
 * Checks the side menu of MainTabActivity. TABS lists, for each menu button tag, the activity its
 * tab hosts and the string resource of the page it loads, or null. Clicking each button in turn
 * must select that tab, record it in MainTabActivity.tabDefault, colour the button's parent with
 * menu_select, and give the tab the right intent. The other tests cover the title bar button that
 * shows and hides the menu, and the back-home wiring.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import gov.welnonex.pdac.activity.MainActivity;
import gov.welnonex.pdac.activity.MainTabActivity;
import gov.welnonex.pdac.activity.MakeActivity;
import gov.welnonex.pdac.activity.SetActivity;
import gov.welnonex.pdac.activity.SingleWebActivity;

import org.junit.Test;

public class SideMenuTest extends AppTestBase {

    /**
     * Each row holds a tag, the hosted activity class and a URL resource id. The URL and an act
     * extra of 1 are checked only where a resource id is given, so the contact us tab and the
     * non-web tabs skip those checks.
     */
    private static final Object[][] TABS = {
            {"img_menu_logo", MainActivity.class, null},
            {"img_menu_login", SingleWebActivity.class, R.string.personal_account_url},
            {"img_menu_iso", SingleWebActivity.class, R.string.pdac_index_url},
            {"img_menu_bookmark", MakeActivity.class, null},
            {"img_menu_civil_participation", SingleWebActivity.class, R.string.residents_participate_url},
            {"img_menu_company_participation", SingleWebActivity.class, R.string.sector_participation_url},
            {"img_menu_kiosk", SingleWebActivity.class, R.string.information_kiosks_url},
            {"img_menu_guidelines", SingleWebActivity.class, R.string.funding_guidelines_url},
            {"img_menu_law", SingleWebActivity.class, R.string.funding_regulations_url},
            {"img_menu_download_form", SingleWebActivity.class, R.string.download_forms_url},
            {"img_menu_contact_us", SingleWebActivity.class, null},
            {"img_menu_settin", SetActivity.class, null}};

    @Test
    public void eachButtonHighlightsItselfAndSwitchesToItsTab() {
        MainTabActivity tabs = startTabs();
        int selected = app().getResources().getColor(R.color.menu_select);
        for (Object[] tab : TABS) {
            String tag = (String) tab[0];
            ImageView button = tabs.imageContents.get(tag);
            if (tab[1] == MakeActivity.class) {
                startTab(tabs, tag, MakeActivity.class); // the tab host starts it before it shows
            }
            button.performClick();
            assertEquals(tag, tabs.getTabHost().getCurrentTabTag());
            // tabDefault is static, so it keeps the last selection for as long as the process
            // runs, whichever activity instance set it.
            assertEquals(tag, MainTabActivity.tabDefault);
            assertEquals(selected, ((ColorDrawable) ((View) button.getParent()).getBackground()).getColor());
            assertEquals(((Class<?>) tab[1]).getName(), tabIntent(tabs, tag).getComponent().getClassName());
            if (tab[2] != null) {
                assertEquals(tabs.getString((Integer) tab[2]), tabIntent(tabs, tag).getStringExtra("url"));
                assertEquals("1", tabIntent(tabs, tag).getStringExtra("act"));
            }
        }
        // After the loop the settings button holds the highlight, so the home button's parent must
        // have its background turned fully transparent.
        View home = (View) tabs.imageContents.get("img_menu_logo").getParent();
        assertEquals(0, ((ColorDrawable) home.getBackground()).getAlpha());
    }

    @Test
    public void titleBarMenuButtonShowsAndHidesTheMenu() {
        MainTabActivity tabs = startTabs();
        View menu = tabs.findViewById(R.id.scroll_main_menu);
        MainActivity home = startTab(tabs, "img_menu_logo", MainActivity.class);
        // The menu begins hidden, and each press of the title bar's right button flips its
        // visibility.
        assertEquals(View.GONE, menu.getVisibility());
        home.findViewById(R.id.image_title_right).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        home.findViewById(R.id.image_title_right).performClick();
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void barBackHomeGoesToTheHomeTab() {
        MainTabActivity tabs = startTabs();
        tabs.imageContents.get("img_menu_settin").performClick();
        SetActivity settings = startTab(tabs, "img_menu_settin", SetActivity.class);
        // onBarBackHome wires the settings screen's left title button, so it must run before the
        // click that returns to the home tab.
        ActivityUtils.onBarBackHome(settings);
        settings.findViewById(R.id.image_title_left).performClick();
        assertEquals("img_menu_logo", tabs.getTabHost().getCurrentTabTag());
    }
}
