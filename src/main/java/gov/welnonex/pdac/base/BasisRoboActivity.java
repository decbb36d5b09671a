/*
 * Wraps the activity's base context, before RoboActivity attaches it, using the language saved
 * under "setLanguage" (default "0"), mapped through SetActivity.getLanguage and built by
 * Application.getBaseContext.
 */
package gov.welnonex.pdac.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gov.welnonex.pdac.Application;
import gov.welnonex.pdac.activity.SetActivity;

import roboguice.activity.RoboActivity;

public class BasisRoboActivity extends RoboActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newBase);
        String language = prefs.getString("setLanguage", "0");
        super.attachBaseContext(Application.getBaseContext(newBase, SetActivity.getLanguage(language)));
    }
}
