/*
 * Signs the user in. A tap on the login button checks connectivity and both fields, stores the
 * entered id and key in the file cache, shows a non-cancelable loading dialog and sends the
 * authentication request with this activity as its callback. onResponse then receives the result
 * map. It caches the server body and the school and campus values in it, marks the shared Config
 * as logged in, and opens either onboarding or the main activity before finishing. Any failure
 * clears the app cache directory and shows errors on the input layouts. userId and userKey carry
 * the credentials from the click handler to requestLogin and onResponse.
 */
package com.melvonor.appschov2.mActivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvonor.appschov2.fragments.AuthDialogFragment;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.BackgroundPuller;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.OnBoot;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Activity pour la connection
 *
 * <b>Callback</b> onResponse vient gérer la requête de connection en cas de succès ou d'erreur<br />
 *
 * activity_login.xml
 */
public class LoginActivity extends AppCompatActivity implements ValueCallback<HashMap<String, Object>> {

    private Config config; // L'instance globale de config
    private String tag = getClass().getSimpleName(); // Tag pour les logs

    private String userId = null; // Identifiant
    private String userKey = null; // Clé, mot de passe
    private String campus = null; // Campus

    // Widgets de la vue
    private EditText loginIdInput;
    private EditText loginPwInput;
    private TextInputLayout idLayout;
    private TextInputLayout pwLayout;
    private TextView loginButton;

    private LinearLayout campusLayout;

    private AuthDialogFragment loadingDialog; // PupUp de chargement





    /**
     * Pour afficher ou cacher la PopUp de chargement
     *
     * @param show true : afficher, false: cacher
     */
    private void showLoading(boolean show) {

        // The same AuthDialogFragment instance, created once in onCreate, is shown and dismissed
        // on every attempt; every error path in onResponse calls this with false.
        if (show) {

            // On affiche la PopUp
            loadingDialog.show(getFragmentManager(), "tag");
            // Non-cancelable, so back presses and outside touches cannot close the dialog while
            // the request is pending; only showLoading(false) closes it.
            loadingDialog.setCancelable(false);

        } else {

            // On la cache
            loadingDialog.dismiss();

        }
    }





    /**
     * Effectue la connection (requête d'authentification)
     */
    private void requestLogin() {

        // On effectue la requête d'auth
        new HttpRequestTask(this).execute(
                config.getRequestCode1(),
                config.getLoginUrl(),
                userId,                     // On passe l'id de l'user
                userKey,                    // On passe la clé de l'user
                HttpRequestTask.CACHE_MAX_AGE);
    }





