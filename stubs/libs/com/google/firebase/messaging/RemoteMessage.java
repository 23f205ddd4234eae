/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: a small working replacement
 * written for this project, because the served Firebase libraries are AndroidX builds that these
 * support-library files cannot use (see ../shared/PROJECT.md). Only the members the app calls.
 *
 * A message is read from the extras of the Intent that delivers it: "from" is the sender, keys
 * starting with "google." or "gcm." and "collapse_key"/"message_type" are delivery fields, every
 * other string extra is a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    /** The sender id or topic ("/topics/<name>") the message came from, or null. */
    public String getFrom() {
        return bundle.getString("from");
    }

    /** The data entries of the message. */
    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                        || key.equals("collapse_key") || key.equals("message_type")) {
                    continue;
                }
                Object value = bundle.get(key);
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }
}
