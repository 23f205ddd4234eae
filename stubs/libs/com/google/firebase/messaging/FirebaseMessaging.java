/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging: a small working
 * replacement written for this project, because the served Firebase libraries are AndroidX builds
 * that these support-library files cannot use (see ../shared/PROJECT.md). It records the topics the
 * app subscribes to; runs and tests read them with getTopics().
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /** The topics subscribed so far, in order. */
    public Set<String> getTopics() {
        synchronized (topics) {
            return new LinkedHashSet<>(topics);
        }
    }
}