    /**
     * Méthode de <b>callback</b> de la requête d'authentification. <br/>
     * Sauvegarde la réponse du serveur puis redirige l'utilisateur,
     * ou affiche une erreur.
     *
     * @param result une HashMap avec le body / l'erreur et le type de requête
     */
    @Override
    public void onResponse(HashMap<String, Object> result) {

        // Failures are sorted by type. An IOException (a server "error" entry) and any other
        // Exception both clear the cache and show the field errors. An IllegalStateException
        // instead closes the whole task.
        try {

            // Si on a reçu une réponte du serveur
            if (result != null) {

                // La requête d'authentification
                if ((int) result.get("request_id") == config.getRequestCode1()) {

                    // Only results whose request_id equals requestCode1 reach this point; any
                    // other id leaves the dialog shown and the activity unchanged. A missing
                    // request_id fails the int unboxing with a NullPointerException, which lands
                    // in the generic catch.
                    if (result.containsKey("error")) {

                        // On throw une erreur d'authentification au serveur distant
                        throw new IOException ((String)(result.get("error")));

                    } else {

                        // On sauvegarde la réponse dans le cache
                        FileCache.writeCache(this, "user_info",
                                false, (String) result.get("body"));

                        FileCache.writeCache(this, "user_pass",
                                false, loginPwInput.getText().toString());

                        // The body cached above is parsed again here to pull the optional school
                        // and campus fields out of its "response" object. If "response" is absent,
                        // get returns null and the call throws a NullPointerException. If
                        // "response" is not an object, Gson throws IllegalStateException and
                        // finishAffinity runs.
                        JsonParser parser = new JsonParser();
                        JsonObject body = parser.parse(result.get("body").toString()).getAsJsonObject();

                        // Each value is written only when present, so an earlier user_school or
                        // user_campus file is not overwritten when the server omits the field.
                        if (body.get("response").getAsJsonObject().has("school")) {

                            Log.d(tag, "onTaskComplete: " + body.get("response").getAsJsonObject().get("school").getAsString());
                            FileCache.writeCache(this, "user_school", false,
                                    body.get("response").getAsJsonObject().get("school").getAsString());

                        }

                        if (body.get("response").getAsJsonObject().has("campus")) {

                            Log.d(tag, "onTaskComplete: " + body.get("response").getAsJsonObject().get("campus").getAsString());
                            FileCache.writeCache(this, "user_campus", false,
                                    body.get("response").getAsJsonObject().get("campus").getAsString());

                        }

                        // The parseUserProfile overload follows Config.profileWithCredentials, the
                        // same choice the click handler makes when reading the cached profile; the
                        // return value is not used here.
                        if (config.profileWithCredentials) {

                            HttpRequestTask.parseUserProfile((String) result.get("body"), userId, userKey);

                        } else {

                            HttpRequestTask.parseUserProfile(new String[]{(String) result.get("body")});

                        }

                        // loggedIn is set before Config.onCreate is called again, so that re-run
                        // already sees it as true.
                        config.loggedIn = true;

                        config.onCreate();

                        // On the onboarding route, CLEAR_TOP and SINGLE_TOP let an existing
                        // OnBoardingActivity in the task be reused rather than stacked; the direct
                        // route to MelvoNorActivity sets no flags.
                        if (config.onBoardingEnabled) {

                            Intent intent = new Intent(getApplicationContext(), OnBoardingActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);

                        } else {

                            Intent intent = new Intent(getApplicationContext(), MelvoNorActivity.class);
                            startActivity(intent);

                        }

                        // Marks the OnBoot receiver component as enabled, a setting the package
                        // manager keeps across restarts; DONT_KILL_APP avoids stopping the process
                        // for the change. It then sends OnBoot a broadcast right away, whose
                        // action is the canonical name of BackgroundPuller.
                        if (config.backgroundPullEnabled) {

                            ComponentName receiver = new ComponentName(getApplicationContext(), OnBoot.class);

                            PackageManager pm = getPackageManager();

                            pm.setComponentEnabledSetting(receiver,
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                    PackageManager.DONT_KILL_APP);

                            Intent intent = new Intent(this, OnBoot.class);
                            intent.setAction(BackgroundPuller.class.getCanonicalName());
                            this.sendBroadcast(intent);

                        }

                        // On termine l'activity
                        this.finish();

                    }
                }

                // Pas de réponse du serveur
            } else {

                // On supprime tous les fichiers du cache
                File[] files = this.getCacheDir().listFiles();
                // This branch handles a null result, meaning no server answer. Every file directly
                // under getCacheDir() is deleted; a directory that still holds files fails to
                // delete and is only logged, since the loop does not recurse.
                for (File file : files) {

                    if (!file.delete()) {
                        Log.i(LoginActivity.class.getSimpleName(), "File delete = false");
                    }
                }

                // On affiche les champs erreurs
                showLoading(false);
                idLayout.setError(getString(R.string.login_authentication_error));
                pwLayout.setError("");
            }
        } catch (IOException e) {

            // Reached when the result carried an "error" entry, rethrown above. It runs the same
            // cleanup as the null-result path, but the errors are shown before the cache is
            // cleared.
            e.printStackTrace();

            // On affiche les champs erreurs
            showLoading(false);
            idLayout.setError(getString(R.string.login_authentication_error));
            pwLayout.setError(" ");

            // On supprime tous les fichiers du cache
            File[] files = this.getCacheDir().listFiles();
            for (File file : files) {

                if (!file.delete()) {

                    Log.i(LoginActivity.class.getSimpleName(), "File delete = false");

                }
            }

        } catch (IllegalStateException e) {

            // Gson raises this type for JSON of an unexpected shape. finishAffinity then closes
            // this activity and those below it in the task instead of showing field errors.
            e.printStackTrace();
            finishAffinity();

        } catch (Exception e) {

            // Catches everything else, including unboxing failures on request_id, cast errors on
            // the body and JSON syntax errors, with the same cleanup and error display as the
            // null-result path.
            e.printStackTrace();

            // On supprime tous les fichiers du cache
            File[] files = this.getCacheDir().listFiles();
            for (File file : files) {

                if (!file.delete()) {

                    Log.i(LoginActivity.class.getSimpleName(), "File delete = false");

                }
            }

            // On affiche les champs erreurs
            showLoading(false);
            idLayout.setError(getString(R.string.login_authentication_error));
            pwLayout.setError("");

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

        // Ajoute le layout de l'activity
        setContentView(R.layout.activity_login);

        // Retrouve la config de l'application
        this.config = (Config) getApplicationContext();

        // Teinte la barre de nav en couleur principale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // setNavigationBarColor exists only from API 21, hence the version check; older
            // devices keep the default bar colour.
            getWindow().setNavigationBarColor(AppUtils.getColorPrimary(this));

        }

        Log.i(tag, "campus");
        // Views are looked up once here; onResume uses them without null checks, which relies on
        // onCreate always running first.
        loginIdInput = (EditText) findViewById(R.id.login_id_input);
        loginPwInput = (EditText) findViewById(R.id.login_pw_input);
        idLayout = (TextInputLayout) findViewById(R.id.id_layout);
        pwLayout = (TextInputLayout) findViewById(R.id.pw_layout);
        loginButton = (TextView) findViewById(R.id.button);
        campusLayout = (LinearLayout) findViewById(R.id.campus_item);

        // On instancie la modal PopUp
        loadingDialog = new AuthDialogFragment();
    }

