package gov.welnonex.pdac;

import android.content.Context;
import android.content.Intent;

/**
 * Constants and helpers for push messaging.
 */
public final class CommonUtilities {

    /**
     * Host name and port of the push server.
     */
    public static final String PushHostName = "push.example:90";
    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Secret for the push server.
     */
    public static final String Secret = "YOUR_PUSH_SECRET";
    public static final String DevelopmentType = "production";
    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCMDemo";
    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";
    /***
     * 应用的ID
     */
    public static final String AppID = "3";
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // A receiver must register for DISPLAY_MESSAGE_ACTION and read the text from the
        // EXTRA_MESSAGE extra; this method only broadcasts and does not display anything itself.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

}
