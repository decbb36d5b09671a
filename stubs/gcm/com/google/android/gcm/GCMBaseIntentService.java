// Stand-in for the GCM client library's base service: turns registration and message intents
// into the onRegistered / onUnregistered / onMessage / onDeletedMessages / onError callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Subclasses implement the callbacks. onHandleIntent is public so a test can hand the service
 * an intent directly (for instance the one GCMRegistrar.register passed to startService):
 * <ul>
 * <li>ACTION_REGISTRATION with EXTRA_REGISTRATION_ID: the id is stored, then onRegistered;</li>
 * <li>ACTION_REGISTRATION with EXTRA_UNREGISTERED: the stored id is cleared, then
 * onUnregistered with the old id;</li>
 * <li>ACTION_REGISTRATION with EXTRA_ERROR: onError. For ERROR_SERVICE_NOT_AVAILABLE
 * onRecoverableError is called first; when it returns false nothing more happens, when it
 * returns true onError follows;</li>
 * <li>ACTION_MESSAGE: onDeletedMessages(total) when EXTRA_MESSAGE_TYPE is
 * MESSAGE_TYPE_DELETED_MESSAGES (total from EXTRA_TOTAL_DELETED, 0 when absent or not a
 * number), onMessage otherwise.</li>
 * </ul>
 * The callbacks get the service itself as their Context.
 */
@SuppressWarnings("deprecation")
public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + join(senderIds));
        this.senderIds = senderIds == null ? new String[0] : senderIds.clone();
    }

    /**
     * The sender ids given to the constructor.
     */
    protected String[] getSenderIds(Context context) {
        return senderIds.clone();
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /**
     * The server dropped pending messages; total is how many. Does nothing by default.
     */
    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Called for ERROR_SERVICE_NOT_AVAILABLE before onError; false stops the handling there.
     * Returns true by default.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = this;
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMRegistrar.ACTION_MESSAGE.equals(action)) {
            String type = intent.getStringExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE);
            if (GCMRegistrar.MESSAGE_TYPE_DELETED_MESSAGES.equals(type)) {
                onDeletedMessages(context, totalDeleted(intent));
            } else {
                onMessage(context, intent);
            }
        } else {
            Log.w(TAG, "Ignoring intent with action " + action);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        if (registrationId != null && registrationId.length() > 0) {
            GCMRegistrar.storeRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
            String old = GCMRegistrar.clearRegistrationId(context);
            if (old.length() == 0) {
                Object extra = intent.getExtras().get(GCMRegistrar.EXTRA_UNREGISTERED);
                old = extra instanceof String ? (String) extra : "";
            }
            onUnregistered(context, old);
        } else if (error != null) {
            if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)
                    && !onRecoverableError(context, error)) {
                return;
            }
            onError(context, error);
        } else {
            Log.w(TAG, "Registration intent without id, unregistration or error");
        }
    }

    private static int totalDeleted(Intent intent) {
        Bundle extras = intent.getExtras();
        Object total = extras == null ? null : extras.get(GCMRegistrar.EXTRA_TOTAL_DELETED);
        if (total instanceof Number) {
            return ((Number) total).intValue();
        }
        if (total != null) {
            try {
                return Integer.parseInt(total.toString().trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "Bad " + GCMRegistrar.EXTRA_TOTAL_DELETED + ": " + total);
            }
        }
        return 0;
    }

    private static String join(String[] senderIds) {
        StringBuilder sb = new StringBuilder();
        if (senderIds != null) {
            for (int i = 0; i < senderIds.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(senderIds[i]);
            }
        }
        return sb.toString();
    }
}
