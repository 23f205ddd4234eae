/*
 * Splash entry point. onCreate fires a public ping request, subscribes to the client notification
 * topic when enabled, and records in my_pref which private screen to open when the launch came
 * from a notification. When the ping answers, onResponse settles the location permission.
 * navigateAfterDelay then waits 1.5 seconds and routes to MelvoNorActivity if all cached
 * credentials can be read, otherwise to a public screen or LoginActivity, and finishes.
 * fromNotification and notificationExtras, set in onCreate, are consumed in that delayed
 * navigation to forward the notification payload.
 */
package com.melvonor.appschov2.mActivity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.BackgroundPuller;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.OnBoot;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity par défaut (celle qui est lancée au démarrage)
 *
 * <b>Callback</b> onResponse lance la redirection au retour de la requête publique<br />
 *
 * activity_main.xml
 */

public class MainActivity extends AppCompatActivity implements ValueCallback<HashMap<String, Object>> {

    private String tag = this.getClass().getSimpleName(); // Tag pour les logs
    private Config config;

    private boolean fromNotification; // Est-on lancé avec des extras (notification GCM)
    private Bundle notificationExtras; // Data de GCM

    /**
     * Crée un nouveau délai qui redirige l'utilisateur vers la bonne <br/>
     * activity selon s'il est connecté ou non
     * <p>
     * Redirige l'utilisateur vers :<br/>
     * {@link MelvoNorActivity} Si l'utilisateur est connecté <br/>
     * {@link ViewPagerActivity} ou {@link ViewMenuActivity} Si l'accès public est activé <br/>
     * {@link LoginActivity} Sinon <br/>
     */
    private void navigateAfterDelay() {

        /* Affiche le logo 1,5 seconde avant de lancer la navigation */
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // The three reads serve only as a logged-in test: their values are discarded, and
                // an exception from any of them switches to the public or login route in the catch
                // block.
                try {

                    FileCache.readCache(getApplicationContext(),
                            "user_id", false, 0);

                    FileCache.readCache(getApplicationContext(), "user_key",
                            false, 0);

                    FileCache.readCache(getApplicationContext(),
                            "user_info", false, 0);

                    // L'user est déjà connecté, on l'envoie vers l'activity principale
                    Intent intent = new Intent(getApplicationContext(), MelvoNorActivity.class);

                    Log.i(tag, "gcm no bundle");

                    // Extras from the launching notification are copied onto the intent. CLEAR_TOP
                    // and SINGLE_TOP reuse an existing MelvoNorActivity instead of stacking
                    // another.
                    if (fromNotification) {

                        Log.i(tag, "gcm main");
                        Log.i(tag, notificationExtras.toString());
                        intent.putExtras(notificationExtras);

                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    // The same receiver enabling and broadcast as after a fresh login in
                    // LoginActivity, here repeated on each launch of a user with cached
                    // credentials.
                    if (config.backgroundPullEnabled) {

                        ComponentName receiver = new ComponentName(getApplicationContext(), OnBoot.class);
                        PackageManager pm = getPackageManager();

                        pm.setComponentEnabledSetting(receiver,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);

                        Intent pullerIntent = new Intent(getApplicationContext(), OnBoot.class);
                        pullerIntent.setAction(BackgroundPuller.class.getCanonicalName());
                        sendBroadcast(pullerIntent);

                    }

                } catch (Exception e) {

                    // Public screens replace the login screen only when publicAccessEnabled is
                    // set; the pager screen wins over the menu screen when both flags are on, and
                    // both receive the notification extras.
                    if (config.publicAccessEnabled) {

                        if (config.publicPagerEnabled) {

                            Intent intent = new Intent(getApplicationContext(), ViewPagerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            if (fromNotification) {

                                Log.i(tag, "gcm pager");
                                intent.putExtras(notificationExtras);

                            }

                            startActivity(intent);

                        } else if (config.publicMenuEnabled) {

                            Intent intent = new Intent(getApplicationContext(), ViewMenuActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            if (fromNotification) {

                                intent.putExtras(notificationExtras);

                            }

                            startActivity(intent);

                        }

                    } else {

                        // L'user n'est pas connecté, on l'envoie vers la page de login
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        // LoginActivity is started without the notification extras.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);

                    }

                    // The stack trace is printed for every route taken here, including the
                    // ordinary not-logged-in case.
                    e.printStackTrace();

                }

                // On finit l'activity
                finish();
            }
        }, 1500);
    }

