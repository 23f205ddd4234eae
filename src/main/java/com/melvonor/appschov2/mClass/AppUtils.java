/*
 * Static helpers with no state of their own: dp and hue conversion, API-level branches for colors,
 * drawables and locale, screen size and rotation checks, notification checks, and bookkeeping in
 * the "messaging" shared preferences file. The message helpers share two keys in that file: the
 * count "number_messages" and the comma-separated "id_messages". removeMessageId keeps the two in
 * step, and both clear methods reset them together. Credential and server id lookups go through
 * FileCache, and a FileNotFoundException there means the data is absent.
 */
package com.melvonor.appschov2.mClass;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.util.Config;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

/**
 * Static utilities
 */
public class AppUtils {

    //Convert Float Dp into Float Px
    public static float dpToPx(Context context, float dp){
        // Density is the dp-to-pixel scale, so 16dp on a density-2.0 screen gives 32px; the result
        // is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    //Return Color from hue value
    public static int hsvToColor(int max, int hue) {
        // Walks the hue wheel in six sectors at full saturation and value. hue/max gives a
        // position, and times 6 it gives the sector and the fraction within it. Each case sets one
        // channel to 1, one to 0 and ramps the third. Example: max 360, hue 90 gives h 0.25,
        // sector 1 and fraction 0.5, so red 0.5, green 1, blue 0, which is argb(255, 127, 255, 0).
        double green = 1.0;
        double blue = 0.0;
        double h = (double) hue / max;
        double sector = Math.floor(h * 6.0);
        double fraction = h * 6.0 - sector;
        // The falling ramp 1 - fraction starts in red; case 1 keeps it there, case 3 moves it to
        // green and case 5 to blue.
        double red = 1.0 - fraction;

        // A hue equal to max gives sector 6, which % 6 folds back to case 0 (pure red). A negative
        // hue gives a negative remainder and lands in default, which yields black.
        switch ((int) sector % 6) {
            case 0:
                red = 1.0;
                green = fraction;
                break;
            case 1:
                break;
            case 2:
                red = 0.0;
                blue = fraction;
                break;
            case 3:
                green = red;
                red = 0.0;
                blue = 1.0;
                break;
            case 4:
                red = fraction;
                blue = 1.0;
                green = 0.0;
                break;
            case 5:
                blue = red;
                red = 1.0;
                green = 0.0;
                break;
            default:
                green = 0.0;
                red = 0.0;
                break;
        }

        // Each channel is truncated rather than rounded, so 0.5 becomes 127.
        return Color.argb(0xff, (int) (red * 255), (int) (green * 255), (int) (blue * 255));
    }

    public static int getColorCompat(Context context, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getColor(context, colorId);
        } else {
            //noinspection deprecation
            return context.getResources().getColor(colorId);
        }
    }

    public static int getPreferredImageSize(Resources resources) {
        boolean largeScreen =
                (resources.getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Large and extra-large layout size classes get 180; small and normal get 320.
        return largeScreen ? 180 : 320;
    }
    public static Drawable getDrawableCompat(Resources resources, int drawableId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return resources.getDrawable(drawableId, null);
        } else {
            //noinspection deprecation
            return resources.getDrawable(drawableId);
        }
    }

