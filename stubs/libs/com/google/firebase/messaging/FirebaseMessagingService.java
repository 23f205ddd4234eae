/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: a small working
 * replacement written for this project, because the served Firebase libraries are AndroidX builds
 * that these support-library files cannot use (see ../shared/PROJECT.md). The push transport itself
 * is not rebuilt: a run or test delivers a message by starting the service with an Intent whose
 * extras are the message (see RemoteMessage); the service hands it to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each delivered message. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
