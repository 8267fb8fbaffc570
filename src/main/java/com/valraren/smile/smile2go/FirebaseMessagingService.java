/*
 * Relays push messages to receivers inside the app. A message that has a notification part and a
 * link_url data entry becomes a local broadcast with action PUSH_NOTIFICATION carrying title,
 * message and link_url extras; any other message is dropped. Receivers must register through
 * LocalBroadcastManager for that action to get it.
 */
package com.valraren.smile.smile2go;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = FirebaseMessagingService.class.getSimpleName();

    public static String PUSH_NOTIFICATION = "pushNotification";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG, "Recived");
        // Check if message contains a notification payload.
        if (remoteMessage != null && remoteMessage.getNotification() != null
                && remoteMessage.getData() != null && remoteMessage.getData().get("link_url") != null) {

            // Reached only when link_url is present; the title or body may still be null.
            handleDataMessage  (remoteMessage.getNotification().getTitle(),
                                remoteMessage.getNotification().getBody(),
                                remoteMessage.getData().get("link_url"));
        }

    }

    private void handleDataMessage(String title, String message, String link_url) {

        try {
            String TITLE = "title";
            String MESSAGE = "message";
            String LINK_URL = "link_url";
            Intent pushNotification = new Intent(PUSH_NOTIFICATION);
            // A null title or body becomes an empty string, so receivers always get non-null
            // extras.
            pushNotification.putExtra(TITLE, title == null ? "" : title);
            pushNotification.putExtra(MESSAGE, message == null ? "" : message);
            pushNotification.putExtra(LINK_URL, link_url);
            // Local broadcasts stay inside this app's process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
