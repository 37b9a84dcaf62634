package ru.belmetix.android.unity.remotenotifications;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * NOTE: This class is entry point for GCM messages.
 */
public class RemoteNotificationsReceiver extends GcmListenerService {

    private static final String TAG = "RemoteNotifReceiver";

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Only the "msg" key is used. Any other payload keys are ignored.
        String message = data.getString("msg");

        Log.d(TAG, "onMessageReceived. From: " + from);
        Log.d(TAG, "onMessageReceived. msg: " + message);

        // This branch only affects logging. Topic and direct messages are shown the same way.
        if (from.startsWith("/topics/")) {
            Log.d(TAG, "onMessageReceived, message received from some topic.");
            // message received from some topic.
        } else {
            // normal downstream message.
            Log.d(TAG, "onMessageReceived, normal downstream message.");
        }

        RemoteNotifications.ShowNotification(this, message);
    }

}
