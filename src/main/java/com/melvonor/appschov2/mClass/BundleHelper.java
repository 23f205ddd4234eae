/*
 * Provides two static helpers that share no state: one packs a notification's fields under fixed
 * keys, and the other turns a cache timestamp into a suffix for the offline messages.
 */
package com.melvonor.appschov2.mClass;

import android.content.Context;
import android.os.Bundle;

import com.melvonor.appschov2.igefi.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Builds the arguments of NotificationDialogFragment and the "last update" text that ends the
 * offline messages.
 */
public class BundleHelper {

    /**
     * The keys are the ones NotificationDialogFragment reads: "title", "id_gcm", "json" (the
     * messages as a JSON array), "type" (0 simple, 1 multiple choice, 2 open question),
     * "position" (index in "json") and "inAdapter".
     */
    public static Bundle buildBundle(String title, int id, String json, int type, int position, boolean inAdapter) {
        // A fresh Bundle per call, so each dialog gets its own arguments.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("id_gcm", id);
        bundle.putString("json", json);
        bundle.putInt("type", type);
        bundle.putInt("position", position);
        bundle.putBoolean("inAdapter", inAdapter);
        return bundle;
    }

    /**
     * Empty when nothing is cached (0). Otherwise a separator (" - " on large screens, a new line
     * elsewhere) then the last-update label and the date, as AdsDetailActivity writes it.
     */
    public static String formatLastUpdate(Context context, long lastModified) {
        String msg_update = "";
        // A zero timestamp returns the empty string, so callers can append the result
        // unconditionally.
        if (lastModified != 0)
            if (AppUtils.isLargeScreen(context))
                msg_update = " - " + context.getString(R.string.last_update) + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(lastModified);
            else
                msg_update = "\n" + context.getString(R.string.last_update) + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(lastModified);
        return msg_update;
    }

    /**
     * Gives exactly the same result as formatLastUpdate, including the leading separator and
     * label.
     */
    public static String formatDate(Context context, long lastModified) {
        return formatLastUpdate(context, lastModified);
    }
}
