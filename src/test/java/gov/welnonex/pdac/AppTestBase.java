package gov.welnonex.pdac;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import gov.welnonex.pdac.activity.MainTabActivity;
import gov.welnonex.pdac.stubs.PortalServer;
import gov.welnonex.pdac.stubs.PushServer;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in portal and push servers and runs the app in Robolectric against them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static PortalServer portal;
    protected static PushServer push;

    @BeforeClass
    public static void startServers() throws Exception {
        portal = PortalServer.start(new File("stubs/data/portal.json"), new File("src/main/res/raw"));
        push = PushServer.start(new File("stubs/data/push-messages.txt"));
    }

    @AfterClass
    public static void stopServers() {
        portal.stop();
        push.stop();
    }

    @Before
    public void resetApp() {
        portal.pointDataUtils();
        MainTabActivity.tabDefault = "img_menu_logo";
        Application.regId = "";
        // BaseActivity logs the top task's activity, as the device reports it
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MainTabActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    protected static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until done holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);

            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static MainTabActivity startTabs() {
        return Robolectric.buildActivity(MainTabActivity.class).setup().get();
    }

    /** Runs the GCM registration that the start asked for, as the device would; gives the id. */
    protected static String registerDevice() {
        Intent registration = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().get()
                .onHandleIntent(registration);
        return Application.regId;
    }

    /** Starts a tab's activity from its content intent, as the tab host does. */
    protected static <T extends Activity> T startTab(MainTabActivity tabs, String tag, Class<T> type) {
        return start(type, tabIntent(tabs, tag));
    }

    protected static Intent tabIntent(MainTabActivity tabs, String tag) {
        return shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next started intent for that activity, passing over others (null if none). */
    protected static Intent started(Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
