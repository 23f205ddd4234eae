/*
 * Hosts the main screen: a navigation drawer whose items swap fragments into R.id.frame, with
 * Config flags choosing which items are visible and whether home is CategoriesFragment or
 * AboutFragment. currentSection holds a small integer code for the section on screen. It stops a
 * section from replacing itself, and onResume replays it through performIdentifierAction so the
 * checked item and its fragment are rebuilt. onCreate also reads the "messaging" SharedPreferences
 * and the launch intent's extras to open a NotificationDialogFragment for a stored or tapped
 * notification. Back first closes the drawer, then pops the back stack, then asks before sending
 * the task to the background.
 */
package com.melvonor.appschov2.mActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvonor.appschov2.fragments.AboutFragment;
import com.melvonor.appschov2.fragments.AllSocialFragment;
import com.melvonor.appschov2.fragments.CategoriesFragment;
import com.melvonor.appschov2.fragments.ContactFragment;
import com.melvonor.appschov2.fragments.DailymotionFragment;
import com.melvonor.appschov2.fragments.EventsFragment;
import com.melvonor.appschov2.fragments.FacebookFragment2;
import com.melvonor.appschov2.fragments.FormFragment;
import com.melvonor.appschov2.fragments.ImageScreenFragment;
import com.melvonor.appschov2.fragments.MessagingFragment;
import com.melvonor.appschov2.fragments.NewsFragment;
import com.melvonor.appschov2.fragments.NotificationDialogFragment;
import com.melvonor.appschov2.fragments.TwitterFragment;
import com.melvonor.appschov2.fragments.YoutubeFeedFragment;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.BundleHelper;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.util.Config;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;

