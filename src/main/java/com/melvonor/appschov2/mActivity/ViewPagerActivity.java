/*
 * Hosts the app's main screen. A bottom bar's tabs swap fragments into R.id.frame, and a More tab
 * overlays moreFragment in R.id.frame_more. The public selectTab puts Facebook, Twitter, YouTube
 * feed, messaging, Dailymotion or contact content into the main frame. The fields currentTab,
 * lastSelectedTab, savedMoreId and suppressTabSelect are shared by the tab listeners, onPause,
 * onResume and onSaveInstanceState, and together decide which content is rebuilt after a pause or
 * a recreation. onCreate also handles a push-notification launch: it removes the opened message
 * from the stored pending list and shows it in a NotificationDialogFragment. The tab listeners are
 * set anew on each resume.
 */
package com.melvonor.appschov2.mActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvonor.appschov2.fragments.AboutFragment;
import com.melvonor.appschov2.fragments.CategoriesFragment;
import com.melvonor.appschov2.fragments.ContactFragment;
import com.melvonor.appschov2.fragments.DailymotionFragment;
import com.melvonor.appschov2.fragments.EventsFragment;
import com.melvonor.appschov2.fragments.FacebookFragment2;
import com.melvonor.appschov2.fragments.FormFragment;
import com.melvonor.appschov2.fragments.ImageScreenFragment;
import com.melvonor.appschov2.fragments.MessagingFragment;
import com.melvonor.appschov2.fragments.MoreFragment;
import com.melvonor.appschov2.fragments.NewsFragment;
import com.melvonor.appschov2.fragments.NotificationDialogFragment;
import com.melvonor.appschov2.fragments.TwitterFragment;
import com.melvonor.appschov2.fragments.YoutubeFeedFragment;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.BundleHelper;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.util.Config;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Tabs are identified two ways: tabId resource ids in the select listener, and positions 0 to 4 in
 * currentTab and lastSelectedTab, where 4 stands for the More tab.
 */
public class ViewPagerActivity extends AppCompatActivity {
    private BottomBar bottomBar;
    private MoreFragment moreFragment;
    private Fragment currentFragment;
    private Config config;
    private String logTag = getClass().getSimpleName();
    /**
     * One-shot flag: while true, the next onTabSelected skips fragment switching and clears the
     * flag; selectTab clears it as well.
     */
    private boolean suppressTabSelect = false;

    /**
     * Position of what is on screen; it is 4 while the More overlay is shown, even though the main
     * frame still holds the tab in lastSelectedTab. Saved under "state".
     */
    private int currentTab = -1; //used on onResume to preserve selected tab
    /**
     * Position of the tab whose content fills R.id.frame; -1 until the first selection, and 4
     * after a More item was chosen through selectTab.
     */
    private int lastSelectedTab = -1; // used on onResume to preserve lastly selected tab
    /**
     * Last nonzero id passed to selectTab, saved under "id_more" so that onResume can rebuild that
     * More item; -1 means none.
     */
    private int savedMoreId = -1;
    /**
     * Main frame view, used only for its window token when hiding the keyboard.
     */
    private View frameView;

