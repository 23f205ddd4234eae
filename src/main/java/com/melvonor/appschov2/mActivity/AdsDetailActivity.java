/*
 * Shows the entries for one item in a RecyclerView and sends contact requests, with both network
 * calls made through HttpRequestTask. onCreate reads the intent extras and picks a layout manager
 * by screen size. onResume builds the offline snackbar and starts the load. Online it uses
 * CACHE_MAX_AGE; offline it uses CACHE_ANY_AGE when a cached copy exists, and otherwise shows the
 * offline layout. The list load (requestCode7) and the contact request (requestCode8) both return
 * to onResponse, which tells them apart by the "request_id" entry.
 */
package com.melvonor.appschov2.mActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvonor.appschov2.adapters.AdsDetailAdapter;
import com.melvonor.appschov2.adapters.PlaceholderAdapter;
import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shows the entries for one item chosen by the ID, TITLE, COLOR and LETTER intent extras, loaded
 * from adsUrl + ID. Also lets the user send a contact request.
 */
public class AdsDetailActivity extends AppCompatActivity implements ValueCallback<HashMap<String, Object>> {

    // Tag for debugging
    private String tag = this.getClass().getSimpleName();
    private RecyclerView recyclerView;
    /**
     * Set in onCreate; onResponse replaces it when one or two entries arrive on a large screen.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Passed unchanged to the adapter together with letter.
     */
    private Integer color;
    private String title;
    /**
     * Appended to adsUrl to form both the request URL and the cache key.
     */
    private Integer itemId;
    private String letter;
    private ProgressBar progressBar;
    private LinearLayout internetLayout;
    /**
     * Holds the application context, so it serves network and cache checks but not the dialog,
     * which is built on the activity.
     */
    private Context context;
    private Config config;
    /**
     * Created on every onResume and reused by the refresh menu branch when offline.
     */
    private Snackbar snackbar;