public class ViewMenuActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private String tag = getClass().getSimpleName();
    /**
     * Codes used by the switches: 0 home, 1 news, 2 events, 3 all social, 4 contact, 5 facebook, 6
     * twitter, 7 instagram (onResume only), 8 youtube, 9 dailymotion, 10 categories, 11
     * notification, 12 form. -1 means nothing is recorded, so no replay happens.
     */
    private int currentSection = -1;
    private Config config;

    /**
     * Maps the message type to the fourth BundleHelper.buildBundle argument: "simple" gives 0,
     * "multiplechoice" 1 and "openquestion" 2. The remaining arguments are always 0 and false. Any
     * other type string shows no dialog and does nothing.
     */
    private void showQuizFragment(String type, String title, int questionIndex, String json){
        DialogFragment fragment = new NotificationDialogFragment();

        switch(type){
            case "simple":
                fragment.setArguments(BundleHelper.buildBundle(title, questionIndex, json, 0,0,false));
                fragment.show(getSupportFragmentManager(), "tag");
                break;
            case "openquestion":
                fragment.setArguments(BundleHelper.buildBundle(title, questionIndex, json, 2,0,false));
                fragment.show(getSupportFragmentManager(), "tag");
                break;
            case "multiplechoice":
                fragment.setArguments(BundleHelper.buildBundle(title, questionIndex, json, 1,0,false));
                fragment.show(getSupportFragmentManager(), "tag");
                break;

        }

    }


    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // The Handler is created on the calling thread, which is the UI thread here. The drawer
        // closes 350 ms later, while the fragment swap below is committed at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.closeDrawers();
            }
        }, 350);

        // One transaction is begun per call. Branches whose guard finds the section already
        // showing never commit it, so nothing changes. commitAllowingStateLoss lets the swap run
        // even after state has been saved, at the cost of that change not being kept in the saved
        // state.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (menuItem.getItemId()) {

            case R.id.home_about_indicator:
                // Builds the same home fragment as the default branch, showHomeFragment and
                // onCreate: CategoriesFragment with "from_menu" true when categoriesAsHome is set,
                // otherwise AboutFragment.
                if (currentSection != 0) {
                    if (config.categoriesAsHome) {
                        CategoriesFragment fragment = new CategoriesFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("from_menu", true);
                        fragment.setArguments(bundle);
                        transaction.replace(R.id.frame, fragment);
                        transaction.commitAllowingStateLoss();
                        currentSection = 0;
                    } else {
                        transaction.replace(R.id.frame, new AboutFragment());
                        transaction.commitAllowingStateLoss();
                        currentSection = 0;
                    }
                }
                break;
            case R.id.home_news_indicator:
                if (currentSection != 1) {
                    transaction.replace(R.id.frame, new NewsFragment());
                    transaction.commitAllowingStateLoss();
                    currentSection = 1;
                }
                break;
            case R.id.home_events_indicator:
                if (currentSection != 2) {
                    transaction.replace(R.id.frame, new EventsFragment());
                    transaction.commitAllowingStateLoss();
                    currentSection = 2;
                }
                break;
            case R.id.home_form:
                if (currentSection != 12){
                    transaction.replace(R.id.frame, new FormFragment());
                    transaction.commitAllowingStateLoss();
                    currentSection = 12;
                }
                break;
            case R.id.home_notification:
                // Code 11 is recorded whether the messaging screen or the placeholder image screen
                // is shown.
                if(currentSection != 11) {
                    if(config.messagingDisabled) {
                        // When messaging is disabled, an ImageScreenFragment is configured through
                        // its arguments with a background drawable, a top logo and the messaging
                        // text.
                        ImageScreenFragment imageFragment = new ImageScreenFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("screen_selector", R.drawable.messaging_background);
                        bundle.putInt("img_top", R.drawable.logo_light);
                        bundle.putString("text", getString(R.string.messaging_text));
                        imageFragment.setArguments(bundle);
                        transaction.replace(R.id.frame, imageFragment);
                        transaction.commitAllowingStateLoss();
                    } else{
                        transaction.replace(R.id.frame, new MessagingFragment());
                        transaction.commitAllowingStateLoss();
                    }
                    currentSection = 11;
                }
                break;
            case R.id.home_categories:
                if(currentSection !=10) {
                    CategoriesFragment fragment = new CategoriesFragment();
                    Bundle bundle = new Bundle();
                    // Opened from its own drawer item, CategoriesFragment gets "from_menu" false;
                    // as home it gets true.
                    bundle.putBoolean("from_menu", false);
                    fragment.setArguments(bundle);

                    transaction.replace(R.id.frame, fragment);
                    transaction.commitAllowingStateLoss();
                    currentSection = 10;
                }
                break;
            case R.id.home_contact_indicator:
                if (currentSection != 4) {
                    transaction.replace(R.id.frame, new ContactFragment());
                    transaction.commitAllowingStateLoss();
                    currentSection = 4;
                }
                break;
            case R.id.home_facebook:
                if (currentSection != 5) {
                    transaction.replace(R.id.frame, new FacebookFragment2());
                    transaction.commitAllowingStateLoss();
                    currentSection = 5;
                }
                break;
            case R.id.home_twitter:
                if (currentSection != 6) {
                    transaction.replace(R.id.frame, new TwitterFragment());
                    transaction.commitAllowingStateLoss();
                    currentSection = 6;
                }
                break;
            case R.id.home_youtube:
                if (currentSection != 8) {
                    transaction.replace(R.id.frame, new YoutubeFeedFragment());
                    transaction.commitAllowingStateLoss();
                    currentSection = 8;
                }
            break;
            case R.id.home_dailymotion:
                if (currentSection != 9) {
                    transaction.replace(R.id.frame, new DailymotionFragment());
                    transaction.commitAllowingStateLoss();
                    currentSection = 9;
                }
                break;
            case R.id.home_all_social_indicator:
                if (currentSection != 3) {
                    transaction.replace(R.id.frame, new AllSocialFragment());
                    transaction.commitAllowingStateLoss();
                    currentSection = 3;
                }
                break;
            default:
                // Any item id not listed above, including home_instagram, lands here and shows
                // home with code 0. Unlike the home case, there is no guard, so home is rebuilt
                // even when already showing.
                if (config.categoriesAsHome) {
                    CategoriesFragment fragment = new CategoriesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("from_menu", true);
                    fragment.setArguments(bundle);
                    transaction.replace(R.id.frame, fragment);
                    transaction.commitAllowingStateLoss();
                    currentSection = 0;
                } else {
                    transaction.replace(R.id.frame, new AboutFragment());
                    transaction.commitAllowingStateLoss();
                    currentSection = 0;
                }
                break;

        }
        // Returning true for every item marks the selected item as checked in the drawer.
        return true;
    }

    /**
     * Uses commit() rather than commitAllowingStateLoss, so calling this after the activity's
     * state has been saved throws IllegalStateException. The drawer's first item is checked by
     * position, only when home was not already showing.
     */
    public void showHomeFragment() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentSection != 0) {
            if (config.categoriesAsHome) {
                CategoriesFragment fragment = new CategoriesFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("from_menu", true);
                fragment.setArguments(bundle);
                transaction.replace(R.id.frame, fragment);
                transaction.commit();
                currentSection = 0;
            } else {
                transaction.replace(R.id.frame, new AboutFragment());
                transaction.commit();
                currentSection = 0;
            }

            navigationView.getMenu().getItem(0).setChecked(true);
        }
    }


    /**
     * Back is handled in three steps. First, drawer side GravityCompat.START is closed when isDrawerOpen reports it.
     * Next, popBackStack() is called when getBackStackEntryCount() is positive. Otherwise a confirmation dialog appears.
     * OK moves the whole task to the background instead of finishing the activity; cancel only
     * dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        // The drawer is looked up again by id instead of through the drawerLayout field; both
        // refer to R.id.drawer_layout.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        assert drawer != null;
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.leaving)).setTitle(getString(R.string.information));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        moveTaskToBack(true);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_menu);

        config = (Config) getApplicationContext();

        // Only a fresh start installs the home fragment; after recreation the fragment manager
        // restores the previous one. currentSection stays -1 on a fresh start, so the first
        // onResume replays nothing.
        if (savedInstanceState == null) {
            if (config.categoriesAsHome) {
                CategoriesFragment fragment = new CategoriesFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("from_menu", true);
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.frame, new AboutFragment()).commit();
            }

        }

        // Initializing Toolbar and setting it as the actionbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        assert getSupportActionBar() != null;
        // The logo and the title are each shown only when their Config flag is set.
        if (config.showActionBarLogo) {
            getSupportActionBar().setIcon(R.drawable.abc_logo_light);
        }

        if (config.showActionBarTitle) {
            // setDisplayOptions replaces the whole option mask, so leaving out DISPLAY_SHOW_TITLE
            // hides the title.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        } else {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
        }


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


        if (drawerLayout != null) {
            // The overridden onDrawerOpened(View) hides the soft keyboard. When nothing has focus,
            // getCurrentFocus() returns null, and the resulting exception is caught and only
            // printed.
            final ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    try {
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }
            };
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
            // syncState matches the toolbar's drawer indicator to the drawer's current open or
            // closed state.
            actionBarDrawerToggle.syncState();
        }


        navigationView = (NavigationView) findViewById(R.id.navigation_view);


        if (navigationView != null) {
            // Each drawer item's visibility comes from its own Config flag. The listener is
            // attached only when the NavigationView exists in the layout.
            navigationView.getMenu().findItem(R.id.home_about_indicator).setVisible(config.aboutEnabled);
            navigationView.getMenu().findItem(R.id.home_news_indicator).setVisible(config.newsEnabled);
            navigationView.getMenu().findItem(R.id.home_events_indicator).setVisible(config.eventsEnabled);
            navigationView.getMenu().findItem(R.id.home_all_social_indicator).setVisible(config.allSocialEnabled);
            navigationView.getMenu().findItem(R.id.home_contact_indicator).setVisible(config.contactEnabled);
            navigationView.getMenu().findItem(R.id.home_facebook).setVisible(config.facebookEnabled);
            navigationView.getMenu().findItem(R.id.home_twitter).setVisible(config.twitterEnabled);
            navigationView.getMenu().findItem(R.id.home_youtube).setVisible(config.youtubeEnabled);
            navigationView.getMenu().findItem(R.id.home_dailymotion).setVisible(config.dailymotionEnabled);
            navigationView.getMenu().findItem(R.id.home_categories).setVisible(config.categoriesEnabled);
            navigationView.getMenu().findItem(R.id.home_notification).setVisible(config.notificationsEnabled);
            navigationView.getMenu().findItem(R.id.home_form).setVisible(config.formEnabled);

            navigationView.setNavigationItemSelectedListener(this);
        }

        // "number_messages" counts pending notifications and "id_messages" holds their ids
        // separated by commas, as the split below shows. Defaults are 0 and "".
        SharedPreferences numberPref = this.getSharedPreferences("messaging", Context.MODE_PRIVATE);
        int numberNotifications = numberPref.getInt("number_messages", 0);
        String storedIds = numberPref.getString("id_messages", "");
        //Vérifier si l'appli a été ouverte à partir d'une notification ou pas

        if (this.getIntent().getExtras() == null || savedInstanceState != null) {
            //case de l'ouvertue depuis l'appli
            if (numberNotifications > 0) {
                Log.i(tag, "here" + numberNotifications);
                // With exactly one pending message, id_messages must be a single integer. Example:
                // "7" makes questionIndex 7, passes 11 to cancelNotification and reads the payload
                // from the prefs file "notif_gcm7". Title and type come from the first JSON
                // object. Any exception, such as a non-numeric id or an unparsable payload, is
                // only printed, and no dialog appears.
                if (numberNotifications == 1) {
                    try {
                        int questionIndex = Integer.parseInt(storedIds);

                        AppUtils.cancelNotification(this.getApplicationContext(), questionIndex + 4);
                        AppUtils.clearMessageCounters(this.getApplicationContext());

                        SharedPreferences sp = this.getSharedPreferences("notif_gcm" + questionIndex, Context.MODE_PRIVATE);
                        JSONArray jsonArray = new JSONArray(sp.getString("notif_gcm", ""));
                        String title = jsonArray.getJSONObject(0).getString("title");

                        showQuizFragment(jsonArray.getJSONObject(0).getString("type"), title, questionIndex, jsonArray.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    // With more than one pending message, a dialog lets the user jump to the
                    // notification section. The stored counters are not changed on this path.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Et ouai tu en as trop de notifications").setTitle("trop de notifications");
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // performIdentifierAction goes through onNavigationItemSelected, which
                            // already records code 11 when the section is switched. The assignment
                            // after it sets the same value.
                            if (navigationView != null) {
                                navigationView.getMenu().findItem(R.id.home_notification).setChecked(true);
                                navigationView.getMenu().performIdentifierAction(R.id.home_notification, 0);
                                currentSection = 11;
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.create().show();
                }
            }
        } else {
            //ouverture depuis une notification
            Bundle bundle = this.getIntent().getExtras();
            // A notification launch is handled only when the extras carry "gcm". Its JSON array's
            // first object supplies the id used as questionIndex.
            if(bundle.containsKey("gcm")) {
                try {
                    JSONArray jsonArray = new JSONArray(bundle.getString("gcm"));
                    int questionIndex = jsonArray.getJSONObject(0).getInt("id");
                    String messages = "";

                    // Rebuilds the id list without every occurrence of this id; for example
                    // "3,7,9" with id 7 becomes "3,9". number_messages is lowered by exactly one,
                    // whether or not the id was in the list.
                    String[] ids = storedIds.split(",");
                    for (String s : ids) {
                        if (!s.equals(String.valueOf(questionIndex))) {
                            if (messages.equals(""))
                                messages = s;
                            else
                                messages += ("," + s);
                        }
                    }

                    SharedPreferences.Editor editor = this.getSharedPreferences("messaging", Context.MODE_PRIVATE).edit();
                    editor.putInt("number_messages", numberNotifications - 1);
                    editor.putString("id_messages", messages);
                    editor.apply();


                    // The "title" extra only selects the payload source; its value is logged and
                    // then replaced. When it is present, title and type come from the "gcm" array
                    // itself. When it is absent, they are read from the stored "notif_gcm" + id
                    // preferences.
                    String title = bundle.getString("title");
                    if (title != null) {
                        Log.i(tag, title);
                        title = jsonArray.getJSONObject(0).getString("title");
                        showQuizFragment(jsonArray.getJSONObject(0).getString("type"), title, questionIndex, jsonArray.toString());
                    } else {
                        Log.i(tag, "fail tester");
                        SharedPreferences storedGcm = this.getSharedPreferences("notif_gcm" + questionIndex, Context.MODE_PRIVATE);
                        JSONArray storedArray = new JSONArray(storedGcm.getString("notif_gcm", ""));
                        title = storedArray.getJSONObject(0).getString("title");
                        showQuizFragment(storedArray.getJSONObject(0).getString("type"), title, questionIndex, storedArray.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_public, menu);
        // The login action is shown only when Config enables login.
        menu.findItem(R.id.action_login).setVisible(config.loginEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opening LoginActivity does not consume the event; super still receives it.
        if (id == R.id.action_login) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, and only when notifications are enabled and messaging is not disabled.
        if (config.notificationsEnabled && !config.messagingDisabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(Config.clientIdPrefix);
        }

        // The code is copied and reset to -1 before the replay, so the guard in
        // onNavigationItemSelected does not skip the section. Example: on events (2), opening
        // LoginActivity and coming back runs home_events_indicator again, which installs a fresh
        // EventsFragment and restores code 2.
        if (currentSection != -1) {
            int section = currentSection;
            currentSection = -1;
            switch (section) {

                case 0:
                    navigationView.getMenu().findItem(R.id.home_about_indicator).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_about_indicator, 0);
                    break;
                case 1:
                    navigationView.getMenu().findItem(R.id.home_news_indicator).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_news_indicator, 0);
                    break;
                case 2:
                    navigationView.getMenu().findItem(R.id.home_events_indicator).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_events_indicator, 0);
                    break;

                case 3:
                    navigationView.getMenu().findItem(R.id.home_all_social_indicator).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_all_social_indicator, 0);
                    break;
                case 4:
                    navigationView.getMenu().findItem(R.id.home_contact_indicator).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_contact_indicator, 0);
                    break;
                case 5:
                    navigationView.getMenu().findItem(R.id.home_facebook).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_facebook, 0);
                    break;
                case 6:
                    navigationView.getMenu().findItem(R.id.home_twitter).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_twitter, 0);
                    break;
                // onNavigationItemSelected has no case for home_instagram, so this replay falls to its default and shows
                // home.
                case 7:
                    navigationView.getMenu().findItem(R.id.home_instagram).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_instagram, 0);
                    break;
                case 8:
                    navigationView.getMenu().findItem(R.id.home_youtube).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_youtube, 0);
                    break;
                case 9:
                    navigationView.getMenu().findItem(R.id.home_dailymotion).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_dailymotion, 0);
                    break;
                case 10:
                    navigationView.getMenu().findItem(R.id.home_categories).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_categories, 0);
                    break;
                case 11:
                    navigationView.getMenu().findItem(R.id.home_notification).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_notification, 0);
                    break;

                case 12:
                    navigationView.getMenu().findItem(R.id.home_form).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_form, 0);
                    break;
                // Any unknown code replays the home item.
                default:
                    navigationView.getMenu().findItem(R.id.home_about_indicator).setChecked(true);
                    navigationView.getMenu().performIdentifierAction(R.id.home_about_indicator, 0);
                    break;
            }
        }
    }



}
