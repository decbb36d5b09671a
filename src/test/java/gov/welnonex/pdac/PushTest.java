/*
 * Hands intents straight to the push intent service's onHandleIntent and checks the results:
 * registration or unregistration with the push server, the registered flag, and a broadcast to the
 * app, plus a notification for messages. One test swaps the server for a local one that answers
 * every request with 500, to show that a failed call changes neither the flag nor the return
 * value. That test starts the push server again with the shared messages file in finally.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gov.welnonex.pdac.activity.MainTabActivity;
import gov.welnonex.pdac.stubs.PushServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {

    private GCMIntentService service;

    @Before
    public void createService() {
        // A new service is built for each test and taken through create by Robolectric.
        service = Robolectric.buildIntentService(GCMIntentService.class).create().get();
    }

    private String lastBroadcast() {
        // sent.get throws if nothing was broadcast. The last broadcast must carry the display
        // action, and its message extra is returned.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, last.getAction());
        return last.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
    }

    private Notification lastNotification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are read under id 0.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void registrationAndUnregistrationReachThePushServer() {
        // A registration id registers the device. The server marks it active, the id is stored in
        // Application.regId, and the registered flag is set.
        service.onHandleIntent(new Intent(GCMRegistrar.ACTION_REGISTRATION)
                .putExtra(GCMRegistrar.EXTRA_REGISTRATION_ID, "device-8"));
        assertEquals("active", push.status("device-8"));
        assertEquals("device-8", Application.regId);
        assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
        assertEquals(app().getString(R.string.server_registered), lastBroadcast());

        // An unregistered result marks the device uninstalled on the server and clears the flag.
        service.onHandleIntent(new Intent(GCMRegistrar.ACTION_REGISTRATION)
                .putExtra(GCMRegistrar.EXTRA_UNREGISTERED, true));
        assertEquals("uninstalled", push.status("device-8"));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app()));

        // not registered on the server any more: the server is not told again
        int asked = push.requests().size();
        service.onHandleIntent(new Intent(GCMRegistrar.ACTION_REGISTRATION)
                .putExtra(GCMRegistrar.EXTRA_UNREGISTERED, true));
        assertEquals(asked, push.requests().size());
        // The app is still told it was unregistered, even though the server was not asked.
        assertEquals(app().getString(R.string.gcm_unregistered), lastBroadcast());
    }

    @Test
    public void anErrorStatusIsNeitherARegistrationNorAnUnregistration() throws Exception {
        push.stop();
        final CountDownLatch answered = new CountDownLatch(1);
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 90), 0);
        failing.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                answered.countDown();
            }
        });
        failing.start();
        try {
            final Application application = app();
            // This starts as true, so a false afterwards can only come from register's return
            // value.
            final boolean[] registered = {true};
            // register runs on its own thread because it retries after each failure.
            Thread registering = new Thread() {
                public void run() {
                    registered[0] = ServerUtilities.register(application, "device-10");
                }
            };
            registering.start();
            // Waits up to 10 s for the first 500, then 300 ms more before interrupting.
            answered.await(10, TimeUnit.SECONDS);
            Thread.sleep(300);
            // stops the retries, which wait for seconds
            registering.interrupt();
            registering.join(10000);
            assertFalse(registered[0]);
            assertFalse(GCMRegistrar.isRegisteredOnServer(app()));

            // With the flag forced on, an unregister that gets a 500 must leave the flag on.
            GCMRegistrar.setRegisteredOnServer(app(), true);
            ServerUtilities.unregister(app(), "device-10");
            assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
        } finally {
            // Stops the failing server at once and restarts the push server for later tests.
            failing.stop(0);
            push = PushServer.start(new File("stubs/data/push-messages.txt"));
        }
    }

    @Test
    public void messagesAreBroadcastAndNotifiedOpeningTheApp() {
        // A plain message is broadcast and shown in notification 0, whose tap intent opens
        // MainTabActivity.
        service.onHandleIntent(new Intent(GCMRegistrar.ACTION_MESSAGE).putExtra("message", "新課程已開放報名"));
        assertEquals("新課程已開放報名", lastBroadcast());
        Notification notification = lastNotification();
        assertEquals("新課程已開放報名", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainTabActivity.class.getName(), opens.getComponent().getClassName());

        // A deleted-messages notice with a total of "3" is formatted into gcm_deleted with 3, then
        // broadcast and notified in the same way.
        service.onHandleIntent(new Intent(GCMRegistrar.ACTION_MESSAGE)
                .putExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE, GCMRegistrar.MESSAGE_TYPE_DELETED_MESSAGES)
                .putExtra(GCMRegistrar.EXTRA_TOTAL_DELETED, "3"));
        String deleted = app().getString(R.string.gcm_deleted, 3);
        assertEquals(deleted, lastBroadcast());
        assertEquals(deleted, lastNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void errorsAreBroadcast() {
        // The error code is formatted into gcm_error and broadcast.
        service.onHandleIntent(new Intent(GCMRegistrar.ACTION_REGISTRATION)
                .putExtra(GCMRegistrar.EXTRA_ERROR, "ACCOUNT_MISSING"));
        assertEquals(app().getString(R.string.gcm_error, "ACCOUNT_MISSING"), lastBroadcast());
    }
}
