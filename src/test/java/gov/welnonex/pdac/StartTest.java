/*
 * Checks application start-up. The stored language choice sets the default locale and picks the
 * tab title images: value 1 maps to pt_PT, and no choice maps to zh_TW. The menu is built and the
 * push message receiver is registered. Device registration must reach the fake push server as
 * active, with the matching language.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;

import com.google.android.gcm.GCMRegistrar;

import gov.welnonex.pdac.activity.MainTabActivity;

import java.util.Locale;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startAppliesLanguageBuildsMenuAndRegistersForPush() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("setLanguage", "1").commit();
        // onCreate runs again after the preference is written, so the new language takes effect.
        app().onCreate();
        assertEquals("pt_PT", ActivityUtils.getLanguage(app()));
        assertEquals(new Locale("pt", "PT"), Locale.getDefault());

        MainTabActivity tabs = startTabs();
        RadioGroup menu = (RadioGroup) tabs.findViewById(R.id.layout_main_menu);
        // The menu group holds 15 views, but only 13 of them are image entries keyed by tag.
        assertEquals(15, menu.getChildCount());
        assertEquals(13, tabs.imageContents.size());
        assertEquals(R.drawable.p_img_title_login_2x, tabIntent(tabs, "img_menu_login").getIntExtra("title", 0));
        assertEquals("img_menu_logo", tabs.getTabHost().getCurrentTabTag());
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION)));

        String regId = registerDevice();
        assertEquals(GCMRegistrar.getRegistrationId(app()), regId);
        assertEquals("active", push.status(regId));
        assertEquals("pt", push.lang(regId));
    }

    @Test
    public void chineseIsTheDefaultLanguage() {
        app().onCreate();
        assertEquals("zh_TW", ActivityUtils.getLanguage(app()));
        MainTabActivity tabs = startTabs();
        assertEquals(R.drawable.c_img_title_login_2x, tabIntent(tabs, "img_menu_login").getIntExtra("title", 0));
    }
}
