package gov.welnonex.pdac.activity;

import android.os.Bundle;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.R;

/**
 * 登入: the public-service sign-in page (the page of the side menu's login item) in the app's web
 * screen, with the login title image and a back button.
 */
public class MacauPublicServiceLoginActivity extends SingleWebActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", getString(R.string.personal_account_url));
		getIntent().putExtra("title", ActivityUtils.getLanguage(this).equals("zh_TW")
				? R.drawable.c_img_title_login_2x : R.drawable.p_img_title_login_2x);
		super.onCreate(savedInstanceState);
	}
}
