/*
 * Binds a JSON array of video entries to card rows, each showing a long-form date, a grouped view
 * count, a title and a thumbnail, and opening the entry's "url" on tap. The constructor takes the
 * "response" array. onCreateViewHolder inflates rows through inflateViewHolder, and
 * onBindViewHolder casts the holder and hands it to bindItem. Thumbnails are looked up in
 * bitmapCache by each item's "picture" string. On a miss, the same cache and the holder's
 * thumbnail and spinner are passed to a new ImageLoadTask.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RecyclerView Adapter listing YouTube videos
 */
public class YoutubeAdapter extends RecyclerView.Adapter {

    private String tag = getClass().getSimpleName();

    /**
     * Soft references let the runtime drop bitmaps under memory pressure. bindItem treats a
     * cleared reference like a missing one: it shows the spinner and starts a new load.
     */
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;
    private Context context;


    /**
     * Initialised here so that getItemCount returns 0 rather than failing when the constructor's
     * lookup throws.
     */
    private JSONArray items = new JSONArray();

    /**
     * Expects data to hold a "response" array. context and bitmapCache are assigned after that
     * lookup, so both stay null and items stays empty when it throws.
     */
    public YoutubeAdapter(JSONObject data, Context context) {
        Log.i(tag, "constructor recycler YT" + context);
        try {

            items = data.getJSONArray("response");
            this.context = context;
            this.bitmapCache = new HashMap<>();
        } catch (JSONException e) {
            Log.e(tag, e.toString());
        }
    }


    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * ViewHolder with views used for binding data to a row
     */
    public static class YoutubeViewHolder extends RecyclerView.ViewHolder {
        private String className = getClass().getName();

        private final CardView cardView;
        private final ImageView thumbnail;
        private final TextView titleView;
        private final TextView timeView;
        private final TextView viewCountView;
        private final ProgressBar progressBar;


        /**
         * Looks up every row view once, so each bind reuses the references instead of searching
         * the row again.
         */
        public YoutubeViewHolder(final View view) {
            super(view);

            cardView = (CardView) view.findViewById(R.id.row_youtube);
            thumbnail = (ImageView) view.findViewById(R.id.img_big_row_youtube);
            titleView = (TextView) view.findViewById(R.id.title_row_youtube);
            timeView = (TextView) view.findViewById(R.id.time_text_row_youtube);
            viewCountView = (TextView) view.findViewById(R.id.view_count_row_youtube);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBarYoutube);
        }


        public CardView getCardView() {
            return cardView;
        }

        public TextView getTimeView() {
            return timeView;
        }

        public TextView getViewCountView() {
            return viewCountView;
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        public ImageView getThumbnail() {
            return thumbnail;
        }

        public TextView getTitleView() {
            return titleView;
        }

    }

    /**
     * Inflates row_youtube with attachToRoot false, because RecyclerView attaches rows itself.
     * Every row uses this one layout whatever viewType is passed.
     */
    public YoutubeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Log.i(tag, "bind recycler YT");