    public static String generateUuid(){
        return UUID.randomUUID().toString();
    }

    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void cancelNotification(Context context, int notif_id) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notif_id);
    }

    public static boolean isDisplayRotated(Context context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // ROTATION_90 and ROTATION_270 count as rotated, measured from the display's natural
        // orientation.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // upright or upside down
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) ) {
            return false;
        }
        // turned by a quarter
        else {
            return true;
        }
    }


    /**
     * Removes every entry equal to id from "id_messages" and lowers "number_messages" once per
     * removed entry. Example: count 3, list "3,7,3" and id 3 give list "7" and count 1. When the
     * count is 0, the list is written back empty without being read.
     */
    public static void removeMessageId(Context context, int id) {
        // get shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences("messaging", Context.MODE_PRIVATE);

        // update shared preferences values
        int numberMessages = sharedPref.getInt("number_messages", 0);

        String idMessages = sharedPref.getString("id_messages", "");

        String newIdMessages = "";

        if(numberMessages > 0) {
            // A non-numeric entry, including the single empty string from an empty list, makes
            // Integer.parseInt throw NumberFormatException, which is not caught.
            String[] listMessagesId = idMessages.split(",");

            for (String messageId : listMessagesId) {
                if (Integer.parseInt(messageId) != id) {
                    // The first kept id is stored bare and later ones get a leading comma, so the
                    // list never starts with a comma.
                    if (newIdMessages.length() < 1) newIdMessages = messageId;
                    else newIdMessages += "," + messageId;
                } else {
                    numberMessages--;
                }
            }
        }

        // retrieve shared preferences
        SharedPreferences settings = context.getSharedPreferences("messaging", Context.MODE_PRIVATE);

        // instantiate shared preferences editor
        SharedPreferences.Editor editor = settings.edit();

        // store updated shared preferences content
        editor.putInt("number_messages", numberMessages);
        editor.putString("id_messages", newIdMessages);

        editor.apply();
    }

    public static boolean hasUserCredentials(Context context) {
        boolean hasUserCredentials = false;

        // Both files must exist, and only the lack of a throw matters, not their contents; a
        // FileNotFoundException from either leaves the result false.
        try {
            // retrieve user credentials
            FileCache.readCache(context, "user_id", false, 0L);
            FileCache.readCache(context, "user_key", false, 0L);

            // user credentials found
            hasUserCredentials = true;
        } catch (FileNotFoundException e) {
            // user credentials not found
        }

        return hasUserCredentials;
    }

    public static boolean areNotificationsEnabled(Context context){

        // if notifications are enabled (from parameters)
        boolean notificationsEnabled = false;

        // check device notifications settings
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("checkBoxNotif", true)) {
            // Reached only when the "checkBoxNotif" preference is on (default true); with it off,
            // the result is false without asking the system.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  // API >= 19
                AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;

                Class appOpsClass = null;
                try {
                    // checkOpNoThrow and OP_POST_NOTIFICATION are reached by reflection. Because
                    // the field is static, the argument to get is ignored. Only MODE_ALLOWED
                    // counts as enabled, and any reflection or cast failure is caught and leaves
                    // the result false.
                    appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                    Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                    int value = (Integer) opPostNotificationValue.get(Integer.class);
                    notificationsEnabled = ((Integer)checkOpNoThrowMethod.invoke(mAppOps,value, uid, pkg) == AppOpsManager.MODE_ALLOWED);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Below API 19 there is no app-ops check, so the preference alone decides.
                notificationsEnabled = true;
            }
        }

        return notificationsEnabled;
    }

    public static void applyStoredLanguage(Context context) {
        // retrieve shared preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // language is not set to default (set by user)
        if (!settings.getString("language", Locale.getDefault().getLanguage()).equals("default"))
        {
            // set language from shared preferences
            Locale locale = new Locale(settings.getString("language", Locale.getDefault().getLanguage()));
            // Reached for any stored "language" except "default". An absent key falls back to the
            // device language. Both the JVM default locale and this context's resource
            // configuration are changed.
            Locale.setDefault(locale);
            Configuration config = context.getResources().getConfiguration();
            // setLocale exists from API 17; older versions assign the public locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                config.setLocale(locale);
            }
            else
            {
                config.locale = locale;
            }
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Resets the count and the id list but keeps the stored "messages" value.
     */
    public static void clearMessageCounters(Context context) {
        // retrieve shared preferences
        SharedPreferences settings = context.getSharedPreferences("messaging", Context.MODE_PRIVATE);

        // instantiate shared preferences editor
        SharedPreferences.Editor editor = settings.edit();

        // clear shared preferences content
        editor.putInt("number_messages", 0);
        editor.putString("id_messages", "");

        editor.apply();
    }

    /**
     * Unlike clearMessageCounters, this also empties "messages".
     */
    public static void clearMessages(Context context) {
        // retrieve shared preferences
        SharedPreferences settings = context.getSharedPreferences("messaging", Context.MODE_PRIVATE);

        // instantiate shared preferences editor
        SharedPreferences.Editor editor = settings.edit();

        // clear shared preferences content
        editor.putString("messages", "");
        editor.putInt("number_messages", 0);
        editor.putString("id_messages", "");

        editor.apply();
    }

    public static int getColorAccent(Context context) {
        // Resolves the theme attribute, following references, and returns the raw data field,
        // which is a color only when the attribute resolves to a color value.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    public static int getColorPrimary(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    public static String getServerId(Context context) {
        // server id to be returned
        String serverId;

        // The cached login response is keyed by the login URL, so the application object must be a
        // Config. With no cache file the result is null. Malformed JSON or a missing "response" or
        // "server_id" throws unchecked exceptions that are not caught here.
        try {
            //server id must be retrieved from app info
            String json = FileCache.readCache(context, ((Config) context.getApplicationContext()).getLoginUrl(), true, 0L);

            serverId = new JsonParser().parse(json).getAsJsonObject().get("response").getAsJsonObject().get("server_id").getAsString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            serverId = null;
        }

        return serverId;
    }
}
