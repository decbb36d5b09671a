/*
 * Exercises the message list screen against the push server. The device is registered first; the
 * screen then loads pages on its readDataThread and appends one each time the list is scrolled to
 * its end. The server serves messages from a text file, and any test that stops or replaces it
 * starts it again with stubs/data/push-messages.txt in finally, so later tests see the usual
 * messages. The server's request log is used to count registrations and page requests.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import gov.welnonex.pdac.activity.MessageActivity;
import gov.welnonex.pdac.stubs.PushServer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class MessagesTest extends AppTestBase {

    private ActivityController<MessageActivity> openMessages(String device) {
        // The device is registered before the screen opens and its id is put in Application.regId.
        // setup() runs the activity through create, start and resume.
        ServerUtilities.register(app(), device);
        Application.regId = device;
        return Robolectric.buildActivity(MessageActivity.class, new Intent()).setup();
    }

    /** Waits for the first page (10 rows) and gives the list. */
    private static ListView firstPage(MessageActivity messages) throws Exception {
        final ListView list = (ListView) messages.findViewById(R.id.view_message);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 10;
            }
        });
        return list;
    }

    /** Scrolls to the end and waits for the page load that starts. */
    private static void scrollAndLoad(MessageActivity messages, ListView list) throws Exception {
        // A scroll report with first visible row 0, 10 rows visible and 10 in total marks the end
        // of the list, which starts the next page load.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 10, 10);
        ((Thread) ReflectionHelpers.getField(messages, "readDataThread")).join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesReRegisterAndListThisDevicesMessagesPageByPage() throws Exception {
        // Requests sent before this point are left out when registrations are counted below.
        final int asked = push.requests().size();
        MessageActivity messages = openMessages("device-1").get();
        final ListView list = (ListView) messages.findViewById(R.id.view_message);
        final AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // Each poll scrolls to the end at the current row count, so each further page is asked for
        // in turn until 12 rows (10 and then 2) are listed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int rows = list.getAdapter().getCount();
                scroll.onScroll(list, 0, rows, rows);
                return rows == 12;
            }
        });
        // Waits until a request with p=3 has been sent. The looper is then idled so any answer is
        // applied before counting, and the rows stay at 12.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return push.requests().toString().contains("p=3");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("2024年第一季持續進修課程已開放網上報名，名額有限，額滿即止。",
                ((Map) list.getAdapter().getItem(0)).get("Content"));
        // the screen registered the device again (the test's own registration came first)
        int registrations = 0;
        for (String request : push.requests().subList(asked, push.requests().size())) {
            registrations += request.contains("a=Register") ? 1 : 0;
        }
        assertEquals(2, registrations);
        assertEquals("active", push.status("device-1"));
    }

    @Test
    public void noDataWhenTheDeviceHasNoMessages() throws Exception {
        push.stop();
        // An empty temporary file gives a server with no messages, so the screen shows no_data and
        // hides the list.
        File none = File.createTempFile("push", ".txt");
        push = PushServer.start(none);
        try {
            final MessageActivity messages = openMessages("device-2").get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return messages.findViewById(R.id.no_data).getVisibility() == View.VISIBLE;
                }
            });
            assertEquals(View.GONE, messages.findViewById(R.id.view_message).getVisibility());
        } finally {
            push.stop();
            push = PushServer.start(new File("stubs/data/push-messages.txt"));
        }
    }

    @Test
    public void aPageThatFailedIsAskedForAgainOnTheNextScroll() throws Exception {
        MessageActivity messages = openMessages("device-3").get();
        final ListView list = firstPage(messages);
        // With the server stopped, the next page load fails. The server is started again in
        // finally so the rest of the test and later tests have it.
        push.stop();
        try {
            scrollAndLoad(messages, list);
        } finally {
            push = PushServer.start(new File("stubs/data/push-messages.txt"));
        }
        // The device is registered again with the restarted server. The following scroll asks for
        // the failed page again and brings the list to 12.
        ServerUtilities.register(app(), "device-3");
        scrollAndLoad(messages, list);
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void aPageArrivingAfterTheScreenClosedIsDropped() throws Exception {
        ActivityController<MessageActivity> controller = openMessages("device-4");
        ListView list = firstPage(controller.get());
        // Starts a page load and destroys the screen before it ends. Once the thread finishes and
        // the looper idles, the list still has only the first 10 rows.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 10, 10);
        Thread loading = ReflectionHelpers.getField(controller.get(), "readDataThread");
        controller.destroy();
        loading.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, list.getAdapter().getCount());
    }
}