    /**
     * Confirming sends requestCode8 to adsContactUrl + id. If the user id cannot be read, "PUBLIC" is
     * sent instead. The result arrives in onResponse.
     */
    public void showContactDialog(final String id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_contact)
                .setTitle(R.string.home_contact);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
                String userId = "PUBLIC";
                try {
                    userId = FileCache.readCache(context, "user_id", false, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Make contact
                try {
                    // The task runs asynchronously, so the answer reaches onResponse later under
                    // requestCode8.
                    new HttpRequestTask(AdsDetailActivity.this).execute(config.requestCode8, config.adsContactUrl + id, userId, Config.readSessionToken(context), HttpRequestTask.CACHE_MAX_AGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The dialog closes right after the request starts and does not wait for the
                // answer.
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResponse(HashMap<String, Object> output) {
        try {
            // Hide Internet layout
            internetLayout.setVisibility(View.GONE);
            // Hide progress bar
            progressBar.setVisibility(View.GONE);

            // A null output throws here and is caught below, after both views are already hidden.
            int request_id = (int) output.get("request_id");
            if (request_id == config.requestCode7) {
                // If there is an error message, show error, if not parse JSON file
                if (output.containsKey("error")) {
                    Snackbar snackbar = Snackbar.make(recyclerView, output.get("error") + getString(R.string.http_error), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.WHITE);
                    snackbar.show(); // Don't forget to show!
                } else {
                    JsonParser parser = new JsonParser();
                    // A JSON null "response" means there are no entries, and the no_ads snackbar
                    // is shown. The body is parsed again on the next line to read the array.
                    if (!(parser.parse(output.get("body").toString()).getAsJsonObject().get("response").isJsonNull())) {
                        JsonArray responseArray = parser.parse(output.get("body").toString()).getAsJsonObject().get("response").getAsJsonArray();
                        ArrayList<HashMap<String, String>> datAsList = new ArrayList<HashMap<String, String>>();

                        // The TypeToken keeps the generic HashMap<String, String> type, so Gson
                        // fills each entry into a string map.
                        Type type = new TypeToken<HashMap<String, String>>() {}.getType();

                        // Each array element is converted on its own, keeping the server's order.
                        for (int i = 0; i < responseArray.size(); i++) {
                            datAsList.add(new Gson().fromJson(responseArray.get(i).getAsJsonObject(), type));
                        }

                        // adjust to large screen
                        if (datAsList.size() > 0 && datAsList.size() < 3) {
                            if (AppUtils.isLargeScreen(context)) {
                                recyclerView.setHasFixedSize(true);
                                if (AppUtils.isDisplayRotated(context)) {
                                    layoutManager = new StaggeredGridLayoutManager(datAsList.size(), StaggeredGridLayoutManager.VERTICAL);
                                } else {
                                    layoutManager = new StaggeredGridLayoutManager(datAsList.size(), StaggeredGridLayoutManager.VERTICAL);
                                }
                                recyclerView.setLayoutManager(layoutManager);
                            }
                        }

                        AdsDetailAdapter adapter = new AdsDetailAdapter(datAsList, letter, color, context, this);

                        // Apply animations
                        AnimatedAdapter animationAdapter = new AnimatedAdapter(adapter);
                        animationAdapter.setInterpolator(new FastOutLinearInInterpolator());
                        // The animation duration is 400 ms.
                        animationAdapter.setDuration(400);

                        // The animated wrapper replaces the placeholder adapter set in onResume.
                        recyclerView.setAdapter(animationAdapter);
                    } else {
                        Snackbar snackbar = Snackbar.make(recyclerView, R.string.no_ads, Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(Color.WHITE);
                        snackbar.show(); // Don't forget to show!
                    }
                }
            } else if (request_id == config.requestCode8) {
                // If there is an error message, show error, if not parse JSON file
                if (output.containsKey("error")) {
                    Snackbar snackbar = Snackbar.make(recyclerView, output.get("error") + getString(R.string.http_error), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.WHITE);
                    snackbar.show(); // Don't forget to show!
                } else {

                    // The answer's text is shown as it is.
                    Snackbar snackbar = Snackbar.make(recyclerView, (CharSequence) output.get("body"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.WHITE);
                    snackbar.show(); // Don't forget to show!
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adsdetailactivity);
        config = (Config) getApplicationContext();
        // The assert only runs when assertions are enabled; otherwise a missing action bar throws
        // on the next line.
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Kept for later network and cache calls.
        context = getApplicationContext();

        progressBar = (ProgressBar) findViewById(R.id.progressBarMain);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            // Tints the indeterminate spinner with the school_secondary color.
            progressBar.getIndeterminateDrawable().setColorFilter(
                    AppUtils.getColorCompat(getApplicationContext(), R.color.school_secondary), PorterDuff.Mode.SRC_ATOP);
        }
        internetLayout = (LinearLayout) findViewById(R.id.internet_news);
        if (internetLayout != null) {
            internetLayout.setVisibility(View.GONE);
        }

        // Without extras, itemId stays null and adsUrl + itemId ends in "null".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each value is cast directly, so an extra of another type throws ClassCastException.
            itemId = (Integer) extras.get("ID");
            title = (String) extras.get("TITLE");
            color = (Integer) extras.get("COLOR");
            letter = (String) extras.get("LETTER");
        }
        // The title stays null when the intent has no extras.
        setTitle(title);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAds);
        if (recyclerView != null) {

            // Large screens get a staggered grid with 3 columns when rotated and 2 otherwise;
            // other screens get a single-column list.
            if (AppUtils.isLargeScreen(this)) {
                recyclerView.setHasFixedSize(true);
                if (AppUtils.isDisplayRotated(this)) {
                    layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                } else {
                    layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                }
                recyclerView.setLayoutManager(layoutManager);
            } else {
                recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // LOGIN & REFRESH ACTIONS
        if (AppUtils.hasUserCredentials(this)) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_private, menu);
        } else {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_public, menu);
            // The login item exists only in the public menu, and it is hidden when
            // config.loginEnabled is false.
            if (!config.loginEnabled) {
                MenuItem menuItem = menu.findItem(R.id.action_login);
                menuItem.setVisible(false);
            }
        }

        // hide refresh if Internet connection is available
        boolean connectionIsUp = NetworkUtil.isConnected(context);
        // The refresh item is visible only while offline.
        if (connectionIsUp)
            menu.findItem(R.id.action_data_refresh).setVisible(false);
        else
            menu.findItem(R.id.action_data_refresh).setVisible(true);

        // Returning true shows the inflated menu.
        return true;
    }

    /**
     * The refresh branch reloads on the thread pool with requestCode7. Offline it only shows the
     * snackbar built in onResume, so onResume must have run first. Every path falls through to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // For the "android.R.id.home" case will handle a native up button
        if (id == android.R.id.home) {
            // The action bar's up button acts like the back button.
            onBackPressed();
        } else if (id == R.id.action_login) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        }

        // This check is separate from the chain above, but its id differs from home and login, so
        // only one branch acts on a given item.
        if (item.getItemId() == R.id.action_data_refresh) {
            HttpRequestTask fetchTask = new HttpRequestTask(this);
            // Stays "PUBLIC" if the stored user id cannot be read.
            String userId = "PUBLIC";
            try {
                userId = FileCache.readCache(this, "user_id", false, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (NetworkUtil.isConnected(context)) {
                // Hiding the item keeps the user from starting another online load.
                item.setVisible(false);
                // Run task parallel in thread pool
                fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode7, config.adsUrl + itemId, userId, Config.readSessionToken(this), HttpRequestTask.CACHE_MAX_AGE);
            } else {
                // Relies on the snackbar created in onResume.
                snackbar.show(); // Show that there is no Internet connection
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        long lastUpdateLong;
        String msg_update = "";
        // The cache key is the same adsUrl + itemId used for the fetch; 0 is treated as no known
        // update time.
        lastUpdateLong = FileCache.cacheLastModified(context, config.adsUrl + itemId, true);
        // Large screens append the time on the same line after " - "; other screens put it on a
        // new line.
        if (lastUpdateLong != 0)
            if (AppUtils.isLargeScreen(context))
                msg_update = " - " + getString(R.string.last_update) + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(lastUpdateLong);
            else
                msg_update = "\n" + getString(R.string.last_update) + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(lastUpdateLong);

        // Display grid with nice animation in the meantime local data is loading
        recyclerView.setAdapter(new PlaceholderAdapter());

        // Snackbar showing no internet connection
        snackbar = Snackbar.make(recyclerView, getString(R.string.no_internet) + msg_update, Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(Color.BLACK);
        TextView txt = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        txt.setTextColor(Color.WHITE);
        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss(); // Dismiss the Snackbar
            }
        });

        // A new task is made on each resume because an AsyncTask can be executed only once.
        HttpRequestTask fetchTask = new HttpRequestTask(this);
        try {
            // A failed read jumps to the catch below, which shows the offline layout; the snackbar
            // already exists by then.
            String userId = FileCache.readCache(this, "user_id", false, 0);
            if (NetworkUtil.isConnected(context)) {
                // Run task parallel in thread pool
                fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode7, config.adsUrl + itemId, userId, Config.readSessionToken(this), HttpRequestTask.CACHE_MAX_AGE);
            } else {
                // Offline, cached data of any age is loaded, and the snackbar shows the offline
                // notice.
                if (FileCache.isCached(context, config.adsUrl + itemId, true)) {
                    snackbar.show(); // Show that there is no Internet connection
                    // Run task parallel in thread pool
                    fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode7, config.adsUrl + itemId, userId, Config.readSessionToken(this), HttpRequestTask.CACHE_ANY_AGE);
                } else {
                    // With no connection and no cache, the offline layout replaces the spinner.
                    snackbar.show();
                    internetLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Covers a failed user id read and any other error while starting the load.
            e.printStackTrace();
            internetLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }
}