    /**
     * Setting du layout de l'activity
     * Add du listener sur le bouton de connexion (cf méthode requestLogin)
     */
    @Override
    protected void onResume() {

        super.onResume();

        // The campus layout is hidden on every resume, whatever the value of config.campusEnabled.
        campusLayout.setVisibility(View.GONE);

        // When both fields already hold text, for instance when the activity comes back to the
        // foreground, the soft keyboard is kept from opening over them.
        if (loginIdInput.getText().toString().length() != 0 && loginPwInput.getText().toString().length() != 0) {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }

        // Couleur du contour du bouton selon le nom de l'application
        int color = getApplicationContext().getResources().getString(R.string.app_name).equals("My ILERI") ? android.R.color.white : R.color.school_primary;
        // The stroke colour chosen just above is white when the app_name string equals one
        // particular value and school_primary otherwise. The stroke is drawn 2 pixels wide, and
        // the cast requires oval_button to be a shape drawable.
        Drawable oval = ContextCompat.getDrawable(getApplicationContext(), R.drawable.oval_button);
        ((GradientDrawable) oval).setStroke(2, ContextCompat.getColor(getApplicationContext(), color));
        loginButton.setBackground(oval);

        // Set in onResume, so each resume replaces the previous listener rather than adding a
        // second one.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // Cached credentials and profile are read first. Any exception here only
                    // prints a stack trace, and the click goes on; userId and userKey are
                    // overwritten below whenever both fields are filled.
                    userId = FileCache.readCache(getApplicationContext(), "user_id",
                            false, 0);

                    userKey = FileCache.readCache(getApplicationContext(), "user_key",
                            false, 0);

                    if (config.campusEnabled) {

                        campus = FileCache.readCache(getApplicationContext(), "user_campus",
                                false, 0);

                    }

                    String userInfo = FileCache.readCache(getApplicationContext(),
                            "user_info", false, 0);

                    Object profile = null;

                    if (config.profileWithCredentials) {

                        profile = HttpRequestTask.parseUserProfile(userInfo, userId, userKey);

                    } else {

                        profile = HttpRequestTask.parseUserProfile(new String[]{userInfo});

                    }

                    Log.d(tag, "onCreate() returned: " + profile);

                } catch (Exception e) {

                    e.printStackTrace();

                }

                // On vérifie si l'user est connecté à l'internet
                if (NetworkUtil.isConnected(getApplicationContext())) {

                    // If either field is empty, nothing happens: no error is shown and no request
                    // is sent.
                    String id = loginIdInput.getText().toString();
                    String key = loginPwInput.getText().toString();

                    // On vérifie que les champs ne sont pas vide
                    if (!id.isEmpty() && !key.isEmpty()) {

                        // On remet les index à 0
                        SharedPreferences.Editor editor =
                                getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit();
                        // Both stored indexes in my_pref, "selected" and "selection", are reset to
                        // 0 before each new login attempt.
                        editor.putInt("selected", 0)
                                .putInt("selection", 0).apply();

                        // On récupère l'id et le pass saisi
                        userId = id;
                        userKey = key;

                        // On lance la modal PopUp
                        showLoading(true);

                        // On tente de faire la requête pour la connection (authentification)
                        try {

                            // userKey is replaced with the output of HttpRequestTask.passThrough,
                            // and that value is what requestLogin sends, while the cache receives
                            // the key as typed. If any step here throws, requestLogin is skipped.
                            userKey = HttpRequestTask.passThrough(key);

                            FileCache.writeCache(LoginActivity.this, "user_id",
                                    false, userId);

                            FileCache.writeCache(LoginActivity.this, "user_key",
                                    false, key);

                            // The answer comes back through onResponse because this activity was
                            // given to HttpRequestTask as its callback.
                            requestLogin();

                        } catch (Exception e) {

                            e.printStackTrace();

                        }
                    }
                } else {

                    Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
