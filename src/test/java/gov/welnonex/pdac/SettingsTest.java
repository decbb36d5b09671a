/*
 * Checks the settings tab's language, push and privacy preferences by calling their listeners
 * directly. openSettings starts the tabs, registers the device with the fake push server and opens
 * SetActivity. waitForDevice then polls that server until the device's status and language match,
 * since registration updates arrive asynchronously.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import gov.welnonex.pdac.activity.FundingActivity;
import gov.welnonex.pdac.activity.MainTabActivity;
import gov.welnonex.pdac.activity.SetActivity;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;

public class SettingsTest extends AppTestBase {

    /**
     * Kept so a test can check that the tabs activity finishes after a language change.
     */
    private MainTabActivity tabs;

    /**
     * Registration id from registerDevice; it is the key for the push server's status and language
     * lookups.
     */
    private String device;

    private SetActivity openSettings() {
        tabs = startTabs();
        device = registerDevice();
        return startTab(tabs, "img_menu_settin", SetActivity.class);
    }

    private void waitForDevice(final String status, final String lang) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return status.equals(push.status(device)) && lang.equals(push.lang(device));
            }
        });
    }

    @Test
    public void languageChangeSwitchesLocaleRestartsTheTabsAndRegistersAgain() throws Exception {
        // Value 1 is stored before the screen opens, so the list shows Português and the device
        // registers as pt.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("setLanguage", "1").commit();
        SetActivity settings = openSettings();
        ListPreference language = (ListPreference) settings.findPreference("setLanguage");
        assertEquals("Português", language.getSummary());
        waitForDevice("active", "pt");

        // Calling the listener directly stores nothing, so the new value is committed first, as a
        // real change would leave it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("setLanguage", "0").commit();
        assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "0"));
        assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
        assertEquals("zh_TW", ActivityUtils.getLanguage(app()));
        // The language change finishes the current tabs and starts a fresh MainTabActivity, and
        // the device registers again with zh-hant.
        assertTrue(tabs.isFinishing());
        assertNotNull(started(MainTabActivity.class));
        waitForDevice("active", "zh-hant");
    }

    @Test
    public void pushSwitchUninstallsAndActivatesTheDevice() throws Exception {
        SetActivity settings = openSettings();
        Preference pushSwitch = settings.findPreference("set_01");
        // Switching off must mark the device uninstalled, and switching back on must make it
        // active again; the language stays at the default zh-hant.
        pushSwitch.getOnPreferenceChangeListener().onPreferenceChange(pushSwitch, false);
        waitForDevice("uninstalled", "zh-hant");
        pushSwitch.getOnPreferenceChangeListener().onPreferenceChange(pushSwitch, true);
        waitForDevice("active", "zh-hant");
    }

    @Test
    public void privacyStatementShowsTheCopiedClause() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SetActivity settings = openSettings();
        Preference privacy = settings.findPreference("set_02");
        privacy.getOnPreferenceClickListener().onPreferenceClick(privacy);
        Intent intent = started(FundingActivity.class);
        assertEquals(R.drawable.c_img_title_privacy_2x, intent.getIntExtra("title", 0));

        // The started intent is replayed into a real FundingActivity to check its title text and
        // the HTML handed to its web view.
        FundingActivity statement = start(FundingActivity.class, intent);
        assertTrue(((TextView) statement.findViewById(R.id.news_title)).getText().toString().contains("私隱聲明"));
        assertTrue(shadowOf((WebView) statement.findViewById(R.id.news_body)).getLastLoadDataWithBaseURL().data
                .contains("個人資料"));
    }
}