        YoutubeViewHolder holder;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_youtube, parent, false);
        holder = new YoutubeAdapter.YoutubeViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates YoutubeViewHolder instances.
        bindItem((YoutubeViewHolder) viewHolder , position);
    }



    /**
     * Re-reads items at position for every field. The click listener below captures the same
     * position and reads "url" only when tapped, so a later change to the entry at that index
     * affects the click.
     */
    public void bindItem(final YoutubeViewHolder holder, final int position) {


        Date date;
        int mInt;

        // A missing "start", "viewcount" or "title" reads as empty, so the rest of the row is
        // still bound and a recycled holder shows nothing of the item it last showed.
        try {
            // Input must be year-month-day, 24-hour hours:minutes:seconds, a space and a numeric
            // zone such as +0100; any other input leaves the date empty.
            DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
            // Parsing with a ParsePosition returns null instead of throwing on input that does not
            // match, and the line after next turns a null date into empty text.
            date = inputFormat.parse(items.getJSONObject(position).optString("start"), new ParsePosition(0));
            // LONG style spells the date in the device locale, for example with the month as a
            // word.
            DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());

            holder.getTimeView().setText(date == null ? "" : Html.fromHtml(outputFormat.format(date)));

            // An empty or absent "viewcount" shows 0. Otherwise the string is read as a long and
            // grouped by locale, so "1234567" becomes "1,234,567" in an English locale.
            if (!items.getJSONObject(position).optString("viewcount").equals("")) {
                long mLong = Long.valueOf(items.getJSONObject(position).getString("viewcount")).longValue();
                holder.getViewCountView().setText(String.format(Locale.getDefault(), "%,d", mLong));
            } else {
                mInt = 0;
                holder.getViewCountView().setText(String.format(Locale.getDefault(), "%,d", mInt));
            }
            holder.getTitleView().setText(items.getJSONObject(position).optString("title"));
            // Tints the spinner with the accent colour on every bind, since holders are reused
            // across rows.
            holder.getProgressBar().getIndeterminateDrawable().setColorFilter(
                    AppUtils.getColorAccent(context), android.graphics.PorterDuff.Mode.SRC_ATOP);

            // Without a "picture" key, both the thumbnail and the spinner are hidden, so the card
            // shows text only.
            if (!items.getJSONObject(position).has("picture")) {
                Log.i(tag, "picture KO");

                holder.getThumbnail().setVisibility(View.GONE);
                holder.getProgressBar().setVisibility(View.GONE);
            } else {
                Log.i(tag, "picture OK");

                // There are three outcomes. A cached bitmap that is still alive is shown at once.
                // A key whose reference is null or cleared shows the spinner and reloads. A key
                // not yet cached also shows the spinner and loads.
                if (bitmapCache.containsKey(items.getJSONObject(position).getString("picture"))) {

                    if (bitmapCache.get(items.getJSONObject(position).getString("picture")) != null) {
                        Log.i(tag, "have picture");

                        // get() on the soft reference returns null once the bitmap has been
                        // collected, which is why bmp is checked before use.
                        Bitmap bmp = bitmapCache.get(items.getJSONObject(position).getString("picture")).get();
                        if (bmp != null) {
                            holder.getThumbnail().setImageBitmap(bmp);
                            holder.getThumbnail().setVisibility(View.VISIBLE);
                            holder.getProgressBar().setVisibility(View.GONE);

                        } else {

                            holder.getThumbnail().setVisibility(View.GONE);
                            holder.getProgressBar().setVisibility(View.VISIBLE);
                            // The new task receives the holder's thumbnail and spinner, plus the
                            // shared cache under this picture string.
                            new ImageLoadTask(null, holder.getThumbnail(), context.getResources(), holder.getProgressBar(), context).execute(items.getJSONObject(position).get("picture"), bitmapCache);

                        }

                    } else {
                        Log.i(tag, "don't have picture");

                        holder.getThumbnail().setVisibility(View.GONE);
                        holder.getProgressBar().setVisibility(View.VISIBLE);
                        new ImageLoadTask(null, holder.getThumbnail(), context.getResources(), holder.getProgressBar(), context).execute(items.getJSONObject(position).get("picture"), bitmapCache);

                    }

                } else {
                    Log.i(tag, "don't have picture");

                    holder.getProgressBar().setVisibility(View.VISIBLE);
                    // The spinner is made visible before the task starts, and the thumbnail is
                    // hidden afterwards.
                    new ImageLoadTask(null, holder.getThumbnail(), context.getResources(), holder.getProgressBar(), context).execute(items.getJSONObject(position).get("picture"), bitmapCache);
                    holder.getThumbnail().setVisibility(View.GONE);

                }
            }
            // FLAG_ACTIVITY_NEW_TASK lets startActivity launch the viewer from a context that is
            // not an Activity. An entry without "url" only logs on tap.
            holder.getCardView().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        Uri uri = Uri.parse(items.getJSONObject(position).getString("url"));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        Log.e(tag, e.toString());
                    }

                }
            });
        } catch (JSONException e) {
            // A JSONException, for example when the entry at position is not an object, stops
            // binding at that step. Views not yet set keep whatever the holder last showed.
            Log.e(tag, e.toString());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
