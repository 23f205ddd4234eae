/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: a small working replacement
 * written for this project, because the served Firebase libraries are AndroidX builds that lack the
 * instance id service these files use (see ../shared/PROJECT.md). It holds this install's token:
 * one random id, replaced when a token refresh is delivered to FirebaseInstanceIdService.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The current token, made on first use. */
    public synchronized String getToken() {
        // Made here on demand; the real getToken can return null until Firebase has fetched a
        // token.
        if (token == null) {
            refreshToken();
        }
        return token;
    }

    synchronized void refreshToken() {
        token = UUID.randomUUID().toString().replace("-", "");
    }
}
