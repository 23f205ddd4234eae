/*
 * Shows tweets from the "response" array of a JSON object as cards with date, counts, title,
 * linked text, optional URL and picture. Each bind reads the tweet at its position and fills the
 * views. For the picture it picks a small or big image view by bitmap width, using a bitmap from a
 * URL-keyed soft-reference cache when one is held, or else starts an ImageLoadTask with both image
 * views and both spinners. Tapping a card opens the tweet's "url", building a status address when
 * the value is not a full link.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.ImageLoadTask;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterAdapter extends RecyclerView.Adapter<TwitterAdapter.TwitterViewHolder> {

    // used to log to logcat
    private String tag = getClass().getSimpleName();
    // used to cache bitmaps by url
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;
    // used to load resources and start activities
    private Context context;
    // list of json responses
    private JSONArray responses = new JSONArray();

    /**
     * constructor
     * set context, bitmapCache and responses
     */
    public TwitterAdapter(JSONObject twitter, Context context){

        // If "response" is missing or is not an array, the error is only logged, responses stays
        // empty and bitmapCache null.
        try{

            this.responses = twitter.getJSONArray("response");

            Log.i(tag, "twitter : " + this.responses.toString());
            // instantiate bitmapCache to hold images
            this.bitmapCache = new HashMap<>();
        }
        catch (JSONException e){

            // After this failure, responses is still the empty array from its field initializer,
            // so getItemCount returns 0 and no bind ever reads the null bitmapCache.
            Log.e(tag, e.toString());
        }
        // set context
        this.context = context;
    }

    // Return the size of your data-set (invoked by the layout manager)
    @Override
    public int getItemCount() {

        return this.responses.length();
    }

    // Create custom ViewHolder.
    public TwitterViewHolder createHolder(ViewGroup parent, int viewType) {

        // One layout serves every tweet; viewType is not read.
        View view;

        // set layout used for row item
        view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_twitter,
                parent,
                false);
        // return view holder
        return new TwitterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TwitterViewHolder holder, int position) {

        this.bindTweet(holder, position);
    }

    // Called by RecyclerView to display the data at the specified position and set each view
    public void bindTweet(final TwitterViewHolder holder, final int position) {

        try{// date
            // Expects a "start" value such as "yyyy-MM-dd HH:mm:ss" followed by a numeric zone
            // like +0100. It is shown as a long date in the device locale. A date in another
            // format leaves the date empty.
            DateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
            // A missing "start" key throws JSONException here, and the whole row is then left
            // unbound.
            Date d = dt.parse(this.responses.getJSONObject(position).getString("start"), new ParsePosition(0));

            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
            String date = d == null ? "" : df.format(d);
            // Next come the counts: "retweet_count" and "favorite_count" are parsed as longs and
            // printed with the locale's grouping separator, so "12345" shows as "12,345" in an
            // English locale.
            holder.getTime().setText(Html.fromHtml(date));
            // retweet count
            holder.getRetweets().setText(Html.fromHtml(String.format(Locale.getDefault(),"%,d", Long.valueOf(this.responses.getJSONObject(position).getString("retweet_count")))));
            // favorite count
            holder.getFavorites().setText(Html.fromHtml(String.format(Locale.getDefault(),"%,d", Long.valueOf(this.responses.getJSONObject(position).getString("favorite_count")))));
            // title
            if (!this.responses.getJSONObject(position).has("title") || this.responses.getJSONObject(position).getString("title").isEmpty()){

                // A missing or empty title falls back to the app name string.
                holder.getTitle().setText(context.getResources().getString(R.string.app_name));
            }
            else{

                holder.getTitle().setText(this.responses.getJSONObject(position).getString("title"));
            }
            // content
            if (!this.responses.getJSONObject(position).has("content") || this.responses.getJSONObject(position).getString("content").isEmpty()){

                // A tweet without text gets the picture placeholder when it has a picture, and
                // otherwise the link placeholder when it has an entity_url; with neither, the
                // content view is not set in this bind.
                Log.i(tag, "content KO");
                if (this.responses.getJSONObject(position).has("picture") && !this.responses.getJSONObject(position).getString("picture").isEmpty()){

                    holder.getContent().setText(Html.fromHtml(context.getResources().getString(R.string.twitter_post_img)));
                }
                // entity_url
                else if (this.responses.getJSONObject(position).has("entity_url") && !this.responses.getJSONObject(position).getString("entity_url").isEmpty()){

                    holder.getContent().setText(Html.fromHtml(context.getResources().getString(R.string.twitter_post_link)));
                }
            }
            else{

                Log.i(tag, "content OK");
                // content
                holder.getContent().setText(Html.fromHtml(this.responses.getJSONObject(position).getString("content")));
                Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
                    @Override
                    public final String transformUrl(final Matcher match, String url) {
                        return match.group();
                    }
                };
                // Linkify mentions, hashtags and urls
                TextView tweets = holder.getContent();
                Linkify.addLinks(tweets, Pattern.compile("@([A-Za-z0-9_-]+)"), "http://www.twitter.com/", null, mentionFilter);
                Linkify.addLinks(tweets, Pattern.compile("#([A-Za-z0-9_-]+)"), "http://www.twitter.com/search/", null, mentionFilter);
                // Web addresses use the same filter, so each link is built from the matched text.
                Linkify.addLinks(tweets, Patterns.WEB_URL, null, null, mentionFilter);
            }
            // entity_url
            if (!this.responses.getJSONObject(position).has("entity_url")){

                // Only the key's presence counts here: an empty "entity_url" still makes the URL
                // view visible, with empty text.
                Log.i("TwitterAdapter", "url KO");
                holder.getUrl().setVisibility(View.GONE);
            }
            else{

                Log.i("TwitterAdapter", "url OK");
                holder.getUrl().setVisibility(View.VISIBLE);
                holder.getUrl().setText(Html.fromHtml(this.responses.getJSONObject(position).getString("entity_url")));
            }
            // set colors to progress bar
            holder.getProgress().getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(context), PorterDuff.Mode.SRC_ATOP);
            holder.getBigProgress().getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(context), PorterDuff.Mode.SRC_ATOP);

            // check if have image in json
            if (!this.responses.getJSONObject(position).has("picture")){

                Log.i(tag, "picture KO");
                holder.getBigImage().setVisibility(View.GONE);
                holder.getSmallImage().setVisibility(View.GONE);
                holder.getProgress().setVisibility(View.GONE);
                holder.getBigProgress().setVisibility(View.GONE);
            }
            else{

                // Cache keys are the raw "picture" URLs, with no base prefix added.
                Log.i(tag, "picture OK");
                // use cached bitmap if available
                if (this.bitmapCache.containsKey(this.responses.getJSONObject(position).getString("picture"))){

                    // A null entry, or a SoftReference whose bitmap was cleared, is handled like a
                    // missing key: spinners shown, images hidden and a new load started.
                    if (this.bitmapCache.get(this.responses.getJSONObject(position).getString("picture")) != null){

                        Log.i(tag, "have picture");
                        Bitmap bitmap = this.bitmapCache.get(this.responses.getJSONObject(position).getString("picture")).get();
                        // When the bitmap is still held, its width picks the view: a 300 px wide
                        // bitmap goes to the small image view and a 640 px one (anything 320 or
                        // wider) to the big one. Only the chosen view stays visible, and both
                        // spinners are hidden.
                        if ( bitmap != null ){

                            // set image
                            if (bitmap.getWidth() < 320){

                                holder.getSmallImage().setImageBitmap(bitmap);
                                holder.getSmallImage().setVisibility(View.VISIBLE);
                                holder.getBigImage().setVisibility(View.GONE);
                                holder.getProgress().setVisibility(View.GONE);
                                holder.getBigProgress().setVisibility(View.GONE);
                            }
                            else{

                                holder.getBigImage().setImageBitmap(bitmap);
                                holder.getBigImage().setVisibility(View.VISIBLE);
                                holder.getSmallImage().setVisibility(View.GONE);
                                holder.getProgress().setVisibility(View.GONE);
                                holder.getBigProgress().setVisibility(View.GONE);
                            }
                        }
                        else{

                            // Both image views and both spinners are handed to the task, together
                            // with the picture URL and the shared cache.
                            holder.getProgress().setVisibility(View.VISIBLE);
                            holder.getBigProgress().setVisibility(View.VISIBLE);
                            holder.getBigImage().setVisibility(View.GONE);
                            holder.getSmallImage().setVisibility(View.GONE);
                            // set image to imageview in background
                            new ImageLoadTask(holder.getSmallImage(), holder.getBigImage(), context.getResources(), holder.getProgress(), holder.getBigProgress(), context).execute(this.responses.getJSONObject(position).getString("picture"), this.bitmapCache);
                        }
                    }
                    else{

                        Log.i(tag, "don't have picture");
                        holder.getProgress().setVisibility(View.VISIBLE);
                        holder.getBigProgress().setVisibility(View.VISIBLE);
                        holder.getBigImage().setVisibility(View.GONE);
                        holder.getSmallImage().setVisibility(View.GONE);
                        // set image to imageview in background
                        new ImageLoadTask(holder.getSmallImage(), holder.getBigImage(), context.getResources(), holder.getProgress(), holder.getBigProgress(), context).execute(this.responses.getJSONObject(position).getString("picture"), this.bitmapCache);
                    }
                }
                else {

                    Log.i(tag, "don't have picture");
                    holder.getProgress().setVisibility(View.VISIBLE);
                    holder.getBigProgress().setVisibility(View.VISIBLE);
                    // set image to imageview in background
                    new ImageLoadTask(holder.getSmallImage(), holder.getBigImage(), context.getResources(), holder.getProgress(), holder.getBigProgress(), context).execute(this.responses.getJSONObject(position).getString("picture"), this.bitmapCache);
                    holder.getBigImage().setVisibility(View.GONE);
                    holder.getSmallImage().setVisibility(View.GONE);
                }
            }

            // set on click listener to card
            holder.getCard().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        if (responses.getJSONObject(position).getString("url").contains("http")){

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(responses.getJSONObject(position).getString("url")));
                            // FLAG_ACTIVITY_NEW_TASK lets the start work even when context is not
                            // an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Pass the intent to the 'startActivity()' method
                            context.startActivity(intent);
                        }
                        else{

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + context.getResources().getString(R.string.app_name) + "/status/" + responses.getJSONObject(position).getString("url")));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Pass the intent to the 'startActivity()' method
                            context.startActivity(intent);
                        }
                    }
                    catch (JSONException e) {

                        // A missing "url" is only logged, and the tap does nothing.
                        Log.e(tag, e.toString());
                    }
                }
            });
        }
        catch (JSONException e){

            // Any missing key read with getString or getJSONObject ends the bind at that step, and
            // the rest of the row keeps what the recycled view already showed.
            Log.e(tag, e.toString());
        }
    }

    @Override
    public TwitterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    /**
     * Holds the views of one tweet row, each found once by id when the row is created.
     */
    public static class TwitterViewHolder extends RecyclerView.ViewHolder {

        private String tag = getClass().getName();
        private final CardView card;
        private final ImageView bigImage;
        private final TextView title;
        private final TextView time;
        private final ImageView smallImage;
        private final TextView content;
        private final TextView url;
        private final TextView retweets;
        private final TextView favorites;
        private final ProgressBar progress;
        private final ProgressBar bigProgress;

        // Constructor for item view
        public TwitterViewHolder(View v) {
            super(v);
            // This listener on the root view only logs the adapter position; opening a tweet is
            // handled by the card listener set in bindTweet.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(tag, "Element " + getAdapterPosition() + " clicked.");
                }
            });
            // copy layout to views
            this.card = (CardView)v.findViewById(R.id.row_twitter);
            this.bigImage = (ImageView)v.findViewById(R.id.img_big_row_twitter);
            this.title = (TextView)v.findViewById(R.id.title_row_twitter);
            this.time = (TextView)v.findViewById(R.id.time_row_twitter);
            this.smallImage = (ImageView)v.findViewById(R.id.img_small_row_twitter);
            this.content = (TextView)v.findViewById(R.id.content_row_twitter);
            this.url = (TextView)v.findViewById(R.id.url_row_twitter);
            this.retweets = (TextView)v.findViewById(R.id.retweet_row_twitter);
            this.favorites = (TextView)v.findViewById(R.id.favorite_row_twitter);
            this.progress = (ProgressBar)v.findViewById(R.id.progressBarTwitter);
            this.bigProgress = (ProgressBar)v.findViewById(R.id.progressBarBigTwitter);
        }

        public TextView getTitle() {

            return this.title;
        }

        public TextView getTime() {

            return this.time;
        }

        public ImageView getSmallImage() {

            return this.smallImage;
        }

        public TextView getContent() {

            return this.content;
        }

        public TextView getUrl() {

            return this.url;
        }

        public TextView getRetweets() {

            return this.retweets;
        }

        public TextView getFavorites() {

            return this.favorites;
        }

        public ProgressBar getProgress() {

            return this.progress;
        }

        public ProgressBar getBigProgress() {

            return this.bigProgress;
        }

        public CardView getCard() {

            return this.card;
        }

        public ImageView getBigImage() {

            return this.bigImage;
        }
    }
}
