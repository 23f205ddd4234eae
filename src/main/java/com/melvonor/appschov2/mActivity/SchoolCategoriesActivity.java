/*
 * Shows one category received as a JSON string in the "json" intent extra. onCreate sets up the
 * toolbar and views and stores the string. onResume parses it, fills the title and content from
 * the translation whose language matches the device, falling back to English, sizes the image area
 * and starts an ImageLoadTask for the category image. Because this work sits in onResume, it runs
 * again each time the activity returns to the foreground. The image height comes from the
 * "pictureX" and "pictureY" int extras and the current display width.
 */
package com.melvonor.appschov2.mActivity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.ImageLoadTask;
import com.melvonor.appschov2.util.Config;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

public class SchoolCategoriesActivity extends AppCompatActivity {


    private TextView contentView;
    private TextView titleView;
    private ImageView bigImage;
    private ProgressBar progressBar;
    private Config config;
    private String tag = getClass().getSimpleName();
    private String categoryJson;

    /**
     * Returns the default display's width in pixels by having Display.getSize fill a Point and
     * reading its x.
     */
    private int getDisplayWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_school_categories);

        // The cast only succeeds when the application object is a Config; any other Application
        // subclass throws ClassCastException here.
        config = (Config) getApplicationContext();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar =(ProgressBar)findViewById(R.id.progressBar);
        bigImage = (ImageView) findViewById(R.id.img_big_row_categories);
        titleView = (TextView) findViewById(R.id.title_row_categories);
        contentView = (TextView) findViewById(R.id.content_row_categories);
        // Only the raw string is kept here; parsing waits until onResume.
        categoryJson = getIntent().getStringExtra("json");

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is turned into a back press; every item, including Up, is still passed
        // to super and its result returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();



        // Two-letter code such as "fr", compared as-is with each translation's "language" value.
        final String language = Locale.getDefault().getLanguage();
        JsonObject category = new JsonParser().parse(categoryJson).getAsJsonObject();

        JsonArray translations = category.get("translations").getAsJsonArray();
        // With no matching language and no "en" entry, both views end up showing the empty strings
        // set here.
        boolean hasDone = false;
        String englishTitle = "";
        String englishContent = "";
        // The loop never breaks, so when several entries share the device language the last one
        // wins. When the device language is "en", one entry satisfies both checks.
        for(int i = 0; i < translations.size(); i++) {

            String langString = translations.get(i).getAsJsonObject().get("language").getAsString();
            if(langString.equals(language)){
                titleView.setText(Html.fromHtml(translations.get(i).getAsJsonObject().get("title").getAsString()));
                contentView.setText(Html.fromHtml(translations.get(i).getAsJsonObject().get("content").getAsString()));
                hasDone = true;
            }
            if(langString.equals("en"))
            {
                englishTitle = translations.get(i).getAsJsonObject().get("title").getAsString();
                englishContent = translations.get(i).getAsJsonObject().get("content").getAsString();
            }
        }
        if(!hasDone)
        {
            titleView.setText(Html.fromHtml(englishTitle));
            contentView.setText(Html.fromHtml(englishContent));
        }

        // Both extras default to 1500 when absent. Example: on a 1080-wide display with default
        // extras, widthDiff is 1080 - 1500 = -420 and adjustedHeight is 1080. With pictureX 2000
        // and pictureY 900, adjustedHeight is 900 - 920 = -20, so 900 is kept.
        int imageHeight = getIntent().getIntExtra("pictureY", 1500);
        int widthDiff = getDisplayWidth() - getIntent().getIntExtra("pictureX", 1500);
        Log.i(tag, widthDiff + "///" + imageHeight + "///" + getIntent().getIntExtra("pictureX", 1500));
        // keep the raw picture height when the adjusted one would be too small
        int adjustedHeight = widthDiff + imageHeight;
        if(adjustedHeight >= 500)
            imageHeight = adjustedHeight;
        // The progress bar gets the same height as the image, so both fill the same vertical
        // space.
        bigImage.getLayoutParams().height = imageHeight;
        progressBar.getLayoutParams().height = imageHeight;
        Log.i(tag, bigImage.getHeight() + "///" + bigImage.getWidth());
        if(category.has("image")) {
            // When "url" is JSON null, a fixed suffix is appended to stagingBaseUrl in place of a
            // real path. Otherwise the url string is appended to that base.
            if (category.get("image").getAsJsonObject().get("url").isJsonNull()) {
                new ImageLoadTask(null, bigImage, getResources(), getApplicationContext()).execute(config.stagingBaseUrl  + "fake");
            } else {
                new ImageLoadTask(null, bigImage, getResources(), getApplicationContext()).execute(config.stagingBaseUrl + category.get("image").getAsJsonObject().get("url").getAsString());
            }
        }


    }


}
