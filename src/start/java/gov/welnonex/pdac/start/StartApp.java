/*
 * Runs the app end to end inside Robolectric rather than as a test suite. main runs JUnit on this
 * class, and the runner swaps test discovery for the single method launch. launch starts the
 * portal and push servers from stubs/data, builds MainTabActivity, runs the registration service
 * the app asked for, and builds the home tab's MainActivity from the tab host's intent. It then
 * polls the main looper until news, a category and videos appear or 30 s pass, prints the visible
 * texts and the push status, and saves target/home-screen.png. Both servers are stopped in finally
 * even if a step throws.
 */
package gov.welnonex.pdac.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.welnonex.pdac.Application;
import gov.welnonex.pdac.GCMIntentService;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.activity.MainActivity;
import gov.welnonex.pdac.activity.MainTabActivity;
import gov.welnonex.pdac.stubs.PortalServer;
import gov.welnonex.pdac.stubs.PushServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.SandboxTestRunner;

/**
 * The start (not a test): runs the app in its host here, Robolectric, against the stand-in portal and push
 * servers of stubs/. It launches MainTabActivity (the manifest's Application first), does what the
 * device would do for it (runs the push registration service it asked for, starts the home tab's
 * activity as the tab host would), waits for the home screen's news, category and video
 * thumbnails, prints the texts it shows and writes target/home-screen.png.
 */
@RunWith(StartApp.Host.class)
@Config(qualifiers = "w400dp-h800dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Robolectric's runner, running the method launch. */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> klass) throws InitializationError {
            super(klass);
        }

        @Override
        protected List<FrameworkMethod> computeTestMethods() {
            // launch has no @Test annotation, so default discovery would not find it; the method
            // list is replaced both here for the outer runner and in the sandbox helper runner
            // below.
            return launchMethod(getTestClass().getJavaClass());
        }

        @Override
        protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> sandboxed)
                throws InitializationError {
            return new HelperTestRunner(sandboxed) {
                @Override
                protected List<FrameworkMethod> computeTestMethods() {
                    return launchMethod(getTestClass().getJavaClass());
                }
            };
        }

        private static List<FrameworkMethod> launchMethod(Class<?> klass) {
            try {
                // getMethod finds only public methods, so launch must stay public and take no
                // arguments; if it is missing, runner setup fails with IllegalStateException.
                return Collections.singletonList(new FrameworkMethod(klass.getMethod("launch")));
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when exactly one method ran and it passed; a run of zero methods also
        // exits with 1.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    public void launch() throws Exception {
        PortalServer portal = PortalServer.start(new File("stubs/data/portal.json"),
                new File("src/main/res/raw"));
        PushServer push = PushServer.start(new File("stubs/data/push-messages.txt"));
        // Called before any activity is built, so the app's first requests already use the
        // DataUtils settings this makes.
        portal.pointDataUtils();
        try {
            MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();

            // Robolectric records started services instead of running them; the next recorded one,
            // if any, is run once as GCMIntentService with start id 1.
            Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (registration != null) {
                Robolectric.buildIntentService(GCMIntentService.class, registration).create()
                        .startCommand(0, 1);
            }

            // Robolectric's tab host does not launch tab activities, so the "img_menu_logo" tab's
            // content intent is read and MainActivity is built from it by hand.
            Intent homeIntent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("img_menu_logo"))
                    .getContentAsIntent();
            MainActivity home = Robolectric.buildActivity(MainActivity.class, homeIntent).setup().get();

            LinearLayout news = (LinearLayout) home.findViewById(R.id.new_content);
            TextView category = (TextView) home.findViewById(R.id.text_styleis);
            LinearLayout videos = (LinearLayout) home.findViewById(R.id.image_content);
            // Waits at most 30 s. Each pass runs the work queued on the main looper, such as
            // results posted by background loads, then sleeps 100 ms. A timeout does not fail the
            // run; the screen is printed as it stands.
            long end = System.currentTimeMillis() + 30000;
            while ((news.getChildCount() == 0 || category.getText().length() == 0
                    || videos.getChildCount() == 0) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // let the image loader put the pictures in
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }

            System.out.println("== PDAC home screen");
            printTexts(home.getWindow().getDecorView());
            // Application.regId is whatever the registration run stored; push.status reports the
            // push server's record for that id.
            System.out.println("== push server: device " + Application.regId + " is "
                    + push.status(Application.regId));

            View decor = home.getWindow().getDecorView();
            // The window follows the configured qualifiers, 400 by 800 dp at hdpi (1.5x), so
            // roughly 600 by 1200 pixels; NATIVE graphics mode makes draw fill the bitmap with
            // real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/home-screen.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("== screenshot: " + png.getPath());
        } finally {
            portal.stop();
            push.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree; texts print
        // depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