    /**
     * Replaces whatever is in frameId with fragment under tag. The commit is skipped when the bar
     * isn't set up yet or the activity is finishing. An exception from commit, such as the
     * IllegalStateException the support library throws once state has been saved, is printed
     * rather than crashing the activity, so the fragment may simply not appear.
     */
    private void showFragment(int frameId, Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(frameId, fragment, tag);
        fragmentTransaction.show(fragment);
        if (getApplicationContext() != null && bottomBar != null && !isFinishing()) {
            try {
                fragmentTransaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the type string to the mode value passed as buildBundle's fourth argument: simple gives
     * 0, multiplechoice 1, openquestion 2. Any other type, including a different letter case,
     * shows nothing. gcm is the JSON array text of the message.
     */
    private void showNotificationItem(String type, String title, int id, String gcm) {
        DialogFragment notificationDialogFragment = new NotificationDialogFragment();
        switch (type) {
            case "simple":
                notificationDialogFragment.setArguments(BundleHelper.buildBundle(title,id,gcm,0,0,false));
                notificationDialogFragment.show(getSupportFragmentManager(), "tag");
                break;
            case "openquestion":
                notificationDialogFragment.setArguments(BundleHelper.buildBundle(title,id,gcm,2,0,false));
                notificationDialogFragment.show(getSupportFragmentManager(), "tag");
                break;
            case "multiplechoice":
                notificationDialogFragment.setArguments(BundleHelper.buildBundle(title,id,gcm,1,0,false));
                notificationDialogFragment.show(getSupportFragmentManager(), "tag");
                break;
        }
    }

    /**
     * Each case records lastSelectedTab = 4, so the More tab counts as the tab on screen, and
     * clears suppressTabSelect. Id 0 matches no case, so nothing is committed and savedMoreId
     * keeps its value; this is how selectTabDelayed(0) only closes the menu. Ids above 6 update
     * savedMoreId but change no content.
     */
    public void selectTab(int id) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Storing only nonzero ids keeps a close-menu call from erasing the item that onResume
        // restores.
        if (id != 0) savedMoreId = id;
        switch (id) {
            case 1:
                fragmentTransaction.replace(R.id.frame, new FacebookFragment2());
                fragmentTransaction.commit();
                lastSelectedTab = 4;
                suppressTabSelect = false;
                break;
            case 2:
                fragmentTransaction.replace(R.id.frame, new TwitterFragment());
                fragmentTransaction.commit();
                lastSelectedTab = 4;
                suppressTabSelect = false;
                break;
            case 3:
                fragmentTransaction.replace(R.id.frame, new YoutubeFeedFragment());
                fragmentTransaction.commit();
                lastSelectedTab = 4;
                suppressTabSelect = false;
                break;
            case 4:
                // config.messagingDisabled chooses between a static ImageScreenFragment, built
                // from a background drawable, a logo and a message string, and the live
                // MessagingFragment.
                if (config.messagingDisabled){
                    //use this to add background and top logo
                ImageScreenFragment imgScreen = new ImageScreenFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("screen_selector",R.drawable.messaging_background);
                bundle.putInt("img_top", R.drawable.logo_light);
                bundle.putString("text",getString(R.string.messaging_text));
                imgScreen.setArguments(bundle);
                fragmentTransaction.replace(R.id.frame, imgScreen);
                fragmentTransaction.commit();
                } else {
                fragmentTransaction.replace(R.id.frame, new MessagingFragment());
                fragmentTransaction.commit();
                }
                lastSelectedTab = 4;
                suppressTabSelect = false;
                break;
            case 5:
                fragmentTransaction.replace(R.id.frame, new DailymotionFragment());
                fragmentTransaction.commit();
                lastSelectedTab = 4;
                suppressTabSelect = false;
                break;
            case 6:
                fragmentTransaction.replace(R.id.frame, new ContactFragment());
                fragmentTransaction.commit();
                lastSelectedTab = 4;
                suppressTabSelect = false;
                break;
        }
    }

    /**
     * Does nothing at all, not even selectTab, unless moreFragment.delay exceeds 50. It swaps the
     * content first, then takes hideMenu's returned delay in milliseconds and hides moreFragment
     * only after that. commitAllowingStateLoss is used because the runnable may fire after state
     * was saved, where a plain commit would throw.
     */
    public void selectTabDelayed(final int id) {
        if (moreFragment.delay > 50) {
            selectTab(id);
            int delay = moreFragment.hideMenu();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.hide(moreFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }, delay);
        }
    }

    /**
     * Points the bottom bar back at lastSelectedTab, the tab whose content fills the main frame.
     */
    public void restoreSelectedTab(){
        bottomBar.selectTabAtPosition(lastSelectedTab);
    }

    @Override
    public void onBackPressed() {
        // Back pops a back-stack entry when one exists; otherwise it asks for confirmation instead
        // of finishing.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // if there's fragment in list, pop it
            getSupportFragmentManager().popBackStack();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.leaving))
                    .setTitle(getString(R.string.information));

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // moveTaskToBack sends the task to the background without finishing the
                    // activity, so its tab state survives.
                    moveTaskToBack(true);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);

        // Config is the application object, cast here; it supplies the messagingDisabled,
        // loginEnabled and categoriesAsHome flags read below.
        config = (Config) getApplicationContext();
        frameView = findViewById(R.id.frame);
        moreFragment = new MoreFragment();
        bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        bottomBar.setTabTitleTextAppearance(R.style.textBottomBar);

        // Restores the values written in onSaveInstanceState; onResume uses them to rebuild
        // content.
        if (savedInstanceState!=null) {
            currentTab = savedInstanceState.getInt("state");
            savedMoreId = savedInstanceState.getInt("id_more");
        }

        // The "messaging" preferences hold the pending message count and their ids as a
        // comma-separated string, for example "3,7,12".
        SharedPreferences settings = this.getSharedPreferences("messaging", MODE_PRIVATE);
        int notifications = settings.getInt("number_messages", 0);
        String notificationsIDS = settings.getString("id_messages", ""); //get the ids of the stored messages

        // A notification launch is handled only on a fresh start, so a recreation neither shows
        // the dialog again nor lowers the count twice; on a recreation the else branch runs
        // instead.
        if (getIntent().getExtras() != null && savedInstanceState == null) {
            if (getIntent().getExtras().containsKey("gcm")) {
                Log.i(logTag,"gcm");
                try {
                    String gcm = this.getIntent().getExtras().getString("gcm");
                    JSONArray rootArray = new JSONArray(gcm);

                    // Only the first object of the pushed array is read; its id identifies the
                    // stored message.
                    int id = rootArray.getJSONObject(0).getInt("id"); //seeking for the id of the gcm

                    // Rebuilds the id list without the opened id: with "3,7,12" and id 7 the loop
                    // yields "3,12". Every matching entry is dropped, while the count below always
                    // drops by exactly one.
                    String[] ids = notificationsIDS.split(",");         //split the string
                    String myNotificationsIDS = "";                     //string for the new stored ids
                    for (String myid : ids) {
                        if (!myid.equals(String.valueOf(id))) {         //the id NOT the opened i keep it
                            if (myNotificationsIDS.equals(""))
                            {
                                myNotificationsIDS = myid;              //for the first time i add an id
                            }else
                            {
                                myNotificationsIDS = myNotificationsIDS + "," + myid; //and then i append with comma
                            }
                        }
                    }

                    //save number and ids
                    settings = this.getSharedPreferences("messaging", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("number_messages", notifications - 1);
                    editor.putString("id_messages", myNotificationsIDS);
                    editor.apply();

                    // With a title extra present, the pushed payload itself is shown; otherwise
                    // the full JSON is read from the per-message preferences file named
                    // "notif_gcm" followed by the id.
                    if (this.getIntent().getExtras().getString("title") != null) {
                        String title = rootArray.getJSONObject(0).getString("title");

                        showNotificationItem(rootArray.getJSONObject(0).getString("type"), title, id, rootArray.toString());
                    } else {
                        //search content in preferences
                        SharedPreferences storedGCM = this.getSharedPreferences("notif_gcm"+id, MODE_PRIVATE);
                        JSONArray jArray = new JSONArray(storedGCM.getString("notif_gcm",""));
                        String title = jArray.getJSONObject(0).getString("title");
                        showNotificationItem(jArray.getJSONObject(0).getString("type"), title, id, jArray.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without a notification launch, a single pending message is opened directly; with two
            // or more, nothing is shown here.
            if (notifications > 0) {
                if (notifications == 1) {
                    try {
                        //get the id of the item
                        int id = Integer.parseInt(notificationsIDS);

                        //cancel the notification
                        AppUtils.cancelNotification(getApplicationContext(), id + 4);
                        AppUtils.clearMessageCounters(getApplicationContext());

                        //retrieve the gcm from sharedpref and show it in dialog
                        SharedPreferences storedGCM = this.getSharedPreferences("notif_gcm"+id, MODE_PRIVATE);
                        JSONArray jArray = new JSONArray(storedGCM.getString("notif_gcm",""));
                        String title = jArray.getJSONObject(0).getString("title");

                        showNotificationItem(jArray.getJSONObject(0).getString("type"), title, id, jArray.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_public, menu);
        // The login entry is shown only when config.loginEnabled is set.
        menu.findItem(R.id.action_login).setVisible(config.loginEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // LoginActivity starts on top of this one, and the item is still passed on to super.
        if (item.getItemId() == R.id.action_login){
            startActivity(new Intent(this,LoginActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The two differ while the More overlay is open, for example currentTab 4 with
        // lastSelectedTab 1. Pausing hides the overlay and resyncs both values and the bar, so the
        // screen resumes on the underlying tab.
        if (currentTab != lastSelectedTab){
            currentTab = lastSelectedTab;
            getSupportFragmentManager().beginTransaction().hide(moreFragment).commit();
            bottomBar.selectTabAtPosition(currentTab);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // currentTab is 4 here when a More item was last shown, because onPause copied
        // lastSelectedTab, which selectTab sets to 4, or a saved bundle restored it. The same item
        // is then rebuilt from savedMoreId.
        if (savedMoreId!=-1 && currentTab == 4){
            selectTab(savedMoreId);
        }
        // Only the News and Events positions are rebuilt by these checks; other positions get no
        // fragment here.
        if (currentTab == 1){
            currentFragment = new NewsFragment();
            showFragment(R.id.frame, currentFragment, "news");
            currentTab = 1;
            lastSelectedTab = 1;
        }
        if (currentTab == 2){
            currentFragment = new EventsFragment();
            currentTab = 2;
            lastSelectedTab = 2;
            showFragment(R.id.frame, currentFragment, "events");
        }

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                //hide more fragment
                if (currentTab == 4 && moreFragment.delay > 50) {
                    int delay = moreFragment.hideMenu();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.hide(moreFragment);
                            if (getApplicationContext() != null && !isFinishing()) {
                                try {
                                    fragmentTransaction.commit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            bottomBar.selectTabAtPosition(lastSelectedTab);
                        }
                    }, delay);
                }
                //if you select the same action dont do anything
                if (!suppressTabSelect && bottomBar.getCurrentTabPosition() != lastSelectedTab) {
                    if (lastSelectedTab == -1) {
                        lastSelectedTab = 0;
                    }
                    // Each main tab stores its position in both counters, and contact and form
                    // both record 3. The More tab sets only currentTab to 4 and draws into
                    // R.id.frame_more, so lastSelectedTab still names the tab beneath the overlay.
                    switch (tabId) {
                        case R.id.home_about_indicator:
                            // categoriesAsHome switches the home tab between a CategoriesFragment
                            // marked from_menu and an AboutFragment; both are added under the tag
                            // "about".
                            if (config.categoriesAsHome) {
                                currentFragment = new CategoriesFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("from_menu", true);
                                currentFragment.setArguments(bundle);
                                currentTab = 0;
                            } else {
                                currentFragment = new AboutFragment();
                                currentTab = 0;
                            }
                            showFragment(R.id.frame, currentFragment, "about");

                            lastSelectedTab = 0;
                            break;
                        case R.id.home_events_indicator:
                            currentFragment = new EventsFragment();
                            currentTab = 2;
                            lastSelectedTab = 2;
                            showFragment(R.id.frame, currentFragment, "events");
                            break;
                        case R.id.home_news_indicator:
                            currentFragment = new NewsFragment();
                            showFragment(R.id.frame, currentFragment, "news");
                            currentTab = 1;
                            lastSelectedTab = 1;
                            break;
                        case R.id.home_contact_indicator:
                            currentFragment = new ContactFragment();
                            currentTab = 3;
                            lastSelectedTab = 3;
                            showFragment(R.id.frame, currentFragment, "contact");
                            break;
                        case R.id.home_form:
                            currentFragment = new FormFragment();
                            currentTab = 3;
                            lastSelectedTab = 3;
                            showFragment(R.id.frame, currentFragment, "form");
                            break;
                        case R.id.home_more:
                            currentTab = 4;
                            currentFragment = moreFragment;
                            showFragment(R.id.frame_more, currentFragment, "more");
                            break;
                        // Unknown ids get the home content, but unlike the home case,
                        // lastSelectedTab is left unchanged.
                        default:
                            if (config.categoriesAsHome) {
                                currentFragment = new CategoriesFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("from_menu", true);
                                currentFragment.setArguments(bundle);
                                currentTab = 0;
                            } else {
                                currentFragment = new AboutFragment();
                                currentTab = 0;
                            }
                            showFragment(R.id.frame, currentFragment, "about");
                            break;
                    }
                } else {
                    suppressTabSelect = false;
                }

                // Every select event ends by hiding the soft keyboard attached to the frame's
                // window.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(frameView.getWindowToken(), 0);
            }
        });


        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(int tabId) {
                // Only the More tab reacts to reselection. If a main tab lies under the overlay,
                // suppressTabSelect keeps the next select event from switching content,
                // selectTabDelayed(0) closes the menu without swapping the frame, and the bar
                // returns to lastSelectedTab.
                if (tabId == R.id.home_more) {
                    if (lastSelectedTab != 4) {
                        Log.d(logTag,"onMenuTabReSelected lastSelected: "+lastSelectedTab);
                        suppressTabSelect = true;
                        selectTabDelayed(0);
                        bottomBar.selectTabAtPosition(lastSelectedTab);
                    } else {
                        // With a More item on screen, the delay test decides between closing the
                        // overlay and showing it again in R.id.frame_more.
                        if (moreFragment.delay > 50){
                            Log.d(logTag,"onMenuTabReSelected moreFragment.delay: "+moreFragment.delay);
                            selectTabDelayed(0);
                        } else {
                            Log.d(logTag,"onMenuTabReSelected moreFragment.delay: "+moreFragment.delay);
                            currentTab = 4;
                            currentFragment = moreFragment;
                            showFragment(R.id.frame_more, currentFragment, "more");
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves currentTab and savedMoreId under the keys onCreate reads back; any exception is
        // printed, so saving state cannot crash the activity.
        try {
            super.onSaveInstanceState(outState);
            bottomBar.onSaveInstanceState();

            outState.putInt("state", currentTab);
            outState.putInt("id_more", savedMoreId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
