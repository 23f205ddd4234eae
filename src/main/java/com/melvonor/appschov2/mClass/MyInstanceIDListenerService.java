/*
 * Receives Firebase instance ID token refreshes. It reads the current token, logs it and passes it
 * to sendTokenToServer.
 */
package com.melvonor.appschov2.mClass;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void sendTokenToServer(String token) {
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // getToken can return null while no token has been generated yet, and the null is then
        // logged and passed on.
        Log.d("MyInstanceIDLS", "Refreshed token: " + refreshedToken);

        sendTokenToServer(refreshedToken);
    }
}
