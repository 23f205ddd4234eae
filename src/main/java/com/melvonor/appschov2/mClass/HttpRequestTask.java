/*
 * Runs one GET per execution off the UI thread, first trying FileCache according to the cache
 * mode. The callback is the only consumer of the result, and it is called in onPostExecute.
 * answeredUrl carries the state between the two phases: doInBackground sets it only for a fresh
 * 200, and onPostExecute then writes that body to the cache after the callback has run. The
 * constructor derives an application context from the callback, which the cache calls and the
 * Config cast need.
 */
package com.melvonor.appschov2.mClass;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.melvonor.appschov2.util.Config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * GETs a URL of the school's API and hands the answer to a {@link ValueCallback} on the UI
 * thread.
 * Parameters: request code (Integer), URL, user (or "PUBLIC"), session token or password (or
 * "PUBLIC"), cache mode (Integer), and optionally an extra value (class id, campus...). The user,
 * the token and the extra travel in the X-User, X-Token and X-Extra request headers.
 * The callback gets {request_id, body} for a 200 or a served cached copy, {request_id, error}
 * with the status code as a String for any other status, or null when the server did not answer.
 * Each 200 body is cached through FileCache under the URL (hashed key), on one line, after the
 * callback has run.
 */
public class HttpRequestTask extends AsyncTask<Object, Void, HashMap<String, Object>> {

    /**
     * Always requests; the cache is only written.
     */
    public static final int CACHE_DISABLED = 0;
    /**
     * Serves the cached copy if it is younger than Config.refreshIntervalMs, else requests.
     */
    public static final int CACHE_MAX_AGE = 1;
    /**
     * Serves the cached copy whatever its age, else requests.
     */
    public static final int CACHE_ANY_AGE = 2;

    private String tag = getClass().getSimpleName();

    /**
     * Also the source of the context, so it must be an Activity, a Service or an attached Fragment
     * for the cache calls.
     */
    private final ValueCallback<HashMap<String, Object>> callback;
    private final Context context;

    /**
     * The URL whose 200 answer is to be cached, set by doInBackground.
     */
    private String answeredUrl;

    public HttpRequestTask(ValueCallback<HashMap<String, Object>> callback) {
        this.callback = callback;
        // Activities and services are contexts themselves; fragments give their host's.
        if (callback instanceof Context) {
            this.context = ((Context) callback).getApplicationContext();
        } else if (callback instanceof Fragment) {
            this.context = ((Fragment) callback).getContext().getApplicationContext();
        } else {
            this.context = null;
        }
    }

    @Override
    protected HashMap<String, Object> doInBackground(Object... params) {
        // The request code and cache mode must be Integer objects, or the casts throw.
        // String.valueOf turns a null user or token into the text "null".
        Integer requestId = (Integer) params[0];
        String url = (String) params[1];
        String user = String.valueOf(params[2]);
        String token = String.valueOf(params[3]);
        int cacheMode = (Integer) params[4];
        // The X-Extra header is sent only when a sixth, non-null parameter is given.
        String extra = params.length > 5 && params[5] != null ? String.valueOf(params[5]) : null;

        HashMap<String, Object> result = new HashMap<>();
        // Every non-null result carries the request code, so one callback can tell several
        // requests apart.
        result.put("request_id", requestId);

        if (cacheMode != CACHE_DISABLED) {
            // Requires the application object to be a Config. 0 is passed as the age limit for
            // CACHE_ANY_AGE.
            long maxAge = cacheMode == CACHE_MAX_AGE ? ((Config) context).refreshIntervalMs : 0;
            try {
                // A null return or a FileNotFoundException both fall through to a network request.
                String cached = FileCache.readCache(context, url, true, maxAge);
                if (cached != null) {
                    Log.d(tag, "cached copy served for " + url);
                    result.put("body", cached);
                    // Returning here leaves answeredUrl null, so a served copy is never written
                    // back to the cache.
                    return result;
                }
            } catch (FileNotFoundException e) {
                Log.d(tag, "no usable cached copy for " + url);
            }
        }

        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-User", user);
            connection.setRequestProperty("X-Token", token);
            if (extra != null) {
                connection.setRequestProperty("X-Extra", extra);
            }

            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                Log.w(tag, url + " answered " + status);
                connection.disconnect();
                // answeredUrl also stays null on this path, so an error status is never cached.
                result.put("error", String.valueOf(status));
                return result;
            }

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            // FileCache keeps one line, so the body is joined into one.
            while ((line = reader.readLine()) != null) {
                // readLine strips the line terminators and the lines are joined with nothing
                // between them, so "{\"a\":" then "1}" becomes "{\"a\":1}".
                body.append(line);
            }
            reader.close();
            connection.disconnect();

            result.put("body", body.toString());
        } catch (IOException e) {
            Log.w(tag, "no answer from " + url + " : " + e);
            // A null result reaches the callback as null. answeredUrl is still unset, so nothing
            // is cached.
            return null;
        }

        // Set only after the body was read completely.
        answeredUrl = url;
        return result;
    }

    /**
     * A fresh answer is cached once the caller has seen it, so the caller can still compare it
     * with the copy cached before (PlanningUpdateHelper.buildPlanningChanges does).
     */
    @Override
    protected void onPostExecute(HashMap<String, Object> result) {
        callback.onResponse(result);
        if (answeredUrl != null) {
            try {
                // The cached text is exactly the body the callback received.
                FileCache.writeCache(context, answeredUrl, true, (String) result.get("body"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The fields of the body's "response" object, with the credentials the user signed in with
     * under "user_id" and "user_key".
     */
    public static HashMap<String, Object> parseUserProfile(String body, String id, String key) {
        // The two credential keys are put after the parsed fields, so they override any "user_id"
        // or "user_key" in the response.
        HashMap<String, Object> profile = parseUserProfile(new String[]{body});
        profile.put("user_id", id);
        profile.put("user_key", key);
        return profile;
    }

    /**
     * The fields of the "response" objects of the bodies, merged in order.
     */
    public static HashMap<String, Object> parseUserProfile(String[] bodies) {
        HashMap<String, Object> profile = new HashMap<>();
        Type type = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        for (String body : bodies) {
            // Each body must be a JSON object whose "response" member is an object.
            JsonObject response = new JsonParser().parse(body).getAsJsonObject().get("response").getAsJsonObject();
            // Gson's Object mapping turns JSON numbers into Double and nested objects into maps.
            HashMap<String, Object> fields = new Gson().fromJson(response, type);
            // putAll lets a later body overwrite an earlier one's value for the same key.
            profile.putAll(fields);
        }
        return profile;
    }

    /**
     * The password travels as typed.
     */
    public static String passThrough(String key) {
        // Returns the key unchanged.
        return key;
    }
}
