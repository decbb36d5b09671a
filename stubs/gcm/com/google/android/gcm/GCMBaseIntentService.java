// Stand-in for the GCM client library's base service (not served by any registry): turns the
// registration and message intents it is handed into the subclass's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * ACTION_REGISTRATION with EXTRA_REGISTRATION_ID: the id is stored, then onRegistered; with
 * EXTRA_UNREGISTERED: the stored id is cleared, then onUnregistered with it; with EXTRA_ERROR:
 * onError (for SERVICE_NOT_AVAILABLE only when onRecoverableError says so). ACTION_MESSAGE:
 * onDeletedMessages for the deleted-messages type, else onMessage. onHandleIntent is public so
 * that a test can hand the service the intent that GCMRegistrar gave startService.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
            if (GCMRegistrar.MESSAGE_TYPE_DELETED_MESSAGES.equals(
                    intent.getStringExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE))) {
                String total = intent.getStringExtra(GCMRegistrar.EXTRA_TOTAL_DELETED);
                onDeletedMessages(this, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(this, intent);
            }
            return;
        }
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        if (registrationId != null) {
            GCMRegistrar.storeRegistrationId(this, registrationId);
            onRegistered(this, registrationId);
        } else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
            String old = GCMRegistrar.getRegistrationId(this);
            GCMRegistrar.storeRegistrationId(this, "");
            onUnregistered(this, old);
        } else if (!GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)
                || onRecoverableError(this, error)) {
            onError(this, error);
        }
    }
}
