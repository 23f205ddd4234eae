/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService: a small working
 * replacement written for this project, because the served Firebase libraries are AndroidX builds
 * that lack this class (see ../shared/PROJECT.md). A run or test delivers a token refresh by
 * starting the service: FirebaseInstanceId takes a new token and onTokenRefresh is called.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the token has changed; FirebaseInstanceId.getInstance().getToken() gives it. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any start refreshes the token here; the real service refreshes only on Firebase's own
        // signal.
        FirebaseInstanceId.getInstance().refreshToken();
        onTokenRefresh();
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
