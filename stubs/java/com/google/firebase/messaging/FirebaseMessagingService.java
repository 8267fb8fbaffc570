/*
 * Stand-in for Firebase's messaging service: the push service is not rebuilt here. Firebase would
 * call onMessageReceived for each message; here only a caller of its own does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
