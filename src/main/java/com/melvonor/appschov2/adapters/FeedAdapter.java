/*
 * Feeds a RecyclerView with a mixed list of posts, each a map whose "type" value (facebook,
 * twitter, youtube, dailymotion or instagram) picks one of five row layouts. The constructor sorts
 * the given list in place by its "start" date, newest first. getItemViewType maps each type to a
 * number from 0 to 4, onCreateViewHolder inflates the matching layout into one of the nested
 * holder classes, and onBindViewHolder casts the holder back by the same type string and copies
 * the date, counts, text, links and picture into its views. Pictures are looked up in one bitmap
 * cache shared by all rows, keyed by the picture value and held through soft references; a row
 * whose bitmap is not at hand starts an ImageLoadTask that is handed its views and that cache. A
 * bind that gets through its fields also sets a click listener on the card that opens the post
 * with an ACTION_VIEW intent, and the type strings and numbers must agree across the three methods
 * or the cast in onBindViewHolder throws ClassCastException.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.melvonor.appschov2.mClass.ImageLoadTask;

import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the list it was given by reference, so the sort done in the constructor also reorders the
 * caller's list, and a later change to that list is seen here without being sorted again.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to read string resources, to build each ImageLoadTask and, in the Twitter and Instagram
     * click listeners, to start the activity directly.
     */
    private final Context context;
    /**
     * getSimpleName gives "FeedAdapter" here, the log tag for the bind and view type messages.
     */
    private String tag = this.getClass().getSimpleName();
    /**
     * One map per row; onBindViewHolder reads "type", "start", "title", "content", "url",
     * "entity_url", "picture", "like_count", "share_count", "retweet_count", "favorite_count" and
     * "viewcount", depending on the type.
     */
    private ArrayList<HashMap<String, Object>> items;

    /*
    Handle cache
     */
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;

    /**
     * Sorting runs once, here, before any row is created; the bitmap cache starts empty and is
     * filled only through the image loads started during binding.
     */
    public FeedAdapter(ArrayList<HashMap<String, Object>> items, Context context) {
        this.items = items;
        bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
        this.context = context;

        /*
        sort the data by date field, newest first
         */
        Collections.sort(this.items, new Comparator<HashMap<String, Object>>() {
            // Gets the raw map type, so get("start") returns an Object that String.valueOf turns
            // into text; a missing "start" becomes the four letters "null".
            public int compare(HashMap m1, HashMap m2) {
                // A new formatter per comparison, because SimpleDateFormat keeps mutable parse
                // state; the pattern wants text such as "2015-03-02 10:00:00 +0100", with the
                // numeric zone offset after a space.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.FRANCE);
                // Stays 0 when either date fails to parse, so that pair is treated as equal and,
                // since Collections.sort is stable, keeps its earlier relative order.
                int comp = 0;
                try {
                    // An entry whose "start" is missing or in another shape throws ParseException
                    // here, before the second date is read.
                    Date values = sdf.parse(String.valueOf(m1.get("start")));
                    Date values2 = sdf.parse(String.valueOf(m2.get("start")));
                    // The arguments are swapped to get newest first: with m1 at 2015-01-01 and m2
                    // at 2015-02-01, values2.compareTo(values) is positive, so m1 is placed after
                    // m2.
                    comp = values2.compareTo(values);
                } catch (ParseException e) {
                    // The failure is only printed; the sort goes on with comp still 0.
                    e.printStackTrace();
                }
                // Negative, zero or positive as Comparator requires, with the sign reversed from
                // ascending date order.
                return comp;
            }
        });
    }

    /**
     * The row count is the live size of the shared list, so rows added to or removed from it show
     * up at the next layout pass that asks for this count.
     */
    @Override
    public int getItemCount() {
        // An empty list gives 0 rows, and no bind or view type call is then made.
        return items.size();
    }

    /**
     * The position is final because the click listeners below capture it; they read
     * items.get(position) when clicked, not when bound, so the list must not shift under them.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Uses the same strings as getItemViewType; a missing type becomes "null", matches no
        // case, and its empty row is left untouched.
        switch (String.valueOf(items.get(position).get("type"))) {
            case "facebook":
                // The cast holds because getItemViewType returned 0 for "facebook" and
                // onCreateViewHolder built a FacebookViewHolder for view type 0.
                final FacebookViewHolder facebookViewHolder = (FacebookViewHolder) holder;
                // Covers the number parsing of the counts and the URL parse at the end. Either
                // failure logs the error and skips every step after the failing line. A date in
                // another format only leaves the date empty.
                try {
                    /*
                    Parse date
                    Display date
                     */
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
                    // The ParsePosition overload returns null on a mismatch instead of throwing
                    // ParseException, which is why a bad date never reaches the catch clauses;
                    // parsing here uses the default locale, while the sort uses Locale.FRANCE.
                    Date itemsDate = inputFormat.parse(String.valueOf(items.get(position).get("start")), new ParsePosition(0));
                    // LONG style spells the month out, such as "March 2, 2015" in an English
                    // locale, even though the variable is called shortDateFormat.
                    DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                    // The null check picks an empty string so a recycled row does not keep the
                    // previous post's date.
                    facebookViewHolder.getTime().setText(itemsDate == null ? "" : Html.fromHtml(shortDateFormat.format(itemsDate)));

                    /*
                   Format string like add or remove s to like and share
                    */
                    String likes = String.valueOf(facebookViewHolder.getLikeView().getTag()).replace("$1", String.format("%,d", (new Double(Double.valueOf(items.get(position).get("like_count").toString())).longValue())));
                    // The count is parsed a second time for the plural choice; longValue
                    // truncates, so "1.9" gives 1 and no "s", while 2 and more add "s" and 0 or 1
                    // do not.
                    if ((new Double(Double.valueOf(items.get(position).get("like_count").toString())).longValue() > 1)) {
                        // With the "$1 like$2" template and a count of 1234, the text becomes
                        // "1,234 likes" in an English locale, as %,d groups digits by the default
                        // locale.
                        likes = likes.replace("$2", "s");
                    } else {
                        // Counts of 0, 1 and negative values leave "$2" empty, as in "1 like" or
                        // "0 like".
                        likes = likes.replace("$2", "");
                    }
                    // Unlike like_count, share_count goes through String.valueOf, so a missing
                    // value becomes "null" and new Double throws NumberFormatException, caught
                    // below; like_count, read with toString, must be present.
                    String shares = String.valueOf(facebookViewHolder.getShareView().getTag()).replace("$1", String.format("%,d", (new Double(String.valueOf(items.get(position).get("share_count"))).longValue())));
                    // Same rule as likes: only values whose truncated long is above 1 take the
                    // "s".
                    if ((new Double(String.valueOf(items.get(position).get("share_count"))).longValue() > 1)) {
                        shares = shares.replace("$2", "s");
                    } else {
                        shares = shares.replace("$2", "");
                    }
                    // Both texts go through Html.fromHtml, so HTML tags in the layout templates
                    // are rendered; they are set only after both counts parsed.
                    facebookViewHolder.getLikeView().setText(Html.fromHtml(likes));
                    facebookViewHolder.getShareView().setText(Html.fromHtml(shares));

                    /*
                    If the title is not set, type name by default
                     */
                    if (!items.get(position).containsKey("title") || String.valueOf(items.get(position).get("title")).length() < 1) {
                        Log.i(tag, "title KO");
                        // The fallback text is also passed through Html.fromHtml, like the post
                        // titles.
                        facebookViewHolder.getTitle().setText(Html.fromHtml(context.getResources().getString(R.string.app_name)));
                    } else {
                        Log.i(tag, "title OK");
                        facebookViewHolder.getTitle().setText(Html.fromHtml(String.valueOf(items.get(position).get("title"))));
                    }

                    /*
                    handle content field, especially with hashtag and links
                     */
                    if (!items.get(position).containsKey("content") || String.valueOf(items.get(position).get("content")).isEmpty()) {
                        // With no content the row shows a stock sentence: facebook_post_img when a
                        // picture is present, else facebook_post_link when a url is present; with
                        // neither, the content view's text is not set in this bind.
                        Log.i(tag, "content KO");
                        if (items.get(position).containsKey("picture") && !String.valueOf(items.get(position).get("picture")).isEmpty()) {
                            // A non-empty "picture" takes priority over "url" when choosing the
                            // stock sentence.
                            facebookViewHolder.getContent().setText(Html.fromHtml(context.getResources().getString(R.string.facebook_post_img)));
                        } else {
                            if (items.get(position).containsKey("url") && !String.valueOf(items.get(position).get("url")).isEmpty()) {
                                facebookViewHolder.getContent().setText(Html.fromHtml(context.getResources().getString(R.string.facebook_post_link)));
                            }
                        }
                    } else {
                        Log.i(tag, "content OK");

                        /*
                         * Handle hashtag and link to facebook hashtag
                         */
                        TextView value = ((FacebookViewHolder) holder).getContent();
                        // The HTML is parsed first so the two Linkify passes below scan the
                        // displayed text, not the markup.
                        value.setText(Html.fromHtml(String.valueOf(items.get(position).get("content"))));

                        // Returns only the captured tag without the "#", which Linkify appends to
                        // the base address given as its scheme.
                        Linkify.TransformFilter tagTransform = new Linkify.TransformFilter() {
                            public final String transformUrl(final Matcher match, String url) {
                                return match.group(1);
                            }
                        };

                        // Matches ASCII letters, digits, underscore and hyphen after the "#";
                        // "#a.b" links only "#a", and a tag starting with an accented letter is
                        // not matched.
                        Pattern hashtagRegexp = Pattern.compile("#([A-Za-z0-9_-]+)");
                        String hashtagBaseURL = "https://www.facebook.com/hashtag/";
                        // Hashtags are linked before web addresses; the transform filter builds
                        // each link target from the captured tag.
                        Linkify.addLinks(value, hashtagRegexp, hashtagBaseURL, null, tagTransform);
                        // No filter here: the link target is the whole web address that
                        // Patterns.WEB_URL matched.
                        Linkify.addLinks(value, Patterns.WEB_URL, null, null, null);

                        // Texts longer than 255 characters are cut to their first 255 and given
                        // "...", 258 in all; a text of exactly 255 is left whole.
                        if (value.getText().length() > 255) {
                            String cut = String.valueOf(value.getText().subSequence(0, 255));
                            cut = cut + "...";
                            // The cut text replaces the linked text set above.
                            value.setText(cut);
                        }
                    }

                    /*
                    * Handle url field
                    */
                    if (!items.get(position).containsKey("url")) {
                        Log.i(tag, "url KO");
                        facebookViewHolder.getUrl().setVisibility(View.GONE);
                    } else {
                        Log.i(tag, "url OK");
                        // Visibility is set in both branches because a recycled row may come with
                        // the view hidden or shown by an earlier post.
                        facebookViewHolder.getUrl().setVisibility(View.VISIBLE);
                        // The url is shown through Html.fromHtml, so entities such as &amp; appear
                        // decoded.
                        facebookViewHolder.getUrl().setText(Html.fromHtml(String.valueOf(items.get(position).get("url"))));
                    }


                    /*
                    * Handle picture field
                    */
                    if (!items.get(position).containsKey("picture")) {
                        // A post without a "picture" key hides both image views and both spinners,
                        // clearing what a recycled row may still show.
                        Log.i(tag, "picture KO");
                        facebookViewHolder.getBigImage().setVisibility(View.GONE);
                        facebookViewHolder.getSmallImage().setVisibility(View.GONE);
                        facebookViewHolder.getProgress().setVisibility(View.GONE);
                        facebookViewHolder.getSmallProgress().setVisibility(View.GONE);
                    } else {
                        // From here the bind has three outcomes: a cached bitmap is shown at once,
                        // or both image views are hidden and a load is started with both spinners
                        // visible.
                        Log.i(tag, "picture OK");
                         /*
                            check if image is in cache
                         */
                        if (bitmapCache.containsKey(String.valueOf(items.get(position).get("picture")))) {
                                /*
                                picture doesn't exist in cache
                                */
                            if (bitmapCache.get(String.valueOf(items.get(position).get("picture"))) == null) {
                                // A key mapped to a null reference counts as not cached, and a new
                                // load is started for it.
                                Log.i(tag, "don't have picture");
                                facebookViewHolder.getBigImage().setVisibility(View.GONE);
                                facebookViewHolder.getSmallImage().setVisibility(View.GONE);
                                facebookViewHolder.getProgress().setVisibility(View.VISIBLE);
                                facebookViewHolder.getSmallProgress().setVisibility(View.VISIBLE);
                                // The task gets both image views and both progress bars of this
                                // holder, so it can fill whichever image the row ends up using.
                                ImageLoadTask loadImage = new ImageLoadTask(facebookViewHolder.getSmallImage(), facebookViewHolder.getBigImage(), context.getResources(), facebookViewHolder.getProgress(), facebookViewHolder.getSmallProgress(), context);
                                // The picture value is passed as it is stored, together with the
                                // cache shared by every row.
                                loadImage.execute(items.get(position).get("picture"), bitmapCache);
                            } else {
                                /*
                                picture exist in cache
                                */
                                Log.i(tag, "have picture");
                                // SoftReference.get returns null once the bitmap has been
                                // reclaimed under memory pressure, which the next check handles.
                                Bitmap image = bitmapCache.get(String.valueOf(items.get(position).get("picture"))).get();

                                /*
                                handle picture to display it
                                 */
                                if (image != null) {
                                    // Bitmaps under 320 pixels wide go to the small image, 320 and
                                    // above to the big one: 319 wide shows small, 320 shows big.
                                    if (image.getWidth() < 320) {
                                        //display small picture on the right
                                        facebookViewHolder.getSmallImage().setImageBitmap(image);
                                        // Each branch sets all four views, because the holder may
                                        // come from a row that showed the other image or a
                                        // spinner.
                                        facebookViewHolder.getSmallImage().setVisibility(View.VISIBLE);
                                        facebookViewHolder.getBigImage().setVisibility(View.GONE);
                                        facebookViewHolder.getProgress().setVisibility(View.GONE);
                                        facebookViewHolder.getSmallProgress().setVisibility(View.GONE);
                                    } else {
                                        //display larger picture
                                        facebookViewHolder.getBigImage().setImageBitmap(image);
                                        // The small image is hidden so a recycled row never shows
                                        // two pictures.
                                        facebookViewHolder.getBigImage().setVisibility(View.VISIBLE);
                                        facebookViewHolder.getSmallImage().setVisibility(View.GONE);
                                        facebookViewHolder.getProgress().setVisibility(View.GONE);
                                        facebookViewHolder.getSmallProgress().setVisibility(View.GONE);
                                    }
                                } else {
                                   /*
                                    * picture doesn't exists, we load
                                    */
                                    facebookViewHolder.getBigImage().setVisibility(View.GONE);
                                    // A reclaimed bitmap is handled like a missing one: both
                                    // images hidden, both spinners shown and a fresh load started.
                                    facebookViewHolder.getSmallImage().setVisibility(View.GONE);
                                    facebookViewHolder.getProgress().setVisibility(View.VISIBLE);
                                    facebookViewHolder.getSmallProgress().setVisibility(View.VISIBLE);
                                    // A new task is built per load, as in the other two load
                                    // branches.
                                    ImageLoadTask loadImage = new ImageLoadTask(facebookViewHolder.getSmallImage(), facebookViewHolder.getBigImage(), context.getResources(), facebookViewHolder.getProgress(), facebookViewHolder.getSmallProgress(), context);
                                    loadImage.execute(items.get(position).get("picture"), bitmapCache);
                                }
                            }
                        } else {
                               /*
                                * picture doesn't exists, we load
                                */
                            Log.i(tag, "don't have picture");
                            // The key has never been cached, so this is the first load of this
                            // picture for any row.
                            facebookViewHolder.getProgress().setVisibility(View.VISIBLE);
                            facebookViewHolder.getSmallProgress().setVisibility(View.VISIBLE);
                            ImageLoadTask loadImage = new ImageLoadTask(facebookViewHolder.getSmallImage(), facebookViewHolder.getBigImage(), context.getResources(), facebookViewHolder.getProgress(), facebookViewHolder.getSmallProgress(), context);
                            loadImage.execute(items.get(position).get("picture"), bitmapCache);
                            // In this branch the image views are hidden after the task is started,
                            // not before as in the other load branches.
                            facebookViewHolder.getBigImage().setVisibility(View.GONE);
                            facebookViewHolder.getSmallImage().setVisibility(View.GONE);
                        }
                    }

                    /*
                    * Handle host
                    * Make link different if it is a facebook link
                     */
                    URL urlHost = new URL((String) items.get(position).get("url"));
                    // The host picks how the card opens; a url that URL cannot parse throws
                    // MalformedURLException, caught below, so the card then gets no new listener
                    // in this bind.
                    final String host = urlHost.getHost();
                    // A new listener replaces any earlier one set on this card, so a recycled card
                    // opens the post now bound to it.
                    facebookViewHolder.getCard().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                if (host.equals("www.facebook.com")) {
                                    Uri uri = Uri.parse("fb://facewebmodal/f?href=" + items.get(position).get("url"));
                                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the
                                    // context is not an Activity.
                                    rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    v.getContext().startActivity(rateIntent);
                                } else {
                                    // Any other host opens the stored url as given, normally in a
                                    // browser.
                                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) items.get(position).get("url")));
                                    rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    v.getContext().startActivity(rateIntent);
                                }
                            } catch (Exception e) {
                                // When no app handles the fb scheme, startActivity throws
                                // ActivityNotFoundException, and this retries with the plain url.
                                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) items.get(position).get("url")));
                                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                v.getContext().startActivity(rateIntent);
                                e.printStackTrace();
                            }
                        }
                    });

                    // The normal path leaves the switch here; the break after the catch clauses is
                    // reached only when one of them ran.
                    break;
                } catch (MalformedURLException e) {
                    /*
                    catch errors
                     */
                    Log.e(tag, e.toString());
                } catch (NumberFormatException e) {
                    /*
                    catch errors
                    */
                    Log.e(tag, e.toString());
                }
                // Reached only after a logged parse failure, leaving the rest of the row as it was
                // before this bind.
                break;
            // A Twitter row has no like template: the retweet and favorite counts are shown as
            // bare numbers, and only NumberFormatException is caught.
            case "twitter":
                try {
                    // The cast is inside the try, but a ClassCastException would not be caught by
                    // the single catch clause.
                    final TwitterViewHolder twitterViewHolder = (TwitterViewHolder) holder;

                    /*
                    Parse date
                    Display date
                     */
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
                    // Same date handling as the Facebook row: an unparsable date gives null and an
                    // empty time text.
                    Date itemsDate = inputFormat.parse(String.valueOf(items.get(position).get("start")), new ParsePosition(0));
                    DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                    twitterViewHolder.getTime().setText(itemsDate == null ? "" : Html.fromHtml(shortDateFormat.format(itemsDate)));

                    // "1234" or "1234.0" both become 1,234 in an English locale; a missing count
                    // becomes "null" and throws NumberFormatException, skipping the rest of the
                    // bind.
                    twitterViewHolder.getRetweetView().setText(Html.fromHtml(String.format("%,d", (new Double(String.valueOf(items.get(position).get("retweet_count"))).longValue()))));
                    twitterViewHolder.getFavoriteView().setText(Html.fromHtml(String.format("%,d", (new Double(String.valueOf(items.get(position).get("favorite_count"))).longValue()))));

                    // The title never comes from the item: every Twitter row shows the app name.
                    twitterViewHolder.getTitle().setText(context.getResources().getString(R.string.app_name));

                    /*
                    handle content field, especially with hashtag and links
                     */
                    if (!items.get(position).containsKey("content") || String.valueOf(items.get(position).get("content")).isEmpty()) {
                        // With no content, the stock sentence depends on "picture" first, then
                        // "entity_url"; with neither, the content text is not set in this bind.
                        Log.i(tag, "content KO");
                        if (items.get(position).containsKey("picture") && !String.valueOf(items.get(position).get("picture")).isEmpty()) {
                            twitterViewHolder.getContent().setText(Html.fromHtml(context.getResources().getString(R.string.twitter_post_img)));
                        } else {
                            if (items.get(position).containsKey("entity_url") && !String.valueOf(items.get(position).get("entity_url")).isEmpty()) {
                                twitterViewHolder.getContent().setText(Html.fromHtml(context.getResources().getString(R.string.twitter_post_link)));
                            }
                        }
                    } else {
                        Log.i(tag, "content OK");

                        // The parsed HTML is set before the Linkify passes, which read it back
                        // through valueText.
                        twitterViewHolder.getContent().setText(Html.fromHtml(String.valueOf(items.get(position).get("content"))));

                        /*
                         * Handle mentions, hashtags and links to twitter
                         */
                        Linkify.TransformFilter tagTransform = new Linkify.TransformFilter() {
                            public final String transformUrl(final Matcher match, String url) {
                                return match.group();
                            }
                        };

                        // The same TextView set just above, fetched again through the holder.
                        TextView valueText = ((TwitterViewHolder) holder).getContent();
                        // Mentions are linked first, then the pattern is reused for hashtags, then
                        // plain web addresses are linked.
                        Pattern hashtag = Pattern.compile("@([A-Za-z0-9_-]+)");
                        Linkify.addLinks(valueText, hashtag, "http://www.twitter.com/", null, tagTransform);
                        hashtag = Pattern.compile("#([A-Za-z0-9_-]+)");
                        Linkify.addLinks(valueText, hashtag, "http://www.twitter.com/search/", null, tagTransform);
                        // Twitter content is not cut to 255 characters, unlike the Facebook and
                        // Instagram rows.
                        Linkify.addLinks(valueText, Patterns.WEB_URL, null, null, null);
                    }

                        /*
                    * Handle url field
                    */
                    if (!items.get(position).containsKey("entity_url")) {
                        // These two messages are logged under a fixed tag string rather than the
                        // adapter's tag field.
                        Log.i("FacebookActivityAdapter", "url KO");
                        twitterViewHolder.getUrl().setVisibility(View.GONE);
                    } else {
                        Log.i("FacebookActivityAdapter", "url OK");
                        // The Twitter row shows "entity_url", not "url"; "url" is used only to
                        // build the tweet address on click.
                        twitterViewHolder.getUrl().setVisibility(View.VISIBLE);
                        twitterViewHolder.getUrl().setText(Html.fromHtml(String.valueOf(items.get(position).get("entity_url"))));
                    }


                    /*
                    * Handle picture field
                    */
                    if (!items.get(position).containsKey("picture")) {
                        Log.i(tag, "picture KO");
                        twitterViewHolder.getBigImage().setVisibility(View.GONE);
                        twitterViewHolder.getSmallImage().setVisibility(View.GONE);
                        twitterViewHolder.getProgress().setVisibility(View.GONE);
                    } else {
                        Log.i(tag, "picture OK");
                         /*
                            check if image is in cache
                         */
                        if (bitmapCache.containsKey(String.valueOf(items.get(position).get("picture")))) {
                                /*
                                picture doesn't exist in cache
                                */
                            if (bitmapCache.get(String.valueOf(items.get(position).get("picture"))) == null) {
                                // Same cache rules as the Facebook row: a key mapped to null means
                                // not cached.
                                Log.i(tag, "don't have picture");
                                twitterViewHolder.getBigImage().setVisibility(View.GONE);
                                twitterViewHolder.getSmallImage().setVisibility(View.GONE);
                                twitterViewHolder.getProgress().setVisibility(View.VISIBLE);
                                // The five-argument ImageLoadTask gets a single progress bar.
                                ImageLoadTask loadImage = new ImageLoadTask(twitterViewHolder.getSmallImage(), twitterViewHolder.getBigImage(), context.getResources(), twitterViewHolder.getProgress(), context);
                                // The picture is passed as a String here, matching the String key
                                // used for the lookups.
                                loadImage.execute(String.valueOf(items.get(position).get("picture")), bitmapCache);
                            } else {
                                /*
                                picture exist in cache
                                */
                                Log.i(tag, "have picture");
                                Bitmap image = bitmapCache.get(String.valueOf(items.get(position).get("picture"))).get();

                                /*
                                handle picture to display it
                                 */
                                if (image != null) {
                                    // Same width split as the Facebook row: under 320 pixels goes
                                    // to the small image.
                                    if (image.getWidth() < 320) {
                                        //display small picture on the right
                                        twitterViewHolder.getSmallImage().setImageBitmap(image);
                                        twitterViewHolder.getSmallImage().setVisibility(View.VISIBLE);
                                        twitterViewHolder.getBigImage().setVisibility(View.GONE);
                                        twitterViewHolder.getProgress().setVisibility(View.GONE);
                                    } else {
                                        //display larger picture
                                        twitterViewHolder.getBigImage().setImageBitmap(image);
                                        twitterViewHolder.getBigImage().setVisibility(View.VISIBLE);
                                        twitterViewHolder.getSmallImage().setVisibility(View.GONE);
                                        twitterViewHolder.getProgress().setVisibility(View.GONE);
                                    }
                                } else {
                                   /*
                                    * picture doesn't exists, we load
                                    */
                                    twitterViewHolder.getBigImage().setVisibility(View.GONE);
                                    twitterViewHolder.getSmallImage().setVisibility(View.GONE);
                                    // A reclaimed bitmap is loaded again, with both images hidden
                                    // meanwhile.
                                    twitterViewHolder.getProgress().setVisibility(View.VISIBLE);
                                    ImageLoadTask loadImage = new ImageLoadTask(twitterViewHolder.getSmallImage(), twitterViewHolder.getBigImage(), context.getResources(), twitterViewHolder.getProgress(), context);
                                    loadImage.execute(String.valueOf(items.get(position).get("picture")), bitmapCache);
                                }
                            }
                        } else {
                               /*
                                * picture doesn't exists, we load
                                */
                            Log.i(tag, "don't have picture");
                            // First load for this picture; the images are hidden after the task
                            // starts.
                            twitterViewHolder.getProgress().setVisibility(View.VISIBLE);
                            ImageLoadTask loadImage = new ImageLoadTask(twitterViewHolder.getSmallImage(), twitterViewHolder.getBigImage(), context.getResources(), twitterViewHolder.getProgress(), context);
                            loadImage.execute(String.valueOf(items.get(position).get("picture")), bitmapCache);
                            twitterViewHolder.getBigImage().setVisibility(View.GONE);
                            twitterViewHolder.getSmallImage().setVisibility(View.GONE);
                        }
                    }

                     /*
                   * Open the tweet
                     */
                    twitterViewHolder.getCard().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The address is built from the app name resource as the account name
                            // and "url" as the status id: with url 123 it ends in "/status/123".
                            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/"
                                    + context.getResources().getString(R.string.app_name)
                                    + "/status/" + items.get(position).get("url")));
                            // Started from the adapter's context, so the new task flag is what
                            // lets this work when that context is not an Activity.
                            rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(rateIntent);

                        }
                    });
                    // Normal exit from the Twitter case; the break after the catch runs only after
                    // a logged error.
                    break;
                } catch (NumberFormatException e) {
                    /*
                    catch errors
                    */
                    Log.e(tag, e.toString());
                }
                break;
            // YouTube and Dailymotion rows show only date, view count, title and one large
            // picture; neither cuts text nor adds links.
            case "youtube":
                try {
                    // The holder was built for view type 2, which getItemViewType gives for
                    // "youtube".
                    final YoutubeViewHolder youtubeViewHolder = (YoutubeViewHolder) holder;

                    /*
                    Parse date
                    Display date
                     */
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
                    // An unparsable date leaves the time text empty.
                    Date itemsDate = inputFormat.parse(String.valueOf(items.get(position).get("start")), new ParsePosition(0));
                    DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                    youtubeViewHolder.getTimeText().setText(itemsDate == null ? "" : Html.fromHtml(shortDateFormat.format(itemsDate)));

                    // "viewcount" must parse as a number: "1500.0" shows 1,500, while a missing
                    // value throws NumberFormatException and skips the title, picture and click
                    // listener.
                    youtubeViewHolder.getViewCount().setText(String.format("%,d", (new Double(String.valueOf(items.get(position).get("viewcount"))).longValue())));

                    // The title is set as plain text, without Html.fromHtml, and without any
                    // fallback when the key is missing.
                    youtubeViewHolder.getTitle().setText((String.valueOf(items.get(position).get("title"))));

                        /*
                    * Handle picture field
                    */
                    if (!items.get(position).containsKey("picture")) {
                        // Without a picture key, the large image and its spinner are hidden.
                        Log.i(tag, "picture KO");
                        youtubeViewHolder.getBigImage().setVisibility(View.GONE);
                        youtubeViewHolder.getProgress().setVisibility(View.GONE);
                    } else {
                        Log.i(tag, "picture OK");
                         /*
                            check if image is in cache
                         */
                        if (bitmapCache.containsKey(String.valueOf(items.get(position).get("picture")))) {
                                /*
                                picture doesn't exist in cache
                                */
                            if (bitmapCache.get(String.valueOf(items.get(position).get("picture"))) == null) {
                                // There is no width check here: every bitmap for this row goes to
                                // the large image.
                                Log.i(tag, "don't have picture");
                                youtubeViewHolder.getBigImage().setVisibility(View.GONE);
                                youtubeViewHolder.getProgress().setVisibility(View.VISIBLE);
                                // A null small image view is passed, since this layout has only
                                // the large one.
                                ImageLoadTask loadImage = new ImageLoadTask(null, youtubeViewHolder.getBigImage(), context.getResources(), youtubeViewHolder.getProgress(), context);
                                loadImage.execute(items.get(position).get("picture"), bitmapCache);
                            } else {
                                /*
                                picture exist in cache
                                */
                                Log.i(tag, "have picture");
                                // The reference may have been cleared; the next check reloads in
                                // that case.
                                Bitmap image = bitmapCache.get(String.valueOf(items.get(position).get("picture"))).get();

                                /*
                                handle picture to display it
                                 */
                                if (image != null) {
                                    //display larger picture
                                    youtubeViewHolder.getBigImage().setImageBitmap(image);
                                    // The spinner is hidden once the cached bitmap is in place.
                                    youtubeViewHolder.getBigImage().setVisibility(View.VISIBLE);
                                    youtubeViewHolder.getProgress().setVisibility(View.GONE);
                                } else {
                                   /*
                                    * picture doesn't exists, we load
                                    */
                                    youtubeViewHolder.getBigImage().setVisibility(View.GONE);
                                    // Reload of a reclaimed bitmap, with the spinner shown until
                                    // the task finishes.
                                    youtubeViewHolder.getProgress().setVisibility(View.VISIBLE);
                                    ImageLoadTask loadImage = new ImageLoadTask(null, youtubeViewHolder.getBigImage(), context.getResources(), youtubeViewHolder.getProgress(), context);
                                    loadImage.execute(items.get(position).get("picture"), bitmapCache);
                                }
                            }
                        } else {
                               /*
                                * picture doesn't exists, we load
                                */
                            Log.i(tag, "don't have picture");
                            // First load for this picture; the image is hidden after the task
                            // starts.
                            youtubeViewHolder.getProgress().setVisibility(View.VISIBLE);
                            ImageLoadTask loadImage = new ImageLoadTask(null, youtubeViewHolder.getBigImage(), context.getResources(), youtubeViewHolder.getProgress(), context);
                            loadImage.execute(items.get(position).get("picture"), bitmapCache);
                            youtubeViewHolder.getBigImage().setVisibility(View.GONE);
                        }
                    }

                     /*
                   * Open the video
                     */
                    youtubeViewHolder.getCard().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The url is used as stored; String.valueOf makes a missing one the
                            // text "null".
                            Uri uri = Uri.parse((String.valueOf(items.get(position).get("url"))));
                            Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                            rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Started from the clicked view's context.
                            v.getContext().startActivity(rateIntent);
                        }
                    });
                    // Normal exit from the YouTube case.
                    break;
                } catch (NumberFormatException e) {
                    /*
                    catch errors
                    */
                    Log.e(tag, e.toString());
                }
                break;
            // Follows the YouTube case step for step, with the Dailymotion layout's views.
            case "dailymotion":
                try {
                    // The holder was built for view type 3, which getItemViewType gives for
                    // "dailymotion".
                    final DailymotionViewHolder dailymotionViewHolder = (DailymotionViewHolder) holder;

                    /*
                    Parse date
                    Display date
                     */
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
                    Date itemsDate = inputFormat.parse(String.valueOf(items.get(position).get("start")), new ParsePosition(0));
                    DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                    // An unparsable date leaves the time text empty.
                    dailymotionViewHolder.getTimeText().setText(itemsDate == null ? "" : Html.fromHtml(shortDateFormat.format(itemsDate)));

                    // A missing or non-numeric "viewcount" throws NumberFormatException and skips
                    // the rest of the bind.
                    dailymotionViewHolder.getViewCount().setText(String.format("%,d", (new Double(String.valueOf(items.get(position).get("viewcount"))).longValue())));

                    // Plain text title, shown as "null" when the key holds no value.
                    dailymotionViewHolder.getTitle().setText((String.valueOf(items.get(position).get("title"))));

                        /*
                    * Handle picture field
                    */
                    if (!items.get(position).containsKey("picture")) {
                        // No picture key hides the large image and the spinner.
                        Log.i(tag, "picture KO");
                        dailymotionViewHolder.getBigImage().setVisibility(View.GONE);
                        dailymotionViewHolder.getProgress().setVisibility(View.GONE);
                    } else {
                        Log.i(tag, "picture OK");
                         /*
                            check if image is in cache
                         */
                        if (bitmapCache.containsKey(String.valueOf(items.get(position).get("picture")))) {
                                /*
                                picture doesn't exist in cache
                                */
                            if (bitmapCache.get(String.valueOf(items.get(position).get("picture"))) == null) {
                                Log.i(tag, "don't have picture");
                                dailymotionViewHolder.getBigImage().setVisibility(View.GONE);
                                dailymotionViewHolder.getProgress().setVisibility(View.VISIBLE);
                                // Only the large image view is handed to the task; the small one
                                // is null.
                                ImageLoadTask loadImage = new ImageLoadTask(null, dailymotionViewHolder.getBigImage(), context.getResources(), dailymotionViewHolder.getProgress(), context);
                                loadImage.execute(items.get(position).get("picture"), bitmapCache);
                            } else {
                                /*
                                picture exist in cache
                                */
                                Log.i(tag, "have picture");
                                // Returns null once the soft reference has been cleared.
                                Bitmap image = bitmapCache.get(String.valueOf(items.get(position).get("picture"))).get();

                                /*
                                handle picture to display it
                                 */
                                if (image != null) {
                                    //display larger picture
                                    dailymotionViewHolder.getBigImage().setImageBitmap(image);
                                    dailymotionViewHolder.getBigImage().setVisibility(View.VISIBLE);
                                    // The spinner is hidden once the cached bitmap is shown.
                                    dailymotionViewHolder.getProgress().setVisibility(View.GONE);
                                } else {
                                   /*
                                    * picture doesn't exists, we load
                                    */
                                    dailymotionViewHolder.getBigImage().setVisibility(View.GONE);
                                    dailymotionViewHolder.getProgress().setVisibility(View.VISIBLE);
                                    // The reclaimed bitmap is fetched again through a new task.
                                    ImageLoadTask loadImage = new ImageLoadTask(null, dailymotionViewHolder.getBigImage(), context.getResources(), dailymotionViewHolder.getProgress(), context);
                                    loadImage.execute(items.get(position).get("picture"), bitmapCache);
                                }
                            }
                        } else {
                               /*
                                * picture doesn't exists, we load
                                */
                            Log.i(tag, "don't have picture");
                            // First load for this picture; the image is hidden after the task
                            // starts.
                            dailymotionViewHolder.getProgress().setVisibility(View.VISIBLE);
                            ImageLoadTask loadImage = new ImageLoadTask(null, dailymotionViewHolder.getBigImage(), context.getResources(), dailymotionViewHolder.getProgress(), context);
                            loadImage.execute(items.get(position).get("picture"), bitmapCache);
                            dailymotionViewHolder.getBigImage().setVisibility(View.GONE);
                        }
                    }

                     /*
                   * Open the video
                     */
                    dailymotionViewHolder.getCard().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Opens the stored url; a missing one becomes the text "null".
                            Uri uri = Uri.parse((String.valueOf(items.get(position).get("url"))));
                            Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                            rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            v.getContext().startActivity(rateIntent);
                        }
                    });
                    // Normal exit from the Dailymotion case.
                    break;
                } catch (NumberFormatException e) {
                    /*
                    catch errors
                    */
                    Log.e(tag, e.toString());
                }
                break;
            // An Instagram row has no title or url text: it shows the date, a like count from the
            // layout's template, the caption and one picture.
            case "instagram":
                try {
                    // The holder was built for view type 4, which getItemViewType gives for
                    // "instagram".
                    final InstagramViewHolder instagramViewHolder = (InstagramViewHolder) holder;

                    /*
                    Parse date
                    Display date
                     */
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
                    Date itemsDate = inputFormat.parse(String.valueOf(items.get(position).get("start")), new ParsePosition(0));
                    DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                    // An unparsable date leaves the time text empty.
                    instagramViewHolder.getTime().setText(itemsDate == null ? "" : Html.fromHtml(shortDateFormat.format(itemsDate)));


                    /*
                   Format string like add or remove s to like
                    */
                    String likes = String.valueOf(instagramViewHolder.getLikeView().getTag()).replace("$1", String.format("%,d", (new Double(String.valueOf(items.get(position).get("like_count"))).longValue())));
                    // Same plural rule as the Facebook likes: above 1 after truncation adds "s",
                    // so 2 shows "2 likes" and 1 shows "1 like".
                    if ((new Double(String.valueOf(items.get(position).get("like_count"))).longValue() > 1)) {
                        likes = likes.replace("$2", "s");
                    } else {
                        likes = likes.replace("$2", "");
                    }
                    // Set as plain text, unlike the Facebook like text, which goes through
                    // Html.fromHtml.
                    instagramViewHolder.getLikeView().setText(likes);

                    /*
                    handle content field, especially with hashtag and links
                     */
                    if (!items.get(position).containsKey("content") || String.valueOf(items.get(position).get("content")).isEmpty()) {
                        // Only a picture gives a stock sentence here; a post with neither content
                        // nor picture keeps the content view's earlier text.
                        Log.i(tag, "content KO");
                        if (items.get(position).containsKey("picture") && !String.valueOf(items.get(position).get("picture")).isEmpty()) {
                            instagramViewHolder.getContent().setText(Html.fromHtml(context.getResources().getString(R.string.instagram_post_img)));
                        }
                    } else {
                        Log.i(tag, "content OK");

                        /*
                         * Handle hashtag and link to instagram tag
                         */
                        Linkify.TransformFilter tagTransform = new Linkify.TransformFilter() {
                            public final String transformUrl(final Matcher match, String url) {
                                return match.group(1);
                            }
                        };

                        // The content view of this holder, fetched through the casted holder.
                        TextView valueText = ((InstagramViewHolder) holder).getContent();
                        // The content is cast to String here, so a non-String value throws
                        // ClassCastException, which is not caught.
                        valueText.setText(Html.fromHtml((String) items.get(position).get("content")));
                        Pattern hashtag = Pattern.compile("#([A-Za-z0-9_-]+)");
                        // Hashtags are linked before web addresses, as in the Facebook row.
                        Linkify.addLinks(valueText, hashtag, "https://instagram.com/explore/tags/", null, tagTransform);
                        Linkify.addLinks(valueText, Patterns.WEB_URL, null, null, null);

                        // Over 255 characters the caption is cut to 255 plus "...", as in the
                        // Facebook row.
                        if (valueText.getText().length() > 255) {
                            String cut = String.valueOf(valueText.getText().subSequence(0, 255));
                            cut = cut + "...";
                            valueText.setText(cut);
                        }
                    }


                    /*
                    * Handle picture field
                    */
                    if (!items.get(position).containsKey("picture")) {
                        // Without a picture key the image and spinner are hidden.
                        Log.i(tag, "picture KO");
                        instagramViewHolder.getImage().setVisibility(View.GONE);
                        instagramViewHolder.getProgress().setVisibility(View.GONE);
                    } else {
                        Log.i(tag, "picture OK");
                         /*
                            check if image is in cache
                         */
                        if (bitmapCache.containsKey(items.get(position).get("picture"))) {
                                /*
                                picture doesn't exist in cache
                                */
                            if (bitmapCache.get(items.get(position).get("picture")) == null) {
                                // The lookups in this case use the picture value itself as the
                                // key, which finds the same entry as the String lookups elsewhere
                                // when the value is a String.
                                Log.i(tag, "don't have picture");
                                instagramViewHolder.getImage().setVisibility(View.GONE);
                                instagramViewHolder.getProgress().setVisibility(View.VISIBLE);
                                // Only the one image view is handed to the task; the small image
                                // argument is null.
                                ImageLoadTask loadImage = new ImageLoadTask(null, instagramViewHolder.getImage(), context.getResources(), instagramViewHolder.getProgress(), context);
                                loadImage.execute(items.get(position).get("picture"), bitmapCache);
                            } else {
                                /*
                                picture exist in cache
                                */
                                Log.i(tag, "have picture");
                                // The bitmap may have been reclaimed, which the next check
                                // handles.
                                Bitmap image = bitmapCache.get(String.valueOf(items.get(position).get("picture"))).get();

                                /*
                                handle picture to display it
                                 */
                                if (image != null) {
                                    //display larger picture
                                    instagramViewHolder.getImage().setImageBitmap(image);
                                    // The cached bitmap is shown with no width check.
                                    instagramViewHolder.getImage().setVisibility(View.VISIBLE);
                                    instagramViewHolder.getProgress().setVisibility(View.GONE);
                                } else {
                                   /*
                                    * picture doesn't exists, we load
                                    */
                                    instagramViewHolder.getImage().setVisibility(View.GONE);
                                    // The spinner stays visible while a reclaimed bitmap is loaded
                                    // again.
                                    instagramViewHolder.getProgress().setVisibility(View.VISIBLE);
                                    ImageLoadTask loadImage = new ImageLoadTask(null, instagramViewHolder.getImage(), context.getResources(), instagramViewHolder.getProgress(), context);
                                    loadImage.execute(items.get(position).get("picture"), bitmapCache);
                                }
                            }
                        } else {
                               /*
                                * picture doesn't exists, we load
                                */
                            Log.i(tag, "don't have picture");
                            // First load for this picture; the image is hidden after the task
                            // starts.
                            instagramViewHolder.getProgress().setVisibility(View.VISIBLE);
                            ImageLoadTask loadImage = new ImageLoadTask(null, instagramViewHolder.getImage(), context.getResources(), instagramViewHolder.getProgress(), context);
                            loadImage.execute(items.get(position).get("picture"), bitmapCache);
                            instagramViewHolder.getImage().setVisibility(View.GONE);
                        }
                    }

                    /*
                   * Open the post
                     */
                    instagramViewHolder.getCard().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Opens the stored url; a missing one becomes the text "null".
                            Uri uri = Uri.parse((String.valueOf(items.get(position).get("url"))));
                            Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                            rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Started from the adapter's context, relying on the new task flag.
                            context.startActivity(rateIntent);
                        }
                    });
                    // Normal exit from the Instagram case.
                    break;
                } catch (NumberFormatException e) {
                    /*
                  catch errors
                  */
                    Log.e(tag, e.toString());
                }
                // Reached only after a logged NumberFormatException.
                break;
        }
    }

    /**
     * RecyclerView calls this per position to choose which holder class onCreateViewHolder builds
     * and which holder a row may reuse.
     */
    @Override
    public int getItemViewType(int position) {
        // Logs the raw type on every call, so a missing type is logged as null.
        Log.i(tag, "getItemViewType " + items.get(position).get("type"));
        // Unknown or missing types stay -1, for which onCreateViewHolder creates an empty row. The
        // numbers 0 to 4 must match the cases there and the casts in onBindViewHolder.
        int value = -1;
        // The match is case-sensitive: "Facebook" or "youtube " with a trailing space give -1.
        switch (String.valueOf(items.get(position).get("type"))) {
            case "facebook":
                value = 0;
                break;
            case "twitter":
                value = 1;
                break;
            case "youtube":
                value = 2;
                break;
            case "dailymotion":
                value = 3;
                break;
            case "instagram":
                value = 4;
                break;
        }
        // Numbers 0 to 4 in the order facebook, twitter, youtube, dailymotion, instagram.
        return value;
    }

    /**
     * Called once per new holder; the holder is then reused for other rows of the same view type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 0 to 4 gets an empty row, which onBindViewHolder leaves as is.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0: {
                // attachToRoot is false because RecyclerView adds the row to the list itself; the
                // layout must hold every id the Facebook holder looks up.
                View linkProfileView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_facebook, parent, false);
                holder = new FacebookViewHolder(linkProfileView);
                break;
            }
            case 1: {
                // Inflates the Twitter row, whose ids the Twitter holder looks up.
                View linkProfileView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_twitter, parent, false);
                holder = new TwitterViewHolder(linkProfileView);
                break;
            }
            case 2: {
                // Inflates the YouTube row for view type 2.
                View linkProfileView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_youtube, parent, false);
                holder = new YoutubeViewHolder(linkProfileView);
                break;
            }
            case 3: {
                // Inflates the Dailymotion row for view type 3.
                View linkProfileView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dailymotion, parent, false);
                holder = new DailymotionViewHolder(linkProfileView);
                break;
            }
            case 4: {
                // Inflates the Instagram row for view type 4.
                View linkProfileView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_instagram, parent, false);
                holder = new InstagramViewHolder(linkProfileView);
                break;
            }
            default: {
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps a bare
                // View with no content.
                holder = new RecyclerView.ViewHolder(new View(parent.getContext())) {};
                break;
            }
        }
        // Never null: every view type, known or not, gets a holder.
        return holder;
    }

    /**
     * Custom row to display Facebook content
     */
    public static class FacebookViewHolder extends RecyclerView.ViewHolder {
        /**
         * The holder keeps direct references to its child views so each bind skips the
         * findViewById lookups.
         */
        private final TextView title;
        private final TextView time;
        private final ImageView smallImage;
        private final TextView content;
        private final TextView url;
        private final TextView likeView;
        private final TextView shareView;
        private final ProgressBar progress;
        private final ProgressBar smallProgress;
        private final CardView card;
        private final ImageView bigImage;
        /**
         * getName gives the nested class name with its outer class, such as
         * "com.melvonor.appschov2.adapters.FeedAdapter$FacebookViewHolder".
         */
        private String tag = this.getClass().getName();

        /**
         * Binds the views of a facebook row.
         *
         * @param view row view
         */
        public FacebookViewHolder(final View view) {
            super(view);
            // The root view's listener only logs; opening the post is done by the card listener
            // set on each bind.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // getAdapterPosition returns RecyclerView.NO_POSITION, -1, while an adapter
                    // update is still pending.
                    Log.d(tag, "Element " + getAdapterPosition() + " clicked.");

                }
            });
            // findViewById returns null for an id the layout lacks, and the bind would then throw
            // NullPointerException on that view.
            card = (CardView) view.findViewById(R.id.row_facebook);
            bigImage = (ImageView) view.findViewById(R.id.img_big_row_facebook);
            title = (TextView) view.findViewById(R.id.title_row_facebook);
            time = (TextView) view.findViewById(R.id.time_row_facebook);
            smallImage = (ImageView) view.findViewById(R.id.img_small_row_facebook);
            content = (TextView) view.findViewById(R.id.content_row_facebook);
            url = (TextView) view.findViewById(R.id.url_row_facebook);
            likeView = (TextView) view.findViewById(R.id.like_row_facebook);
            shareView = (TextView) view.findViewById(R.id.share_row_facebook);
            // The layout's "$1 like$2" and "$1 share$2" texts are kept as tags, so every bind
            // fills these templates and not the counts a recycled row shows.
            likeView.setTag(likeView.getText());
            // Read back on each bind through getShareView().getTag() before "$1" and "$2" are
            // filled in.
            shareView.setTag(shareView.getText());
            // Two spinners: one for the large picture, one for the small one.
            progress = (ProgressBar) view.findViewById(R.id.progressBarFacebook);
            smallProgress = (ProgressBar) view.findViewById(R.id.progressBarSmallFacebook);
        }

        /**
         * Define Title
         *
         * @return title of post
         */
        public TextView getTitle() {
            // Filled with the post title or, when empty, the app name.
            return title;
        }

        /**
         * Define Time of post
         *
         * @return time
         */
        public TextView getTime() {
            // Shows the date in LONG style, or nothing when it fails to parse.
            return time;
        }

        /**
         * Define small image of the post
         *
         * @return Small image on the right of the post
         */
        public ImageView getSmallImage() {
            // Used for bitmaps under 320 pixels wide.
            return smallImage;
        }

        /**
         * Define Content of post
         *
         * @return content of post
         */
        public TextView getContent() {
            // Holds the parsed HTML caption with hashtag and web links, cut at 255 characters.
            return content;
        }

        /**
         * Define url view
         *
         * @return url of post
         */
        public TextView getUrl() {
            // Shown only when the item has a "url" key.
            return url;
        }

        /**
         * Define text of like view
         *
         * @return like view
         */
        public TextView getLikeView() {
            // Its tag holds the like template read in the constructor.
            return likeView;
        }

        /**
         * Define text of share view
         *
         * @return share view
         */
        public TextView getShareView() {
            // Its tag holds the share template read in the constructor.
            return shareView;
        }

        /**
         * Define progress bar
         *
         * @return progressBar for image
         */
        public ProgressBar getProgress() {
            // Shown while a picture loads; handed to ImageLoadTask together with the small
            // spinner.
            return progress;
        }

        /**
         * Define small progress bar
         *
         * @return progressBar for small image
         */
        public ProgressBar getSmallProgress() {
            // Passed to ImageLoadTask as the second progress bar.
            return smallProgress;
        }

        /**
         * Define card view
         *
         * @return card view
         */
        public CardView getCard() {
            // Each bind replaces its click listener with one that opens the post's link.
            return card;
        }

        /**
         * Define bigImage of facebook content
         *
         * @return bigImage of facebook content
         */
        public ImageView getBigImage() {
            // Used for bitmaps 320 pixels wide or more.
            return bigImage;
        }
    }

    /**
     * Custom row to display Twitter content
     */
    public static class TwitterViewHolder extends RecyclerView.ViewHolder {
        /**
         * Same layout of fields as the Facebook row, with retweet and favorite counts instead of
         * likes and shares.
         */
        private final TextView title;
        private final TextView time;
        private final ImageView smallImage;
        private final TextView content;
        private final TextView url;
        private final TextView retweetView;
        private final TextView favoriteView;
        private final ProgressBar progress;
        private final CardView card;
        private final ImageView bigImage;
        private final ProgressBar bigProgress;
        /**
         * getName includes the outer class, as in the Facebook holder.
         */
        private String tag = this.getClass().getName();

        /**
         * Binds the views of a twitter row.
         *
         * @param view row view
         */
        public TwitterViewHolder(final View view) {
            super(view);
            // The root view's listener only logs the adapter position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    Log.d(tag, "Element " + getAdapterPosition() + " clicked.");

                }
            });
            // Each id must exist in the Twitter layout or the matching getter returns null.
            card = (CardView) view.findViewById(R.id.row_twitter);
            bigImage = (ImageView) view.findViewById(R.id.img_big_row_twitter);
            title = (TextView) view.findViewById(R.id.title_row_twitter);
            time = (TextView) view.findViewById(R.id.time_row_twitter);
            smallImage = (ImageView) view.findViewById(R.id.img_small_row_twitter);
            content = (TextView) view.findViewById(R.id.content_row_twitter);
            url = (TextView) view.findViewById(R.id.url_row_twitter);
            retweetView = (TextView) view.findViewById(R.id.retweet_row_twitter);
            favoriteView = (TextView) view.findViewById(R.id.favorite_row_twitter);
            // The spinner that onBindViewHolder shows and hides and hands to ImageLoadTask.
            progress = (ProgressBar) view.findViewById(R.id.progressBarTwitter);
            // Looked up here but not read by any getter.
            bigProgress = (ProgressBar) view.findViewById(R.id.progressBarBigTwitter);
        }

        /**
         * Define Title
         *
         * @return title of post
         */
        public TextView getTitle() {
            // Always set to the app name on bind.
            return title;
        }

        /**
         * Define Time of post
         *
         * @return time
         */
        public TextView getTime() {
            // Shows the LONG date, or nothing for an unparsable one.
            return time;
        }

        /**
         * Define small image of the post
         *
         * @return Small image on the right of the post
         */
        public ImageView getSmallImage() {
            // Used for bitmaps under 320 pixels wide.
            return smallImage;
        }

        /**
         * Define Content of post
         *
         * @return content of post
         */
        public TextView getContent() {
            // Holds the tweet text with mention, hashtag and web links.
            return content;
        }

        /**
         * Define url view
         *
         * @return entity_url of post
         */
        public TextView getUrl() {
            // Shows "entity_url" when that key is present.
            return url;
        }

        /**
         * Define text of retweet view
         *
         * @return retweetView
         */
        public TextView getRetweetView() {
            // Set to the grouped retweet count, such as 1,234.
            return retweetView;
        }

        /**
         * Define text of favorite view
         *
         * @return favoriteView
         */
        public TextView getFavoriteView() {
            // Set to the grouped favorite count.
            return favoriteView;
        }

        /**
         * Define progress bar
         *
         * @return progressBar for image
         */
        public ProgressBar getProgress() {
            // The only progress bar the Twitter bind uses.
            return progress;
        }

        /**
         * Define card view
         *
         * @return card view
         */
        public CardView getCard() {
            // Each bind sets a listener that opens the tweet address.
            return card;
        }

        /**
         * Define bigImage of twitter content
         *
         * @return bigImage of twitter content
         */
        public ImageView getBigImage() {
            // Used for bitmaps 320 pixels wide or more.
            return bigImage;
        }
    }

    /**
     * Custom row to display Youtube content
     */
    public static class YoutubeViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the five views of a video row: card, large image, title, date text and view count,
         * plus its spinner.
         */
        private final TextView title;
        private final TextView timeText;
        private final TextView viewCount;
        private final ProgressBar progress;
        private final CardView card;
        private final ImageView bigImage;
        /**
         * getName includes the outer class name.
         */
        private String tag = this.getClass().getName();

        /**
         * Binds the views of a youtube row.
         *
         * @param view row view
         */
        public YoutubeViewHolder(final View view) {
            super(view);
            // Logs the adapter position only; the card listener opens the video.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    Log.d(tag, "Element " + getAdapterPosition() + " clicked.");

                }
            });
            // Each id must exist in the YouTube layout.
            card = (CardView) view.findViewById(R.id.row_youtube);
            bigImage = (ImageView) view.findViewById(R.id.img_big_row_youtube);
            title = (TextView) view.findViewById(R.id.title_row_youtube);
            timeText = (TextView) view.findViewById(R.id.time_text_row_youtube);
            viewCount = (TextView) view.findViewById(R.id.view_count_row_youtube);
            // The single spinner for the large picture.
            progress = (ProgressBar) view.findViewById(R.id.progressBarYoutube);
        }

        /**
         * Define card View
         *
         * @return Card view
         */
        public CardView getCard() {
            // Its listener is replaced on every bind.
            return card;
        }

        /**
         * Define time text view
         *
         * @return Time text view
         */
        public TextView getTimeText() {
            // Shows the LONG date, or nothing for an unparsable one.
            return timeText;
        }

        /**
         * Define view count
         *
         * @return viewCount
         */
        public TextView getViewCount() {
            // Set to the grouped "viewcount" value.
            return viewCount;
        }

        /**
         * Define Progress
         *
         * @return ProgressBar
         */
        public ProgressBar getProgress() {
            // Shown while the picture loads.
            return progress;
        }

        /**
         * Define Big Image
         *
         * @return big image of this youtube post
         */
        public ImageView getBigImage() {
            // The only image of the row; every bitmap goes here whatever its width.
            return bigImage;
        }

        /**
         * Define title
         *
         * @return title of this youtube post
         */
        public TextView getTitle() {
            // Set as plain text from the "title" value.
            return title;
        }
    }

    /**
     * Custom row to display Dailymotion content
     */
    public static class DailymotionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Same views as the YouTube row, looked up in the Dailymotion layout.
         */
        private final TextView title;
        private final TextView timeText;
        private final TextView viewCount;
        private final ProgressBar progress;
        private final CardView card;
        private final ImageView bigImage;
        /**
         * getName includes the outer class name.
         */
        private String tag = this.getClass().getName();

        /**
         * Binds the views of a dailymotion row.
         *
         * @param view row view
         */
        public DailymotionViewHolder(final View view) {
            super(view);
            // Logs the adapter position only.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    Log.d(tag, "Element " + getAdapterPosition() + " clicked.");

                }
            });
            // Each id must exist in the Dailymotion layout.
            card = (CardView) view.findViewById(R.id.row_dailymotion);
            bigImage = (ImageView) view.findViewById(R.id.img_big_row_dailymotion);
            title = (TextView) view.findViewById(R.id.title_row_dailymotion);
            timeText = (TextView) view.findViewById(R.id.time_text_row_dailymotion);
            viewCount = (TextView) view.findViewById(R.id.view_count_row_dailymotion);
            // The single spinner for the large picture.
            progress = (ProgressBar) view.findViewById(R.id.progressBarDailymotion);
        }

        /**
         * Define card View
         *
         * @return Card view
         */
        public CardView getCard() {
            // Its listener opens the stored url on click.
            return card;
        }

        /**
         * Define time text view
         *
         * @return Time text view
         */
        public TextView getTimeText() {
            // Shows the LONG date, or nothing for an unparsable one.
            return timeText;
        }

        /**
         * Define view count
         *
         * @return viewCount
         */
        public TextView getViewCount() {
            // Set to the grouped "viewcount" value.
            return viewCount;
        }

        /**
         * Define Progress
         *
         * @return ProgressBar
         */
        public ProgressBar getProgress() {
            // Shown while the picture loads.
            return progress;
        }

        /**
         * Define Big Image
         *
         * @return big image of this dailymotion post
         */
        public ImageView getBigImage() {
            // Receives every bitmap for this row, whatever its width.
            return bigImage;
        }

        /**
         * Define title
         *
         * @return title of this dailymotion post
         */
        public TextView getTitle() {
            // Set as plain text from the "title" value.
            return title;
        }
    }

    /**
     * Custom row to display Instagram content
     */
    public static class InstagramViewHolder extends RecyclerView.ViewHolder {
        /**
         * An Instagram row has no title, url or share views.
         */
        private final TextView time;
        private final TextView content;
        private final TextView likeView;
        private final ProgressBar progress;
        private final CardView card;
        private final ImageView image;
        /**
         * getName includes the outer class name.
         */
        private String tag = this.getClass().getName();

        /**
         * Binds the views of an instagram row.
         *
         * @param view row view
         */
        public InstagramViewHolder(final View view) {
            super(view);
            // Logs the adapter position only.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    Log.d(tag, "Element " + getAdapterPosition() + " clicked.");

                }
            });
            // Each id must exist in the Instagram layout.
            card = (CardView) view.findViewById(R.id.row_instagram);
            image = (ImageView) view.findViewById(R.id.img_big_row_instagram);
            time = (TextView) view.findViewById(R.id.time_row_instagram);
            content = (TextView) view.findViewById(R.id.content_row_instagram);
            likeView = (TextView) view.findViewById(R.id.like_row_instagram);
            // The "$1 like$2" template, kept as in the Facebook row.
            likeView.setTag(likeView.getText());
            // The single spinner for the picture.
            progress = (ProgressBar) view.findViewById(R.id.progressBarInstagram);
        }

        /**
         * Define Time of post
         *
         * @return time
         */
        public TextView getTime() {
            // Shows the LONG date, or nothing for an unparsable one.
            return time;
        }

        /**
         * Define Content of post
         *
         * @return content of post
         */
        public TextView getContent() {
            // Holds the caption with hashtag and web links, cut at 255 characters.
            return content;
        }

        /**
         * Define text of like view
         *
         * @return like view
         */
        public TextView getLikeView() {
            // Its tag holds the like template read in the constructor.
            return likeView;
        }

        /**
         * Define Progress
         *
         * @return ProgressBar
         */
        public ProgressBar getProgress() {
            // Shown while the picture loads.
            return progress;
        }

        /**
         * Define card View
         *
         * @return Card view
         */
        public CardView getCard() {
            // Its listener opens the stored url on click.
            return card;
        }

        /**
         * Define Big Image
         *
         * @return big image of this instagram post
         */
        public ImageView getImage() {
            // The one picture of the row, filled from the cache or by ImageLoadTask.
            return image;
        }
    }
}
