// Stand-in for the GCM client library's registrar: keeps the registration id and the
// "registered on server" flag in private preferences and fakes the GCM service's replies.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Static helpers the app calls. register/unregister do what the GCM service would do: they hand
 * the app's own GCMIntentService (package name + ".GCMIntentService") a registration or an
 * unregistration intent through Context.startService. Under Robolectric startService only
 * records the intent; a test then runs the service on it.
 */
public final class GCMRegistrar {

    /** Action of the intents that carry a registration, an unregistration or an error. */
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    /** Action of the intents that carry a pushed message. */
    public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    /** Registration intent extra: the new registration id. */
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    /** Registration intent extra: present when the device was unregistered. */
    public static final String EXTRA_UNREGISTERED = "unregistered";
    /** Registration intent extra: the error id of a failed (un)registration. */
    public static final String EXTRA_ERROR = "error";
    /** Message intent extra: the kind of a special message. */
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    /** EXTRA_MESSAGE_TYPE value telling that pending messages were dropped. */
    public static final String MESSAGE_TYPE_DELETED_MESSAGES = "deleted_messages";
    /** Message intent extra with MESSAGE_TYPE_DELETED_MESSAGES: how many were dropped. */
    public static final String EXTRA_TOTAL_DELETED = "total_deleted";
    /** The one error id treated as recoverable. */
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    /** Extra the stand-in adds to registration requests: the sender ids, comma-joined. */
    public static final String EXTRA_SENDER = "sender";

    /** Name of the private SharedPreferences file used by the stand-in. */
    public static final String PREFERENCES = "gcm_registrar_standin";
    /** Preference key of the registration id. */
    public static final String PROPERTY_REG_ID = "registration_id";
    /** Preference key of the "registered on server" flag. */
    public static final String PROPERTY_ON_SERVER = "registered_on_server";

    /** Simple class name of the app's service that receives the intents. */
    public static final String SERVICE_CLASS_NAME = "GCMIntentService";

    private static final String TAG = "GCMRegistrar";

    private GCMRegistrar() {
    }

    /**
     * Throws UnsupportedOperationException on a platform too old for push messages (API 8);
     * never throws on the API levels the app runs on.
     */
    public static void checkDevice(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API level 8 (is "
                    + android.os.Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Logs a warning when the app's GCMIntentService cannot be resolved; never throws.
     */
    public static void checkManifest(Context context) {
        try {
            Intent intent = new Intent().setClassName(context.getPackageName(),
                    serviceClassName(context));
            if (context.getPackageManager().resolveService(intent, 0) == null) {
                Log.w(TAG, "No " + serviceClassName(context) + " declared in the manifest");
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not check the manifest", e);
        }
    }

    /**
     * The stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /**
     * Asks for a registration: the app's service gets a registration intent with a new random
     * registration id, as if the GCM service had answered.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id");
        }
        StringBuilder senders = new StringBuilder();
        for (int i = 0; i < senderIds.length; i++) {
            if (senderIds[i] == null || senderIds[i].length() == 0) {
                throw new IllegalArgumentException("Empty sender id");
            }
            if (i > 0) {
                senders.append(',');
            }
            senders.append(senderIds[i]);
        }
        String regId = "standin-" + UUID.randomUUID().toString();
        Intent intent = serviceIntent(context, ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        intent.putExtra(EXTRA_SENDER, senders.toString());
        Log.v(TAG, "Registering with " + senders + ", registration id " + regId);
        context.startService(intent);
    }

    /**
     * Asks for an unregistration: the app's service gets a registration intent with the
     * "unregistered" extra (its value is the current registration id).
     */
    public static void unregister(Context context) {
        Intent intent = serviceIntent(context, ACTION_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, getRegistrationId(context));
        Log.v(TAG, "Unregistering");
        context.startService(intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /**
     * Nothing to release: the stand-in registers no receivers.
     */
    public static void onDestroy(Context context) {
    }

    /**
     * Stores a registration id (the service does this before onRegistered). A different id
     * than the stored one clears the "registered on server" flag.
     */
    public static void storeRegistrationId(Context context, String regId) {
        String old = getRegistrationId(context);
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString(PROPERTY_REG_ID, regId == null ? "" : regId);
        if (!old.equals(regId)) {
            editor.putBoolean(PROPERTY_ON_SERVER, false);
        }
        editor.commit();
    }

    /**
     * Clears the stored registration id and returns the old one ("" when there was none).
     */
    public static String clearRegistrationId(Context context) {
        String old = getRegistrationId(context);
        prefs(context).edit().putString(PROPERTY_REG_ID, "").commit();
        return old;
    }

    /**
     * The full class name of the app's service: package name + ".GCMIntentService".
     */
    public static String serviceClassName(Context context) {
        return context.getPackageName() + "." + SERVICE_CLASS_NAME;
    }

    private static Intent serviceIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setClassName(context.getPackageName(), serviceClassName(context));
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
