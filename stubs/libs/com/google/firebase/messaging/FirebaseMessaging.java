/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging: a small working
 * replacement written for this project, because the served Firebase libraries are AndroidX builds
 * that these support-library files cannot use (see ../shared/PROJECT.md). The push transport is not
 * rebuilt, so a topic subscription reaches no push server: a run or test delivers a message by
 * starting the service (see FirebaseMessagingService).
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
    }
}
