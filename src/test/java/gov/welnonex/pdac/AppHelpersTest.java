/*
 * Checks small helpers of the app under Robolectric. These are the title bar's message count, the
 * stored language, the current-activity name and the mail chooser of ActivityUtils; BaseActivity's
 * activity jumps and permission helper; and the broadcast sent by CommonUtilities.displayMessage.
 * The servers and the per-test app state come from AppTestBase.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import gov.welnonex.pdac.activity.MainTabActivity;
import gov.welnonex.pdac.activity.NewsActivity;
import gov.welnonex.pdac.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppHelpersTest extends AppTestBase {

    /** The smallest screen on BaseActivity. */
    public static class PlainActivity extends BaseActivity {
    }

    @Test
    public void titleBarHelpersAndLanguageStore() {
        NewsActivity news = start(NewsActivity.class, new Intent());
        // MESSAGE_NUM is static, so it is put back to 0 in finally; otherwise later tests would
        // see 3, even if onBarWhat throws.
        Application.MESSAGE_NUM = 3;
        try {
            ActivityUtils.onBarWhat(news);
        } finally {
            Application.MESSAGE_NUM = 0;
        }
        // The badge text was set while the count was 3; resetting the static afterwards does not
        // change it.
        assertEquals("3", ((TextView) news.findViewById(R.id.image_message)).getText().toString());
        assertTrue(ActivityUtils.setLanguage(news, "pt_PT"));
        assertEquals("pt_PT", ActivityUtils.getLanguage(news));
        // The expected name comes from the task list that AppTestBase.resetApp installs, whose top
        // activity is MainTabActivity, not the NewsActivity in hand.
        assertEquals(MainTabActivity.class.getName(), ActivityUtils.getCurrentActivityName(news));

        ActivityUtils.sendEmail(news, new String[]{DataUtils.emailAddress});
        // sendEmail is expected to be the next activity start recorded for news, wrapping the mail
        // intent in a chooser.
        Intent chooser = started(news);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(DataUtils.emailAddress, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void activityJumpsCarryTheirExtrasAndRequestCode() {
        PlainActivity from = Robolectric.buildActivity(PlainActivity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putString("msg_id", "7");
        BaseActivity.jumpActivity(from, NewsActivity.class, extras);
        assertEquals("7", started(from).getStringExtra("msg_id"));
        // Here the extras are null; the request code 5 is read back from the recorded
        // start-for-result.
        BaseActivity.jumpActivityForResult(from, NewsActivity.class, null, 5);
        assertEquals(5, shadowOf(from).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void permissionHelperRunsTheCallbackForTheOutcome() {
        final List<String> calls = new ArrayList<String>();
        BaseActivity.PermissionCallback callback = new BaseActivity.PermissionCallback() {
            public void hasPermission() {
                calls.add("has");
            }

            public void noPermission() {
                calls.add("no");
            }
        };
        String[] camera = {Manifest.permission.CAMERA};
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        // The first request is answered with empty grant results and is expected to end in
        // noPermission.
        activity.performCodeWithPermission("", callback, camera);
        activity.onRequestPermissionsResult(136, camera, new int[0]);
        activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        activity.performCodeWithPermission("", callback, camera);
        activity.onRequestPermissionsResult(136, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        // From here on, the shadow app holds the camera permission.
        shadowOf(app()).grantPermissions(camera);
        activity.performCodeWithPermission("", callback, camera);
        activity.performCodeWithPermission("", callback);
        // The list keeps every callback in call order; exactly three entries are expected across
        // the two replies and the two later requests.
        assertEquals("[no, has, has]", calls.toString());
    }

    @Test
    public void displayMessageBroadcastsTheText() {
        CommonUtilities.displayMessage(app(), "hello");
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // getBroadcastIntents keeps every broadcast sent so far, so the last entry is the one just
        // sent.
        assertEquals("hello", sent.get(sent.size() - 1).getStringExtra(CommonUtilities.EXTRA_MESSAGE));
    }
}
