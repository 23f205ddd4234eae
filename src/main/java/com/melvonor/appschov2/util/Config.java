/*
 * Application subclass that is the app-wide settings holder. It keeps endpoints, feature toggles
 * and request codes as fields, and static helpers turn JSON response bodies into screens. Each
 * helper takes a HashMap whose "body" entry is the raw response string, parses the "response"
 * part, and fills views: the profile header, grade tabs, the ECTS summary, and the planning
 * calendar with its day view and event dialog. onCreate starts Countly and builds the campus
 * contact list from a cached campus name. Static readers reach instance fields by casting the
 * application context to Config.
 */
package com.melvonor.appschov2.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.Preference;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvonor.appschov2.adapters.GradesPagerAdapter;
import com.melvonor.appschov2.fragments.PlanningFragment;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.Base64ImageTask;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.ImageLoadTask;
import com.melvonor.appschov2.mCustomView.MyCalendarView;
import com.melvonor.appschov2.mCustomView.MyDayView;
import com.melvonor.appschov2.mObject.Events;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import ly.count.android.sdk.Countly;

import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config extends Application {

    public static String schoolCode = "exampleschool";

    /**
     * Replaced with a new map each time onCreate matches a campus, and that map is also the one
     * added to contacts.
     */
    public static HashMap<String, Object> contact = new HashMap<>();
    /**
     * Recreated empty in each onCreate call, so it holds at most one contact after startup.
     */
    public static ArrayList<HashMap<String, Object>> contacts;
    public static ArrayList<HashMap<String, Object>> items;
    public static String clientIdPrefix = "android-cd-";

    public static String apiBaseUrl = "https://my.campusapp.example/api/cd/";
    public static String messagingBaseUrl = "https://messaging.service.example/api/";

    public static String receiptUrl = "https://my.campusapp.example/api/cd/receipt/";


    /**
     * School colors, also exposed as {@link Events#COLORS}
     */
    public static int[] colors = new int[]{
            R.color.school_primary,
    };

    /**
     * Tag used for the logs of this class
     */
    private static String logTag = Config.class.getSimpleName();

    public String sessionToken = null;
    public String appVersion = "1";

    /**
     * 15 × 60 × 1000 = 900000 ms, which is 15 minutes. The L suffix makes the product a long.
     */
    public long refreshIntervalMs = 15 * 60 * 1000L;


    public String pingUrl = "https://api.campusapp.example/cd/ping";
    public String loginUrl = "https://api.campusapp.example/cd/login";
    public String authHeader = "";
    public String gradesUrl = "https://api.campusapp.example/cd/grades";
    public String planningUrl = "https://api.campusapp.example/cd/planning";
    public String newsUrl = "https://api.campusapp.example/cd/news";

    public String feedUrl = "";
    public String adsUrl = "https://api.campusapp.example/cd/ads/";
    public String adsContactUrl = "https://api.campusapp.example/cd/ads/contact/";
    public String allSocialUrl = "https://api.campusapp.example/cd/social";
    public String facebookUrl = "https://api.campusapp.example/cd/facebook";
    public String facebookSchoolUrl = "https://api.campusapp.example/cd/facebook/school";
    public String twitterUrl = "https://api.campusapp.example/cd/twitter";
    public String twitterSchoolUrl = "https://api.campusapp.example/cd/twitter/school";
    public String youtubeUrl = "https://api.campusapp.example/cd/youtube";
    public String instagramUrl = "";
    public String associationsUrl = "https://api.campusapp.example/cd/associations";
    public String myNewsUrl = "https://api.campusapp.example/cd/mynews";
    public String dailymotionUrl = "https://api.campusapp.example/cd/dailymotion";
    public String websiteUrl = "";
    public String blogUrl = "";
    public String mailUrl = "";
    public String supportUrl = "";
    public String categoriesUrl = "https://staging.my.campusapp.example/api/campusapp/categories";
    public String brochureInterestsUrl = "https://staging.my.campusapp.example/api/campusapp/brochures/interests";
    public String brochureSubscribeUrl = "https://staging.my.campusapp.example/api/campusapp/brochures/subscribe";
    public String countlyServerUrl = "https://analytics.campusapp.example";

    public static ArrayList<String> tags = new ArrayList<>();
    /**
     * Read both by Joda in Events.getEventsOfDay and by SimpleDateFormat in
     * Events.Event.getDateIdentifier, so it must mean the same in both syntaxes. Whether it
     * contains "UTC" also picks the time conversion branch in getEventsOfDay.
     */
    public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss Z";


    public static String[] howHeardOptions = new String[]{
            "email",
            "search",
            "fair",
            "webad",
            "papierad",
            "article",
            "referral",
            "wordofmouth",
            "other"
    };

    public static String[] gradeLevels = new String[]{
            "seconde",
            "premiere",
            "terminale_s",
            "terminale_es",
            "terminale_l",
            "bac_general",
            "bac_pro",
            "bac_1",
            "bac_2",
            "bac_3",
            "bac_4",
            "bac_5",
            "active_life"
    };

    public static String[] civilities = new String[]{
            "mr",
            "mrs"
    };
    public static String linkedinUrl = "https://www.linkedin.com/company/0000000";

    public int requestCode0 = 0;
    public int requestCode1 = 1;
    public int requestCode2 = 2;
    public int requestCode3 = 3;
    public int requestCode4 = 4;
    public int requestCode5 = 5;
    public int requestCode6 = 6;
    public int requestCode7 = 7;
    public int requestCode8 = 8;
    public int requestCode9 = 9;
    public int requestCode10 = 10;
    public int requestCode101 = 101;
    public int requestCode11 = 11;
    public int requestCode111 = 111;
    public int requestCode12 = 12;
    public int requestCode13 = 13;
    public int requestCode113 = 113;
    public int requestCode14 = 14;
    public int requestCode15 = 15;
    public int requestCode16 = 16;
    public int requestCode17 = 17;
    public int requestCode18 = 18;
    public int requestCode19 = 19;
    public int requestCode20 = 20;
    public int requestCode21 = 21;
    public int requestCode22 = 22;
    public int requestCode23 = 23;
    public int requestCode = 0;
    /**
     * Several named codes repeat a numbered one: planning is 4, grades 3, news 5, facebook 10,
     * twitter 11, youtube 12, dailymotion 14 and categories 20. requestCode and requestCode0 are
     * both 0.
     */
    public int planningRequestCode = 4;
    public int gradesRequestCode = 3;
    public int newsRequestCode = 5;
    public int facebookRequestCode = 10;
    public int twitterRequestCode = 11;
    public int youtubeRequestCode = 12;
    public int dailymotionRequestCode = 14;
    public int categoriesRequestCode = 20;

    public boolean publicAccessEnabled = true;
    public boolean publicPagerEnabled = true;
    public boolean publicMenuEnabled = true;
    public boolean backgroundPullEnabled = true;
    public boolean notificationsEnabled = true;
    public boolean notificationTopicDisabled = false;
    public boolean campusEnabled = true;
    public boolean profileWithCredentials = true;
    public boolean loggedIn = false;
    public boolean onBoardingEnabled = true;
    public boolean loginEnabled = true;
    public boolean categoriesAsHome = false;
    public boolean messagingDisabled = false;
    public boolean messagingWithoutRegistration = false;
    public boolean showActionBarLogo = true;
    public boolean showActionBarTitle = true;
    public boolean summaryEnabled = true;
    public boolean gradesEnabled = true;
    public boolean planningEnabled = true;
    public boolean tokenLoginEnabled = true;
    public boolean aboutEnabled = true;
    public boolean newsEnabled = true;
    public boolean eventsEnabled = true;
    public boolean allSocialEnabled = true;
    public boolean contactEnabled = true;
    public boolean facebookEnabled = true;
    public boolean twitterEnabled = true;
    public boolean youtubeEnabled = true;
    public boolean dailymotionEnabled = true;
    public boolean categoriesEnabled = true;
    public boolean formEnabled = true;
    public boolean snapchatEnabled = true;


    public  boolean featureFlagAs = false;
    public  boolean featureFlagAt = false;
    public  boolean featureFlagAu = false;
    public  boolean featureFlagAv = false;
    public  boolean featureFlagAw = false;
    public  boolean featureFlagAx = false;
    public  boolean featureFlagAy = false;
    public  boolean featureFlagAz = false;
    public  boolean featureFlagAA = false;
    public  boolean featureFlagAB = false;
    public  boolean featureFlagAC = false;
    public  boolean featureFlagAD = true;
    public  boolean featureFlagAE = true;
    public  boolean featureFlagAF = true;
    public  boolean featureFlagAG = false;
    public  boolean featureFlagAH = false;
    public  boolean featureFlagAI = false;
    public  boolean featureFlagAJ = false;
    public  boolean featureFlagAK = true;
    public  boolean featureFlagAL = false;
    public  boolean featureFlagAM = true;
    public  boolean featureFlagAN = false;
    public  boolean featureFlagAO = true;
    public  boolean featureFlagAP = false;
    public  boolean featureFlagAQ = false;
    public  boolean featureFlagAR = true;
    public  boolean featureFlagAS = false;
    public  boolean featureFlagAT = false;
    public  boolean featureFlagAU = false;
    public  boolean featureFlagAV = false;
    public  boolean featureFlagAW = true;
    public  boolean featureFlagAX = true;
    public  boolean featureFlagAY = false;
    public  boolean featureFlagAZ = false;
    public  boolean featureFlagBa = false;
    public  boolean featureFlagBb = false;
    /**
     * Set to false in onCreate when no campus has been cached, so its starting true lasts only
     * while a campus file exists.
     */
    public  boolean featureFlagBc = true;
    public  boolean featureFlagBd = false;
    public  boolean featureFlagBe = false;
    public  boolean featureFlagBf = false;
    public  boolean featureFlagBg = false;
    public  boolean featureFlagBh = true;
    public  boolean featureFlagBi = false;
    public  boolean featureFlagBj = false;
    public  boolean featureFlagBk = false;
    public  boolean featureFlagBl = false;
    public  String  stagingBaseUrl = "https://staging.my.campusapp.example";

    private static int getSchoolLogoResource(String school) {
        //The school name is not used: every school gets the same logo.
        return R.drawable.logo_dark;
    }



    public String getLoginUrl() {
        return loginUrl;
    }

    public int getRequestCode1() {
        return requestCode1;
    }

    /**
     * Reads the cached login response, keyed by the login URL, and walks response.token. Only a
     * missing cache file is caught, and then null is returned. A cache without those keys makes
     * the call throw. The cast requires the application object to be a Config.
     */
    public static String readSessionToken(Context context) {
        //read from saved json here.
        String token = null;
        try {
            String logInCache = FileCache.readCache(context, ((Config) context.getApplicationContext()).getLoginUrl(), true, 0);
            token = new JsonParser().parse(logInCache).getAsJsonObject().get("response").getAsJsonObject().get("token").getAsString();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Returns the cached campus name, or null when no campus file exists.
     */
    public static String readUserCampus(Context context) {
        String campus = null;
        try {
            campus = FileCache.readCache(context, "user_campus", false, 0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return campus;
    }

    /**
     * Returns the cached user_pass value, or null when that file is missing.
     */
    public static String readUserPassword(Context context) {
        String password = null;
        try {
            password = FileCache.readCache(context, "user_pass", false, 0);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return password;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(logTag, "onConfigurationChanged() called with: " + "newConfig = [" + newConfig + "]");
    }

    /**
     * Order matters: super.onCreate first, then analytics, then contacts, which is reset before
     * the campus file is read.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "onCreate() called.");

        // Countly drops events recorded before init. A second call (LoginActivity calls onCreate
        // again) is ignored by the SDK.
        Countly.sharedInstance().init(this, countlyServerUrl, "YOUR_COUNTLY_APP_KEY");

        contacts = new ArrayList<>();
        try {
            String campus = FileCache.readCache(this.getApplicationContext(), "user_campus", false, 0);

            // The comparison is exact and case-sensitive; any other campus value leaves contacts
            // empty.
            if (campus.equals("paris")) {
                contact = new HashMap<>();
                contact.put("name", "Example School Paris");
                contact.put("mail", "paris@school.example");
                contact.put("img", R.drawable.logo_dark);
                contacts.add(contact);
            }
            if (campus.equals("nantes")) {
                contact = new HashMap<>();
                contact.put("name", "Example School Nantes");
                contact.put("mail", "nantes@school.example");
                contact.put("img", R.drawable.logo_dark);
                contacts.add(contact);
            }
        } catch (FileNotFoundException e) {
            Config.this.featureFlagBc = false;
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(logTag, "onLowMemory() called.");
    }


    /**
     * update user profile data from data and context
     *
     * @param view the view having its fields hydrated
     * @param data data to inject in view
     */
    public static void bindUserProfile(View view, HashMap<String, Object> data) {
        // The body must contain a response object. A missing firstname or lastname throws here and
        // is caught at the end, so the fields after it are left as they were.
        try {
            JSONObject userData = new JSONObject((String) data.get("body")).getJSONObject("response");

            int userSchoolLogo = getSchoolLogoResource(userData.getString("school"));
            ((ImageView) view.findViewById(R.id.logo)).setImageResource(userSchoolLogo);

            // setPadding takes pixels, so the logo gets 2 px above and below whatever the screen
            // density.
            view.findViewById(R.id.logo).setPadding(0, 2, 0, 2);


            String firstName = userData.getString("firstname");
            String lastName = userData.getString("lastname");
            String fullName = firstName + " " + lastName;
            Log.i(logTag, fullName);
            ((TextView) view.findViewById(R.id.user_name)).setText(fullName);

            // program and promotion are optional: when absent, their TextViews keep their previous
            // text.
            if (userData.has("program")) {
                ((TextView) view.findViewById(R.id.program)).setText(userData.getString("program"));
            }

            if (userData.has("promotion")) {
                ((TextView) view.findViewById(R.id.promotion)).setText(userData.getString("promotion"));
            }

            // Nested so that a bad or missing picture is logged without affecting the text already
            // bound above.
            try {
                //a valid url is downloaded, anything else is decoded as base64
                if (URLUtil.isValidUrl(userData.getString("picture"))) {
                    // A URL picture is loaded with execute(), which runs on AsyncTask's serial
                    // executor. Base64 pictures go to THREAD_POOL_EXECUTOR and can run in parallel
                    // with other tasks.
                    new ImageLoadTask((ImageView) view.findViewById(R.id.picture_header), null, view.getResources(), view.getContext()).execute(userData.getString("picture"));
                } else {
                    new Base64ImageTask((ImageView) view.findViewById(R.id.picture_header)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userData.getString("picture"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            userData.remove("picture");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update grade fields from data and context
     *
     * @param activity context used to retrieve fragment context and to find view from
     * @param data     data to inject in viewpager
     */
    public static void setupGradesTabs(final Activity activity, HashMap<String, Object> data, FragmentManager fragmentManager, int currentItem) {

        try {
            // Each array element is one school year with a "year" label; the adapter gets the
            // count and the whole array as a string.
            final JSONArray grades = new JSONObject((String) data.get("body")).getJSONArray("response");
            GradesPagerAdapter mAdapter = new GradesPagerAdapter(fragmentManager, grades.length(), grades.toString());

            final ViewPager vPager = (ViewPager) activity.findViewById(R.id.pager_grades);
            // An offscreen limit equal to the page count keeps every year's page alive, so swiping
            // back does not rebuild it.
            vPager.setOffscreenPageLimit(grades.length());
            vPager.setAdapter(mAdapter);


            // Keeps the activity title in step with the shown year; a missing or non-string year
            // is only logged.
            vPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    //synchronise tab of pager and title on top of actionbar.
                    try {
                        activity.setTitle(((JSONObject) grades.get(position)).getString("year"));
                    } catch (JSONException | NullPointerException e) {
                        Log.e(logTag, e.toString());
                    }
                }
            });

            final TabLayout tabLayout = ((TabLayout) activity.findViewById(R.id.table_layout));
            //Initializing the tablayout
            tabLayout.setupWithViewPager(vPager);

            // setupWithViewPager creates its own tabs, so they are cleared and rebuilt from the
            // year labels, in array order, so that tab i matches page i.
            tabLayout.removeAllTabs();
            tabLayout.setVisibility(View.VISIBLE);

            // Four or more years scroll: 4 gives scrollable tabs, while 3 gives fixed tabs that
            // fill the width.
            if (grades.length() > 3) {
                //tabs scrollable
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else {
                //tabs will be fixed
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            }


            for (int i = 0; i < grades.length(); i++) {
                tabLayout.addTab(tabLayout.newTab().setText(((JSONObject) grades.get(i)).getString("year")));
            }

            // Runs after the tabs exist so the restored page and its tab line up.
            vPager.setCurrentItem(currentItem);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set up ects summary on view from data
     *
     * @param view the view having its fields hydrated
     * @param data data to inject in view
     */
    public static void bindEctsSummary(View view, HashMap<String, Object> data) {
        // Sums the integer "ects" of every entry in element 0 and element 1 of the response array.
        // Example: entries of 6, 4 and 5 in element 0 show "This year : 15 ECTS".
        int first_semester_sum = 0;
        int second_semester_sum = 0;
        try {
            JSONArray ectsData = new JSONObject((String) data.get("body")).getJSONArray("response");
            for (int i = 0; i < ectsData.getJSONObject(0).getJSONArray("data").length(); i++) {
                first_semester_sum += ectsData.getJSONObject(0).getJSONArray("data").getJSONObject(i).getInt("ects");
            }
            String year_1 = "This year : " + first_semester_sum + " ECTS";
            Log.i(logTag, year_1);
            ((TextView) view.findViewById(R.id.current_semester)).setText(year_1);

            // The first line of text is already set, so a response with only one element still
            // shows it. The JSONException from index 1 is then caught and the second line is left
            // as it was.
            for (int i = 0; i < ectsData.getJSONObject(1).getJSONArray("data").length(); i++) {
                second_semester_sum += ectsData.getJSONObject(1).getJSONArray("data").getJSONObject(i).getInt("ects");
            }


            // Without a year label, the second line is hidden rather than shown with an empty
            // title.
            if (ectsData.getJSONObject(1).has("year")) {
                String year_2 = ectsData.getJSONObject(1).getString("year") + " : " + second_semester_sum + " ECTS";
                ((TextView) view.findViewById(R.id.last_semester)).setText(year_2);
            } else {
                view.findViewById(R.id.last_semester).setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Apply the app theme.
     *
     * @param context context to setup
     */
    public static void applyAppTheme(Context context) {
        // setTheme affects only views inflated afterwards, so callers need this before the layout
        // is set.
        context.setTheme(R.style.AppThemeCust);
    }

    /**
     * Set the summary and the view intent of the "other" login preference
     *
     * @param context    context to setup
     * @param preference the preference to set up
     */
    public static void setupOtherPreference(final Context context, Preference preference) {
        // A preference that carries an intent launches it when tapped, so this opens the URL from
        // the data_other resource in a viewer.
        Intent other = new Intent(Intent.ACTION_VIEW);
        Resources resources = context.getResources();
        String customOtherTitle = resources.getString(R.string.summary_other);
        String customOtherUrl = resources.getString(R.string.data_other);
        other.setData(Uri.parse(customOtherUrl));

        preference.setSummary(customOtherTitle);
        preference.setIntent(other);
    }

    public static void setupPlanningCalendar(MyCalendarView mCalendarView, final MyDayView myDayView, HashMap<String, Object> data, PlanningFragment planningFragment) {
        final PlanningFragment fragment = planningFragment;
        // One-element arrays hold the day's event list and the last loaded day, so the anonymous
        // listeners below can update values captured from this method.
        final ArrayList[] myEvents = new ArrayList[1];
        final int[] day = new int[1];

        try {
            // Any failure while parsing or binding ends setup at that point with only a stack
            // trace; listeners not yet attached stay unset.
            final Events events = new Gson().fromJson(((String) data.get("body")), Events.class);
            ArrayList<String> datesStr = new ArrayList<>();
            Events.Event[] temp_events = events.getEvents();

            // One identifier per event, duplicates included; an unparseable start adds "00000000".
            for (Events.Event event : temp_events) {
                datesStr.add(event.getDateIdentifier());
            }
            mCalendarView.setEvents(datesStr);

            // The day view opens on today's events.
            myEvents[0] = events.getEventsOfDay(Calendar.getInstance());
            Log.i(logTag, "setInfoPlanning: " + myEvents[0].size());
            myDayView.setEvents(myEvents[0]);

            mCalendarView.refresh(1, true);

            // The view is only ever made visible here; a day with no events leaves its visibility
            // unchanged.
            if (myEvents[0].size() > 0) {
                myDayView.setVisibility(View.VISIBLE);
                myDayView.scrollToTime(((MyDayView.DayEvent) myEvents[0].get(0)).getStart());
            }

            mCalendarView.setOnCellClickListener(new MyCalendarView.OnCellClickListener() {
                @Override
                public void onCellClick(MyCalendarView.DayCell cell) {
                    // day[0] starts at 0 and a day's number (year * 1000 + day of the year) is
                    // above 0, so the first click always loads. A click on the same day is ignored.
                    int dayNumber = cell.getCalendar().get(Calendar.YEAR) * 1000 + cell.getCalendar().get(Calendar.DAY_OF_YEAR);
                    // Day numbers are unique because a day of the year never reaches 1000, so
                    // different days can never compare equal.
                    if (day[0] != dayNumber) {

                        // Uses the default locale for the day and month names shown as the
                        // fragment's date.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy");
                        // Now format the date
                        fragment.setDate(sdf.format(cell.getCalendar().getTime()));

                        day[0] = dayNumber;
                        // Each click re-scans all events through getEventsOfDay rather than
                        // reusing earlier results.
                        myEvents[0] = events.getEventsOfDay(cell.getCalendar());
                        myDayView.setEvents(myEvents[0]);


                        if (myEvents[0].size() > 0) {
                            myDayView.setVisibility(View.VISIBLE);
                            myDayView.scrollToTime(((MyDayView.DayEvent) myEvents[0].get(0)).getStart());
                        }

                    }
                }
            });

            // A tap on an event cell opens its detail dialog; the event comes from the tapped
            // view's tag.
            myDayView.setOnCellClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Config.showEventDialog(view);
                }
            });


            if (myEvents[0].size() > 0) {
                myDayView.setVisibility(View.VISIBLE);
                myDayView.scrollToTime(((MyDayView.DayEvent) myEvents[0].get(0)).getStart());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void showEventDialog(View view) {
        // The tapped view's tag must be a MyDayView.DayEvent, or this cast throws.
        MyDayView.DayEvent info = (MyDayView.DayEvent) view.getTag();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(view.getContext());
        // Android's default charset is UTF-8, so the byte round trip gives back the same text. If
        // the description is null, the exception path sets the same title with a null message.
        try {
            builder
                    .setTitle(info.getTitle())
                    .setMessage(new String(info.getDescription().getBytes("UTF-8")));
        } catch (Exception e) {
            builder
                    .setTitle(info.getTitle())
                    .setMessage(info.getDescription());
        }

        builder
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
        builder.create().show();
    }

    public static ArrayList<Map<String, Object>> parseGrades(HashMap<String, Object> data) {
        JsonParser jsonParser = new JsonParser();
        ArrayList<Map<String, Object>> group;

        try {
            // The body must hold a response array of year objects, each with a "year" label and a
            // "data" array.
            JsonArray json = jsonParser.parse(data.get("body").toString()).getAsJsonObject().get("response").getAsJsonArray();


            ArrayList<Map> years = new ArrayList<>();
            for (Integer i = 0; i < json.size(); i++) {
                // Gson reads untyped JSON arrays as ArrayList and numbers as Double, which the
                // casts below depend on.
                years.add(new Gson().fromJson(json.get(i).getAsJsonObject(), Map.class));
            }
            //unzip everything here

            group = new ArrayList<>();

            for (Map year : years) {
                String year_label = (String) year.get("year");
                ArrayList<Map> grades = (ArrayList<Map>) year.get("data");

                for (Map grade : grades) {
                    Object old_index = grade.get("group");
                    // Each grade map is changed in place: group "Math" under year "Year 2" becomes
                    // "Year 2 : Math", and a missing group becomes "Year 2 : null".
                    grade.put("group", year_label + " : " + old_index);
                    group.add(grade);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null, not the partly filled list.
            group = null;
        }

        return group;
    }

    /**
     * An element without a string title is skipped, so the result can be shorter than the array
     * and out of step with extractIds.
     */
    public static ArrayList<String> extractTitles(JSONArray jsonData) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < jsonData.length(); i++) {
            try {
                titles.add(jsonData.getJSONObject(i).getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return titles;
    }

    /**
     * Elements without an integer id are skipped, so indexes here may not match those from
     * extractTitles.
     */
    public static ArrayList<Integer> extractIds(JSONArray jsonData) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < jsonData.length(); i++) {
            try {
                ids.add(jsonData.getJSONObject(i).getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    /**
     * Parse every item of the array, whatever its type.
     *
     * @param ans the json data used to extract items.
     * @return a list of items extract from json.
     */
    public static ArrayList<HashMap<String, String>> parseAllItems(JsonArray ans) {
        ArrayList<HashMap<String, String>> items = new ArrayList<>();

        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        // Every element must be a JSON object whose values Gson can read as strings, or the call
        // throws.
        for (int i = 0; i < ans.size(); i++) {
            HashMap<String, String> item = new Gson().fromJson(ans.get(i).getAsJsonObject(), type);
            items.add(item);
        }
        return items;
    }

    /**
     * Keep only the items of type "event".
     *
     * @param ans the json data used to extract items.
     * @return a list of events extract from json.
     */
    public static ArrayList<HashMap<String, String>> filterEventItems(JsonArray ans) {

        ArrayList<HashMap<String, String>> items = new ArrayList<>();

        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        for (int i = 0; i < ans.size(); i++) {
            HashMap<String, String> item = new Gson().fromJson(ans.get(i).getAsJsonObject(), type);
            items.add(item);
        }


        // Removes in place, stepping back after each removal: types [news, event, news] leave only
        // [event]. An item with no type makes the equals call throw.
        for (int i = 0; i < items.size(); i++) {
            String itemType = items.get(i).get("type");
            if (!itemType.equals("event")) {
                items.remove(i);
                i--;//prevent loop to skip element accidentally
            }
        }


        return items;
    }

    public static ArrayList<HashMap<String, String>> filterNewsItems(JsonArray ans) {

        ArrayList<HashMap<String, String>> items = new ArrayList<>();

        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        for (int i = 0; i < ans.size(); i++) {
            HashMap<String, String> item = new Gson().fromJson(ans.get(i).getAsJsonObject(), type);
            items.add(item);
        }


        // Same in-place filter as in filterEventItems, keeping only items whose type is exactly
        // "news".
        for (int i = 0; i < items.size(); i++) {
            String itemType = items.get(i).get("type");
            if (!itemType.equals("news")) {
                items.remove(i);
                i--;//prevent loop to skip element accidentally
            }
        }


        return items;
    }
}