    /**
     * Au retour de la requête publique, vérifie la permission de localisation
     * puis lance la navigation
     *
     * @param result une HashMap avec le body et le type de requête
     */
    @Override
    public void onResponse(HashMap<String, Object> result) {

        // The result map is never inspected; navigation follows the ping whatever its content.
        // From API 23 the location permission is checked at runtime. If the user declined before
        // (rationale would be shown), navigation goes ahead without asking again. Otherwise the
        // system dialog opens with request code 1 and navigation resumes in
        // onRequestPermissionsResult. Below API 23 the permission comes with installation, so
        // navigation starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                    navigateAfterDelay();

                } else {

                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);

                }

            } else {

                navigateAfterDelay();

            }

        } else {

            navigateAfterDelay();

        }
    }

    /**
     * Création de l'activity
     *
     * @param savedInstanceState Bundle de l'instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Ajoute le layout (vue) de l'activity
        setContentView(R.layout.activity_main);

        // The Application instance is cast to Config; the ping below uses config.requestCode,
        // CACHE_DISABLED and the literal credentials "PUBLIC".
        config = (Config) getApplicationContext();

        // Requête publique, la navigation est lancée à son retour (onResponse)
        new HttpRequestTask(this).execute(
                config.requestCode,
                config.pingUrl,
                "PUBLIC",
                "PUBLIC",
                HttpRequestTask.CACHE_DISABLED);

        // The subscription to the topic named Config.clientIdPrefix is repeated on every launch
        // while notifications are on and the topic is not disabled.
        if (config.notificationsEnabled && !config.notificationTopicDisabled) {

            FirebaseMessaging.getInstance().subscribeToTopic(Config.clientIdPrefix);

        }

        // Notification
        fromNotification = false;
        // Four pending-notification strings stored under "notif". They are consulted only when the
        // launch intent has no extras, in a fixed priority: new event, changed event, new grade,
        // changed grade.
        SharedPreferences sharedPref = getSharedPreferences("notif", Context.MODE_PRIVATE);
        String notifEventNew = sharedPref.getString("notif_event_new", "");
        String notifEventChange = sharedPref.getString("notif_event_change", "");
        String notifGradeNew = sharedPref.getString("notif_grade_new", "");
        String notifGradeChange = sharedPref.getString("notif_grade_change", "");

        // Any extras at all mark the launch as coming from a notification, but the selected screen
        // is updated only when a "notification" key is present.
        if (getIntent().getExtras() != null) {

            fromNotification = true;
            notificationExtras = getIntent().getExtras();

            Log.i(tag, "gcm bundle :" + notificationExtras.getString("gcm"));

            if (getIntent().getExtras().containsKey("notification")) {

                try {

                    JSONArray json = new JSONArray(getIntent().getExtras().getString("notification"));
                    SharedPreferences prefs = getSharedPreferences("my_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // The first array element decides the screen: type "1" or "2" stores the
                    // private_planning item id under "selected" in my_pref, and any other type
                    // stores private_grades. An empty array or a missing "type" raises
                    // JSONException, which is only logged, and "selected" stays unchanged.
                    if (json.getJSONObject(0).getString("type").equals("1") || json.getJSONObject(0).getString("type").equals("2")) {

                        editor.putInt("selected", R.id.private_planning);

                    } else {

                        editor.putInt("selected", R.id.private_grades);

                    }

                    editor.apply();

                } catch (JSONException e) {

                    e.printStackTrace();

                }
            }

        } else if (notifEventNew.length() > 2) {

            // A length above 2 skips both the "" default and an empty array "[]" (length 2); for
            // example [{"type":"2"}] selects private_planning.
            try {

                JSONArray json = new JSONArray(notifEventNew);
                SharedPreferences prefs = getSharedPreferences("my_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if (json.getJSONObject(0).getString("type").equals("1") || json.getJSONObject(0).getString("type").equals("2")) {

                    editor.putInt("selected", R.id.private_planning);

                } else {

                    editor.putInt("selected", R.id.private_grades);

                }

                editor.apply();

            } catch (JSONException e) {

                e.printStackTrace();

            }
        } else if (notifEventChange.length() > 2) {

            // Reached only when notif_event_new had no usable content, by the same length rule.
            try {

                JSONArray json = new JSONArray(notifEventChange);
                SharedPreferences prefs = getSharedPreferences("my_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if (json.getJSONObject(0).getString("type").equals("1") || json.getJSONObject(0).getString("type").equals("2")) {

                    editor.putInt("selected", R.id.private_planning);

                } else {

                    editor.putInt("selected", R.id.private_grades);

                }

                editor.apply();

            } catch (JSONException e) {

                e.printStackTrace();

            }
        } else if (notifGradeNew.length() > 2) {

            try {

                JSONArray json = new JSONArray(notifGradeNew);
                SharedPreferences prefs = getSharedPreferences("my_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if (json.getJSONObject(0).getString("type").equals("1") || json.getJSONObject(0).getString("type").equals("2")) {

                    editor.putInt("selected", R.id.private_planning);

                } else {

                    editor.putInt("selected", R.id.private_grades);

                }

                editor.apply();

            } catch (JSONException e) {

                e.printStackTrace();

            }
        } else if (notifGradeChange.length() > 2) {

            try {

                JSONArray json = new JSONArray(notifGradeChange);
                SharedPreferences prefs = getSharedPreferences("my_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if (json.getJSONObject(0).getString("type").equals("1") || json.getJSONObject(0).getString("type").equals("2")) {

                    editor.putInt("selected", R.id.private_planning);

                } else {

                    editor.putInt("selected", R.id.private_grades);

                }

                editor.apply();

            } catch (JSONException e) {

                e.printStackTrace();

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only request code 1, the one used in onResponse, is handled. Navigation goes ahead
        // whether the permission was granted or denied, since grantResults is not checked.
        switch (requestCode) {

            case 1: {

                navigateAfterDelay();

            }
        }
    }
}
