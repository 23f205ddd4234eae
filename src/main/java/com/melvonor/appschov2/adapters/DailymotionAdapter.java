/*
 * Shows a list of video cards, one per map of strings with the keys start, viewcount, title,
 * picture and url. bindHolder formats the start date as a long localized date and the view count
 * with digit grouping. It then shows the thumbnail from bitmapCache, or shows the progress bar and
 * starts an ImageLoadTask with the picture URL and the cache when no live bitmap is found. Tapping
 * a card opens its url through an ACTION_VIEW intent.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DailymotionAdapter extends RecyclerView.Adapter {

    private String logTag = getClass().getSimpleName();

    private Context context;

    private ArrayList<HashMap<String, String>> items;

    /**
     * Thumbnails keyed by picture URL, held through SoftReference so the garbage collector may
     * reclaim them under memory pressure; a reclaimed entry reads back as null and the row loads
     * the image again. One cache per adapter, shared by all rows.
     */
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;

    /**
     * Unlike ContactAdapter, the items come before the context here; the cache starts empty.
     */
    public DailymotionAdapter(ArrayList<HashMap<String, String>> _items, Context _context) {

        this.items = _items;
        this.context = _context;

        this.bitmapCache = new HashMap<>();

    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Inflates row_dailymotion with attachToRoot false; viewType is ignored since all rows share
     * one layout.
     */
    public DailymotionViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dailymotion, parent, false);
        return new DailymotionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindHolder((DailymotionViewHolder) viewHolder, position);
    }

    public void bindHolder(final DailymotionViewHolder holder, final int position) {

        try {

            // "start" must match e.g. "2016-03-01 14:05:00 +0100". A date in another format
            // leaves the date empty.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
            // Parsing with a ParsePosition returns null on failure instead of throwing
            // ParseException, which is why the next steps test for null.
            Date date = inputFormat.parse(this.items.get(position).get("start"), new ParsePosition(0));

            // LONG style in the default locale, e.g. March 1, 2016 in US English.
            DateFormat longDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());

            String timeValue = date == null ? "" : longDateFormat.format(date);

            holder.getTimeView().setText(Html.fromHtml(timeValue));

            // "%,d" groups digits with the locale separator, e.g. 1234567 becomes "1,234,567" in
            // English. Long.valueOf throws NumberFormatException on a missing or non-numeric
            // count, and the catch below then leaves the rest of the row as it was.
            holder.getViewCountView().setText(String.format(Locale.getDefault(), "%,d", Long.valueOf(this.items.get(position).get("viewcount"))));

            holder.getTitleView().setText(this.items.get(position).get("title"));

            // Tints the spinner drawable with the color from AppUtils.getColorAccent; SRC_ATOP
            // keeps the drawable's shape and alpha and replaces only its color.
            holder.getProgressBar().getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(this.context), PorterDuff.Mode.SRC_ATOP);

            // Without a picture key both the thumbnail and the spinner are hidden, so the card
            // shows text only.
            if (!this.items.get(position).containsKey("picture")) {

                Log.i(logTag, "picture KO");

                holder.getThumbImage().setVisibility(View.GONE);
                holder.getProgressBar().setVisibility(View.GONE);

            } else {

                Log.i(logTag, "picture OK");

                // Three cache outcomes: a live bitmap is shown at once; a key mapped to null, or a
                // reference whose bitmap was reclaimed, falls back to a new load; a URL never seen
                // also starts a load. In each load case the thumbnail is hidden and the spinner
                // shown, and the task gets both views along with the URL and the cache map.
                if (this.bitmapCache.containsKey(this.items.get(position).get("picture"))) {

                    if (this.bitmapCache.get(this.items.get(position).get("picture")) != null) {

                        Log.i(logTag, "have picture");

                        Bitmap bitmap = this.bitmapCache.get(this.items.get(position).get("picture")).get();

                        if ((bitmap != null)) {

                            holder.getThumbImage().setImageBitmap(bitmap);
                            holder.getThumbImage().setVisibility(View.VISIBLE);
                            holder.getProgressBar().setVisibility(View.GONE);

                        } else {

                            holder.getThumbImage().setVisibility(View.GONE);
                            holder.getProgressBar().setVisibility(View.VISIBLE);

                            new ImageLoadTask(null, holder.getThumbImage(), this.context.getResources(), holder.getProgressBar(), this.context).execute(this.items.get(position).get("picture"), this.bitmapCache);

                        }

                    } else {

                        Log.i(logTag, "don't have picture");

                        holder.getThumbImage().setVisibility(View.GONE);
                        holder.getProgressBar().setVisibility(View.VISIBLE);

                        new ImageLoadTask(null, holder.getThumbImage(), this.context.getResources(), holder.getProgressBar(), this.context).execute(this.items.get(position).get("picture"), this.bitmapCache);

                    }

                } else {

                    Log.i(logTag, "don't have picture");

                    holder.getProgressBar().setVisibility(View.VISIBLE);

                    new ImageLoadTask(null, holder.getThumbImage(), this.context.getResources(), holder.getProgressBar(), this.context).execute(this.items.get(position).get("picture"), this.bitmapCache);

                    holder.getThumbImage().setVisibility(View.GONE);

                }

            }

            // The click listener is on the card, not on the row root; FLAG_ACTIVITY_NEW_TASK lets
            // startActivity work even when the view's context is not an activity.
            holder.getCard().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Uri uri = Uri.parse(items.get(position).get("url"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                }

            });

        } catch (NumberFormatException e) {
            Log.e(logTag, e.toString());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Finds the card, title, date, view count, thumbnail and spinner once per inflated row so each
     * bind reuses them.
     */
    public static class DailymotionViewHolder extends RecyclerView.ViewHolder {

        private final CardView card;

        private final TextView titleView;
        private final TextView timeView;
        private final TextView viewCountView;

        private final ImageView thumbImage;

        private final ProgressBar progressBar;

        private String tag = getClass().getName();

        public DailymotionViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(tag, "Element " + getAdapterPosition() + " clicked.");
                }
            });

            card = (CardView) view.findViewById(R.id.row_dailymotion);

            thumbImage = (ImageView) view.findViewById(R.id.img_big_row_dailymotion);

            titleView = (TextView) view.findViewById(R.id.title_row_dailymotion);
            timeView = (TextView) view.findViewById(R.id.time_text_row_dailymotion);
            viewCountView = (TextView) view.findViewById(R.id.view_count_row_dailymotion);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBarDailymotion);

        }

        public CardView getCard() {
            return card;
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

        public ImageView getThumbImage() {
            return thumbImage;
        }

        public TextView getTitleView() {
            return titleView;
        }
    }
}
