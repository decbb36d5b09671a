/*
 * Settings screen with a language list, a switch for push registration and an entry that opens
 * another screen. attachBaseContext wraps the context in the saved locale before any resource is
 * loaded. A language change updates the running configuration, refreshes the main tab screen and
 * re-registers in the background. The set_01 toggle registers or unregisters on its own thread.
 * Pressing back twice within two seconds ends the process.
 */
package gov.welnonex.pdac.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.Application;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.ServerUtilities;

import java.util.Locale;

public class SetActivity extends PreferenceActivity implements
		OnPreferenceChangeListener{
	public int intent_img_title;
	private ListPreference setLanguage;
	private Preference set_01;
	private Preference set_02;
	private long exitTime = 0;
	@Override
	protected void attachBaseContext(Context newBase) {
		// The locale must be chosen here, before onCreate, so the screen's own resources load in
		// the saved language.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(newBase);
		String langStr = preferences.getString("setLanguage", "0");
		Locale locale = getLanguage(langStr);
		Context context=Application.getBaseContext(newBase, locale);
		super.attachBaseContext(context);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		addPreferencesFromResource(R.xml.setting);
		
		
		setLanguage = (ListPreference) findPreference("setLanguage");
			setLanguage.setOnPreferenceChangeListener(this);
		
		 set_01 = findPreference("set_01");
		 set_01.setOnPreferenceChangeListener(this);

		// The stored value is used as an index. "0" picks the first name in the array and "1" the
		// second, so the value must be numeric and within the array's length.
		Integer lang=Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("setLanguage", "0").toString());

		String[] arr=getResources().getStringArray(R.array.set_language_name_list_preference);

		setLanguage.setSummary(arr[lang]);
		
		 if(ActivityUtils.getLanguage(this).equals("zh_TW")){
		 ActivityUtils.setTitle(this, R.drawable.c_img_title_settings_2x);
		 // The title image for the screen opened by set_02, chosen by the current language.
		 intent_img_title=R.drawable.c_img_title_privacy_2x;
		 }else{
		 ActivityUtils.setTitle(this, R.drawable.p_img_title_settings_2x);
		 intent_img_title=R.drawable.p_img_title_privacy_2x;
		 }

		ActivityUtils.onBarChangeMenu(this);

		set_02 = findPreference("set_02");
		set_02.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent intent = new Intent(SetActivity.this,
						FundingActivity.class);
				intent.setAction("android.intent.action.VIEW");
				intent.putExtra("title", intent_img_title);
				startActivityForResult(intent, 1);
				// Returning false lets the preference's default click handling run as well.
				return false;
			}
		});
	}


	public boolean onPreferenceChange(Preference preference, Object newValue) {
			if(preference.getKey().equals("setLanguage")){
				// newValue is the list entry's string, "0" or "1", which getLanguage maps to a
				// Locale.
				Locale locale = getLanguage((String)newValue);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				// Updating the configuration makes later resource lookups use the new locale
				// without restarting this screen.
				getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                ActivityUtils.setLanguage(this, config.locale.toString());
				MainTabActivity.mainTabActivity.refreshLanguage();
				// The network call runs off the UI thread, and any exception is dropped.
				new Thread() {
					@Override
					public void run() {
						try {
							ServerUtilities.register(SetActivity.this, Application.regId);
						} catch (Exception e) {
						}
					}
				}.start();
			}
			if(preference.getKey().equals("set_01")){
				// set_01 delivers a Boolean. true registers Application.regId, false unregisters
				// it.
				final Boolean b=(Boolean)newValue;
				new Thread() {
					@Override
					public void run() {
						try {
							if(b)
								ServerUtilities.register(SetActivity.this, Application.regId);
							else
								ServerUtilities.unregister(SetActivity.this, Application.regId);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		// Returning true lets the new value be saved for every key.
		return true;
	}

	/**
	 * "0" maps to Traditional Chinese and "1" to Portuguese (Portugal). Any other string gives
	 * null.
	 */
	public static Locale getLanguage(String langStr) {
		if(langStr.equals("0")) {
			return Locale.TRADITIONAL_CHINESE;
		}
		if(langStr.equals("1")){
			return new Locale("pt","PT");
		}
		return null;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The first press shows a toast and starts a two-second window. A second press within
			// it finishes and exits the process.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), getString(R.string.out_app),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
